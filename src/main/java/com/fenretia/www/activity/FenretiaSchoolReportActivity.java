/*
 * Shows the school-report entry screen: onCreate inflates the layout, initView finds the top bar's
 * back icon and title and wires the start button, and initData shows the back icon, sets the title
 * and wires it. Both clicks reach onClick, which either leaves through onBackPressed or opens
 * ChooseSchoolActivity. leftIv and middleTv are not declared here but inherited from BaseActivity,
 * so initView has to run before initData.
 */
package com.fenretia.www.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenretia.www.R;
import com.fenretia.www.framwork.BaseActivity;

/**
 * 选校报告入口页面, 进入报告输入界面
 */
public class FenretiaSchoolReportActivity extends BaseActivity {
    private static final String TAG = FenretiaSchoolReportActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setTag(TAG);
        setContentView(R.layout.activity_fenretia_school_report);
        initView();
        initData();
    }

    @Override
    public void initView() {
        View topBarView = findViewById(R.id.activity_fenretia_school_report_top_bar);
        // Looked up inside the top bar view rather than the whole screen, so the search for these
        // ids stays within that bar.
        leftIv = (ImageView) topBarView.findViewById(R.id.home_bar_left_iv);
        middleTv = (TextView) topBarView.findViewById(R.id.home_bar_middle_tv);
        findViewById(R.id.activity_fenretia_school_report_btn).setOnClickListener(this);
    }

    @Override
    public void initData() {
        leftIv.setVisibility(View.VISIBLE);
        middleTv.setText("选校报告");
        leftIv.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.home_bar_left_iv:
                onBackPressed();
                break;
            case R.id.activity_fenretia_school_report_btn:
                // The next screen enters with slide_in_right; onBackPressed plays the matching
                // slide_out_right when this screen is left.
                startActivity(new Intent(this, ChooseSchoolActivity.class));
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_null);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The transition call comes after super.onBackPressed so it applies to this finish; 0
        // means no entry animation for the screen underneath.
        super.onBackPressed();
        overridePendingTransition(0, R.anim.slide_out_right);
    }
}
