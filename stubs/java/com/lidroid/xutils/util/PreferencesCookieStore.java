// Stands in for xUtils 2's PreferencesCookieStore: cookies kept in SharedPreferences across restarts.
package com.lidroid.xutils.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class PreferencesCookieStore {
    private final SharedPreferences prefs;

    public PreferencesCookieStore(Context context) {
        prefs = context.getSharedPreferences("CookiePrefsFile", Context.MODE_PRIVATE);
    }

    // Keeps one Set-Cookie reply under its Path (default: the request path's directory).
    public synchronized void addCookie(String setCookie, String requestPath) {
        String[] parts = setCookie.split(";");
        int eq = parts[0].indexOf('=');
        if (eq <= 0) {
            return;
        }
        String path = null;
        for (int i = 1; i < parts.length; i++) {
            String attr = parts[i].trim();
            if (attr.regionMatches(true, 0, "path=", 0, 5) && attr.startsWith("/", 5)) {
                path = attr.substring(5);
            }
        }
        if (path == null) {
            int slash = requestPath.lastIndexOf('/');
            path = slash > 0 ? requestPath.substring(0, slash) : "/";
        }
        prefs.edit().putString(path + "\n" + parts[0].substring(0, eq).trim(), parts[0].substring(eq + 1).trim()).commit();
    }

    public synchronized String getCookieHeader(String requestPath) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            String key = e.getKey();
            int nl = key.indexOf('\n');
            String path = key.substring(0, nl);
            if (requestPath.startsWith(path) && (requestPath.length() == path.length()
                    || path.endsWith("/") || requestPath.charAt(path.length()) == '/')) {
                if (sb.length() > 0) {
                    sb.append("; ");
                }
                sb.append(key.substring(nl + 1)).append('=').append(e.getValue());
            }
        }
        return sb.length() == 0 ? null : sb.toString();
    }
}
