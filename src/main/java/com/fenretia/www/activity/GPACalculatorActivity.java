/*
 * Computes a credit-weighted grade point and a weighted average score from up to ten rows, each
 * holding a subject title, a score field and a credit field. initData loads the subject names and
 * creates three parallel lists, and initView then fills them row by row, so index i in each list
 * refers to the same row. Only the first five rows start visible. onClick sends clicks to add a
 * row, clear the fields, calculate, or show an explanation popup. onBackPressed empties and nulls
 * the lists, and onClick returns early once that has happened.
 */
package com.fenretia.www.activity;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenretia.www.R;
import com.fenretia.www.framwork.BaseActivity;
import com.fenretia.www.utils.SoftKeyBoardUtils;

import java.util.ArrayList;
import java.util.List;

public class GPACalculatorActivity extends BaseActivity {

    private static final String TAG = GPACalculatorActivity.class.getSimpleName();

    private String[] subjcetTitles;// 科目
    private List<TextView> titles;
    private List<EditText> leftETs;
    private List<EditText> rightETs;
    /**
     * Number of rows in use, counted from the first. It starts at five to match the five rows left
     * visible in initView, and addSubject raises it one at a time up to ten. calcScore reads only
     * rows 0 to sum-1, so text left in a hidden row is never counted.
     */
    private int sum = 5;

    private TextView normResult;
    private TextView quarterResult;

    private TextView normEx;
    private TextView quarEx;

    /**
     * Row containers are kept as fields so that rows six to ten can be hidden at start and then
     * shown one at a time by addSubject.
     */
    private RelativeLayout itemLayout1;
    private RelativeLayout itemLayout2;
    private RelativeLayout itemLayout3;
    private RelativeLayout itemLayout4;
    private RelativeLayout itemLayout5;
    private RelativeLayout itemLayout6;
    private RelativeLayout itemLayout7;
    private RelativeLayout itemLayout8;
    private RelativeLayout itemLayout9;
    private RelativeLayout itemLayout10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setTag(TAG);
        setContentView(R.layout.activity_gpa);

        // initData has to run first, because the lists it creates are filled in initView.
        initData();
        initView();
    }

    @Override
    public void initData() {

        subjcetTitles = this.getResources().getStringArray(R.array.fenretia_GPA_subject);
        titles = new ArrayList<TextView>();
        leftETs = new ArrayList<EditText>();
        rightETs = new ArrayList<EditText>();
    }

    @Override
    public void initView() {

        View topBar = findViewById(R.id.fenretia_gpa_top_bar_layout);
        ImageView backImageView = (ImageView) topBar.findViewById(R.id.home_bar_left_iv);
        TextView middleTextView = (TextView) topBar.findViewById(R.id.home_bar_middle_tv);
        TextView addSubject = (TextView) findViewById(R.id.activity_gpa_add_subject_tv);
        TextView clearScore = (TextView) findViewById(R.id.activity_gpa_clear_score_tv);
        Button calcBtn = (Button) findViewById(R.id.activity_gpa_calculate_btn);

        normResult = (TextView) findViewById(R.id.activity_gpa_norm_result);
        quarterResult = (TextView) findViewById(R.id.activity_gpa_quarter_result);

        normEx = (TextView) findViewById(R.id.activity_gpa_norm_explain);
        quarEx = (TextView) findViewById(R.id.activity_gpa_quarter_explain);

        // 第一行
        itemLayout1 = (RelativeLayout) findViewById(R.id.activity_gpa_score_line1);
        // Every row layout uses the same three child ids, so each lookup is made inside its own
        // row container. Adding in row order keeps titles, leftETs and rightETs aligned by index.
        titles.add((TextView) itemLayout1.findViewById(R.id.gpa_score_item_title));
        leftETs.add((EditText) itemLayout1.findViewById(R.id.gpa_score_item_left_et));
        rightETs.add((EditText) itemLayout1.findViewById(R.id.gpa_score_item_right_et));
        // 第二行
        itemLayout2 = (RelativeLayout) findViewById(R.id.activity_gpa_score_line2);
        titles.add((TextView) itemLayout2.findViewById(R.id.gpa_score_item_title));
        leftETs.add((EditText) itemLayout2.findViewById(R.id.gpa_score_item_left_et));
        rightETs.add((EditText) itemLayout2.findViewById(R.id.gpa_score_item_right_et));
        // 第三行
        itemLayout3 = (RelativeLayout) findViewById(R.id.activity_gpa_score_line3);
        titles.add((TextView) itemLayout3.findViewById(R.id.gpa_score_item_title));
        leftETs.add((EditText) itemLayout3.findViewById(R.id.gpa_score_item_left_et));
        rightETs.add((EditText) itemLayout3.findViewById(R.id.gpa_score_item_right_et));
        // 第四行
        itemLayout4 = (RelativeLayout) findViewById(R.id.activity_gpa_score_line4);
        titles.add((TextView) itemLayout4.findViewById(R.id.gpa_score_item_title));
        leftETs.add((EditText) itemLayout4.findViewById(R.id.gpa_score_item_left_et));
        rightETs.add((EditText) itemLayout4.findViewById(R.id.gpa_score_item_right_et));
        // 第五行
        itemLayout5 = (RelativeLayout) findViewById(R.id.activity_gpa_score_line5);
        titles.add((TextView) itemLayout5.findViewById(R.id.gpa_score_item_title));
        leftETs.add((EditText) itemLayout5.findViewById(R.id.gpa_score_item_left_et));
        rightETs.add((EditText) itemLayout5.findViewById(R.id.gpa_score_item_right_et));
        // 第六行
        itemLayout6 = (RelativeLayout) findViewById(R.id.activity_gpa_score_line6);
        titles.add((TextView) itemLayout6.findViewById(R.id.gpa_score_item_title));
        leftETs.add((EditText) itemLayout6.findViewById(R.id.gpa_score_item_left_et));
        rightETs.add((EditText) itemLayout6.findViewById(R.id.gpa_score_item_right_et));
        // 第七行
        itemLayout7 = (RelativeLayout) findViewById(R.id.activity_gpa_score_line7);
        titles.add((TextView) itemLayout7.findViewById(R.id.gpa_score_item_title));
        leftETs.add((EditText) itemLayout7.findViewById(R.id.gpa_score_item_left_et));
        rightETs.add((EditText) itemLayout7.findViewById(R.id.gpa_score_item_right_et));
        // 第八行
        itemLayout8 = (RelativeLayout) findViewById(R.id.activity_gpa_score_line8);
        titles.add((TextView) itemLayout8.findViewById(R.id.gpa_score_item_title));
        leftETs.add((EditText) itemLayout8.findViewById(R.id.gpa_score_item_left_et));
        rightETs.add((EditText) itemLayout8.findViewById(R.id.gpa_score_item_right_et));
        // 第九行
        itemLayout9 = (RelativeLayout) findViewById(R.id.activity_gpa_score_line9);
        titles.add((TextView) itemLayout9.findViewById(R.id.gpa_score_item_title));
        leftETs.add((EditText) itemLayout9.findViewById(R.id.gpa_score_item_left_et));
        rightETs.add((EditText) itemLayout9.findViewById(R.id.gpa_score_item_right_et));
        // 第十行
        itemLayout10 = (RelativeLayout) findViewById(R.id.activity_gpa_score_line10);
        titles.add((TextView) itemLayout10.findViewById(R.id.gpa_score_item_title));
        leftETs.add((EditText) itemLayout10.findViewById(R.id.gpa_score_item_left_et));
        rightETs.add((EditText) itemLayout10.findViewById(R.id.gpa_score_item_right_et));

        // Titles follow the order of the string array, one per row at the same index. The loop
        // runs over the array's length, so any row past it keeps the text from its layout.
        for (int i = 0; i < subjcetTitles.length; i++) {

            titles.get(i).setText(subjcetTitles[i]);
        }

        // Only the score fields get the watcher that caps input at 100; the credit fields are not
        // checked while typing.
        for (int i = 0; i < leftETs.size(); i++) {
            leftETs.get(i).addTextChangedListener(new ScoreTextWatcher());
        }

        SoftKeyBoardUtils.hideSoftKeyBoard(this, leftETs.get(0));

        // These five rows are hidden to match the starting value sum = 5.
        itemLayout6.setVisibility(View.GONE);
        itemLayout7.setVisibility(View.GONE);
        itemLayout8.setVisibility(View.GONE);
        itemLayout9.setVisibility(View.GONE);
        itemLayout10.setVisibility(View.GONE);

        backImageView.setVisibility(View.VISIBLE);

        backImageView.setOnClickListener(this);
        addSubject.setOnClickListener(this);
        clearScore.setOnClickListener(this);
        calcBtn.setOnClickListener(this);

        normEx.setOnClickListener(this);
        quarEx.setOnClickListener(this);

        middleTextView.setText(this.getResources().getString(R.string.activity_gpa_calculator_title));
    }

    @Override
    public void onClick(View v) {
        if (leftETs == null) return;// 已经返回，列表已释放
        switch (v.getId()) {
            case R.id.home_bar_left_iv:
                this.onBackPressed();
                break;

            case R.id.activity_gpa_add_subject_tv:
                addSubject();
                break;

            case R.id.activity_gpa_clear_score_tv:
                clearScore();
                break;

            case R.id.activity_gpa_calculate_btn:
                calcScore();
                break;

            case R.id.activity_gpa_norm_explain:
                showPopupWindow(normEx, 0);
                break;

            case R.id.activity_gpa_quarter_explain:
                showPopupWindow(quarEx, 1);
                break;

        }

    }

    /**
     * 清除数据
     */
    private void clearScore() {

        // Clears all ten rows, hidden ones included, but leaves sum and the row visibility
        // unchanged, so rows added earlier stay on screen.
        for (int i = 0; i < leftETs.size(); i++) {
            leftETs.get(i).getText().clear();
            rightETs.get(i).getText().clear();
        }
        normResult.setText("0:00");
        quarterResult.setText("0:00");

        // Focus returns to the first score field so that the next entry starts at the top.
        leftETs.get(0).setFocusable(true);
        leftETs.get(0).setFocusableInTouchMode(true);
        leftETs.get(0).requestFocus();
    }

    /**
     * 计算平均学分绩点
     */
    private void calcScore() {

        // SUM is the credit-weighted score total and sumCredit is the credit total. Both are
        // floats because credits may have decimals. SUM is a different variable from the field
        // sum.
        float SUM = 0, sumCredit = 0;

        for (int i = 0; i < sum; i++) {

            String s = leftETs.get(i).getText().toString().trim();
            String c = rightETs.get(i).getText().toString().trim();

            // A row counts only when both fields are filled. A row with one field filled and the
            // other empty stops the whole calculation, while a row with both fields empty is
            // skipped.
            if (TextUtils.isEmpty(s) && !TextUtils.isEmpty(c)) {
                Toast.makeText(this, "数据不完整", Toast.LENGTH_SHORT).show();
                return;
            }

            if (!TextUtils.isEmpty(s) && TextUtils.isEmpty(c)) {
                Toast.makeText(this, "数据不完整", Toast.LENGTH_SHORT).show();
                return;
            }

            if (!TextUtils.isEmpty(s) && !TextUtils.isEmpty(c)) {

                // This check repeats the watcher's limit, so a score over 100 can never reach the
                // sums. A credit of a lone "." is no number and is refused here too.
                if (Integer.valueOf(s) > 100 || ".".equals(c)) {
                    // 成绩大于100或学分只有小数点时提示输入有误
                    Toast.makeText(this, "数据有误,请检查...", Toast.LENGTH_SHORT).show();
                    return;
                }
                // For example, rows of 90 with credit 2 and 80 with credit 3 give SUM = 180 + 240
                // = 420 and sumCredit = 5.
                SUM += Integer.valueOf(s) * Float.valueOf(c);
                sumCredit += Float.valueOf(c);
            }

        }

        // Both totals must be positive; otherwise, such as when every row is empty or zero, only a
        // prompt is shown. The standard grade point is 4 × SUM / (sumCredit × 100), rounded to two
        // places by applying Math.round to the value times 100. From 420 and 5 it is 3.36. The
        // weighted average SUM / sumCredit gives 84.0, because a float joined to an empty string
        // prints at least one decimal.
        if (!(SUM > 0 && sumCredit > 0)) {
            Toast.makeText(this, "请先输入成绩再开始计算", Toast.LENGTH_SHORT).show();
        } else {
            // 标准学分绩点（保留2位小数)
            normResult.setText((float) Math.round((4 * SUM / (sumCredit * 100)) * 100) / 100 + "");
            // 加权平均分（保留2位小数)
            quarterResult.setText((float) Math.round((SUM / sumCredit) * 100) / 100 + "");
        }

    }

    /**
     * 添加课程
     */
    private void addSubject() {

        // sum is raised first, and its new value picks the row to reveal, so the row shown is row
        // number sum. Once ten rows are in use, only a toast appears.
        if (this.sum < 10) {

            this.sum++;
            switch (sum) {
                case 6:
                    itemLayout6.setVisibility(View.VISIBLE);
                    break;
                case 7:
                    itemLayout7.setVisibility(View.VISIBLE);
                    break;
                case 8:
                    itemLayout8.setVisibility(View.VISIBLE);
                    break;
                case 9:
                    itemLayout9.setVisibility(View.VISIBLE);
                    break;
                case 10:
                    itemLayout10.setVisibility(View.VISIBLE);
                    break;
            }

        } else {
            Toast.makeText(this, "最多选择10个科目", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Lists are cleared and nulled before leaving. After this, onClick and a second back do
        // nothing, so no listener touches titles, leftETs or rightETs.
        if (titles == null) return;
        subjcetTitles = null;
        titles.clear();
        leftETs.clear();
        rightETs.clear();
        titles = null;
        leftETs = null;
        rightETs = null;
        System.gc();
        super.onBackPressed();
        // This uses no enter animation and slides this screen out to the right.
        this.overridePendingTransition(0, R.anim.slide_out_right);

    }

    // 显示PopupWindow
    private void showPopupWindow(View v, int flag) {

        // A new popup is built on every click. flag 0 shows one image and flag 1 the other; any
        // other value leaves the image set in the layout.
        View contentView = LayoutInflater.from(this).inflate(R.layout.pop_window_layout, null);
        ImageView iv = (ImageView) contentView.findViewById(R.id.pop_window_iv);
        if (flag == 0) {
            iv.setImageResource(R.mipmap.gpa02);
        } else if (flag == 1) {
            iv.setImageResource(R.mipmap.gpa03);
        }
        // The final true makes the popup focusable, so it receives the back key and outside
        // touches that dismiss it.
        PopupWindow popupWindow = new PopupWindow(contentView,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setTouchable(true);
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                return false;
                // 这里如果返回true的话，touch事件将被拦截
                // 拦截后 PopupWindow的onTouchEvent不被调用，这样点击外部区域无法dismiss
            }
        });
        // 如果不设置PopupWindow的背景，无论是点击外部区域还是Back键都无法dismiss弹框
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        int width = 0, height = 0;
        int[] location = new int[2];
        // The popup is placed from the clicked view's screen position and the popup's measured
        // size. y is the view's top minus the popup height, so the popup sits just above the view.
        // x is the view's left minus the popup width plus 105 px. For example, a view at (300,
        // 800) with a 400×200 popup gives (5, 600).
        v.getLocationOnScreen(location);// 获得控件在屏幕上的位置
        contentView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        width = contentView.getMeasuredWidth();
        height = contentView.getMeasuredHeight();
        popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);// 设置动画效果
        popupWindow.showAtLocation(v, Gravity.NO_GRAVITY, location[0] - width + 105, location[1] - height);
    }

    // 成绩输入监听
    class ScoreTextWatcher implements TextWatcher {

        /**
         * Holds the field's whole text after each change. It is set in onTextChanged and read in
         * afterTextChanged.
         */
        String temp;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            temp = s.toString();
        }

        @Override
        public void afterTextChanged(Editable s) {

            // When the whole number is above 100, the final character of the text is removed. That
            // delete fires this watcher again with the shorter text, so 1005 becomes 100 and is
            // then accepted.
            if (!TextUtils.isEmpty(temp) && Integer.valueOf(temp) > 100) {
                // 成绩输入大于100应去掉最后输入的字符
                s.delete(temp.length() - 1, temp.length());
                Toast.makeText(getApplicationContext(), "最高100分...", Toast.LENGTH_SHORT).show();
            }

        }
    }

}
