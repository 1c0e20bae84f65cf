/*
 * Robolectric tests of the school search screen. They cover hot-keyword tags loaded from the
 * backend, suggestions that follow the typed text, starting a search and the result list that
 * leads to a school page. They also cover the history shown when the screen is opened again.
 * History is read from a freshly built activity, so it has to last beyond one instance.
 */
package com.fenretia.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.fenretia.www.activity.SchoolDetailsActivity;
import com.fenretia.www.activity.SearchSchoolActivity;
import com.fenretia.www.activity.SearchSchoolResultActivity;
import com.fenretia.www.bean.School;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** School search with hot keywords, suggestions, history and results. */
@RunWith(RobolectricTestRunner.class)
public class SchoolSearchTest {

    @BeforeClass
    public static void startBackend() {
        TestEnv.backend();
    }

    private static SearchSchoolActivity open() {
        // Builds a new activity on each call, so each history read reflects what was stored, not
        // this screen's state.
        return Robolectric.buildActivity(SearchSchoolActivity.class).setup().get();
    }

    private static List<String> suggestions(SearchSchoolActivity a) {
        ListView lv = (ListView) a.findViewById(R.id.activity_search_school_lv);
        List<String> out = new ArrayList<>();
        // Reads the adapter's items directly, so the result does not depend on layout.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) out.add((String) lv.getAdapter().getItem(i));
        return out;
    }

    private static Intent search(SearchSchoolActivity a, String text) {
        EditText et = (EditText) a.findViewById(R.id.activity_search_school_et);
        et.setText(text);
        // Fires the keyboard's search action. The returned intent is null when the screen starts
        // nothing.
        et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return shadowOf(a).getNextStartedActivity();
    }

    private static ViewGroup history(SearchSchoolActivity a) {
        return (ViewGroup) a.findViewById(R.id.activity_search_school_history);
    }

    @Test
    public void searchShowsTagsSuggestionsAndResults() {
        SearchSchoolActivity a = open();
        View hot = a.findViewById(R.id.activity_search_school_hot);
        TestEnv.until(() -> TestEnv.texts(hot).equals(Arrays.asList("哈佛", "多伦多", "牛津", "墨尔本", "东京大学", "Harvard")));

        EditText et = (EditText) a.findViewById(R.id.activity_search_school_et);
        et.setText("哈佛");
        // Both names that start with the typed text are suggested; adding "2" matches nothing.
        assertEquals(Arrays.asList("哈佛大学", "哈佛西湖中学"), suggestions(a));
        et.setText("哈佛2");
        assertTrue(suggestions(a).isEmpty());
        et.setText("stanford u");
        // Matching ignores letter case: both "stanford u" and "stan" find "Stanford University".
        assertEquals(Arrays.asList("Stanford University"), suggestions(a));
        et.setText("stan");
        assertEquals(Arrays.asList("Stanford University"), suggestions(a));

        // Clicking a suggestion searches with its full text, passed as the "name" extra.
        shadowOf((ListView) a.findViewById(R.id.activity_search_school_lv)).performItemClick(0);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(SearchSchoolResultActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("Stanford University", i.getStringExtra("name"));

        ((ViewGroup) hot).getChildAt(2).performClick();
        Intent byTag = shadowOf(a).getNextStartedActivity();
        assertEquals("牛津", byTag.getStringExtra("name"));
        et.setText("多伦多");
        // With text in the field, the cancel button also starts a search for that text.
        a.findViewById(R.id.activity_search_school_cancel).performClick();
        assertEquals("多伦多", shadowOf(a).getNextStartedActivity().getStringExtra("name"));

        SearchSchoolResultActivity results = Robolectric.buildActivity(SearchSchoolResultActivity.class, byTag).setup().get();
        ListView lv = (ListView) results.findViewById(R.id.activity_search_school_result_listview);
        TestEnv.until(() -> lv.getAdapter().getCount() == 1);
        assertEquals("牛津大学", ((School) lv.getAdapter().getItem(0)).getSchool_cname());
        shadowOf(lv).performItemClick(0);
        Intent page = shadowOf(results).getNextStartedActivity();
        assertEquals(SchoolDetailsActivity.class.getName(), page.getComponent().getClassName());
        // The single result opens the details page, carrying the School bean.
        assertEquals("301", ((School) page.getSerializableExtra("school")).getSchool_nid());

        SearchSchoolActivity again = open();
        // History lists newest first, the reverse of the search order: 多伦多, then 牛津, then Stanford
        // University.
        assertEquals(Arrays.asList("多伦多", "牛津", "Stanford University"), TestEnv.texts(history(again)));

        // Text made only of spaces starts nothing and shows the empty-input toast.
        assertEquals(null, search(again, "  "));
        assertEquals("请输入搜索内容!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void historyKeepsLatestFifteen() {
        SearchSchoolActivity a = open();
        // After 16 distinct searches, only the newest 15 are kept (学校2 to 学校16). Searching 学校5
        // again moves it to the front without adding a second copy.
        for (int n = 1; n <= 16; n++) search(a, "学校" + n);
        search(a, "学校5");
        List<String> shown = TestEnv.texts(history(open()));
        assertEquals(15, shown.size());
        assertEquals("学校5", shown.get(0));
        assertEquals("学校16", shown.get(1));
        assertTrue(!shown.contains("学校1") && shown.contains("学校2"));
    }
}
