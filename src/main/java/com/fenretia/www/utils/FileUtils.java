/*
 * Reads and writes whole files as UTF-8 text, either in app-private storage by file name or on any
 * stream handed to read and write. Both stream helpers close the stream they are given, even when
 * reading or writing fails, so callers such as ACache pass a freshly opened stream and never close
 * it themselves. readFile and saveToFile print any other IO error; readFile then returns "".
 */
package com.fenretia.www.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

//应用私有文件读写
public class FileUtils {

	//文件不存在时返回""
	public static String readFile(Context context, String name) {
		try {
			return read(context.openFileInput(name));
		} catch (FileNotFoundException e) {
			return "";
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	//content为null时保存为空文件
	public static void saveToFile(Context context, String name, String content) {
		try {
			// MODE_PRIVATE replaces the whole existing file rather than appending to it.
			write(context.openFileOutput(name, Context.MODE_PRIVATE), content);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			// Bytes are collected first and decoded once, so a multibyte character split across
			// two 4096-byte reads still decodes correctly.
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	static void write(OutputStream out, String content) throws IOException {
		try {
			if (content != null) {
				out.write(content.getBytes("UTF-8"));
			}
		} finally {
			out.close();
		}
	}
}
