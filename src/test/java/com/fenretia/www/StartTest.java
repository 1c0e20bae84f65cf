/*
 * Robolectric test of the home screen. It starts the shared backend once, launches the main
 * activity and waits for school names from the reply to show. It then clicks three bottom tabs in
 * turn, checking the top-bar title and the selection state, and clicks the first tab again to
 * bring the recommendations back.
 */
package com.fenretia.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @BeforeClass
    public static void startBackend() {
        // Must run before any activity is built, so that requests go to the backend's URL.
        TestEnv.backend();
    }

    @Test
    public void homeShowsRecommendedSchoolsAndTabsSwap() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final View decor = activity.getWindow().getDecorView();
        // Idles the main looper for up to ten seconds until the reply has been rendered.
        TestEnv.until(() -> TestEnv.texts(decor).contains("墨尔本大学"));
        List<String> texts = TestEnv.texts(decor);
        assertTrue(texts.containsAll(java.util.Arrays.asList("哈佛大学", "牛津大学", "多伦多大学",
                "加拿大", "日本", "澳洲", "英国", "院校", "发现", "问答", "我的")));

        TextView title = (TextView) activity.findViewById(R.id.fenretia_home_top_bar_layout)
                .findViewById(R.id.home_bar_middle_tv);
        String[] titles = activity.getResources().getStringArray(R.array.fenretia_home_title);
        int[] tabs = {R.id.home_navigation_2, R.id.home_navigation_3, R.id.home_navigation_4};
        for (int i = 0; i < tabs.length; i++) {
            activity.findViewById(tabs[i]).performClick();
            // With a zero limit the looper is idled once and the call returns, which processes the
            // pending click.
            TestEnv.until(() -> true, 0);
            // Title index is offset by one because titles[0] belongs to home_navigation_1; for
            // example, i=0 clicks home_navigation_2 and expects titles[1].
            assertEquals(titles[i + 1], title.getText().toString());
            assertTrue(activity.findViewById(tabs[i]).isSelected());
        }
        activity.findViewById(R.id.home_navigation_1).performClick();
        TestEnv.until(() -> TestEnv.texts(decor).contains("推荐院校"));
    }
}
