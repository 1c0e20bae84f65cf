/*
 * Robolectric tests for the discover screens: the find tab's ad banner, the news and event lists
 * with paging and pull-to-refresh, the ranking groups with their ranked-school lists, and the
 * detail page they open. The helpers reach into FlashView's first two children (pager and dot
 * row), fake banner swipes, measure and lay out lists by hand after scrolling, and send a pull
 * gesture. Together they do what drawn frames would otherwise do. Each test then checks adapter
 * counts, visibility, requests sent and the Intent that a tap starts.
 */
package com.fenretia.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.fenretia.www.activity.EventListActivity;
import com.fenretia.www.activity.NewsDetailsActivity;
import com.fenretia.www.activity.NewsListActivty;
import com.fenretia.www.activity.SchoolDetailsActivity;
import com.fenretia.www.activity.SchoolRankActivity;
import com.fenretia.www.activity.SchoolRankListActivity;
import com.fenretia.www.bean.School;
import com.fenretia.www.fragment.FenretiaFindFragment;
import com.fenretia.www.utils.ACache;
import com.fenretia.www.view.FlashView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/** The discover tab: ad banner, news, events and rankings, each run from its screen. */
@RunWith(RobolectricTestRunner.class)
public class DiscoverTest {

    /**
     * The backend's base URL is set once per class, and the expected ad, news and event paths are
     * built on it.
     */
    private static String base;

    @BeforeClass
    public static void startBackend() {
        base = TestEnv.backend().baseUrl();
    }

    @Before
    public void touchMode() {
        // a finger works the screens: no row is selected, as on a phone
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
    }

    /**
     * These casts assume FlashView's first child is the ViewPager and its second is the dot row;
     * if FlashView orders its children differently, they fail.
     */
    private static ViewPager pager(FlashView flash) {
        return (ViewPager) flash.getChildAt(0);
    }

    private static ViewGroup dots(FlashView flash) {
        return (ViewGroup) flash.getChildAt(1);
    }

    /** The shown page of the banner (the pager child scrolled into view). */
    private static View shownPage(ViewPager pager) {
        // A page is shown when its left edge equals the pager's scroll offset; for example, page 1
        // of a 720px pager sits at left 720 when scrollX is 720. An offset caught between pages
        // throws.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page shown");
    }

    private static void swipe(ViewPager pager) {
        pager.beginFakeDrag();
        swipeEnd(pager);
    }

    private static void swipeEnd(ViewPager pager) {
        // This drags left by 60% of the width (432px on a 720px pager), far enough that the pager
        // settles on the next page, as the tests assert.
        pager.fakeDragBy(-pager.getWidth() * 0.6f);
        pager.endFakeDrag();
        // This advances the clock by a second and runs the main-looper work due within it,
        // including the delayed settle.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        pager.computeScroll();   // the frames that finish the settle
        pager.computeScroll();
        // Runs whatever the last scroll steps posted.
        ShadowLooper.idleMainLooper();
    }

    private static void scrollToEnd(ListView list) {
        // getCount includes header and footer rows, so the last position is the footer row.
        scrollTo(list, list.getCount() - 1);
    }

    /** Scrolls the list to a row and lays it out as the next frame would. */
    private static void scrollTo(ListView list, int position) {
        // setSelection only asks for a layout, so measuring and laying out at the list's own size
        // applies the new position now and lets the list's scroll handling see it.
        list.setSelection(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
    }

    private static Intent next(Activity a) {
        // Each call takes one started Intent off the queue, so two taps need two calls; if none
        // was started, the test fails here.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertNotNull(i);
        return i;
    }

    @Test
    public void adBanner_showsCacheThenFreshAdsAndOpensTheTappedAd() {
        // an earlier start cached one ad; the fresh list must replace it, not follow it
        ACache.get(RuntimeEnvironment.getApplication()).put("ads_list",
                "[{\"title\":\"旧广告\",\"image\":\"\",\"path\":\"http://old/ad.html\"}]");
        // The fragment is hosted in a bare FragmentActivity, and the commit is run at once so the
        // banner exists.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, FenretiaFindFragment.newInstance()).commit();
        host.getSupportFragmentManager().executePendingTransactions();
        FlashView flash = (FlashView) host.findViewById(R.id.fenretia_find_flashview);
        // Right after start, before any reply, the banner holds only the cached ad.
        assertEquals(1, pager(flash).getAdapter().getCount());

        // The reply brings three ads, which replace the cached one rather than joining it, giving
        // three pages and three dots.
        TestEnv.until(() -> pager(flash).getAdapter().getCount() == 3);
        assertEquals(3, dots(flash).getChildCount());
        // A tap on the shown page opens its ad in NewsDetailsActivity with type "ad".
        shownPage(pager(flash)).performClick();
        Intent first = next(host);
        assertEquals(NewsDetailsActivity.class.getName(), first.getComponent().getClassName());
        assertEquals("ad", first.getStringExtra("type"));
        assertEquals(base + "/files/ad/1.html", first.getStringExtra("path"));

        swipe(pager(flash));
        // After one swipe the current item is 1, its dot is fully opaque, and the others are
        // dimmed to 0.4.
        assertEquals(1, pager(flash).getCurrentItem());
        assertEquals(1f, dots(flash).getChildAt(1).getAlpha(), 0);
        assertEquals(0.4f, dots(flash).getChildAt(0).getAlpha(), 0.001);
        shownPage(pager(flash)).performClick();
        assertEquals(base + "/files/ad/2.html", next(host).getStringExtra("path"));
    }

    @Test
    public void news_pagesRefreshesCachesAndOpensTheArticle() throws Exception {
        NewsListActivty a = Robolectric.buildActivity(NewsListActivty.class).setup().get();
        ListView list = (ListView) a.findViewById(R.id.activity_news_listview);
        TestEnv.until(() -> list.getAdapter().getCount() == 11);   // 10 news + footer
        List<String> texts = TestEnv.texts(list);
        assertTrue(texts.contains("2016年美国大学最新排名发布"));
        assertTrue(texts.contains("美国大学最新排名出炉，前十名变化不大，多所公立大学排名上升。"));
        // The first row's news shows its image, while the fourth row's hides the image view.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.news_item_image).getVisibility());
        assertEquals(View.GONE, list.getChildAt(3).findViewById(R.id.news_item_image).getVisibility());

        // scrolling to the end loads page 2 (2 news); that short page ends loading more
        View foot = list.getAdapter().getView(10, null, list);
        // foot is the adapter's view at position 10, right after the ten news; it is visible while
        // page 2 loads and gone once that short page arrives.
        scrollToEnd(list);
        assertEquals(View.VISIBLE, foot.getVisibility());
        TestEnv.until(() -> list.getAdapter().getCount() == 13);
        assertEquals(1, TestEnv.sent("zixun/news", "data[page]"));
        assertEquals(View.GONE, foot.getVisibility());
        scrollToEnd(list);
        // A second scroll to the end leaves it gone, because a short page stops further paging.
        assertEquals(View.GONE, foot.getVisibility());

        // pull to refresh starts over at page 1
        scrollTo(list, 0);
        pull((SwipeRefreshLayout) a.findViewById(R.id.activity_news_srfl));
        // Back to 11 rows: the refresh replaces both pages with page 1 alone.
        TestEnv.until(() -> list.getAdapter().getCount() == 11);

        // the first page was cached: a new start shows it before any reply
        NewsListActivty again = Robolectric.buildActivity(NewsListActivty.class).create().get();
        // The screen is only created and nothing waits, so these 11 rows can only come from the
        // cache.
        assertEquals(11, ((ListView) again.findViewById(R.id.activity_news_listview)).getAdapter().getCount());

        // Position 1 opens the second news item with type "news".
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent open = next(a);
        assertEquals("news", open.getStringExtra("type"));
        assertEquals(base + "/files/news/2.html", open.getStringExtra("path"));
        NewsDetailsActivity d = Robolectric.buildActivity(NewsDetailsActivity.class, open).setup().get();
        // The detail screen's title follows the type it was opened with.
        assertEquals("留学资讯", ((TextView) d.findViewById(R.id.home_bar_middle_tv)).getText().toString());
        assertEquals(base + "/files/news/2.html",
                shadowOf((android.webkit.WebView) d.findViewById(R.id.activity_news_details_webview)).getLastLoadedUrl());
        View back = d.findViewById(R.id.home_bar_left_iv);
        assertEquals(View.VISIBLE, back.getVisibility());
        // The back arrow finishes the detail screen.
        back.performClick();
        assertTrue(d.isFinishing());
    }

    @Test
    public void events_bannerAboveEventsPagedAndOpened() throws Exception {
        EventListActivity a = Robolectric.buildActivity(EventListActivity.class).setup().get();
        ListView list = (ListView) a.findViewById(R.id.activity_events_listview);
        SwipeRefreshLayout srl = (SwipeRefreshLayout) a.findViewById(R.id.activity_events_srfl);
        FlashView flash = (FlashView) a.findViewById(R.id.event_header_flashview);
        // The 13 rows are two headers, ten events and the footer, and the banner above them has
        // three ads.
        TestEnv.until(() -> list.getAdapter().getCount() == 13 && pager(flash).getAdapter().getCount() == 3);

        // dragging the banner sideways turns pulling off until the banner comes to rest
        pager(flash).beginFakeDrag();
        assertFalse(srl.isEnabled());
        swipeEnd(pager(flash));
        assertTrue(srl.isEnabled());

        scrollToEnd(list);
        TestEnv.until(() -> list.getAdapter().getCount() == 15);   // 2 headers, 12 events, footer
        assertEquals(1, TestEnv.sent("zixun/events", "data[page]"));
        assertEquals(1, TestEnv.sent("zixun/ads", "data[page]"));

        // Position 2 is the first event after the two header rows, and the click works with a null
        // view.
        list.performItemClick(null, 2, 0);
        Intent open = next(a);
        assertEquals(NewsDetailsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("event", open.getStringExtra("type"));
        assertEquals(base + "/files/event/1.html", open.getStringExtra("path"));
        NewsDetailsActivity d = Robolectric.buildActivity(NewsDetailsActivity.class, open).setup().get();
        // The title for type "event" differs from the one for news.
        assertEquals("活动", ((TextView) d.findViewById(R.id.home_bar_middle_tv)).getText().toString());
    }

    private static Intent openRanking(SchoolRankActivity a, ExpandableListView groups, int group) {
        // Expanding the group first gives its child a flat position, which also counts the group
        // rows above it; the Intent returned must start SchoolRankListActivity.
        groups.expandGroup(group);
        int flat = groups.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, 0));
        groups.performItemClick(null, flat, 0);
        Intent i = next(a);
        assertEquals(SchoolRankListActivity.class.getName(), i.getComponent().getClassName());
        return i;
    }

    @Test
    public void rankings_sixGroupsOpenRankedSchoolsWithRankOrStars() throws Exception {
        SchoolRankActivity a = Robolectric.buildActivity(SchoolRankActivity.class).setup().get();
        ExpandableListView groups = (ExpandableListView) a.findViewById(R.id.activity_school_rank_listview);
        // Waiting until the sixth group has its one child marks the ranking reply as loaded.
        TestEnv.until(() -> groups.getExpandableListAdapter().getChildrenCount(5) == 1);
        String[] names = {"世界大学排名", "美国", "英国", "加拿大", "澳洲", "日本"};
        for (int g = 0; g < 6; g++) {
            assertEquals(names[g], groups.getExpandableListAdapter().getGroup(g));
        }

        // the world ranking: schools in rank order, each with its rank text; 15 is a short page
        Intent world = openRanking(a, groups, 0);
        SchoolRankListActivity w = Robolectric.buildActivity(SchoolRankListActivity.class, world).setup().get();
        ListView wl = (ListView) w.findViewById(R.id.activity_school_rank_list_listview);
        // The 16 rows are fifteen schools and the footer.
        TestEnv.until(() -> wl.getAdapter().getCount() == 16);
        assertEquals("QS世界大学排名", ((TextView) w.findViewById(R.id.home_bar_middle_tv)).getText().toString());
        assertEquals("哈佛大学", ((School) wl.getItemAtPosition(0)).getSchool_cname());
        assertEquals("剑桥大学", ((School) wl.getItemAtPosition(1)).getSchool_cname());
        TextView rank = (TextView) wl.getChildAt(0).findViewById(R.id.school_item_rank);
        assertEquals(View.VISIBLE, rank.getVisibility());
        assertEquals("2", rank.getText().toString());
        View foot = wl.getAdapter().getView(15, null, wl);
        scrollToEnd(wl);
        assertEquals(View.GONE, foot.getVisibility());   // nothing more is asked for
        QuestionTest.refresh(w.getWindow().getDecorView(), R.id.activity_rank_list_srfl, w);
        assertEquals(1, TestEnv.sent("school/school_rank", "data[page]"));   // a refresh sends its page once

        // the Australian ranking is shown as stars
        Intent au = openRanking(a, groups, 4);
        // Group 4's Intent carries rankType 2, and with it the list shows stars instead of rank
        // numbers.
        assertEquals(2, au.getIntExtra("rankType", 0));
        SchoolRankListActivity s = Robolectric.buildActivity(SchoolRankListActivity.class, au).setup().get();
        ListView sl = (ListView) s.findViewById(R.id.activity_school_rank_list_listview);
        TestEnv.until(() -> sl.getAdapter().getCount() == 5);
        assertEquals("墨尔本大学", ((School) sl.getItemAtPosition(0)).getSchool_cname());
        // Row 2 shows a five-star RatingBar and hides the rank text.
        RatingBar stars = (RatingBar) sl.getChildAt(2).findViewById(R.id.school_item_rating);
        assertEquals(View.VISIBLE, stars.getVisibility());
        assertEquals(5, stars.getNumStars());
        assertEquals(View.GONE, sl.getChildAt(2).findViewById(R.id.school_item_rank).getVisibility());

        // Row 0 opens SchoolDetailsActivity with the School itself as the "school" extra.
        sl.performItemClick(sl.getChildAt(0), 0, 0);
        Intent school = next(s);
        assertEquals(SchoolDetailsActivity.class.getName(), school.getComponent().getClassName());
        assertEquals("501", ((School) school.getSerializableExtra("school")).getSchool_nid());
    }

    private static void pull(SwipeRefreshLayout srl) {
        // Every event shares the same down time t, so they form one gesture: a down, two moves
        // totalling 350px downward, and an up.
        long t = SystemClock.uptimeMillis();
        srl.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        srl.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 120, 0));
        srl.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 400, 0));
        srl.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, 400, 0));
        assertTrue(srl.isRefreshing());
        // the spinner's settle animation, which then calls the listener, needs drawn frames
        try {
            // The private mListener is fetched by name, so if the support library's
            // SwipeRefreshLayout lacks that field, the test fails here.
            java.lang.reflect.Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
            f.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) f.get(srl)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
