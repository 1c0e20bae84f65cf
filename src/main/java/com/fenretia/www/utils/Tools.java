/*
 * Small helpers: a null-or-empty list check, a prefix cut to a width where non-ASCII characters
 * count double, and the app version read as an integer.
 */
package com.fenretia.www.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.List;

public class Tools {

	public static boolean isListEmpty(List<?> list) {
		return list == null || list.isEmpty();
	}

	//截取不超过limit长度的前缀, 汉字等非ASCII字符算2, ASCII算1
	public static String getLimitSubstring(String text, int limit) {
		int length = 0;
		for (int i = 0; i < text.length(); i++) {
			// Any char above 127 counts 2, including accented Latin letters. With limit 5, "ab中文"
			// counts 1, 2, 4, 6; 6 exceeds 5 at index 3, so "ab中" is returned.
			length += text.charAt(i) > 127 ? 2 : 1;
			if (length > limit) {
				return text.substring(0, i);
			}
		}
		return text;
	}

	//versionName去掉点后的数字, 如2.3.0为230
	public static int getCurrentVersion(Context context) {
		try {
			String versionName = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).versionName;
			// Dots are simply dropped, so "2.10" and "2.1.0" both give 210; a versionName with
			// anything but digits and dots makes parseInt throw NumberFormatException, which is
			// not caught here.
			return Integer.parseInt(versionName.replace(".", ""));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return 0;
		}
	}
}
