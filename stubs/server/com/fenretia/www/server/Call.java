// Stands in for the app's remote backend: one request to the in-process stand-in (form fields, session).
package com.fenretia.www.server;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.util.Map;
import java.util.UUID;

public final class Call {
    private final Backend backend;
    private final HttpExchange ex;
    private final Map<String, String> form;
    final JSONObject params;
    private String uid;

    Call(Backend backend, HttpExchange ex, Map<String, String> form, String uid) {
        this.backend = backend;
        this.ex = ex;
        this.form = form;
        this.uid = uid;
        this.params = data();
    }

    public String p(String key) {
        String v = form.get(key);
        return v == null ? "" : v;
    }

    public JSONObject data() {
        JSONObject root = new JSONObject(true);
        for (Map.Entry<String, String> e : form.entrySet()) {
            String k = e.getKey();
            if (!k.startsWith("data[")) continue;
            String[] parts = k.substring(5, k.length() - (k.endsWith("]") ? 1 : 0)).split("\\]\\[", -1);
            JSONObject o = root;
            for (int i = 0; i < parts.length - 1; i++) {
                Object n = o.get(parts[i]);
                if (!(n instanceof JSONObject)) o.put(parts[i], n = new JSONObject(true));
                o = (JSONObject) n;
            }
            o.put(parts[parts.length - 1], e.getValue());
        }
        return root;
    }

    public String uid() {
        return uid;
    }

    public String requireUid() {
        if (uid == null) throw new Fail(100, "请先登录");
        return uid;
    }

    public void login(String uid) {
        String sid = UUID.randomUUID().toString().replace("-", "");
        backend.sessions.put(sid, uid);
        this.uid = uid;
        ex.getResponseHeaders().add("Set-Cookie", "SID=" + sid + "; Path=/");
    }
}
