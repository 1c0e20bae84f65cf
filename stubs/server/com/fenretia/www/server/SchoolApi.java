// Stands in for the app's remote backend: school catalogue, rankings, admission odds and school-selection reports.
package com.fenretia.www.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class SchoolApi {
    private static final String[] LABELS = {"", "录取几率很小", "录取几率较小", "有一定录取几率", "录取几率较大", "录取几率很大"};
    private final JSONObject seed;
    private final String base;
    private final Map<String, JSONObject> schools = new LinkedHashMap<>();
    private final Map<String, JSONObject> programs = new LinkedHashMap<>();
    private final Map<String, Set<String>> follows = new HashMap<>();
    private final Map<String, JSONObject> reports = new LinkedHashMap<>();
    private int nextReport = 1;

    private SchoolApi(JSONObject seed, String base) {
        this.seed = seed;
        this.base = base;
        for (Object o : seed.getJSONArray("schools")) schools.put(((JSONObject) o).getString("school_nid"), (JSONObject) o);
        for (Object o : seed.getJSONArray("programs")) programs.put(((JSONObject) o).getString("id"), (JSONObject) o);
    }

    public static void install(Backend b) {
        SchoolApi s;
        try (InputStream in = Backend.class.getResourceAsStream("schools.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            s = new SchoolApi(JSON.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8), Feature.OrderedField), b.baseUrl());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        s.on(b, "school/recommend", c -> s.wrapAll(s.find(s.seed.getJSONArray("recommend").toJavaList(String.class)), c.uid()));
        s.on(b, "school/search_by_input", s::byInput);
        s.on(b, "school/search_filter_optimized", c -> {
            JSONArray a = s.seed.getJSONObject("filters").getJSONArray(c.data().getString("country"));
            return a == null ? new JSONArray() : a;
        });
        s.on(b, "school/search_by_name", s::byName);
        s.on(b, "school/school_particular", s::particular);
        s.on(b, "school/school_follow", c -> {
            Set<String> f = s.follows.computeIfAbsent(c.requireUid(), k -> new LinkedHashSet<>());
            for (String nid : nz(c.data().getString("nids")).split(",")) if (s.schools.containsKey(nid.trim())) f.add(nid.trim());
            return new JSONObject();
        });
        s.on(b, "school/my_follow_schools", c -> s.wrapAll(s.find(s.follows.getOrDefault(c.requireUid(), new LinkedHashSet<>())), c.uid()));
        s.on(b, "school/school_admission_odds", s::odds);
        s.on(b, "school/school_rank", s::rank);
        s.on(b, "report/match", s::match);
        s.on(b, "report/add", s::addReport);
        s.on(b, "report/list", c -> {
            JSONArray a = new JSONArray();
            String uid = c.requireUid();
            for (JSONObject r : s.reports.values()) if (r.getString("uid").equals(uid)) a.add(s.pick(r, "report_id", "report_title"));
            return a;
        });
        s.on(b, "report/load", c -> {
            JSONObject r = s.ownReport(c);
            return s.report(s.find(s.nids(r, "core")), s.find(s.nids(r, "safety")), s.find(s.nids(r, "stretch")), c.uid());
        });
        s.on(b, "report/delete", c -> {
            s.reports.remove(s.ownReport(c).getString("report_id"));
            return new JSONObject();
        });
    }

    private void on(Backend b, String path, Handler h) {
        b.route(path, c -> {
            synchronized (this) {
                return h.handle(c);
            }
        });
    }

    private Object byInput(Call c) {
        JSONObject d = c.data(), f = d.getJSONObject("filter") == null ? new JSONObject() : d.getJSONObject("filter");
        List<Object> out = new ArrayList<>();
        if ("program".equals(d.getString("country"))) {
            String major = nz(f.getString("major")).isEmpty() ? "accounting" : f.getString("major"), interest = nz(f.getString("interest"));
            Map<String, JSONArray> bySchool = new HashMap<>();
            for (JSONObject p : programs.values())
                if (p.getString("major").equals(major) && (interest.isEmpty() || interest.equals(p.getString("interest"))))
                    bySchool.computeIfAbsent(p.getString("school"), k -> new JSONArray()).add(p.getString("id") + "#" + p.getString("name"));
            for (JSONObject s : ranked(null)) {
                JSONArray progs = bySchool.get(s.getString("school_nid"));
                if (progs == null) continue;
                JSONObject w = wrap(s, c.uid());
                w.getJSONObject("school").put("school_program", progs);
                out.add(w);
            }
        } else {
            next:
            for (JSONObject s : ranked(d.getString("country"))) {
                for (String k : f.keySet())
                    if (!nz(f.getString(k)).isEmpty() && !f.getString(k).equals(s.getJSONObject("filter").getString(k))) continue next;
                out.add(wrap(s, c.uid()));
            }
        }
        return page(out, d.getString("page"));
    }

    private Object byName(Call c) {
        String q = nz(c.data().getString("name")).trim().toLowerCase();
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject s : schools.values())
            if (s.getString("school_cname").toLowerCase().contains(q) || s.getString("school_ename").toLowerCase().contains(q)) hits.add(s);
        return wrapAll(hits, c.uid());
    }

    private Object particular(Call c) {
        String nid = c.data().getString("nid");
        JSONObject p = programs.get(nid), s = schools.get(p == null ? nid : p.getString("school"));
        if (s == null) throw new Fail(404, "学校不存在");
        JSONObject v = view(s, c.uid());
        v.put("school_admission", s.get("admission"));
        JSONArray pics = new JSONArray();
        for (int i = 1; i <= 2; i++) pics.add(base + "/files/school_" + s.getString("school_nid") + "_" + i + ".jpg");
        v.put("school_picture", pics);
        if (p != null) {
            v.put("program_name", p.getString("name"));
            v.put("program_description", p.getString("description"));
        }
        JSONObject out = new JSONObject(true);
        out.put("school", v);
        return out;
    }

    private Object odds(Call c) {
        JSONObject d = c.data(), s = schools.get(d.getString("nid"));
        if (s == null || s.getJSONObject("admission") == null) throw new Fail(404, "学校不存在");
        int tag = tag(score(s, d));
        List<JSONObject> rec = new ArrayList<>();
        for (JSONObject o : ranked(null))
            if (o != s && o.getJSONObject("admission") != null && tag(score(o, d)) >= 4 && rec.size() < 5) rec.add(o);
        JSONObject out = new JSONObject(true);
        out.put("tag", tag);
        out.put("label", LABELS[tag]);
        out.put("recommend_schools", wrapAll(rec, c.uid()));
        return out;
    }

    private Object rank(Call c) {
        JSONObject d = c.data(), groups = seed.getJSONObject("rankings");
        if ("list".equals(d.getString("type"))) {
            JSONObject out = new JSONObject(true);
            for (String g : groups.keySet()) {
                JSONArray a = new JSONArray();
                for (Object o : groups.getJSONArray(g)) {
                    JSONObject r = new JSONObject(true);
                    r.putAll((JSONObject) o);
                    r.remove("members");
                    a.add(r);
                }
                out.put(g, a);
            }
            return out;
        }
        List<Object> out = new ArrayList<>();
        for (String g : groups.keySet())
            for (Object o : groups.getJSONArray(g)) {
                JSONObject r = (JSONObject) o;
                if (!r.getString("country_id").equals(d.getString("country_id")) || !r.getString("rank_name_id").equals(d.getString("rank_name_id"))
                        || !r.getString("rank_year").equals(d.getString("rank_year"))) continue;
                for (Object m : r.getJSONArray("members")) {
                    String[] nv = ((String) m).split("#");
                    JSONObject w = wrap(schools.get(nv[0]), c.uid());
                    w.getJSONObject("school").put("school_rank_value", nv[1]);
                    out.add(w);
                }
            }
        return page(out, d.getString("page"));
    }

    private Object match(Call c) {
        JSONObject p = new JSONObject();
        for (String k : new String[]{"class_rank", "gpa", "sat", "toefl", "ielts"}) p.put(k, c.p(k));
        String h = c.p("hight_school_level");
        double bonus = "1".equals(h) ? 0.03 : "3".equals(h) ? 0.02 : 0;
        List<JSONObject> core = new ArrayList<>(), safety = new ArrayList<>(), stretch = new ArrayList<>();
        for (JSONObject s : ranked(null)) {
            if (s.getJSONObject("admission") == null) continue;
            int t = tag(score(s, p) + bonus);
            if (t == 5) safety.add(s);
            else if (t >= 3) core.add(s);
            else if (t == 2) stretch.add(s);
        }
        return report(core, safety, stretch, c.uid());
    }

    private Object addReport(Call c) {
        String uid = c.requireUid();
        int held = 0;
        for (JSONObject r : reports.values()) if (r.getString("uid").equals(uid)) held++;
        if (held >= seed.getIntValue("report_limit")) throw new Fail(111, "已超过规定报告数");
        JSONObject d = c.data(), r = new JSONObject(true);
        r.put("report_id", String.valueOf(nextReport++));
        r.put("report_title", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        r.put("uid", uid);
        for (String k : new String[]{"core", "safety", "stretch"}) r.put(k, nz(d.getString(k)));
        reports.put(r.getString("report_id"), r);
        return pick(r, "report_id");
    }

    private JSONObject ownReport(Call c) {
        JSONObject r = reports.get(c.data().getString("report_id"));
        if (r == null || !r.getString("uid").equals(c.requireUid())) throw new Fail(404, "报告不存在");
        return r;
    }

    private List<String> nids(JSONObject r, String k) {
        List<String> out = new ArrayList<>();
        for (String n : r.getString(k).split(",")) out.add(n.trim());
        return out;
    }

    private JSONObject report(List<JSONObject> core, List<JSONObject> safety, List<JSONObject> stretch, String uid) {
        JSONObject r = new JSONObject(true), out = new JSONObject(true);
        r.put("core", wrapAll(core, uid));
        r.put("safety", wrapAll(safety, uid));
        r.put("stretch", wrapAll(stretch, uid));
        out.put("report", r);
        return out;
    }

    // Mean of the candidate's ratios to the school's thresholds (each capped at 1.5); blanks are skipped.
    private static double score(JSONObject s, JSONObject p) {
        JSONObject adm = s.getJSONObject("admission");
        double sum = 0;
        int n = 0;
        for (String k : new String[]{"class_rank", "gpa", "sat", "toefl", "ielts"}) {
            String v = nz(p.getString(k)).trim();
            if (v.isEmpty()) continue;
            double x = Double.parseDouble(v), req = adm.getDoubleValue(k);
            sum += Math.min(1.5, "class_rank".equals(k) ? (6 - x) / (6 - req) : x / req);
            n++;
        }
        return n == 0 ? 0 : sum / n;
    }

    private static int tag(double score) {
        return score >= 1.1 ? 5 : score >= 1.0 ? 4 : score >= 0.92 ? 3 : score >= 0.85 ? 2 : 1;
    }

    private List<JSONObject> ranked(String country) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject s : schools.values()) if (country == null || country.equals(s.getString("school_country"))) out.add(s);
        out.sort(Comparator.comparingInt(s -> s.getString("rank").isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(s.getString("rank"))));
        return out;
    }

    private List<JSONObject> find(Iterable<String> nids) {
        List<JSONObject> out = new ArrayList<>();
        for (String n : nids) if (schools.containsKey(n)) out.add(schools.get(n));
        return out;
    }

    private JSONObject view(JSONObject s, String uid) {
        JSONObject v = new JSONObject(true);
        v.putAll(s);
        v.remove("filter");
        v.remove("admission");
        v.put("school_logo", base + "/files/school_" + s.getString("school_nid") + "_logo.png");
        boolean followed = uid != null && follows.getOrDefault(uid, new LinkedHashSet<>()).contains(s.getString("school_nid"));
        v.put("button_status", "关注".equals(s.getString("button_title")) && followed ? "no" : "yes");
        return v;
    }

    private JSONObject wrap(JSONObject s, String uid) {
        JSONObject w = new JSONObject(true);
        w.put("school", view(s, uid));
        return w;
    }

    private JSONArray wrapAll(List<JSONObject> list, String uid) {
        JSONArray a = new JSONArray();
        for (JSONObject s : list) a.add(wrap(s, uid));
        return a;
    }

    private JSONObject pick(JSONObject o, String... keys) {
        JSONObject out = new JSONObject(true);
        for (String k : keys) out.put(k, o.get(k));
        return out;
    }

    private static JSONArray page(List<Object> all, String page) {
        int from = Math.min(all.size(), 20 * Integer.parseInt(nz(page).isEmpty() ? "0" : page));
        return new JSONArray(new ArrayList<>(all.subList(from, Math.min(all.size(), from + 20))));
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
