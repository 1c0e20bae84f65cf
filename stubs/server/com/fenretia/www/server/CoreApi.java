// Stand-in for the user, content (zixun) and Q&A (wenda) part of the remote backend (test only).
package com.fenretia.www.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

public final class CoreApi {
    private static final String[] BASE = {"uid", "icon", "fullname", "sex", "grade", "high_school_level", "telephone", "email"};
    private static final String[] SCORE = {"school_gpa", "school_rank", "school_toefl", "school_sat", "school_ielts", "school_act"};
    private static final String[] UPDATE = {"fullname", "sex", "high_school_level", "telephone", "grade",
            "school_rank", "school_gpa", "school_toefl", "school_ielts", "school_sat"};

    private final Backend b;
    private final JSONObject seed;
    private final List<JSONObject> users = new ArrayList<>();
    private final List<JSONObject> questions = new ArrayList<>();
    private final List<JSONObject> answers = new ArrayList<>();
    private final Set<String> follows = new HashSet<>();
    private final Map<String, Long> reads = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    private CoreApi(Backend b) throws Exception {
        this.b = b;
        try (InputStream in = Backend.class.getResourceAsStream("seed.json")) {
            seed = JSON.parseObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
        long now = now();
        for (Object o : seed.getJSONArray("users")) users.add((JSONObject) o);
        for (Object o : seed.getJSONArray("questions")) {
            JSONObject q = (JSONObject) o;
            q.put("time", now - q.getLongValue("ago"));
            for (Object a : (JSONArray) q.remove("answers")) {
                JSONObject an = (JSONObject) a;
                an.put("id", answers.size() + 1);
                an.put("qid", q.getString("id"));
                an.put("time", now - an.getLongValue("ago"));
                answers.add(an);
            }
            questions.add(q);
        }
        for (Object f : seed.getJSONArray("follows")) follows.add(((JSONArray) f).getString(0) + "/" + ((JSONArray) f).getString(1));
        for (String list : new String[]{"news", "events", "ads"}) {
            for (Object o : seed.getJSONArray(list)) {
                JSONObject n = (JSONObject) o;
                String path = n.getString("path");
                if (path.startsWith("/files/")) {
                    String html = "<html><head><meta charset=\"utf-8\"><title>" + n.getString("title") + "</title></head><body><h2>"
                            + n.getString("title") + "</h2><p>" + n.getString("content") + "</p></body></html>";
                    b.serveFile(path.substring(7), html.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
                }
            }
        }
    }

    public static void install(Backend b) {
        CoreApi a;
        try {
            a = new CoreApi(b);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        b.route("user/login", a::login);
        b.route("system/auth_code", a::authCode);
        b.route("user/register_by_phone", a::registerByPhone);
        b.route("user/register", a::register);
        b.route("user/password", a::password);
        b.route("user/update", a::update);
        b.route("user/logo", a::logo);
        b.route("app/latest_android", c -> a.abs((JSONObject) seed(a, "latest")));
        b.route("app/search_hot_keywords", c -> seed(a, "hot_keywords"));
        b.route("zixun/ads", c -> list(a.content("ads", 1, Integer.MAX_VALUE)));
        b.route("zixun/news", c -> list(a.content("news", page(c.data().getString("page")), 10)));
        b.route("zixun/events", c -> list(a.content("events", page(c.data().getString("page")), 10)));
        b.route("wenda/question_search", a::search);
        b.route("wenda/question_visit", a::visit);
        b.route("wenda/question_load", a::load);
        b.route("wenda/question_follow", a::follow);
        b.route("wenda/question_reply", a::reply);
        b.route("wenda/question_post", a::post);
        b.route("wenda/question_answered", a::answered);
    }

    // ---- users ----

    private synchronized Object login(Call c) {
        String name = c.p("data[email]").trim(), password = c.p("data[password]").trim();
        JSONObject u = null;
        for (JSONObject x : users) {
            if (!name.isEmpty() && (name.equalsIgnoreCase(x.getString("email")) || name.equals(x.getString("phone")))) u = x;
        }
        if (u == null || !u.getString("password").equals(password)) throw new Fail(102, "用户名或密码错误");
        return session(c, u);
    }

    private synchronized Object authCode(Call c) throws Exception {
        String phone = c.p("data[phone]").trim();
        if (!phone.matches("1\\d{10}")) throw new Fail(103, "手机号码格式不正确");
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(phone, code);
        b.outbox.add(new String[]{phone, "【留学】您的验证码是" + code + "，30分钟内有效，请勿告诉他人。"});
        JSONObject r = new JSONObject();
        r.put("auth_code", md5(code));
        return r;
    }

    private synchronized Object registerByPhone(Call c) {
        String phone = c.p("data[phone]").trim(), password = c.p("data[password]").trim();
        if (phone.isEmpty() || password.isEmpty()) throw new Fail(103, "手机号和密码不能为空");
        if (user("phone", phone) != null) throw new Fail(104, "该手机号已被注册");
        checkCode(c, phone);
        c.params.put("email", phone);
        return session(c, newUser("", phone, password));
    }

    private synchronized Object register(Call c) {
        String email = c.p("data[email]").trim(), password = c.p("data[password]").trim();
        if (email.isEmpty() || password.isEmpty()) throw new Fail(103, "邮箱和密码不能为空");
        if (user("email", email) != null) throw new Fail(104, "该邮箱已被注册");
        return session(c, newUser(email, "", password));
    }

    private synchronized Object password(Call c) {
        JSONObject r = new JSONObject();
        if ("email".equals(c.p("data[type]"))) {
            String email = c.p("data[email]").trim();
            JSONObject u = user("email", email);
            if (u == null) throw new Fail(105, "该邮箱未注册");
            String temp = String.format("%08d", random.nextInt(100000000));
            u.put("password", temp);
            b.outbox.add(new String[]{email, "您好，您申请了找回密码。您的新密码为" + temp + "，请登录后及时修改。"});
            r.put("email", email);
        } else {
            String phone = c.p("data[phone]").trim(), password = c.p("data[password]").trim();
            JSONObject u = user("phone", phone);
            if (u == null) throw new Fail(105, "该手机号未注册");
            if (password.isEmpty()) throw new Fail(103, "密码不能为空");
            checkCode(c, phone);
            u.put("password", password);
            r.put("phone", phone);
        }
        return r;
    }

    private synchronized Object update(Call c) {
        JSONObject u = user("uid", c.requireUid());
        for (String k : UPDATE) u.put(k, c.p("data[" + k + "]"));
        return payload(u);
    }

    private synchronized Object logo(Call c) {
        JSONObject u = user("uid", c.requireUid());
        byte[] image = Base64.getMimeDecoder().decode(c.p("data[image_binary]"));
        if (image.length == 0) throw new Fail(106, "图片为空");
        String ext = c.p("data[image_extension]").isEmpty() ? "jpg" : c.p("data[image_extension]");
        String name = "avatar/" + u.getString("uid") + "_" + System.currentTimeMillis() + "." + ext;
        b.serveFile(name, image, "image/" + ("jpg".equals(ext) ? "jpeg" : ext));
        u.put("icon", b.baseUrl() + "/files/" + name);
        return u.getString("icon");
    }

    /** The code sent with a phone registration or reset must be the last one issued to that phone; it is used up. */
    private void checkCode(Call c, String phone) {
        if (!c.p("data[auth_code]").equals(codes.get(phone))) throw new Fail(107, "验证码不正确");
        codes.remove(phone);
    }

    private JSONObject user(String key, String value) {
        for (JSONObject u : users) if (key.equals("email") ? value.equalsIgnoreCase(u.getString(key)) : value.equals(u.getString(key))) return u;
        return null;
    }

    private JSONObject newUser(String email, String phone, String password) {
        JSONObject u = new JSONObject(true);
        u.put("uid", String.valueOf(users.size() + 1));
        u.put("email", email);
        u.put("phone", phone);
        u.put("password", password);
        for (String k : BASE) if (!u.containsKey(k)) u.put(k, "");
        for (String k : SCORE) u.put(k, "");
        u.put("sex", "1");
        u.put("grade", "1");
        u.put("high_school_level", "1");
        u.put("school_rank", "1");
        users.add(u);
        return u;
    }

    private static JSONObject session(Call c, JSONObject u) {
        c.login(u.getString("uid"));
        return payload(u);
    }

    private static JSONObject payload(JSONObject u) {
        JSONObject base = new JSONObject(true), score = new JSONObject(true), r = new JSONObject(true);
        for (String k : BASE) base.put(k, u.getString(k));
        for (String k : SCORE) score.put(k, u.getString(k));
        r.put("base", base);
        r.put("score", score);
        return r;
    }

    private String name(String uid) {
        JSONObject u = user("uid", uid);
        if (u == null) return "";
        if (!u.getString("fullname").isEmpty()) return u.getString("fullname");
        String e = u.getString("email"), p = u.getString("phone");
        return !e.isEmpty() ? e.substring(0, Math.max(e.indexOf('@'), 0)) : p.length() == 11 ? p.substring(0, 3) + "****" + p.substring(7) : p;
    }

    private String icon(String uid) {
        JSONObject u = user("uid", uid);
        return u == null ? "" : u.getString("icon");
    }

    // ---- content ----

    private static Object seed(CoreApi a, String key) {
        synchronized (a) {
            return JSON.parse(JSON.toJSONString(a.seed.get(key)));
        }
    }

    private synchronized JSONArray content(String key, int page, int size) {
        JSONArray all = seed.getJSONArray(key), r = new JSONArray();
        for (int i = (page - 1) * size; i >= 0 && i < all.size() && i < (long) page * size; i++) r.add(abs(all.getJSONObject(i).clone()));
        return r;
    }

    private JSONObject abs(JSONObject o) {
        for (Map.Entry<String, Object> e : o.entrySet()) {
            if (e.getValue() instanceof String && ((String) e.getValue()).startsWith("/files/")) e.setValue(b.baseUrl() + e.getValue());
        }
        return o;
    }

    private static JSONObject list(JSONArray items) {
        JSONObject r = new JSONObject();
        r.put("list", items);
        return r;
    }

    private static int page(String s) {
        try {
            return Math.max(1, Integer.parseInt(s.trim()));
        } catch (Exception e) {
            return 1;
        }
    }

    // ---- questions ----

    private synchronized Object search(Call c) {
        String me = c.uid();
        JSONObject data = c.data(), r = new JSONObject(true);
        for (String block : data.keySet()) {
            if (!(data.get(block) instanceof JSONObject)) continue;
            JSONObject q = data.getJSONObject(block);
            String uid = q.containsKey("uid") && !q.getString("uid").isEmpty() ? q.getString("uid") : me;
            boolean own = q.containsKey("uid") || q.containsKey("type"), followed = "follow".equals(q.getString("type"));
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject x : questions) {
                if (!own || uid != null && (followed ? follows.contains(uid + "/" + x.getString("id")) : uid.equals(x.getString("uid")))) found.add(x);
            }
            String sort = q.getString("sort");
            Comparator<JSONObject> order = "hot".equals(sort) ? Comparator.comparingLong(this::hot)
                    : "reply_time".equals(sort) ? Comparator.comparingLong(this::replyTime) : Comparator.comparingLong(x -> x.getLongValue("time"));
            found.sort(order.thenComparingLong(x -> x.getLongValue("id")).reversed());
            String check = !q.containsKey("new_reply_check_uid") ? null : q.getString("new_reply_check_uid").isEmpty() ? me : q.getString("new_reply_check_uid");
            JSONArray list = new JSONArray();
            int page = page(q.getString("page"));
            for (int i = (page - 1) * 10; i < found.size() && i < page * 10; i++) list.add(question(found.get(i), me, check));
            r.put(block, list(list));
        }
        return r;
    }

    private JSONObject question(JSONObject x, String me, String check) {
        String id = x.getString("id");
        JSONObject q = new JSONObject(true);
        q.put("question_id", id);
        q.put("question", x.getString("question"));
        q.put("question_uid", x.getString("uid"));
        q.put("question_user_name", name(x.getString("uid")));
        q.put("question_user_avatar", icon(x.getString("uid")));
        q.put("question_time", String.valueOf(x.getLongValue("time")));
        q.put("question_time_formated", ago(x.getLongValue("time")));
        q.put("question_visits", x.getString("visits"));
        q.put("question_answers", String.valueOf(answersOf(id).size()));
        q.put("question_followed", me != null && follows.contains(me + "/" + id));
        q.put("question_has_new_reply", check != null && !newAnswers(id, check, reads.getOrDefault(check + "/" + id, 0L)).isEmpty());
        return q;
    }

    private synchronized Object visit(Call c) {
        JSONObject x = findQuestion(c);
        x.put("visits", String.valueOf(x.getIntValue("visits") + 1));
        if (c.uid() != null) reads.put(c.uid() + "/" + x.getString("id"), now());
        return counts(x);
    }

    private synchronized Object load(Call c) {
        JSONObject x = findQuestion(c);
        List<JSONObject> all = answersOf(x.getString("id"));
        JSONArray r = new JSONArray();
        int page = page(c.data().getString("page"));
        for (int i = (page - 1) * 10; i < all.size() && i < page * 10; i++) {
            JSONObject an = all.get(i), a = new JSONObject(true);
            a.put("answer_id", an.getString("id"));
            a.put("answer", an.getString("answer"));
            a.put("answer_uid", an.getString("uid"));
            a.put("answer_user_name", name(an.getString("uid")));
            a.put("answer_user_avatar", icon(an.getString("uid")));
            a.put("answer_time", String.valueOf(an.getLongValue("time")));
            a.put("answer_time_formated", ago(an.getLongValue("time")));
            r.add(a);
        }
        return r;
    }

    private synchronized Object follow(Call c) {
        String key = c.requireUid() + "/" + findQuestion(c).getString("id");
        boolean on = !"1".equals(c.p("data[unfollow]"));
        if (on) follows.add(key);
        else follows.remove(key);
        JSONObject r = new JSONObject();
        r.put("question_followed", on);
        return r;
    }

    private synchronized Object reply(Call c) {
        String uid = c.requireUid(), text = c.p("data[answer]").trim();
        JSONObject x = findQuestion(c);
        if (text.isEmpty()) throw new Fail(107, "回答内容不能为空");
        JSONObject an = new JSONObject(true);
        an.put("id", answers.size() + 1);
        an.put("qid", x.getString("id"));
        an.put("uid", uid);
        an.put("answer", text);
        an.put("time", now());
        answers.add(an);
        return counts(x);
    }

    private synchronized Object post(Call c) {
        String uid = c.requireUid(), text = c.p("data[question]").trim();
        if (text.isEmpty()) throw new Fail(107, "问题内容不能为空");
        JSONObject x = new JSONObject(true);
        x.put("id", String.valueOf(questions.size() + 1));
        x.put("uid", uid);
        x.put("question", text);
        x.put("time", now());
        x.put("visits", "0");
        questions.add(x);
        return question(x, uid, uid);
    }

    private synchronized Object answered(Call c) {
        String me = c.requireUid();
        long last;
        try {
            last = Long.parseLong(c.p("data[last_time]").trim());
        } catch (NumberFormatException e) {
            last = 0;
        }
        int mine = 0, followed = 0;
        for (JSONObject x : questions) {
            int n = newAnswers(x.getString("id"), me, last).size();
            if (me.equals(x.getString("uid"))) mine += n;
            if (follows.contains(me + "/" + x.getString("id"))) followed += n;
        }
        JSONObject r = new JSONObject(true);
        r.put("my_follow_new_replies", String.valueOf(followed));
        r.put("my_question_new_replies", String.valueOf(mine));
        return r;
    }

    private JSONObject findQuestion(Call c) {
        String id = c.p("data[question_id]");
        for (JSONObject x : questions) if (x.getString("id").equals(id)) return x;
        throw new Fail(404, "问题不存在");
    }

    private List<JSONObject> answersOf(String qid) {
        List<JSONObject> r = new ArrayList<>();
        for (JSONObject a : answers) if (a.getString("qid").equals(qid)) r.add(a);
        r.sort(Comparator.comparingLong((JSONObject a) -> a.getLongValue("time")).thenComparingInt(a -> a.getIntValue("id")));
        return r;
    }

    private List<JSONObject> newAnswers(String qid, String uid, long after) {
        List<JSONObject> r = new ArrayList<>();
        for (JSONObject a : answersOf(qid)) if (!uid.equals(a.getString("uid")) && a.getLongValue("time") > after) r.add(a);
        return r;
    }

    private JSONObject counts(JSONObject x) {
        JSONObject r = new JSONObject(true);
        r.put("question_visits", x.getString("visits"));
        r.put("question_answers", String.valueOf(answersOf(x.getString("id")).size()));
        return r;
    }

    private long hot(JSONObject x) {
        return x.getLongValue("visits") + 10L * answersOf(x.getString("id")).size();
    }

    private long replyTime(JSONObject x) {
        long t = x.getLongValue("time");
        for (JSONObject a : answersOf(x.getString("id"))) t = Math.max(t, a.getLongValue("time"));
        return t;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String ago(long t) {
        long d = now() - t;
        if (d < 60) return "刚刚";
        if (d < 3600) return d / 60 + "分钟前";
        if (d < 86400) return d / 3600 + "小时前";
        if (d < 30 * 86400) return d / 86400 + "天前";
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(t * 1000));
    }

    private static String md5(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, d));
    }
}
