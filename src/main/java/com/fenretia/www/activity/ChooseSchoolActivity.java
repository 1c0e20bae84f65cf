/*
 * Collects a student's name, high-school level, class rank and optional GPA, SAT, TOEFL and IELTS
 * scores, then opens SchoolReportActivity with them as intent extras. onCreate runs initView
 * before initData, so the text watchers already exist when cached values are written into the
 * fields. Each watcher re-runs checkButtonStatus to enable or disable the submit button. Level and
 * rank are picked in a bottom FilterFieldPopWindow whose callback, filterSelect, reads the type
 * field that onClick sets just before showing it. Picks are saved to SharedPreferencesHelper at
 * once; the five typed fields are saved only on submit.
 */
package com.fenretia.www.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.fenretia.www.R;
import com.fenretia.www.bean.FilterType;
import com.fenretia.www.framwork.BaseActivity;
import com.fenretia.www.interfaces.FilterSelect;
import com.fenretia.www.utils.AppConfigUtils;
import com.fenretia.www.utils.SharedPreferencesHelper;
import com.fenretia.www.utils.SoftKeyBoardUtils;
import com.fenretia.www.utils.Tools;
import com.fenretia.www.view.wheelview.FilterFieldPopWindow;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 报告输入界面
 */
public class ChooseSchoolActivity extends BaseActivity {

    /**
     * Passed to the base class through setTag in onCreate.
     */
    private final static String TAG = ChooseSchoolActivity.class.getSimpleName();

    private View rootView;
    private EditText nameET;
    private TextView hightTV;
    private TextView gradeTV;
    private EditText gpaET;
    private EditText satET;
    private EditText toeflET;
    private EditText ieltET;
    private Button chooseBtn;
    /**
     * Which picker is open: 101 for high-school level, 201 for class rank. It is set in onClick
     * before the popup shows and read by filterSelect, which ignores any other value, including
     * the initial 0.
     */
    private int type;

    /**
     * Option lists parsed from the "hight_school" and "school_rank" assets; popup positions index
     * straight into them.
     */
    private List<FilterType> hightschoolTypes, gradeTypes;
    private FilterFieldPopWindow   schoolPopWindow, gradePopWindow; // 弹窗
    private FilterSelect filterSelect; //筛选回调

    /**
     * The type_name codes sent as extras. They stay empty until a cached or picked option matches.
     */
    private String hightSchoolLevel = "", gradeLevel = "";
    /**
     * Single toast shared by showTextToast and cancelled in onBackPressed.
     */
    private Toast toast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setTag(TAG);
        setContentView(R.layout.activity_choose_school);

        initView();
        initData();

    }

    @Override
    public void initView() {
        rootView = findViewById(R.id.activity_choose_school_root);
        View topView = findViewById(R.id.activity_choose_school_topbar);
        leftIv = (ImageView) topView.findViewById(R.id.home_bar_left_iv);
        middleTv = (TextView) topView.findViewById(R.id.home_bar_middle_tv);
        nameET = (EditText) findViewById(R.id.activity_choose_school_name_et);
        hightTV = (TextView) findViewById(R.id.activity_choose_school_highschool_tv2);
        gradeTV = (TextView) findViewById(R.id.activity_choose_school_grade_tv2);
        gpaET = (EditText) findViewById(R.id.activity_choose_school_gpa_et);
        satET = (EditText) findViewById(R.id.activity_choose_school_sat_et);
        toeflET = (EditText) findViewById(R.id.activity_choose_school_toefl_et);
        ieltET = (EditText) findViewById(R.id.activity_choose_school_ielts_et);
        chooseBtn = (Button) findViewById(R.id.activity_choose_school_btn);

        leftIv.setVisibility(View.VISIBLE);
        leftIv.setOnClickListener(this);
        hightTV.setOnClickListener(this);
        gradeTV.setOnClickListener(this);
        chooseBtn.setOnClickListener(this);
        middleTv.setText("Acme选校报告");

        nameET.addTextChangedListener(new TextWatcher() {

            private String temp;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                temp = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {

                if (!TextUtils.isEmpty(temp)) {
                    // temp holds the latest text from onTextChanged. When
                    // Tools.getLimitSubstring(temp, 20) returns a non-empty string that differs
                    // from it, that string is written back, the cursor moves to the end and the
                    // user is warned. The setText call fires this watcher again with the shortened
                    // text.
                    String limits = Tools.getLimitSubstring(temp, 20);
                    if (!TextUtils.isEmpty(limits) && !limits.equals(temp)) {
                        nameET.setText(limits);
                        nameET.setSelection(limits.length());
                        Toast.makeText(getApplicationContext(), "最多输入10个汉字", Toast.LENGTH_SHORT).show();
                    }
                }

                chooseBtn.setEnabled(checkButtonStatus());
            }
        });

        gpaET.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // A leading dot gets a zero in front, e.g. ".5" becomes "0.5". Each setText here
                // fires this watcher again on the new text, and s is also reassigned so the checks
                // below see the corrected value.
                if (s.length() > 0 && s.toString().trim().substring(0, 1).equals(".")) {
                    s = "0" + s;
                    gpaET.setText(s);
                    gpaET.setSelection(gpaET.length());
                }
                if (s.toString().contains(".")) {
                    // Digits after the dot are length - 1 - indexOf("."). For "3.456" that is 5 -
                    // 1 - 1 = 3, so the text is cut to subSequence(0, 4), "3.45".
                    if (s.length() - 1 - s.toString().indexOf(".") > 2) {// 保留小数点后两位
                        s = s.toString().subSequence(0, s.toString().indexOf(".") + 3);
                        gpaET.setText(s);
                        gpaET.setSelection(gpaET.length());
                    }
                }

                // A leading zero may only be followed by a dot: "05" is reduced to "0", while
                // "0.5" passes.
                if (s.toString().startsWith("0") && s.toString().trim().length() > 1) {
                    if (!s.toString().substring(1, 2).equals(".")) {
                        gpaET.setText(s.subSequence(0, 1));
                        gpaET.setSelection(1);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Recomputed on every edit; a GPA above 4 disables the button and shows a toast
                // through checkButtonStatus.
                chooseBtn.setEnabled(checkButtonStatus());
            }
        });

        satET.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // SAT and TOEFL get no input shaping; only the button state is recomputed.
                chooseBtn.setEnabled(checkButtonStatus());
            }
        });

        toeflET.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                chooseBtn.setEnabled(checkButtonStatus());
            }
        });

        ieltET.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Same shaping as the GPA field: ".5" becomes "0.5", and "05" is later reduced to
                // "0".
                if (s.length() > 0 && s.toString().trim().substring(0, 1).equals(".")) {
                    s = "0" + s;
                    ieltET.setText(s);
                    ieltET.setSelection(ieltET.length());
                }
                if (s.toString().contains(".")) {
                    // One decimal is kept. For "6.55", 4 - 1 - 1 = 2 digits follow the dot, more
                    // than 1, so the text becomes subSequence(0, 3), "6.5".
                    if (s.length() - 1 - s.toString().indexOf(".") > 1) {// 保留小数点后1位
                        s = s.toString().subSequence(0, s.toString().indexOf(".") + 2);
                        ieltET.setText(s);
                        ieltET.setSelection(ieltET.length());
                    }
                }

                if (s.toString().startsWith("0") && s.toString().trim().length() > 1) {
                    if (!s.toString().substring(1, 2).equals(".")) {
                        ieltET.setText(s.subSequence(0, 1));
                        ieltET.setSelection(1);
                    }
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
                chooseBtn.setEnabled(checkButtonStatus());
            }
        });

    }

    @Override
    public void initData() {
        // Computed before any cached value is loaded, so the name is still empty and the button
        // starts disabled. The setText calls below fire the field watchers, which recompute it
        // once the values are in place.
        chooseBtn.setEnabled(checkButtonStatus());

        nameET.setText(SharedPreferencesHelper.getString("cache_name", ""));
        // 高中学校水平
        String level = SharedPreferencesHelper.getString("cache_highschool", "1");
        // The cached code, default "1", is matched against each option's type_name; the matching
        // option's type_value is shown and its code kept. The loop does not break, so a later
        // duplicate wins. With no match, the label keeps its layout text and the code stays empty.
        hightschoolTypes = JSON.parseArray(AppConfigUtils.getJSONFromAsset(getApplicationContext(), "hight_school").getString("contents"), FilterType.class);
        for (int i = 0; i < hightschoolTypes.size(); i++) {
            if (hightschoolTypes.get(i).getType_name().equals(level)) {
                hightTV.setText(hightschoolTypes.get(i).getType_value());
                hightSchoolLevel = hightschoolTypes.get(i).getType_name();
            }
        }
        // 班级名次
        String rank = SharedPreferencesHelper.getString("cache_rank", "1");
        // Same lookup for class rank, using the cached "cache_rank" code.
        gradeTypes = JSON.parseArray(AppConfigUtils.getJSONFromAsset(getApplicationContext(), "school_rank").getString("contents"), FilterType.class);
        for (int i = 0; i < gradeTypes.size(); i++) {
            if (gradeTypes.get(i).getType_name().equals(rank)) {
                gradeTV.setText(gradeTypes.get(i).getType_value());
                gradeLevel = gradeTypes.get(i).getType_name();
            }
        }

        // The score fields are filled after both labels, so the last watcher run sees the level
        // and rank labels already set.
        gpaET.setText(SharedPreferencesHelper.getString("cache_gpa", ""));
        satET.setText(SharedPreferencesHelper.getString("cache_sat", ""));
        ieltET.setText(SharedPreferencesHelper.getString("cache_ielts", ""));
        toeflET.setText(SharedPreferencesHelper.getString("cache_toefl", ""));
        // The cursor goes to the end of each restored value so typing appends to it.
        nameET.setSelection(nameET.length());
        gpaET.setSelection(gpaET.length());
        satET.setSelection(satET.length());
        ieltET.setSelection(ieltET.length());
        toeflET.setSelection(toeflET.length());

        // position comes from the popup and indexes the list chosen by type. The picked code is
        // stored under the same key that initData reads on the next launch.
        filterSelect = new FilterSelect() {
            @Override
            public void select(int position) {

                if (type == 101) {
                    hightTV.setText(hightschoolTypes.get(position).getType_value());
                    hightSchoolLevel = hightschoolTypes.get(position).getType_name();
                    chooseBtn.setEnabled(checkButtonStatus());
                    SharedPreferencesHelper.save("cache_highschool", hightSchoolLevel);
                } else if (type == 201) {
                    gradeTV.setText(gradeTypes.get(position).getType_value());
                    gradeLevel = gradeTypes.get(position).getType_name();
                    chooseBtn.setEnabled(checkButtonStatus());
                    SharedPreferencesHelper.save("cache_rank", gradeLevel);
                }

            }
        };

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.home_bar_left_iv:
                onBackPressed();
                break;
            case R.id.activity_choose_school_highschool_tv2:
                type = 101;
                // The keyboard is hidden first so it does not cover the bottom popup.
                SoftKeyBoardUtils.hideSoftKeyBoard(this, rootView);
                showPopWindow(schoolPopWindow, hightschoolTypes);
                break;
            case R.id.activity_choose_school_grade_tv2:
                type = 201;
                SoftKeyBoardUtils.hideSoftKeyBoard(this, rootView);
                showPopWindow(gradePopWindow, gradeTypes);
                break;
            case R.id.activity_choose_school_btn:
                // The five typed values are cached under the keys initData reads back; level and
                // rank were already stored when picked.
                Map<String, String> map = new HashMap<>();
                map.put("cache_name", nameET.getText().toString().trim());
                map.put("cache_gpa", gpaET.getText().toString().trim());
                map.put("cache_sat", satET.getText().toString().trim());
                map.put("cache_toefl", toeflET.getText().toString().trim());
                map.put("cache_ielts", ieltET.getText().toString().trim());
                SharedPreferencesHelper.saveString(map);
                map.clear();

                // Empty optional scores are still sent, as empty strings. The level and rank
                // extras are the stored codes, not the label text.
                Intent intent = new Intent(this, SchoolReportActivity.class);
                intent.putExtra("real_name", nameET.getText().toString().trim());
                intent.putExtra("hight_school_level", hightSchoolLevel);
                intent.putExtra("class_rank", gradeLevel);
                intent.putExtra("gpa", gpaET.getText().toString().trim());
                intent.putExtra("sat", satET.getText().toString().trim());
                intent.putExtra("ielts", ieltET.getText().toString().trim());
                intent.putExtra("toefl", toeflET.getText().toString().trim());
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_null);
                break;
        }
    }

    // 显示popwindow
    public void showPopWindow(FilterFieldPopWindow filterPopWindow, List<FilterType> typeList) {

        // The assignment changes only this local parameter, so schoolPopWindow and gradePopWindow
        // keep their values. While they are null, each call builds a new window over the given
        // list with filterSelect as its callback.
        if (filterPopWindow == null) {
            filterPopWindow = new FilterFieldPopWindow(ChooseSchoolActivity.this, typeList, filterSelect);
        }
        filterPopWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        filterPopWindow.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);

    }

    @Override
    public void onBackPressed() {
        // Cancels a pending validation toast so it does not stay on screen after the activity
        // closes.
        if (toast != null) {
            toast.cancel();
            toast = null;
        }

        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        System.gc();
    }

    //检测按钮是否有效
    private boolean checkButtonStatus() {

        // Name, level label and rank label are required; each score is optional and checked only
        // against its upper bound. Checks run in order and stop at the first failure, so only one
        // toast shows. For example, GPA "4.5" with SAT "2500" reports only the GPA.
        if (TextUtils.isEmpty(nameET.getText().toString().trim()) || TextUtils.isEmpty(hightTV.getText().toString().trim()) || TextUtils.isEmpty(gradeTV.getText().toString().trim())) {
            return false;
        } else if (!TextUtils.isEmpty(gpaET.getText().toString().trim()) && Float.valueOf(gpaET.getText().toString().trim()) > 4) {
            showTextToast("GPA成绩输入错误! 请填入0~4");
            return false;
        } else if (!TextUtils.isEmpty(satET.getText().toString().trim()) && Integer.valueOf(satET.getText().toString().trim()) > 2400) {
            showTextToast("SAT成绩输入错误! 请填入0~2400");
            return false;
        } else if (!TextUtils.isEmpty(toeflET.getText().toString().trim()) && Integer.valueOf(toeflET.getText().toString().trim()) > 120) {
            showTextToast("托福成绩输入错误! 请填入0~120");
            return false;
        } else if (!TextUtils.isEmpty(ieltET.getText().toString().trim()) && Float.valueOf(ieltET.getText().toString().trim()) > 9) {
            showTextToast("雅思成绩输入错误! 请填入0~9");
            return false;
        } else {
            return true;
        }

    }

    //显示Toast
    private void showTextToast(String toast_text) {
        // Reusing one Toast replaces its text instead of queueing a new toast on every keystroke
        // that fails validation.
        if (toast == null) {
            toast = Toast.makeText(getApplicationContext(), toast_text, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
        } else {
            toast.setText(toast_text);
        }
        toast.show();
    }

}
