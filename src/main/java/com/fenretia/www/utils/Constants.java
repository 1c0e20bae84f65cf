/*
 * Server endpoint addresses and integer result and request codes shared by the app's screens.
 */
package com.fenretia.www.utils;

public interface Constants {

	String FENRETIA_HOST="http://www.studyapp.example";
	String WENDA_HOST = "http://answers.studyapp.example/app/v3/wenda";
	String ZIXUN_HOST = "http://www.studyapp.example/zixun/app/v3/zixun";
	String SCHOOL_HOST = "http://www.studyapp.example/app/v3/school";
	String HOT_HOST = "http://www.studyapp.example/zixun/app/v3/app/search_hot_keywords";
	String ANDROID_HOST = "http://www.studyapp.example/zixun/app/v3/app/latest_android";
	
	String USER_HOST = "http://www.studyapp.example/app/v3/user";
	String AUTH_HOST = "http://www.studyapp.example/app/v3/system/auth_code";
	String REPORT_HOST="http://www.studyapp.example/app/v3/report";

	int REQUEST_OK = 1;

	/**
	 * Several codes share values: START_ACTIVITY_100 and OPEN_ACTIVITY_100 are both 100, so a
	 * handler that compares by value cannot tell them apart.
	 */
	int START_ACTIVITY_100 = 100;

	int OPEN_ACTIVITY_100 = 100;

	int OPEN_ACTIVITY_200 = 200;
	
	int ALREADY_LOGIN=101;
	
	int LOGIN_ACTIVITY_200 = 200;
	int LOGIN_ACTIVITY_300 = 300;
	
	int OPEN_ACTIVITY_300 = 300;

	int OPEN_ACTIVITY_400 = 400;
	
	int OPEN_ACTIVITY_500 = 500;

	int MAX_REPORT_NUM = 111;
	
}
