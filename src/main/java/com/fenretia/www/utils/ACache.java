/*
 * Stores strings as files in an "ACache" folder inside the app cache directory, one file per key
 * named by the key's MD5 hex. put overwrites any earlier value; getAsString reads it back, giving
 * "" when the file is missing or unreadable. Each get call builds a new instance over the same
 * folder.
 */
package com.fenretia.www.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

//缓存工具类: 每个key一个文件, 存在cache目录下
public class ACache {

	private final File cacheDir;

	private ACache(File cacheDir) {
		this.cacheDir = cacheDir;
		// mkdirs returns false when the folder already exists, which is the usual case after the
		// first call.
		cacheDir.mkdirs();
	}

	public static ACache get(Context context) {
		return new ACache(new File(context.getCacheDir(), "ACache"));
	}

	public void put(String key, String value) {
		try {
			FileUtils.write(new FileOutputStream(newFile(key)), value);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	//没有缓存时返回""
	public String getAsString(String key) {
		File file = newFile(key);
		if (!file.exists()) {
			return "";
		}
		try {
			return FileUtils.read(new FileInputStream(file));
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	private File newFile(String key) {
		// Hashing gives every key a fixed 32-character hex name, so keys containing slashes or
		// other path characters still map to one file in this folder.
		return new File(cacheDir, MD5Utils.encrypt(key));
	}
}
