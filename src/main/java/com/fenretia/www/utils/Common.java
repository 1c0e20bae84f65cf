/*
 * Shared string keys for stored and cached data, plus folder paths that are appended to the
 * external storage directory, which is why each path starts with a slash.
 */
package com.fenretia.www.utils;

public interface Common {
	String ANSWERS_DATE="answers_visit_time";
	String COMMON_QUESTION = "common_question_list";
	String NEW_QUESTION = "new_question_list";
	String NEWS = "news_list";
	String EVENTS = "event_list";
	String ADS = "ads_list";
	String SCHOOLS = "school_list_";
	String SCHOOL_DETAIL="school_detail_";
	String SCHOOL_REPORT="my_school_report_";
	String COUNTRY_FILTER="country_filter_key_";
	String FILTER_VALUES="_values_";
	String FOLLOW_QUESTIONS="follow_questions_";
	String FOLLOW_SCHOOLS="follow_schools_";
	String UPDATE_DATE="update_date";
	String BROWSER_NEWS = "news";
	String BROWSER_EVENT = "event";
	String BROWSER_AD = "ad";
	String USER_HEAD = "user_head_url";
	String USER_NAME = "user_true_name";
	String RANK_US = "us_rank";
	String RANK_UK = "uk_rank";
	String RANK_AU = "au_rank";
	String RANK_JP = "jp_rank";
	String RANK_CA = "ca_rank";
	String RANK_WORLD = "world_rank";

	String CACHE_GPA = "cache_gpa";
	String CACHE_SAT = "cache_sat";
	String CACHE_IELTS = "cache_ielts";
	String CACHE_RANK = "cache_rank";
	String CACHE_TOEFL = "cache_toefl";
	String CACHE_HIGHSCHOOL = "cache_highschool";
	String CACHE_NAME = "cache_name";
	String FIRST_START="first_start";
	String RECOMMEND_SCHOOL="recommend_schools";
	String FOLLOWRED="my_follow_remind";
	String MYQUESTIONRED="my_question_remind";
	String QUESTIONRED="question_remind";
	
	/**
	 * 50 * 1024 * 1024 = 52,428,800 bytes, well within int range.
	 */
	int IMAGE_MAX_SIZE = 50 * 1024 * 1024;

	String IMAGE_CACHE = "/Fenretia/cache";

	/**
	 * UpdateService saves and looks up downloaded APKs in this folder.
	 */
	String FILE_CACHE = "/Fenretia/file";

	String DOWNLOAD_CACHE = "/Fenretia/download";

	/**
	 * Parent of the image, file and download folders above.
	 */
	String APP_FOLDER_NAME = "/Fenretia";


}
