/*
 * Process-wide HTTP client holder. initHttpHelp must run once with a context before any send call,
 * and every request goes out as POST with cookies kept in a store built from that context.
 */
package com.fenretia.www.utils;

import android.content.Context;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.PreferencesCookieStore;

public class HttpHelp {
	private static HttpUtils httpUtils;

	public static void initHttpHelp(Context context){
		// Checked again inside the lock, so two threads racing here create only one client.
		if(httpUtils==null){
			synchronized (HttpHelp.class) {
				if(httpUtils==null){
					httpUtils=new HttpUtils();
					
					PreferencesCookieStore cookieStore=new PreferencesCookieStore(context);
					httpUtils.configCookieStore(cookieStore);
				}
			}
		}
	}
	public static <T> HttpHandler<T> send(String url,RequestParams params,RequestCallBack<T> callBack){
		return httpUtils.send(HttpRequest.HttpMethod.POST, url, params, callBack);
	}
	
	public static <T> HttpHandler<T> send(String url,RequestCallBack<T> callBack){
		return send(url, null, callBack);
	}
}
