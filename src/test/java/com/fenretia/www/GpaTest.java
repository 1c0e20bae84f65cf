/*
 * Drives the GPA calculator screen end to end under Robolectric, building a fresh activity before
 * each test and working it only through clicks and typed text. Small helpers map a row index to
 * one of ten subject rows, fill a row's score and credit fields, and read either a result label or
 * the latest toast. One test covers the rows shown at start, the score cap, a worked calculation,
 * clearing and closing; the other covers refused input, the ten-subject cap and the two
 * explanation pictures.
 */
package com.fenretia.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenretia.www.activity.GPACalculatorActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The GPA calculator (发现 → GPA计算), worked through its screen. */
@RunWith(RobolectricTestRunner.class)
public class GpaTest {

    /**
     * Row ids in screen order, so index i is subject row i; row(i) and type(i, ...) accept only 0
     * to 9.
     */
    private static final int[] LINES = {R.id.activity_gpa_score_line1, R.id.activity_gpa_score_line2,
            R.id.activity_gpa_score_line3, R.id.activity_gpa_score_line4, R.id.activity_gpa_score_line5,
            R.id.activity_gpa_score_line6, R.id.activity_gpa_score_line7, R.id.activity_gpa_score_line8,
            R.id.activity_gpa_score_line9, R.id.activity_gpa_score_line10};

    private GPACalculatorActivity a;

    @Before
    public void open() {
        // setup() runs create, start and resume, so the views exist before each test, and every
        // test works on its own screen with empty fields.
        a = Robolectric.buildActivity(GPACalculatorActivity.class).setup().get();
    }

    private View row(int i) {
        return a.findViewById(LINES[i]);
    }

    private void type(int i, String score, String credit) {
        ((EditText) row(i).findViewById(R.id.gpa_score_item_left_et)).setText(score);
        ((EditText) row(i).findViewById(R.id.gpa_score_item_right_et)).setText(credit);
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * String.valueOf turns a missing toast into the text "null", so a click that shows no toast
     * fails the assertion instead of throwing.
     */
    private String calculate() {
        a.findViewById(R.id.activity_gpa_calculate_btn).performClick();
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void calculatesStandardGpaAndWeightedAverage_andClears() {
        String[] subjects = {"语文", "数学", "英语", "物理", "化学", "生物"};
        // Five rows start visible with the first five titles; the sixth subject name is checked
        // only after one add click reveals row 5.
        for (int i = 0; i < 5; i++) {
            assertEquals(View.VISIBLE, row(i).getVisibility());
            assertEquals(subjects[i], ((TextView) row(i).findViewById(R.id.gpa_score_item_title)).getText().toString());
        }
        assertEquals(View.GONE, row(5).getVisibility());
        a.findViewById(R.id.activity_gpa_add_subject_tv).performClick();
        assertEquals(View.VISIBLE, row(5).getVisibility());
        assertEquals("生物", ((TextView) row(5).findViewById(R.id.gpa_score_item_title)).getText().toString());

        // a score over 100 loses its last digit while typing
        EditText score = (EditText) row(0).findViewById(R.id.gpa_score_item_left_et);
        score.setText("1000");
        assertEquals("100", score.getText().toString());
        assertEquals("最高100分...", ShadowToast.getTextOfLatestToast());

        // 85×3 + 92×2 + 77×1.5 = 554.5 over 6.5 credits: GPA 4×554.5/650 = 3.41, average 85.31
        type(0, "85", "3");
        type(2, "92", "2");
        type(5, "77", "1.5");
        a.findViewById(R.id.activity_gpa_calculate_btn).performClick();
        assertEquals("3.41", text(R.id.activity_gpa_norm_result));
        assertEquals("85.31", text(R.id.activity_gpa_quarter_result));

        a.findViewById(R.id.activity_gpa_clear_score_tv).performClick();
        // Clearing sets both labels to "0:00" rather than an empty string, and empties the typed
        // fields.
        assertEquals("0:00", text(R.id.activity_gpa_norm_result));
        assertEquals("0:00", text(R.id.activity_gpa_quarter_result));
        assertEquals("", score.getText().toString());

        // back icon then back key at once, and a click after them: the screen just closes
        a.findViewById(R.id.home_bar_left_iv).performClick();
        a.onBackPressed();
        a.findViewById(R.id.activity_gpa_calculate_btn).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void refusesHalfRowsAndEmptyInput_limitsSubjects_explainsResults() {
        // With every row blank the toast asks for scores first; a row with only one of its two
        // fields filled is refused as incomplete, whichever field is missing.
        assertEquals("请先输入成绩再开始计算", calculate());
        type(1, "90", "");
        assertEquals("数据不完整", calculate());
        // This also clears the score typed above, so it checks the credit-only case.
        type(1, "", "2");
        assertEquals("数据不完整", calculate());
        // A lone "." fills the credit but is not a number, giving the error toast; the results
        // keep "0:00" because no calculation ran.
        type(1, "90", ".");
        assertEquals("数据有误,请检查...", calculate());
        assertEquals("0:00", text(R.id.activity_gpa_norm_result));

        // Five rows show at start, so five adds reveal rows 5 to 9 and a sixth add hits the
        // ten-subject cap.
        for (int i = 0; i < 5; i++) {
            a.findViewById(R.id.activity_gpa_add_subject_tv).performClick();
        }
        assertEquals(View.VISIBLE, row(9).getVisibility());
        a.findViewById(R.id.activity_gpa_add_subject_tv).performClick();
        assertEquals("最多选择10个科目", ShadowToast.getTextOfLatestToast());

        int[][] links = {{R.id.activity_gpa_norm_explain, R.mipmap.gpa02}, {R.id.activity_gpa_quarter_explain, R.mipmap.gpa03}};
        // Each explanation link must open a popup whose picture is created from its own mipmap;
        // the popup is dismissed before the next link is clicked.
        for (int[] link : links) {
            a.findViewById(link[0]).performClick();
            PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            ImageView picture = (ImageView) pop.getContentView().findViewById(R.id.pop_window_iv);
            assertEquals(link[1], shadowOf(picture.getDrawable()).getCreatedFromResId());
            pop.dismiss();
        }
    }
}
