/*
 * Settings screen with an About entry and a logout button that is shown only while
 * MyApplication.isLogin is true when the screen is built. Back, about and logout clicks all route
 * through onClick. Logout clears the shared login flag and UID in MyApplication, deletes four
 * app-private files holding the saved account and user data, then leaves the screen the same way
 * the back icon does.
 */
package com.fenretia.www.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenretia.www.MyApplication;
import com.fenretia.www.R;
import com.fenretia.www.framwork.BaseActivity;

/**
 * 设置页面: 关于我们, 退出登录
 */
public class FenretiaSettingActivity extends BaseActivity {
    private static final String TAG = FenretiaSettingActivity.class.getSimpleName();

    /**
     * Kept as a field because initData sets its visibility after initView has found it.
     */
    private View logoutBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setTag(TAG);
        setContentView(R.layout.activity_fenretia_setting);
        initView();
        initData();
    }

    @Override
    public void initView() {
        View topBarView = findViewById(R.id.activity_fenretia_setting_top_bar);
        leftIv = (ImageView) topBarView.findViewById(R.id.home_bar_left_iv);
        middleTv = (TextView) topBarView.findViewById(R.id.home_bar_middle_tv);
        logoutBtn = findViewById(R.id.activity_fenretia_setting_logout);
        findViewById(R.id.activity_fenretia_setting_about).setOnClickListener(this);
        logoutBtn.setOnClickListener(this);
    }

    @Override
    public void initData() {
        leftIv.setVisibility(View.VISIBLE);
        middleTv.setText("设置");
        leftIv.setOnClickListener(this);
        // Read once from the static login flag as the screen is built; GONE also removes the
        // button from the layout.
        logoutBtn.setVisibility(MyApplication.isLogin ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.home_bar_left_iv:
                onBackPressed();
                break;
            case R.id.activity_fenretia_setting_about:
                startActivity(new Intent(this, AboutFenretiaActivity.class));
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_null);
                break;
            case R.id.activity_fenretia_setting_logout:
                logout();
                break;
        }
    }

    /**
     * 退出登录: 删除保存的账号信息, 下次启动不再自动登录
     */
    private void logout() {
        // The static flag and UID are reset before anything else, so screens reading MyApplication
        // after this one closes see a logged-out state.
        MyApplication.isLogin = false;
        MyApplication.UID = "";
        // Context.deleteFile returns false rather than failing when a file is absent, so logging
        // out with no saved files still completes.
        deleteFile("email");
        deleteFile("password");
        deleteFile("userBase");
        deleteFile("userScore");
        // Leaves with the same slide-out animation as the back icon.
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, R.anim.slide_out_right);
    }
}
