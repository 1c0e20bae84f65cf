/*
 * Holds the build's debug flag and reads JSON assets. IS_DEBUG stays null until initConfig sets it
 * to "true" or "false" from BuildConfig.DEBUG. getJSONFromAsset prints the error and returns null
 * when the asset cannot be opened.
 */
package com.fenretia.www.utils;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fenretia.www.BuildConfig;

import java.io.IOException;

//应用配置
public class AppConfigUtils {

	public static String IS_DEBUG;

	public static void initConfig(Context context) {
		IS_DEBUG = String.valueOf(BuildConfig.DEBUG);
	}

	//读取assets/<name>.json
	public static JSONObject getJSONFromAsset(Context context, String name) {
		try {
			return JSON.parseObject(FileUtils.read(context.getAssets().open(name + ".json")));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
