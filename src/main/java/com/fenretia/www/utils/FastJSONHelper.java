/*
 * Wraps fastjson with fallbacks: parseObject turns null results and any exception into an empty
 * JSONObject, and deserializeList turns a null result into an empty list. deserialize and
 * serialize pass straight to fastjson, so malformed input there surfaces as fastjson's exception.
 */
package com.fenretia.www.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class FastJSONHelper {

	//解析失败时返回空的JSONObject
	public static JSONObject parseObject(String json) {
		try {
			JSONObject jsonObject = JSON.parseObject(json);
			// fastjson returns null for null or empty input, hence the check next to the catch.
			return jsonObject != null ? jsonObject : new JSONObject();
		} catch (Exception e) {
			e.printStackTrace();
			return new JSONObject();
		}
	}

	//json为null或""时返回null
	public static <T> T deserialize(String json, Class<T> clazz) {
		return JSON.parseObject(json, clazz);
	}

	//不返回null
	public static <T> List<T> deserializeList(String json, Class<T> clazz) {
		List<T> list = JSON.parseArray(json, clazz);
		return list != null ? list : new ArrayList<T>();
	}

	public static String serialize(Object object) {
		return JSON.toJSONString(object);
	}
}
