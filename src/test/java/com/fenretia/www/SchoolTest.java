/*
 * Robolectric tests of school browsing: the school tab's recommendations and country tiles, and
 * country and program lists with paging and filters. They also cover school and program pages that
 * get their data through JavaScript, following a school after login, and the admission-odds form.
 * spy() swaps a handler in the backend's private routes map by reflection and records each
 * request's data. REAL keeps the first handler seen for each path, and the @After method puts
 * those back so a replaced route does not carry into later tests. Rows are built straight from the
 * adapter rather than read from laid-out children.
 */
package com.fenretia.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fenretia.www.activity.CalculateOddsActivity;
import com.fenretia.www.activity.CalculateValuesActivity;
import com.fenretia.www.activity.FenretiaLoginActivity;
import com.fenretia.www.activity.FilterProgramSchoolActivity;
import com.fenretia.www.activity.FilterProgramSchoolValueActivity;
import com.fenretia.www.activity.FilterSchoolActivity;
import com.fenretia.www.activity.FilterSchoolValueActivity;
import com.fenretia.www.activity.MyFollowSchoolActivit;
import com.fenretia.www.activity.ProgramDetailsActivity;
import com.fenretia.www.activity.SchoolDetailsActivity;
import com.fenretia.www.activity.SchoolIntroActivity;
import com.fenretia.www.activity.SchoolListActivity;
import com.fenretia.www.bean.FilterType;
import com.fenretia.www.bean.School;
import com.fenretia.www.fragment.FenretiaSchoolFragment;
import com.fenretia.www.server.Backend;
import com.fenretia.www.server.Fail;
import com.fenretia.www.server.Handler;
import com.fenretia.www.utils.ACache;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** School lists, filters, school and program pages, follow, admission odds. */
@RunWith(RobolectricTestRunner.class)
public class SchoolTest {

    @BeforeClass
    public static void startBackend() {
        TestEnv.backend();
    }

    private static <T extends Activity> T start(Class<T> c, Intent i) {
        // Returns the activity after setup has run it through create, start and resume.
        return Robolectric.buildActivity(c, i).setup().get();
    }

    private static Intent list(String country) {
        return new Intent(RuntimeEnvironment.getApplication(), SchoolListActivity.class).putExtra("country", country);
    }

    private static Intent next(Activity a) {
        // Each call removes one intent from the started-activity queue, so every started screen
        // must be read exactly once and in order.
        return shadowOf(a).getNextStartedActivity();
    }

    private static Activity result(Activity parent, Activity child, Intent started) {
        // Hands the child's result code and result intent back to the parent as the reply to the
        // request made with started.
        shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        return parent;
    }

    private static ListView lv(Activity a, int id) {
        return (ListView) a.findViewById(id);
    }

    /** Row views as the list builds them, headers and the hidden footer left out. */
    private static List<View> rows(ListView lv) {
        List<View> out = new ArrayList<>();
        ListAdapter ad = lv.getAdapter();
        // Skips the wrapper's header and footer positions. For example, with 1 header, 4 schools
        // and 1 footer, the count is 6 and i runs from 1 to 4.
        for (int i = lv.getHeaderViewsCount(); i < ad.getCount() - lv.getFooterViewsCount(); i++) {
            // A null convertView makes the adapter inflate a fresh row on each call.
            out.add(ad.getView(i, null, lv));
        }
        return out;
    }

    private static List<String> names(ListView lv) {
        List<String> out = new ArrayList<>();
        // Takes each row's first text, which the assertions treat as the school name.
        for (View r : rows(lv)) out.add(TestEnv.texts(r).get(0));
        return out;
    }

    private static List<String> schoolNames(Activity a) {
        return names(lv(a, R.id.activity_school_list_listview));
    }

    private static String title(Activity a) {
        return ((TextView) a.findViewById(R.id.home_bar_middle_tv)).getText().toString();
    }

    /**
     * Static so it spans tests; it maps each spied path to the handler it had before any spy.
     */
    private static final Map<String, Handler> REAL = new java.util.HashMap<>();

    @After
    @SuppressWarnings("unchecked")
    public void restoreStandIn() throws Exception {
        Field f = Backend.class.getDeclaredField("routes");
        f.setAccessible(true);
        ((Map<String, Handler>) f.get(TestEnv.backend())).putAll(REAL);
    }

    /** Records the data[...] of each request to a stand-in path; the given handler answers instead when not null. */
    @SuppressWarnings("unchecked")
    private static List<JSONObject> spy(String path, Handler answer) throws Exception {
        Field f = Backend.class.getDeclaredField("routes");
        f.setAccessible(true);
        Map<String, Handler> routes = (Map<String, Handler>) f.get(TestEnv.backend());
        // The current handler is read before it is replaced; a null answer hands each request on
        // to it.
        final Handler real = routes.get(path);
        // putIfAbsent keeps the first handler, so spying the same path twice still restores the
        // one from before any spy.
        REAL.putIfAbsent(path, real);
        final List<JSONObject> seen = new ArrayList<>();
        routes.put(path, c -> {
            // Data is recorded before answering, so requests are counted even when the answer
            // throws.
            seen.add(c.data());
            return (answer == null ? real : answer).handle(c);
        });
        return seen;
    }

    private static School school(String nid, String name, String title) {
        School s = new School();
        s.setSchool_nid(nid);
        s.setSchool_cname(name);
        s.setButton_title(title);
        // The status is always "yes"; only the title differs between tests.
        s.setButton_status("yes");
        return s;
    }

    private static Intent details(String nid, String name, String title) {
        return new Intent(RuntimeEnvironment.getApplication(), SchoolDetailsActivity.class).putExtra("school", school(nid, name, title));
    }

    private static ShadowWebView web(Activity a, int id) {
        return shadowOf((WebView) a.findViewById(id));
    }

    private static void pageFinished(Activity a, int id) {
        WebView w = (WebView) a.findViewById(id);
        // Robolectric's WebView loads nothing, so the test calls onPageFinished itself with the
        // URL that was last loaded.
        shadowOf(w).getWebViewClient().onPageFinished(w, shadowOf(w).getLastLoadedUrl());
    }

    @Test
    public void schoolTabOpensRecommendedSchoolsAndLists() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, FenretiaSchoolFragment.newInstance()).commit();
        // Runs the commit now so the fragment's views exist before they are searched.
        host.getSupportFragmentManager().executePendingTransactions();
        View root = host.findViewById(android.R.id.content);
        TestEnv.until(() -> TestEnv.texts(root).containsAll(Arrays.asList("哈佛大学", "牛津大学", "多伦多大学", "墨尔本大学")));
        // The recommended schools are also cached under "recommend_schools".
        assertTrue(ACache.get(host).getAsString("recommend_schools").contains("牛津大学"));

        // The second recommended tile opens the page for school 301.
        root.findViewById(R.id.fenretia_school_recommend02).performClick();
        Intent i = next(host);
        assertEquals(SchoolDetailsActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("301", ((School) i.getSerializableExtra("school")).getSchool_nid());

        int[] tiles = {R.id.fenretia_school_America_coTV, R.id.fenretia_school_America_seTV, R.id.fenretia_school_America_grTV,
                R.id.fenretia_school_UK, R.id.fenretia_school_Australia, R.id.fenretia_school_Canada, R.id.fenretia_school_Japan};
        List<String> codes = new ArrayList<>();
        for (int id : tiles) {
            root.findViewById(id).performClick();
            i = next(host);
            assertEquals(SchoolListActivity.class.getName(), i.getComponent().getClassName());
            codes.add(i.getStringExtra("country"));
        }
        // Tiles map to list codes in order; the three US tiles open "us", "hs" and "program".
        assertEquals(Arrays.asList("us", "hs", "program", "uk", "au", "ca", "jp"), codes);
    }

    @Test
    public void listsShowRankByCountryAndProgramsOpenTheirPage() throws Exception {
        SchoolListActivity us = start(SchoolListActivity.class, list("us"));
        TestEnv.until(() -> schoolNames(us).size() == 4);
        assertEquals("美国大学", title(us));
        View harvard = rows(lv(us, R.id.activity_school_list_listview)).get(0);
        // US rows show a rank, and Harvard's is "2".
        assertEquals(View.VISIBLE, harvard.findViewById(R.id.school_item_rank).getVisibility());
        assertEquals("2", ((TextView) harvard.findViewById(R.id.school_item_rank)).getText().toString());
        // Each country's list is cached under "school_list_" plus its code.
        assertTrue(ACache.get(us).getAsString("school_list_us").contains("哈佛大学"));
        shadowOf(lv(us, R.id.activity_school_list_listview)).performItemClick(0);
        assertEquals("101", ((School) next(us).getSerializableExtra("school")).getSchool_nid());

        SchoolListActivity au = start(SchoolListActivity.class, list("au"));
        TestEnv.until(() -> schoolNames(au).size() == 4);
        List<View> auRows = rows(lv(au, R.id.activity_school_list_listview));
        // The third Australian row shows 4.5 of 5 stars, with its rank hidden.
        RatingBar sydney = (RatingBar) auRows.get(2).findViewById(R.id.school_item_rating);
        assertEquals(View.VISIBLE, sydney.getVisibility());
        assertEquals(4.5f, sydney.getRating(), 0.01f);
        assertEquals(5, sydney.getNumStars());
        assertEquals(View.GONE, auRows.get(2).findViewById(R.id.school_item_rank).getVisibility());

        SchoolListActivity hs = start(SchoolListActivity.class, list("hs"));
        TestEnv.until(() -> schoolNames(hs).size() == 4);
        View andover = rows(lv(hs, R.id.activity_school_list_listview)).get(0);
        // High-school rows show neither a rank nor stars.
        assertEquals(View.GONE, andover.findViewById(R.id.school_item_rank).getVisibility());
        assertEquals(View.GONE, andover.findViewById(R.id.school_item_rating).getVisibility());

        SchoolListActivity program = start(SchoolListActivity.class, list("program"));
        TestEnv.until(() -> schoolNames(program).size() == 2);
        assertEquals("会计学", title(program));
        View ucla = rows(lv(program, R.id.activity_school_list_listview)).get(0);
        assertTrue(TestEnv.texts(ucla).containsAll(Arrays.asList("加州大学洛杉矶分校", "专业会计硕士(MPAc)")));
        LinearLayout programs = (LinearLayout) ucla.findViewById(R.id.program_school_item_project);
        // Each program in a row is a child view. Clicking the first one opens its page with nid
        // 9002.
        programs.getChildAt(0).performClick();
        Intent i = next(program);
        assertEquals(ProgramDetailsActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("9002", i.getStringExtra("nid"));

        // Rows bound again: a school with no programs shows none; a star row with no rank hides its stars.
        spy("school/search_by_input", c -> JSONArray.parseArray("[{\"school\":{\"school_cname\":\"甲\",\"school_program\":[\"9002#MPAc\"]}},"
                + "{\"school\":{\"school_cname\":\"乙\",\"school_program\":[]}}]"));
        // While spied, the search path gives 甲 one program entry ("nid#name") and 乙 none. Both
        // this list and the "au" list below get that answer.
        SchoolListActivity bare = start(SchoolListActivity.class, list("program"));
        ListView bl = lv(bare, R.id.activity_school_list_listview);
        TestEnv.until(() -> schoolNames(bare).equals(Arrays.asList("甲", "乙")));
        View reused = bl.getAdapter().getView(0, null, bl);
        // Binds row 1 into the view already used for row 0, as list recycling would. The program
        // container must be emptied and not keep 甲's entry.
        bl.getAdapter().getView(1, reused, bl);
        assertEquals(0, ((LinearLayout) reused.findViewById(R.id.program_school_item_project)).getChildCount());
        SchoolListActivity noRank = start(SchoolListActivity.class, list("au"));
        TestEnv.until(() -> schoolNames(noRank).equals(Arrays.asList("甲", "乙")));
        // 甲 has no rank value, so its stars are hidden.
        assertEquals(View.GONE, rows(lv(noRank, R.id.activity_school_list_listview)).get(0).findViewById(R.id.school_item_rating).getVisibility());
    }

    // List rules: pages of 20 from 0, more at the end of the list, a short page ends it, pull to refresh restarts.
    @Test
    public void pagingStopsOnShortPageAndRefreshRestarts() throws Exception {
        // Forty-five schools ranked 1 to 45 feed the paged answer below.
        final List<Object> all = new ArrayList<>();
        for (int n = 0; n < 45; n++) {
            JSONObject s = new JSONObject();
            s.put("school_nid", "9" + n);
            s.put("school_cname", "学校" + n);
            s.put("school_rank_value", "" + (n + 1));
            JSONObject w = new JSONObject();
            w.put("school", s);
            all.add(w);
        }
        List<JSONObject> sent = spy("school/search_by_input", c -> {
            // Page p returns items 20p to 20p+19, clipped to the list. Pages 0, 1 and 2 give 20,
            // 20 and 5 items, and the short third page ends paging.
            int from = 20 * Integer.parseInt(c.data().getString("page"));
            return new JSONArray(all.subList(from, Math.min(all.size(), from + 20)));
        });
        SchoolListActivity a = start(SchoolListActivity.class, list("uk"));
        ListView lv = lv(a, R.id.activity_school_list_listview);
        // Under Robolectric every row fits on screen, so the list itself reports reaching the end.
        TestEnv.until(() -> schoolNames(a).size() == 45);
        // First visible 40, 6 visible and 46 in total means the last row, plus the footer, is on
        // screen. No page 3 is requested because page 2 was short.
        a.onScroll(lv, 40, 6, 46);
        TestEnv.until(() -> true);
        List<String> pages = new ArrayList<>();
        for (JSONObject d : sent) pages.add(d.getString("page"));
        assertEquals(Arrays.asList("0", "1", "2"), pages);
        // A set of the names keeps all 45, so no page was added twice.
        assertEquals(45, new java.util.HashSet<>(schoolNames(a)).size());
        // Splitting on a token gives one more part than it has matches. Here 21 parts means 20
        // cached schools, so only the first page is cached.
        assertEquals(20, ACache.get(a).getAsString("school_list_uk").split("school_nid").length - 1);

        a.onRefresh();
        // Refresh sends pages 0, 1 and 2 again, for six requests in all.
        TestEnv.until(() -> sent.size() == 6 && schoolNames(a).size() == 45);
        assertEquals("0", sent.get(3).getString("page"));
        assertEquals(45, new java.util.HashSet<>(schoolNames(a)).size());
        assertEquals(1, TestEnv.sent("school/search_by_input", "data[page]"));
    }

    @Test
    public void filterPicksValueAndRefetchesFilteredList() throws Exception {
        // A null answer only records; the real handler still replies.
        List<JSONObject> sent = spy("school/search_by_input", null);
        SchoolListActivity list = start(SchoolListActivity.class, list("us"));
        // Also waits for the filter keys to be cached, since the filter screen is filled from
        // them.
        TestEnv.until(() -> schoolNames(list).size() == 4 && !ACache.get(list).getAsString("country_filter_key_us").isEmpty());
        list.findViewById(R.id.home_bar_right_tv).performClick();
        Intent toFilter = next(list);
        FilterSchoolActivity filter = start(FilterSchoolActivity.class, toFilter);
        ListView types = lv(filter, R.id.activity_filter_listview);
        assertEquals(Arrays.asList("所在地区", "学校类型"), names(types));

        shadowOf(types).performItemClick(0);
        Intent toValue = next(filter);
        FilterSchoolValueActivity value = start(FilterSchoolValueActivity.class, toValue);
        assertEquals("所在地区", ((TextView) value.findViewById(R.id.activity_filter_value_title)).getText().toString());
        ListView values = lv(value, R.id.activity_filter_value_listview);
        assertEquals(Arrays.asList("东部", "西部", "中西部"), names(values));
        // Picks the second value, 西部, then confirms it.
        shadowOf(values).performItemClick(1);
        value.findViewById(R.id.activity_filter_value_btnOk).performClick();
        result(filter, value, toValue);
        // The filter screen's first row now shows the value that was picked.
        assertTrue(TestEnv.texts(rows(types).get(0)).contains("西部"));

        filter.findViewById(R.id.activity_filter_btnOk).performClick();
        result(list, filter, toFilter);
        TestEnv.until(() -> schoolNames(list).equals(Arrays.asList("斯坦福大学", "加州大学洛杉矶分校")));
        JSONObject last = sent.get(sent.size() - 1);
        // The chosen region is sent as "west"; a filter type left unpicked is sent as an empty
        // string.
        assertEquals("west", last.getJSONObject("filter").getString("region"));
        assertEquals("", last.getJSONObject("filter").getString("type"));

        // A combination no school has: the empty notice.
        FilterType region = new FilterType(), type = new FilterType();
        region.setType_name("region");
        region.setType_value("midwest");
        type.setType_name("type");
        type.setType_value("private");
        // Delivers the filter result directly under "filterData", without the filter screens.
        // Midwest plus private matches no school.
        shadowOf(list).receiveResult(toFilter, Activity.RESULT_OK, new Intent().putExtra("filterData", new ArrayList<>(Arrays.asList(region, type))));
        TestEnv.until(() -> ShadowDialog.getLatestDialog() != null
                && TestEnv.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("暂无筛选结果!"));
        // The empty notice comes in a dialog and the list is emptied.
        assertTrue(schoolNames(list).isEmpty());
        assertEquals(1, TestEnv.sent("school/search_by_input", "data[filter][region]"));
    }

    // Program list filter
    @Test
    public void programFilterPicksMajorAndRetitlesList() {
        SchoolListActivity list = start(SchoolListActivity.class, list("program"));
        TestEnv.until(() -> schoolNames(list).size() == 2 && !ACache.get(list).getAsString("country_filter_key_program").isEmpty());
        list.findViewById(R.id.home_bar_right_tv).performClick();
        Intent toFilter = next(list);
        assertEquals(FilterProgramSchoolActivity.class.getName(), toFilter.getComponent().getClassName());
        FilterProgramSchoolActivity filter = start(FilterProgramSchoolActivity.class, toFilter);
        // The program filter starts from the current choice, 商科 and 会计学(Accounting).
        assertEquals("商科", ((TextView) filter.findViewById(R.id.activity_program_filter_interests_value)).getText().toString());
        assertEquals("会计学(Accounting)", ((TextView) filter.findViewById(R.id.activity_program_filter_majors_value)).getText().toString());

        filter.findViewById(R.id.activity_program_filter_majors_layout).performClick();
        Intent toMajor = next(filter);
        FilterProgramSchoolValueActivity major = start(FilterProgramSchoolValueActivity.class, toMajor);
        ListView majors = lv(major, R.id.activity_program_filter_value_listview);
        assertEquals(Arrays.asList("会计学(Accounting)", "金融学(Finance)"), names(majors));
        shadowOf(majors).performItemClick(1);
        major.findViewById(R.id.activity_program_filter_value_btnOk).performClick();
        result(filter, major, toMajor);
        assertEquals("金融学(Finance)", ((TextView) filter.findViewById(R.id.activity_program_filter_majors_value)).getText().toString());

        filter.findViewById(R.id.activity_program_filter_ok).performClick();
        result(list, filter, toFilter);
        // The list title takes the major name without its bracketed part: "金融学(Finance)" gives
        // "金融学".
        assertEquals("金融学", title(list));
        TestEnv.until(() -> schoolNames(list).equals(Arrays.asList("加州大学洛杉矶分校")));
        assertTrue(TestEnv.texts(rows(lv(list, R.id.activity_school_list_listview)).get(0)).contains("金融工程硕士(MFE)"));
    }

    // Program list, when the filter types never came: an empty pick and 确定 keep the list as it was.
    @Test
    public void programFilterWithoutFilterTypesKeepsList() throws Exception {
        // The filter-options request fails with a 500, so the filter screen has no options to
        // offer.
        spy("school/search_filter_optimized", c -> { throw new Fail(500, "busy"); });
        SchoolListActivity list = start(SchoolListActivity.class, list("program"));
        TestEnv.until(() -> schoolNames(list).size() == 2);
        list.findViewById(R.id.home_bar_right_tv).performClick();
        Intent toFilter = next(list);
        FilterProgramSchoolActivity filter = start(FilterProgramSchoolActivity.class, toFilter);
        filter.findViewById(R.id.activity_program_filter_interests_layout).performClick();
        Intent toInterest = next(filter);
        FilterProgramSchoolValueActivity interest = start(FilterProgramSchoolValueActivity.class, toInterest);
        // Confirms with nothing picked.
        interest.findViewById(R.id.activity_program_filter_value_btnOk).performClick();
        result(filter, interest, toInterest);
        filter.findViewById(R.id.activity_program_filter_ok).performClick();
        result(list, filter, toFilter);
        // The title and the two schools stay as they were, and the spinner is closed.
        assertEquals("会计学", title(list));
        TestEnv.until(() -> schoolNames(list).size() == 2 && !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void schoolAndProgramPagesShowDataAndOpenSubPages() {
        SchoolDetailsActivity page = start(SchoolDetailsActivity.class, details("101", "哈佛大学", "测试录取几率"));
        ShadowWebView web = web(page, R.id.activity_school_detail_webview);
        // The page first loads a local asset; after it finishes, the data is pushed as a
        // javascript:getSchoolData(...) URL that carries the school name.
        assertEquals("file:///android_asset/school_profile.html", web.getLastLoadedUrl());
        pageFinished(page, R.id.activity_school_detail_webview);
        TestEnv.until(() -> web.getLastLoadedUrl().startsWith("javascript:getSchoolData("));
        assertTrue(web.getLastLoadedUrl().contains("哈佛大学"));
        // Details are cached under "school_detail_" plus the nid.
        assertTrue(ACache.get(page).getAsString("school_detail_101").contains("哈佛大学"));

        WebView w = (WebView) page.findViewById(R.id.activity_school_detail_webview);
        // The client takes over links to local assets: this one opens SchoolIntroActivity titled
        // 学院介绍, which loads the same asset and then gets the intro text.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(w, "file:///android_asset/yxjs.html"));
        SchoolIntroActivity intro = start(SchoolIntroActivity.class, next(page));
        assertEquals("学院介绍", title(intro));
        ShadowWebView introWeb = web(intro, R.id.activity_school_detail_webview);
        assertEquals("file:///android_asset/yxjs.html", introWeb.getLastLoadedUrl());
        pageFinished(intro, R.id.activity_school_detail_webview);
        assertTrue(introWeb.getLastLoadedUrl().startsWith("javascript:getSchoolData(") && introWeb.getLastLoadedUrl().contains("创建于1636年"));

        Intent p = new Intent(RuntimeEnvironment.getApplication(), ProgramDetailsActivity.class).putExtra("nid", "9001").putExtra("name", "会计学硕士(Master of Accounting)");
        ProgramDetailsActivity program = start(ProgramDetailsActivity.class, p);
        // The program page's title comes from its "name" extra.
        assertEquals("会计学硕士(Master of Accounting)", title(program));
        ShadowWebView pWeb = web(program, R.id.activity_program_detail_webview);
        pageFinished(program, R.id.activity_program_detail_webview);
        TestEnv.until(() -> pWeb.getLastLoadedUrl().startsWith("javascript:getSchoolData("));
        assertTrue(pWeb.getLastLoadedUrl().contains("一年制项目"));
        // The admission-info link opens SchoolIntroActivity, titled 录取信息, filled with the school
        // and program data.
        pWeb.getWebViewClient().shouldOverrideUrlLoading((WebView) program.findViewById(R.id.activity_program_detail_webview), "file:///android_asset/lqxx.html");
        SchoolIntroActivity admission = start(SchoolIntroActivity.class, next(program));
        assertEquals("录取信息", title(admission));
        pageFinished(admission, R.id.activity_school_detail_webview);
        String js = web(admission, R.id.activity_school_detail_webview).getLastLoadedUrl();
        assertTrue(js.contains("密歇根大学安娜堡分校") && js.contains("会计学硕士"));
    }

    @Test
    public void followAfterLoginAndListFollowed() {
        // Starts logged out, so clicking follow first opens the login screen.
        MyApplication.isLogin = false;
        SchoolDetailsActivity page = start(SchoolDetailsActivity.class, details("104", "密歇根大学安娜堡分校", "关注"));
        Button follow = (Button) page.findViewById(R.id.activity_school_detail_btn);
        assertEquals("关注", follow.getText().toString());
        follow.performClick();
        Intent toLogin = next(page);
        assertEquals(FenretiaLoginActivity.class.getName(), toLogin.getComponent().getClassName());
        FenretiaLoginActivity login = start(FenretiaLoginActivity.class, toLogin);
        ((EditText) login.findViewById(R.id.activity_login_username)).setText("wang@example.com");
        ((EditText) login.findViewById(R.id.activity_login_password)).setText("wang123");
        login.findViewById(R.id.activity_login_button).performClick();
        TestEnv.until(login::isFinishing);

        // Before the login result reaches the page, the followed list is still empty. The follow
        // is only sent once the page gets the result.
        MyFollowSchoolActivit none = start(MyFollowSchoolActivit.class, null);
        TestEnv.until(() -> none.findViewById(R.id.no_data).getVisibility() == View.VISIBLE);

        result(page, login, toLogin);
        TestEnv.until(() -> "关注成功".equals(ShadowToast.getTextOfLatestToast()));
        // After a successful follow, the button is disabled.
        assertFalse(follow.isEnabled());

        MyFollowSchoolActivit mine = start(MyFollowSchoolActivit.class, null);
        TestEnv.until(() -> names(lv(mine, R.id.activity_my_follow_school_listview)).equals(Arrays.asList("密歇根大学安娜堡分校")));
        assertEquals(View.GONE, mine.findViewById(R.id.no_data).getVisibility());
    }

    // Spinners close when a load can't go on: offline with nothing cached, a school the server
    // doesn't know, a failed list request (which also says so).
    @Test
    public void spinnersCloseWhenLoadsFail() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network and nothing cached, the followed list's spinner is already closed
        // when setup returns. The old network info is then put back for the later checks.
        shadowOf(cm).setActiveNetworkInfo(null);
        start(MyFollowSchoolActivit.class, null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(cm).setActiveNetworkInfo(online);

        // School 999 is unknown to the backend, and its loading dialog closes.
        start(SchoolDetailsActivity.class, details("999", "无此校", "关注"));
        Dialog plane = ShadowDialog.getLatestDialog();
        TestEnv.until(() -> !plane.isShowing());

        TestEnv.unreachable(() -> {
            start(SchoolListActivity.class, list("jp"));
            Dialog spinner = ShadowDialog.getLatestDialog();
            // A failed list request shows the network toast and closes the spinner.
            TestEnv.until(() -> "网络不可用,请检查网络".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(spinner.isShowing());
        });
    }

    private static CalculateValuesActivity odds(CalculateOddsActivity form, String gpa, String sat, String toefl, String ielts) {
        ((EditText) form.findViewById(R.id.activity_calculate_odds_gpa_et)).setText(gpa);
        ((EditText) form.findViewById(R.id.activity_calculate_odds_sat_et)).setText(sat);
        ((EditText) form.findViewById(R.id.activity_calculate_odds_toefl_et)).setText(toefl);
        ((EditText) form.findViewById(R.id.activity_calculate_odds_ielts_et)).setText(ielts);
        form.findViewById(R.id.activity_calculate_odds_btn).performClick();
        // Starts the screen that the calculate button opened.
        CalculateValuesActivity v = start(CalculateValuesActivity.class, next(form));
        // A non-empty header label shows the odds result has arrived.
        TestEnv.until(() -> ((TextView) v.findViewById(R.id.calculate_values_header_label)).getText().length() > 0);
        return v;
    }

    @Test
    public void admissionOddsFromSchoolPage() {
        SchoolDetailsActivity page = start(SchoolDetailsActivity.class, details("103", "加州大学洛杉矶分校", "测试录取几率"));
        // Waits for the cached details, which the button's next screen uses, e.g. the picture
        // extra.
        TestEnv.until(() -> !ACache.get(page).getAsString("school_detail_103").isEmpty());
        page.findViewById(R.id.activity_school_detail_btn).performClick();
        Intent toForm = next(page);
        assertEquals(CalculateOddsActivity.class.getName(), toForm.getComponent().getClassName());
        assertTrue(toForm.getStringExtra("picture").endsWith("school_103_1.jpg"));
        CalculateOddsActivity form = start(CalculateOddsActivity.class, toForm);
        assertEquals("加州大学洛杉矶分校", title(form));
        TextView grade = (TextView) form.findViewById(R.id.activity_calculate_odds_grade_tv2);
        // The class rank defaults to 前5%. Position 3 picks 前50%, which is sent as rank "4".
        assertEquals("前5%", grade.getText().toString());
        grade.performClick();
        ListView ranks = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        shadowOf(ranks).performItemClick(3);
        assertEquals("前50%", grade.getText().toString());

        CalculateValuesActivity low = odds(form, "3.0", "1600", "80", "6");
        assertEquals("4", low.getIntent().getStringExtra("class_rank"));
        TextView label = (TextView) low.findViewById(R.id.calculate_values_header_label);
        assertEquals("录取几率很小", label.getText().toString());
        // Low scores get one star and 录取几率很小.
        assertEquals(1f, ((RatingBar) low.findViewById(R.id.calculate_values_header_bar)).getRating(), 0.01f);

        grade.performClick();
        // Position 0 brings the rank back to 前5% before the high scores are entered.
        shadowOf(ranks).performItemClick(0);
        CalculateValuesActivity high = odds(form, "4.0", "2400", "118", "8.5");
        assertEquals("录取几率很大", ((TextView) high.findViewById(R.id.calculate_values_header_label)).getText().toString());
        assertEquals(5f, ((RatingBar) high.findViewById(R.id.calculate_values_header_bar)).getRating(), 0.01f);
        List<String> recommended = names(lv(high, R.id.activity_calculate_values_listview));
        // High scores get five stars; the recommended list is not empty and leaves out the school
        // itself.
        assertTrue(!recommended.isEmpty() && !recommended.contains("加州大学洛杉矶分校"));
    }

    // Admission odds rules: the form's input rules and upper limits.
    @Test
    public void oddsFormInputRulesAndLimits() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CalculateOddsActivity.class).putExtra("nid", "101").putExtra("name", "哈佛大学");
        CalculateOddsActivity form = start(CalculateOddsActivity.class, i);
        EditText gpa = (EditText) form.findViewById(R.id.activity_calculate_odds_gpa_et);
        EditText sat = (EditText) form.findViewById(R.id.activity_calculate_odds_sat_et);
        EditText toefl = (EditText) form.findViewById(R.id.activity_calculate_odds_toefl_et);
        EditText ielts = (EditText) form.findViewById(R.id.activity_calculate_odds_ielts_et);
        View button = form.findViewById(R.id.activity_calculate_odds_btn);
        assertTrue(button.isEnabled());

        // A leading point gets a zero: ".5" becomes "0.5".
        gpa.setText(".5");
        assertEquals("0.5", gpa.getText().toString());
        // Extra decimals are cut, not rounded: "3.456" keeps "3.45" and "6.75" keeps "6.7". A zero
        // followed by a digit keeps only the zero: "08" becomes "0".
        gpa.setText("3.456");
        assertEquals("3.45", gpa.getText().toString());
        gpa.setText("08");
        assertEquals("0", gpa.getText().toString());
        ielts.setText("6.75");
        assertEquals("6.7", ielts.getText().toString());

        // Each field's first value is just above its limit. It disables the button with that
        // field's toast, and the highest allowed value turns the button back on.
        String[][] limits = {{"4.01", "GPA成绩输入错误! 请填写0~4"}, {"2401", "SAT成绩输入错误! 请填写0~2400"},
                {"121", "托福成绩输入错误! 请填写0~120"}, {"9.5", "雅思成绩输入错误! 请填写0~9"}};
        EditText[] fields = {gpa, sat, toefl, ielts};
        String[] ok = {"4.0", "2400", "120", "9"};
        for (int n = 0; n < fields.length; n++) {
            fields[n].setText(limits[n][0]);
            assertFalse(button.isEnabled());
            assertEquals(limits[n][1], ShadowToast.getTextOfLatestToast());
            fields[n].setText(ok[n]);
            assertTrue(button.isEnabled());
        }
    }
}
