/*
 * Checks the screens that list a user's own and followed questions, and the red marks and dots
 * that flag answers not yet seen, driving real activities after TestEnv.backend() has run once for
 * the class. It reuses QuestionTest's static helpers to log in, find list views, read rows and
 * pull to refresh, and its own helpers open a tapped row's question page and hand that page's
 * result back to the screen that started it. Login state lives in static MyApplication fields,
 * reset before each test, and the remind flags live in SharedPreferencesHelper, which the dot test
 * sets by hand and reads back. replyChecks counts running MainActivity check threads so the last
 * test can confirm they end with the home screen.
 */
package com.fenretia.www;

import static com.fenretia.www.QuestionTest.list;
import static com.fenretia.www.QuestionTest.login;
import static com.fenretia.www.QuestionTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.fenretia.www.activity.FenretiaLoginActivity;
import com.fenretia.www.activity.MyAnswersActivity;
import com.fenretia.www.activity.MyAskQuestionActivity;
import com.fenretia.www.activity.MyFollowQuestionActivity;
import com.fenretia.www.activity.QuestionDetailsActivity;
import com.fenretia.www.bean.Question;
import com.fenretia.www.fragment.Ask_AnswerFragment;
import com.fenretia.www.fragment.MyAnswersFragment;
import com.fenretia.www.fragment.MyFollowQuestionFragment;
import com.fenretia.www.utils.SharedPreferencesHelper;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyQuestionsTest {

    @BeforeClass
    public static void startBackend() {
        TestEnv.backend();
    }

    @Before
    public void loggedOut() {
        // MyApplication.isLogin and UID are static and outlive a test, so each test starts logged
        // out and logs in itself.
        MyApplication.isLogin = false;
        MyApplication.UID = "";
    }

    /**
     * Returns the first fragment of the given class held by the activity's support fragment
     * manager, or null while that tab has not been added, which the follow-tab wait relies on.
     */
    private static Fragment tab(MyAnswersActivity a, Class<?> cls) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) return f;
        }
        return null;
    }

    private static boolean marked(ListView lv, int row) {
        // getView with a null convertView builds a fresh row from the adapter's current item, so
        // the mark reflects the data as it is now rather than a recycled view.
        return lv.getAdapter().getView(row, null, lv).findViewById(R.id.question_item_new_iv).getVisibility() == View.VISIBLE;
    }

    /** Opens the tapped row's question page; back() hands its result to the list's screen. */
    private static QuestionDetailsActivity open(Activity host, ListView lv, int row) {
        // The tap must start the question page; the intent it started is read from the host's
        // shadow and built into a live page, without checking its target class.
        lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, row);
        Intent intent = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(QuestionDetailsActivity.class, intent).setup().get();
    }

    private static void back(Activity host, QuestionDetailsActivity page) {
        // onBackPressed sets the page's result; receiveResult then delivers that code and data to
        // the host, with the page's starting intent naming which earlier start it answers, so the
        // host's list can react to the visit or unfollow.
        page.onBackPressed();
        shadowOf(host).receiveResult(page.getIntent(), shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
    }

    @Test
    public void myQuestionsAndFollowedWithNewReplyMarks() throws Exception {
        login(null, "lily@example.com", "lily123");
        MyAnswersActivity mine = Robolectric.buildActivity(MyAnswersActivity.class).setup().get();
        ListView posted = list(tab(mine, MyAnswersFragment.class));
        TestEnv.until(() -> rows(posted).size() >= 4);
        // At least four posted questions must be in before refreshing, and the refresh must send
        // the page field of question_search exactly once.
        QuestionTest.refresh(tab(mine, MyAnswersFragment.class));
        assertEquals(1, TestEnv.sent("wenda/question_search", "data[name][page]"));
        // Stays -1 unless a row holds question id 2; the checks after the loop need that row.
        int answered = -1;
        for (int i = 0; i < rows(posted).size(); i++) {
            Question q = rows(posted).get(i);
            // Every row must carry question_uid "1", so the list holds one user's questions only,
            // and its mark must show exactly when the answer count is not "0".
            assertEquals("1", q.getQuestion_uid());
            // answers by others since lily last read it: the new-reply mark
            assertEquals(!"0".equals(q.getQuestion_answers()), marked(posted, i));
            if ("2".equals(q.getQuestion_id())) answered = i;
        }
        assertTrue(marked(posted, answered));
        QuestionDetailsActivity page = open(mine, posted, answered);
        // Waiting for more than two adapter items lets the answers load before going back; after
        // back() the mark on that row must be gone.
        TestEnv.until(() -> ((ListView) page.findViewById(R.id.activity_question_detail_listview)).getAdapter().getCount() > 2);
        back(mine, page);
        assertFalse(marked(posted, answered));

        mine.findViewById(R.id.my_answers_follow_layout).performClick();
        TestEnv.until(() -> tab(mine, MyFollowQuestionFragment.class) != null);
        ListView followed = list(tab(mine, MyFollowQuestionFragment.class));
        TestEnv.until(() -> rows(followed).size() == 2);
        QuestionTest.refresh(tab(mine, MyFollowQuestionFragment.class));
        assertEquals(1, TestEnv.sent("wenda/question_search", "data[my_follow][page]"));
        // The two followed rows may come in either order: q1 is whichever holds question 1, and
        // the other must be question 7.
        int q1 = "1".equals(rows(followed).get(0).getQuestion_id()) ? 0 : 1;
        assertEquals("7", rows(followed).get(1 - q1).getQuestion_id());
        QuestionDetailsActivity first = open(mine, followed, q1);
        assertEquals("取消关注", QuestionTest.text(first, R.id.question_detail_header_follow));
        // Unfollowing on the page flips the header to 关注; after back() the followed list must drop
        // that row and keep only question 7.
        first.findViewById(R.id.question_detail_header_follow).performClick();
        TestEnv.until(() -> "关注".equals(QuestionTest.text(first, R.id.question_detail_header_follow)));
        back(mine, first);
        assertEquals(1, rows(followed).size());
        assertEquals("7", rows(followed).get(0).getQuestion_id());
    }

    @Test
    public void keptListsRefreshSendOnePage() throws Exception {
        login(null, "lily@example.com", "lily123");
        // The standalone follow screen and Ask_AnswerFragment are each refreshed once, and each
        // refresh must send its page field a single time.
        MyFollowQuestionActivity follow = Robolectric.buildActivity(MyFollowQuestionActivity.class).setup().get();
        ListView lv = (ListView) follow.findViewById(R.id.activity_follow_question_listview);
        TestEnv.until(() -> !rows(lv).isEmpty());
        QuestionTest.refresh(follow.getWindow().getDecorView(), R.id.activity_follow_question_srfl, follow);
        assertEquals(1, TestEnv.sent("wenda/question_search", "data[my_follow][page]"));

        Fragment asked = new Ask_AnswerFragment();
        QuestionTest.host(asked);
        TestEnv.until(() -> rows(list(asked)).size() >= 4);
        QuestionTest.refresh(asked);
        assertEquals(1, TestEnv.sent("wenda/question_search", "data[name][page]"));
    }

    private static void reply(String questionId, String text) {
        // Only question_id is passed, so the page has to load the rest itself; the reply field
        // being emptied is taken as the sign the reply went through.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuestionDetailsActivity.class)
                .putExtra("question_id", questionId);
        QuestionDetailsActivity page = Robolectric.buildActivity(QuestionDetailsActivity.class, intent).setup().get();
        EditText et = (EditText) page.findViewById(R.id.activity_question_detail_reply_tv);
        et.setText(text);
        page.findViewById(R.id.activity_question_detail_reply_btn).performClick();
        TestEnv.until(() -> et.getText().length() == 0);
    }

    /** A new start of the app with the saved login: MyApplication.onCreate runs its checks again. */
    private static void restart() {
        // question_remind is set false first, so waiting for it to turn true again shows the rerun
        // onCreate check has finished.
        SharedPreferencesHelper.save("question_remind", false);
        ((MyApplication) RuntimeEnvironment.getApplication()).onCreate();
        TestEnv.until(() -> SharedPreferencesHelper.getBoolean("question_remind", false));
    }

    @Test
    public void newReplyDotsAndAskNeedsLogin() throws Exception {
        login(null, "lily@example.com", "lily123");
        // at start: 我的问答 never opened, so every answer by others counts
        restart();
        // Counted before MainActivity is built, so the final wait can require the count to come
        // back to this value once the home screen is destroyed.
        long checks = replyChecks();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        View dot = main.findViewById(R.id.home_question_remind);
        // Both the home dot and the dot on the 我的问答 entry must show before 我的问答 has ever been
        // opened.
        assertEquals(View.VISIBLE, dot.getVisibility());
        main.findViewById(R.id.home_navigation_3).performClick();
        TestEnv.until(() -> main.findViewById(R.id.ask_fragment_ask_layout) != null);
        View askDot = main.findViewById(R.id.ask_fragment_ask_layout).findViewById(R.id.ask_fragment_titlebar_remind_iv);
        assertEquals(View.VISIBLE, askDot.getVisibility());

        // opening 我的问答 clears the dots
        main.findViewById(R.id.ask_fragment_ask_layout).performClick();
        // Tapping the entry starts MyAnswersActivity and hides the entry's dot at once; the two
        // tab marks inside stay visible until each tab is chosen.
        Intent answersIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(MyAnswersActivity.class.getName(), answersIntent.getComponent().getClassName());
        assertEquals(View.GONE, askDot.getVisibility());
        MyAnswersActivity mine = Robolectric.buildActivity(MyAnswersActivity.class, answersIntent).setup().get();
        View askRed = mine.findViewById(R.id.my_answers_ask_remind), followRed = mine.findViewById(R.id.my_answers_follow_remind);
        assertEquals(View.VISIBLE, askRed.getVisibility());
        assertEquals(View.VISIBLE, followRed.getVisibility());
        mine.findViewById(R.id.my_answers_follow_layout).performClick();
        mine.findViewById(R.id.my_answers_ask_layout).performClick();
        // Choosing a tab must leave its mark INVISIBLE, not GONE; a mark removed from layout fails
        // these assertions.
        assertEquals(View.INVISIBLE, askRed.getVisibility());
        assertEquals(View.INVISIBLE, followRed.getVisibility());
        // After a pause and resume of the home screen its dot must be GONE.
        controller.pause().resume();
        assertEquals(View.GONE, dot.getVisibility());

        // after that visit only answers by others count: lily's own on a followed question does not
        Thread.sleep(1100);
        // Question 1 is followed by this account, so its own reply there must not count; the other
        // user's reply on question 2, one of this account's posts, must.
        reply("1", "补充一下，我的托福是105分。");
        login(null, "13800138000", "zhang123");
        reply("2", "多大还看重课外活动。");
        login(null, "lily@example.com", "lily123");
        // MainActivity's check, its start time moved back past 30 minutes, asks the stand-in and
        // sets the tab dot and, through the hasreply broadcast, the one on 我的问答
        SharedPreferencesHelper.save("my_question_remind", false);
        SharedPreferencesHelper.save("my_follow_remind", true);
        // The private field time is reached by reflection; if it is renamed, getDeclaredField
        // throws NoSuchFieldException, which the test's throws clause passes on.
        Field time = MainActivity.class.getDeclaredField("time");
        time.setAccessible(true);
        time.setLong(main, System.currentTimeMillis() - 31 * 60 * 1000L);
        TestEnv.until(() -> dot.getVisibility() == View.VISIBLE && askDot.getVisibility() == View.VISIBLE);
        // Afterwards the question flag must be true and the follow flag, preset true, must be
        // false: only the other user's answer counted.
        assertTrue(SharedPreferencesHelper.getBoolean("my_question_remind", false));
        assertFalse(SharedPreferencesHelper.getBoolean("my_follow_remind", true));
        // A fresh MyAnswersActivity must show the same split: ask mark visible, follow mark
        // INVISIBLE.
        MyAnswersActivity again = Robolectric.buildActivity(MyAnswersActivity.class).setup().get();
        assertEquals(View.VISIBLE, again.findViewById(R.id.my_answers_ask_remind).getVisibility());
        assertEquals(View.INVISIBLE, again.findViewById(R.id.my_answers_follow_remind).getVisibility());

        // 提问 while logged out: login first, then the ask screen
        MyApplication.isLogin = false;
        main.findViewById(R.id.home_bar_right_tv).performClick();
        Intent loginIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(FenretiaLoginActivity.class.getName(), loginIntent.getComponent().getClassName());
        login(loginIntent, "lily@example.com", "lily123");
        // The login result comes back as RESULT_CANCELED with no data, and the ask screen must
        // still be the next one started.
        shadowOf(main).receiveResult(loginIntent, Activity.RESULT_CANCELED, null);
        assertEquals(MyAskQuestionActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // the home screen gone, its reply check ends
        controller.pause().stop().destroy();
        // Waits for the check-thread count to fall back to what it was before MainActivity was
        // built.
        TestEnv.until(() -> replyChecks() == checks);
    }

    /** Live threads running a MainActivity reply check. */
    private static long replyChecks() {
        // A thread counts when any frame of its stack is a run method of a class nested in
        // MainActivity, whose name has a '$' after the class name; with one check running, the
        // result is one more than the count taken before the home screen opened.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> java.util.Arrays.stream(t.getStackTrace())
                .anyMatch(e -> e.getClassName().startsWith(MainActivity.class.getName() + "$") && e.getMethodName().equals("run"))).count();
    }
}
