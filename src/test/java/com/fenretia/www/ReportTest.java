/*
 * Robolectric tests walk the school-report flow end to end. The entry screen opens the
 * choose-school form, and the form's checked inputs travel as extras to SchoolReportActivity. That
 * activity splits matched schools into safety, stretch and core tabs and saves reports.
 * MySchoolReportActivity then lists, opens and deletes the saved reports. The helpers share the
 * static flag MyApplication.isLogin and log in through the real login screen. Several checks
 * record the toast count before an action and wait for it to rise, so a toast left over from an
 * earlier step is not taken for the result.
 */
package com.fenretia.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenretia.www.activity.ChooseSchoolActivity;
import com.fenretia.www.activity.FenretiaLoginActivity;
import com.fenretia.www.activity.FenretiaSchoolReportActivity;
import com.fenretia.www.activity.LookSchoolReportActivity;
import com.fenretia.www.activity.MySchoolReportActivity;
import com.fenretia.www.activity.SchoolReportActivity;
import com.fenretia.www.bean.School;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The school-selection report: the form, the report and its save, my reports. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    /**
     * Runs once, before any test in this class.
     */
    @BeforeClass
    public static void startBackend() {
        TestEnv.backend();
    }

    private static void login(String user, String password) {
        // Clears the flag first, so the wait at the end can only be met by this login and not by
        // one left from an earlier test.
        MyApplication.isLogin = false;
        Activity a = Robolectric.buildActivity(FenretiaLoginActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.activity_login_username)).setText(user);
        ((EditText) a.findViewById(R.id.activity_login_password)).setText(password);
        a.findViewById(R.id.activity_login_button).performClick();
        // Both conditions must hold: the flag alone does not show that the login screen has
        // finished handling the response.
        TestEnv.until(() -> MyApplication.isLogin && a.isFinishing());
    }

    /**
     * Builds the extras that SchoolReportActivity reads, under the same keys the choose-school
     * form sends. Level and rank are option codes, not labels: picking the second option on the
     * form (position 1) sends "2".
     */
    private static Intent form(String level, String rank, String gpa, String sat, String toefl, String ielts) {
        return new Intent().putExtra("real_name", "张三").putExtra("hight_school_level", level).putExtra("class_rank", rank)
                .putExtra("gpa", gpa).putExtra("sat", sat).putExtra("toefl", toefl).putExtra("ielts", ielts);
    }

    private static SchoolReportActivity report(Intent intent) {
        SchoolReportActivity a = Robolectric.buildActivity(SchoolReportActivity.class,
                intent.setClass(RuntimeEnvironment.getApplication(), SchoolReportActivity.class)).setup().get();
        // Returns only after the content layout is visible, so callers read the tabs once the
        // match result has been shown.
        TestEnv.until(() -> a.findViewById(R.id.activity_school_report_content_layout).getVisibility() == View.VISIBLE);
        return a;
    }

    /**
     * Every tab in these tests shares one ListView, so clicking a tab refills that list. The names
     * must be read before the next tab is clicked.
     */
    private static List<String> tab(Activity a, int tabId, int listId) {
        a.findViewById(tabId).performClick();
        ListView list = (ListView) a.findViewById(listId);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Items are School beans; the Chinese name is what the assertions compare.
            names.add(((School) list.getItemAtPosition(i)).getSchool_cname());
        }
        return names;
    }

    private static void save(Activity a) {
        // Comparing counts instead of texts still detects a second save whose toast looks the same
        // as the first.
        int shown = ShadowToast.shownToastCount();
        a.findViewById(R.id.home_bar_right_bt).performClick();
        TestEnv.until(() -> ShadowToast.shownToastCount() > shown);
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void pick(Activity a, int id, int position) {
        a.findViewById(id).performClick();
        // Clicking the field opens a popup; its content view is the option list, and position is
        // zero-based.
        ListView options = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        options.performItemClick(null, position, position);
    }

    @Test
    public void reportFromEntryFormToSave() {
        // Starts logged out, so the save at the end of this test has to pass through the login
        // screen.
        MyApplication.isLogin = false;
        Activity entry = Robolectric.buildActivity(FenretiaSchoolReportActivity.class).setup().get();
        entry.findViewById(R.id.activity_fenretia_school_report_btn).performClick();
        Intent next = shadowOf(entry).getNextStartedActivity();
        assertEquals(ChooseSchoolActivity.class.getName(), next.getComponent().getClassName());

        Activity choose = Robolectric.buildActivity(ChooseSchoolActivity.class, next).setup().get();
        View go = choose.findViewById(R.id.activity_choose_school_btn);
        // Twelve characters are typed; the field keeps the first ten and shows the limit toast.
        type(choose, R.id.activity_choose_school_name_et, "欧阳明月司马青云上官飞雪");
        assertEquals("欧阳明月司马青云上官", ((EditText) choose.findViewById(R.id.activity_choose_school_name_et)).getText().toString());
        assertEquals("最多输入10个汉字", ShadowToast.getTextOfLatestToast());
        pick(choose, R.id.activity_choose_school_highschool_tv2, 1);
        pick(choose, R.id.activity_choose_school_grade_tv2, 1);
        assertEquals("普通高中", ((TextView) choose.findViewById(R.id.activity_choose_school_highschool_tv2)).getText().toString());
        assertEquals("前10%", ((TextView) choose.findViewById(R.id.activity_choose_school_grade_tv2)).getText().toString());
        // 4.5 is above the 0–4 range, so the button turns off and the GPA toast shows.
        type(choose, R.id.activity_choose_school_gpa_et, "4.5");
        assertFalse(go.isEnabled());
        assertEquals("GPA成绩输入错误! 请填入0~4", ShadowToast.getTextOfLatestToast());
        type(choose, R.id.activity_choose_school_gpa_et, "3.5");
        // 2500 is out of range for SAT, which also disables the button.
        type(choose, R.id.activity_choose_school_sat_et, "2500");
        assertFalse(go.isEnabled());
        type(choose, R.id.activity_choose_school_sat_et, "1900");
        type(choose, R.id.activity_choose_school_toefl_et, "100");
        // IELTS keeps one decimal place: "7.05" is cut to "7.0" rather than rounded.
        type(choose, R.id.activity_choose_school_ielts_et, "7.05");
        assertEquals("7.0", ((EditText) choose.findViewById(R.id.activity_choose_school_ielts_et)).getText().toString());
        assertTrue(go.isEnabled());
        go.performClick();
        Intent sent = shadowOf(choose).getNextStartedActivity();
        assertEquals(SchoolReportActivity.class.getName(), sent.getComponent().getClassName());
        // Option position 1 in each picker is sent as code "2".
        assertEquals("2", sent.getStringExtra("hight_school_level"));
        assertEquals("2", sent.getStringExtra("class_rank"));
        assertEquals("3.5", sent.getStringExtra("gpa"));

        // A new form built with no intent still shows the earlier name, school type and SAT, so
        // entries outlive one form instance.
        Activity again = Robolectric.buildActivity(ChooseSchoolActivity.class).setup().get();
        assertEquals("欧阳明月司马青云上官", ((EditText) again.findViewById(R.id.activity_choose_school_name_et)).getText().toString());
        assertEquals("普通高中", ((TextView) again.findViewById(R.id.activity_choose_school_highschool_tv2)).getText().toString());
        assertEquals("1900", ((EditText) again.findViewById(R.id.activity_choose_school_sat_et)).getText().toString());

        SchoolReportActivity report = report(sent);
        assertTrue(tab(report, R.id.activity_school_report_safe, R.id.activity_school_report_listview).contains("麦考瑞大学"));
        // While logged out, the save button starts the login screen for a result instead of
        // saving.
        report.findViewById(R.id.home_bar_right_bt).performClick();
        ShadowActivity.IntentForResult toLogin = shadowOf(report).getNextStartedActivityForResult();
        assertEquals(FenretiaLoginActivity.class.getName(), toLogin.intent.getComponent().getClassName());
        login("lily@example.com", "lily123");
        int shown = ShadowToast.shownToastCount();
        // RESULT_CANCELED is delivered, yet the test expects the save to follow, because the
        // separate login has already set the flag.
        shadowOf(report).receiveResult(toLogin.intent, Activity.RESULT_CANCELED, null);
        TestEnv.until(() -> ShadowToast.shownToastCount() > shown);
        // A successful save shows a toast built on an ImageView rather than text, so the test
        // checks the view's type.
        assertTrue(ShadowToast.getLatestToast().getView() instanceof ImageView);
    }

    @Test
    public void schoolsSplitIntoStretchCoreSafetyByScores() {
        login("13800138000", "zhang123");
        SchoolReportActivity mid = report(form("2", "2", "3.5", "1900", "100", "7"));
        int list = R.id.activity_school_report_listview;
        // The three tabs are read one after another from the same list.
        List<String> safety = tab(mid, R.id.activity_school_report_safe, list);
        List<String> stretch = tab(mid, R.id.activity_school_report_stre, list);
        List<String> core = tab(mid, R.id.activity_school_report_core, list);
        assertTrue(safety.contains("麦考瑞大学") && !safety.contains("哈佛大学"));
        assertTrue(stretch.contains("哈佛大学") && !stretch.contains("加州大学洛杉矶分校"));
        assertTrue(core.contains("加州大学洛杉矶分校") && !core.contains("麦考瑞大学"));

        // With top scores, Harvard moves to the safety tab and the stretch tab is left empty.
        SchoolReportActivity top = report(form("1", "1", "4", "2400", "120", "9"));
        assertTrue(tab(top, R.id.activity_school_report_safe, list).contains("哈佛大学"));
        assertTrue(tab(top, R.id.activity_school_report_stre, list).isEmpty());

        // The match request fails: the network notice shows.
        TestEnv.unreachable(() -> {
            // The activity is not kept; only the network toast raised by the failed request is
            // checked.
            Robolectric.buildActivity(SchoolReportActivity.class, form("2", "2", "3.5", "1900", "100", "7")
                    .setClass(RuntimeEnvironment.getApplication(), SchoolReportActivity.class)).setup();
            TestEnv.until(() -> "网络不可用,请检查网络".equals(ShadowToast.getTextOfLatestToast()));
        });
    }

    @Test
    public void reportLimitIsFivePerUser() {
        login("wang@example.com", "wang123");
        SchoolReportActivity report = report(form("2", "2", "3.5", "1900", "100", "7"));
        // The first five saves succeed, each one showing the image toast.
        for (int i = 0; i < 5; i++) {
            save(report);
            assertTrue(ShadowToast.getLatestToast().getView() instanceof ImageView);
        }
        // The sixth save is refused with the limit text.
        save(report);
        assertEquals("已超过规定报告数...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void myReportsListOpenAndSwipeDelete() {
        login("15912345678", "chen123");
        MySchoolReportActivity empty = Robolectric.buildActivity(MySchoolReportActivity.class).setup().get();
        // Before any save, this user's list shows the no-data view.
        TestEnv.until(() -> empty.findViewById(R.id.no_data).getVisibility() == View.VISIBLE);

        SchoolReportActivity report = report(form("2", "2", "3.5", "1900", "100", "7"));
        // The stretch tab is kept so it can be compared with the same tab of the saved report
        // later.
        List<String> stretch = tab(report, R.id.activity_school_report_stre, R.id.activity_school_report_listview);
        save(report);
        save(report);

        MySchoolReportActivity mine = Robolectric.buildActivity(MySchoolReportActivity.class).setup().get();
        ListView list = (ListView) mine.findViewById(R.id.activity_my_school_report_listview);
        TestEnv.until(() -> list.getChildCount() == 2);
        // Each row gives two texts, a title and then a time. For two rows, index 0 is "报告1", index
        // 2 is "报告2" and index 3 is the second row's time.
        List<String> rows = rowTexts(list);
        assertEquals("报告1", rows.get(0));
        assertEquals("报告2", rows.get(2));
        String secondTitle = rows.get(3);
        // The time is formatted as date and time down to seconds, e.g. 2024-01-31 09:05:00.
        assertTrue(secondTitle.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent look = shadowOf(mine).getNextStartedActivity();
        assertEquals(LookSchoolReportActivity.class.getName(), look.getComponent().getClassName());
        LookSchoolReportActivity saved = Robolectric.buildActivity(LookSchoolReportActivity.class, look).setup().get();
        TestEnv.until(() -> ((ListView) saved.findViewById(R.id.activity_look_school_report_listview)).getCount() > 0);
        // The opened report shows the same stretch list that was on screen when it was saved.
        assertEquals(stretch, tab(saved, R.id.activity_look_school_report_stre, R.id.activity_look_school_report_listview));

        ViewGroup row = (ViewGroup) list.getChildAt(0);
        swipeLeft(list, row);
        // Child 1 of the row is the menu that sits past the right edge; its first child is the
        // delete button.
        TextView delete = (TextView) ((ViewGroup) row.getChildAt(1)).getChildAt(0);
        assertEquals("删除", delete.getText().toString());
        // After the swipe, the row has scrolled left by at least the button's width. A width above
        // zero shows the button was laid out.
        assertTrue(row.getScrollX() >= delete.getWidth() && delete.getWidth() > 0);
        delete.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(TestEnv.texts(dialog.getWindow().getDecorView()).contains("确认删除此报告?"));
        // Confirms the dialog through its positive button.
        dialog.findViewById(R.id.fenretia_dialog_positive).performClick();
        TestEnv.until(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
        TestEnv.until(() -> list.getChildCount() == 1);
        // The row that remains is the former second report: it keeps its time but is now titled
        // "报告1", so titles follow list position.
        assertEquals(List.of("报告1", secondTitle), rowTexts(list));

        // A new list instance shows the same single row, so the delete was not only local to the
        // first screen.
        MySchoolReportActivity reopened = Robolectric.buildActivity(MySchoolReportActivity.class).setup().get();
        ListView again = (ListView) reopened.findViewById(R.id.activity_my_school_report_listview);
        TestEnv.until(() -> again.getChildCount() == 1);
        assertEquals(List.of("报告1", secondTitle), rowTexts(again));
    }

    /** The row texts without the menu buttons laid out past each row's right edge. */
    private static List<String> rowTexts(ListView list) {
        List<String> texts = TestEnv.texts(list);
        // Every row holds one "删除" button even when it is hidden, and removeIf drops each of them.
        texts.removeIf("删除"::equals);
        return texts;
    }

    private static void swipeLeft(ListView list, View row) {
        long t = SystemClock.uptimeMillis();
        // Starts 20 px inside the right edge, at the row's vertical middle.
        float y = row.getTop() + row.getHeight() / 2f, x = list.getWidth() - 20;
        // Every event uses the same down time t, which ties them into one gesture.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves of 40 px, 10 ms apart. With x = 460, they step from 420 to 60.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * 40, y, 0));
        }
        // Lifts 400 px left of the start, 20 ms after the last move.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x - 400, y, 0));
    }
}
