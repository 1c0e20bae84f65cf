// Stands in for xUtils 2's HttpHandler: runs one request off the main thread, answers on the main looper.
package com.lidroid.xutils.http;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.PreferencesCookieStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class HttpHandler<T> implements Runnable {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String method;
    private final String url;
    private final byte[] body;
    private final PreferencesCookieStore cookieStore;
    private final RequestCallBack<T> callBack;

    public HttpHandler(String method, String url, byte[] body, PreferencesCookieStore cookieStore, RequestCallBack<T> callBack) {
        this.method = method;
        this.url = url;
        this.body = body;
        this.cookieStore = cookieStore;
        this.callBack = callBack;
    }

    public void start(Executor executor) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callBack.onStart();
            }
        });
        executor.execute(this);
    }

    @Override
    public void run() {
        HttpURLConnection conn = null;
        try {
            URL target = new URL(url);
            // xutils.server sends every request to one base, keeping path and query.
            String server = System.getProperty("xutils.server");
            if (server != null && server.length() > 0) {
                target = new URL(server.replaceAll("/+$", "") + target.getFile());
            }
            String path = target.getPath().length() == 0 ? "/" : target.getPath();
            conn = (HttpURLConnection) target.openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setInstanceFollowRedirects(false);
            conn.setUseCaches(false);
            String cookie = cookieStore == null ? null : cookieStore.getCookieHeader(path);
            if (cookie != null) {
                conn.setRequestProperty("Cookie", cookie);
            }
            if (body != null) {
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                conn.setDoOutput(true);
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream os = conn.getOutputStream();
                os.write(body);
                os.close();
            }

            final int status = conn.getResponseCode();
            if (cookieStore != null) {
                for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
                    if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                        for (String setCookie : header.getValue()) {
                            cookieStore.addCookie(setCookie, path);
                        }
                    }
                }
            }
            if (status >= 300) {
                final String msg = conn.getResponseMessage();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callBack.onFailure(new HttpException(status + " " + msg), msg);
                    }
                });
                return;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) {
                bytes.write(buf, 0, n);
            }
            in.close();
            @SuppressWarnings("unchecked")
            final ResponseInfo<T> info = new ResponseInfo<T>((T) new String(bytes.toByteArray(), "UTF-8"));
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callBack.onSuccess(info);
                }
            });
        } catch (final IOException e) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callBack.onFailure(new HttpException(e), e.getMessage());
                }
            });
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
