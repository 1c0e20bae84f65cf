/*
 * Covers the 问答 question lists, the question page, replying and asking, and holds the static
 * helpers that MyQuestionsTest reuses. host puts a fragment into a bare FragmentActivity and runs
 * its transaction at once, child and list reach the nested list fragments and their ListView, and
 * rows and indexOf read Question items from the adapter while skipping any other items. open, pull
 * and refresh act out taps and gestures: open builds the question page from the intent a row tap
 * started, pull loads page two before refreshing, and refresh waits for the spinner to stop. Login
 * state sits in static MyApplication fields, reset before each test, and several checks count
 * requests through TestEnv.sent.
 */
package com.fenretia.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenretia.www.activity.FenretiaLoginActivity;
import com.fenretia.www.activity.MyAnswersActivity;
import com.fenretia.www.activity.MyAskQuestionActivity;
import com.fenretia.www.activity.QuestionDetailsActivity;
import com.fenretia.www.bean.Question;
import com.fenretia.www.fragment.Ask_CommonFragment;
import com.fenretia.www.fragment.Ask_NewFragment;
import com.fenretia.www.fragment.CommonQuestionsFragment;
import com.fenretia.www.fragment.FenretiaAskFragment;
import com.fenretia.www.fragment.MyAnswersFragment;
import com.fenretia.www.fragment.NewQuestionsFragment;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuestionTest {

    @BeforeClass
    public static void startBackend() {
        TestEnv.backend();
    }

    @Before
    public void loggedOut() {
        // Static login state survives between tests, so each starts logged out.
        MyApplication.isLogin = false;
        MyApplication.UID = "";
    }

    /** Drives the login screen (started from intent, or on its own) until it closes. */
    static void login(Intent intent, String user, String password) {
        // A null intent builds the screen on its own; otherwise it is built from the intent
        // another screen started.
        FenretiaLoginActivity a = Robolectric.buildActivity(FenretiaLoginActivity.class, intent).setup().get();
        ((EditText) a.findViewById(R.id.activity_login_username)).setText(user);
        ((EditText) a.findViewById(R.id.activity_login_password)).setText(password);
        a.findViewById(R.id.activity_login_button).performClick();
        // Waits for the screen to close, then requires the static login flag to be set.
        TestEnv.until(a::isFinishing);
        assertTrue(MyApplication.isLogin);
    }

    static FragmentActivity host(Fragment fragment) {
        FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // executePendingTransactions runs the add right away, so the fragment's view exists when
        // host returns.
        a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        a.getSupportFragmentManager().executePendingTransactions();
        return a;
    }

    static Fragment child(Fragment parent, Class<?> cls) {
        for (Fragment f : parent.getChildFragmentManager().getFragments()) {
            // The child manager's list can hold null entries, which are skipped; null comes back
            // while no child of that class has been added.
            if (f != null && cls.isInstance(f)) return f;
        }
        return null;
    }

    static ListView list(Fragment f) {
        // Needs the fragment's view to exist; every list fragment here is read through the same
        // ask_fragment_listview id.
        return (ListView) f.getView().findViewById(R.id.ask_fragment_listview);
    }

    static List<Question> rows(ListView lv) {
        List<Question> out = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            Object o = lv.getAdapter().getItem(i);
            // Only Question items count; other adapter items are left out, so the result can be
            // shorter than the adapter's count.
            if (o instanceof Question) out.add((Question) o);
        }
        return out;
    }

    static int indexOf(ListView lv, String question) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            Object o = lv.getAdapter().getItem(i);
            // Returns an adapter position, not an index into rows(), or -1 when no question text
            // matches exactly.
            if (o instanceof Question && ((Question) o).getQuestion().equals(question)) return i;
        }
        return -1;
    }

    /** Taps the row and opens the question page from the intent the list started. */
    static QuestionDetailsActivity open(FragmentActivity host, ListView lv, int row) {
        lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, row);
        Intent intent = shadowOf(host).getNextStartedActivity();
        // Fails at once if the tap started anything other than the question page.
        assertEquals(QuestionDetailsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(QuestionDetailsActivity.class, intent).setup().get();
    }

    /** Pull to refresh once the list holds all its pages, so no load-more is still under way. */
    static void pull(Fragment f) {
        ListView lv = list(f);
        // Selecting the last item starts a load-more, and more than ten rows means page two has
        // arrived; the fragment itself must implement OnRefreshListener or the cast below fails.
        lv.setSelection(lv.getAdapter().getCount() - 1);
        TestEnv.until(() -> rows(lv).size() > 10);
        ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) f).onRefresh();
    }

    /** Pulls to refresh and waits until the answer's callback has stopped the spinner. */
    static void refresh(View root, int srl, SwipeRefreshLayout.OnRefreshListener screen) {
        SwipeRefreshLayout layout = (SwipeRefreshLayout) root.findViewById(srl);
        // Switching the spinner on first means the wait below cannot pass before the refresh has
        // been answered.
        layout.setRefreshing(true);
        screen.onRefresh();
        TestEnv.until(() -> !layout.isRefreshing());
    }

    static void refresh(Fragment f) {
        refresh(f.getView(), R.id.ask_fragment_srl, (SwipeRefreshLayout.OnRefreshListener) f);
    }

    static int hasReplyReceivers() {
        // Counts receivers registered with the application for the hasreply action; removing a 问答
        // tab must lower it by one.
        return shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("com.fenretia.www.hasreply")).size();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void askTabListsCommonFirstThenNewest() throws Exception {
        FenretiaAskFragment ask = FenretiaAskFragment.newInstance();
        host(ask);
        Fragment common = child(ask, CommonQuestionsFragment.class);
        // The common list shows first, and the newest list is not created until its tab is chosen.
        assertTrue(common.isVisible());
        assertEquals(null, child(ask, NewQuestionsFragment.class));
        ListView lv = list(common);
        TestEnv.until(() -> rows(lv).size() >= 10);
        List<Question> page1 = rows(lv);
        // hot: visits and answers shown on each row; the list runs from the hottest down
        for (int i = 1; i < page1.size(); i++) {
            Question a = page1.get(i - 1), b = page1.get(i);
            assertTrue(hot(a) >= hot(b));
        }
        // The first row's inflated view must show its question, visit count and answer count as
        // text.
        List<String> first = TestEnv.texts(lv.getAdapter().getView(0, null, lv));
        assertTrue(first.contains(page1.get(0).getQuestion()));
        assertTrue(first.contains(page1.get(0).getQuestion_visits()));
        assertTrue(first.contains(page1.get(0).getQuestion_answers()));
        // scrolling to the end loads page 2
        lv.setSelection(lv.getAdapter().getCount() - 1);
        TestEnv.until(() -> rows(lv).size() > 10);
        // Page two is appended: the first row is unchanged, and the page field was sent once.
        assertEquals(page1.get(0).getQuestion(), rows(lv).get(0).getQuestion());
        assertEquals(1, TestEnv.sent("wenda/question_search", "data[name][page]"));

        ask.getView().findViewById(R.id.ask_fragment_answer_layout).performClick();
        TestEnv.until(() -> child(ask, NewQuestionsFragment.class) != null);
        Fragment newest = child(ask, NewQuestionsFragment.class);
        TestEnv.until(() -> rows(list(newest)).size() >= 10);
        // After switching, the newest list is shown and the common list hidden, and its load-more
        // also sends the page field once.
        assertTrue(newest.isVisible());
        assertFalse(common.isVisible());
        list(newest).setSelection(list(newest).getAdapter().getCount() - 1);
        TestEnv.until(() -> rows(list(newest)).size() > 10);
        assertEquals(1, TestEnv.sent("wenda/question_search", "data[name][page]"));

        // page 1 is cached: a second 问答 tab shows it before any answer arrives
        FenretiaAskFragment again = FenretiaAskFragment.newInstance();
        FragmentActivity second = host(again);
        // Checked straight after host with no wait, so these ten rows must come from the cached
        // first page.
        assertEquals(10, rows(list(child(again, CommonQuestionsFragment.class))).size());
        // a tab taken away lets go of its hasreply receiver
        int held = hasReplyReceivers();
        second.getSupportFragmentManager().beginTransaction().remove(again).commit();
        second.getSupportFragmentManager().executePendingTransactions();
        assertEquals(held - 1, hasReplyReceivers());
    }

    @Test
    public void keptAskListsLoadMoreSendsOnePage() throws Exception {
        // Each fragment gets its own host activity, and each must load page two with one request
        // carrying the page field.
        for (Fragment f : new Fragment[]{new Ask_CommonFragment(), new Ask_NewFragment()}) {
            host(f);
            ListView lv = list(f);
            TestEnv.until(() -> rows(lv).size() >= 10);
            lv.setSelection(lv.getAdapter().getCount() - 1);
            TestEnv.until(() -> rows(lv).size() > 10);
            assertEquals(1, TestEnv.sent("wenda/question_search", "data[name][page]"));
        }
    }

    private static long hot(Question q) {
        // Hotness is visits plus ten per answer: 50 visits and 3 answers give 80, which ranks
        // above 75 visits and no answers; a non-numeric count throws NumberFormatException.
        return Long.parseLong(q.getQuestion_visits()) + 10L * Integer.parseInt(q.getQuestion_answers());
    }

    @Test
    public void questionPageCountsVisitsAndFollowsPerUser() {
        FenretiaAskFragment ask = FenretiaAskFragment.newInstance();
        FragmentActivity host = host(ask);
        ListView lv = list(child(ask, CommonQuestionsFragment.class));
        TestEnv.until(() -> rows(lv).size() >= 10);
        // Row 3 of the first page is used; its question text and visit count are kept to find and
        // check it after refreshes.
        int row = 3;
        String question = rows(lv).get(row).getQuestion();
        int visits = Integer.parseInt(rows(lv).get(row).getQuestion_visits());

        QuestionDetailsActivity page = open(host, lv, row);
        assertEquals(question, text(page, R.id.question_details_header_question));
        // The page header must show the same visit count the list had, and the follow button reads
        // 关注 while logged out.
        assertEquals(String.valueOf(visits), text(page, R.id.question_detail_header_visit));
        ListView answers = (ListView) page.findViewById(R.id.activity_question_detail_listview);
        TestEnv.until(() -> answers.getAdapter().getCount() > 2);
        assertEquals("关注", text(page, R.id.question_detail_header_follow));

        // logged out: 关注 opens the login screen, and the follow goes on after logging in
        page.findViewById(R.id.question_detail_header_follow).performClick();
        // Following while logged out starts the login screen; after login the result comes back as
        // RESULT_CANCELED, and the page must still complete the follow and toast 关注成功.
        Intent loginIntent = shadowOf(page).getNextStartedActivity();
        assertEquals(FenretiaLoginActivity.class.getName(), loginIntent.getComponent().getClassName());
        login(loginIntent, "lily@example.com", "lily123");
        shadowOf(page).receiveResult(loginIntent, Activity.RESULT_CANCELED, null);
        TestEnv.until(() -> "取消关注".equals(text(page, R.id.question_detail_header_follow)));
        assertEquals("关注成功", ShadowToast.getTextOfLatestToast());
        page.onBackPressed();

        // the list agrees with the page: refreshed, the row is followed and the visit counted
        pull(child(ask, CommonQuestionsFragment.class));
        TestEnv.until(() -> rows(lv).size() >= 10 && indexOf(lv, question) >= 0
                && rows(lv).get(indexOf(lv, question)).getQuestion_followed());
        QuestionDetailsActivity again = open(host, lv, indexOf(lv, question));
        assertEquals("取消关注", text(again, R.id.question_detail_header_follow));
        assertEquals(String.valueOf(visits + 1), text(again, R.id.question_detail_header_visit));

        // another user does not follow it
        login(null, "13800138000", "zhang123");
        pull(child(ask, CommonQuestionsFragment.class));
        TestEnv.until(() -> indexOf(lv, question) >= 0 && !rows(lv).get(indexOf(lv, question)).getQuestion_followed());
        QuestionDetailsActivity third = open(host, lv, indexOf(lv, question));
        assertEquals("关注", text(third, R.id.question_detail_header_follow));

        // lily unfollows it again
        login(null, "lily@example.com", "lily123");
        // Logged back in, the earlier page still open unfollows, and its toast reads 取消关注.
        again.findViewById(R.id.question_detail_header_follow).performClick();
        TestEnv.until(() -> "关注".equals(text(again, R.id.question_detail_header_follow)));
        assertEquals("取消关注", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void replyOnQuestionPage() throws Exception {
        login(null, "wang@example.com", "wang123");
        // The page is opened straight from extras, with the answer count at "0" and the question
        // not followed.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuestionDetailsActivity.class)
                .putExtra("question_id", "9").putExtra("question", "加拿大读研可以带家属吗？")
                .putExtra("visit", "12").putExtra("answer", "0").putExtra("followed", false);
        QuestionDetailsActivity page = Robolectric.buildActivity(QuestionDetailsActivity.class, intent).setup().get();
        ListView answers = (ListView) page.findViewById(R.id.activity_question_detail_listview);
        EditText reply = (EditText) page.findViewById(R.id.activity_question_detail_reply_tv);
        View send = page.findViewById(R.id.activity_question_detail_reply_btn);

        // A reply of spaces only counts as empty and is refused.
        reply.setText("   ");
        send.performClick();
        assertEquals("回复不能为空!", ShadowToast.getTextOfLatestToast());

        reply.setText("可以，配偶可申请开放工签，子女可以陪读。");
        send.performClick();
        TestEnv.until(() -> "回复成功!".equals(ShadowToast.getTextOfLatestToast()));
        // A sent reply raises the header answer count from 0 to 1, clears the field and appears in
        // the reloaded list together with the replying account's name.
        assertEquals("1", text(page, R.id.question_detail_header_answer));
        assertEquals("", reply.getText().toString());
        TestEnv.until(() -> TestEnv.texts(answers).contains("可以，配偶可申请开放工签，子女可以陪读。"));
        // the reply and the reload after it each carry the question once
        assertEquals(1, TestEnv.sent("wenda/question_reply", "data[question_id]"));
        assertEquals(1, TestEnv.sent("wenda/question_load", "data[question_id]"));
        assertTrue(TestEnv.texts(answers).contains("王老师"));

        // reply_time: the question just answered heads 最新问题
        FenretiaAskFragment tab = FenretiaAskFragment.newInstance();
        host(tab);
        tab.getView().findViewById(R.id.ask_fragment_answer_layout).performClick();
        TestEnv.until(() -> child(tab, NewQuestionsFragment.class) != null
                && !rows(list(child(tab, NewQuestionsFragment.class))).isEmpty());
        assertEquals("9", rows(list(child(tab, NewQuestionsFragment.class))).get(0).getQuestion_id());
    }

    @Test
    public void askAppearsOnTopOfNewestAndInMyQuestions() throws Exception {
        login(null, "15912345678", "chen123");
        MyAskQuestionActivity ask = Robolectric.buildActivity(MyAskQuestionActivity.class).setup().get();
        EditText et = (EditText) ask.findViewById(R.id.activity_my_ask_question_content);
        StringBuilder longText = new StringBuilder();
        // 110 characters are typed; the field must keep the first 100 and a toast names the limit.
        for (int i = 0; i < 110; i++) longText.append('问');
        et.setText(longText);
        assertEquals(100, et.getText().length());
        assertEquals("超过100个字了...", ShadowToast.getTextOfLatestToast());

        String question = "美国高中交换生怎么申请？";
        // The question is typed with spaces around it, yet the lists below must show the trimmed
        // text.
        et.setText("  " + question + " ");
        // a send that fails on the network, then one that goes through, sends the question once
        View send = ask.findViewById(R.id.home_bar_right_bt);
        // While the network is unreachable the send fails; waiting until the button is enabled
        // again ensures that attempt has ended before the real send.
        TestEnv.unreachable(() -> {
            send.performClick();
            TestEnv.until(send::isEnabled);
        });
        send.performClick();
        // The ask screen must close with RESULT_OK after one request carrying the question and a
        // 发表成功! toast.
        TestEnv.until(ask::isFinishing);
        assertEquals(1, TestEnv.sent("wenda/question_post", "data[question]"));
        assertEquals("发表成功!", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(ask).getResultCode());

        FenretiaAskFragment tab = FenretiaAskFragment.newInstance();
        host(tab);
        tab.getView().findViewById(R.id.ask_fragment_answer_layout).performClick();
        TestEnv.until(() -> child(tab, NewQuestionsFragment.class) != null
                && !rows(list(child(tab, NewQuestionsFragment.class))).isEmpty());
        // The new question must head the newest list in a fresh tab.
        assertEquals(question, rows(list(child(tab, NewQuestionsFragment.class))).get(0).getQuestion());

        MyAnswersActivity mine = Robolectric.buildActivity(MyAnswersActivity.class).setup().get();
        // The first fragment of MyAnswersActivity must be the posted-questions list, topped by the
        // new question, with every row carrying uid "4".
        Fragment posted = mine.getSupportFragmentManager().getFragments().get(0);
        assertTrue(posted instanceof MyAnswersFragment);
        TestEnv.until(() -> !rows(list(posted)).isEmpty());
        assertEquals(question, rows(list(posted)).get(0).getQuestion());
        for (Question q : rows(list(posted))) assertEquals("4", q.getQuestion_uid());
    }
}
