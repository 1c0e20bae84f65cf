/*
 * Builds the "my" tab: a user header with avatar and name, plus entries for profile, followed
 * schools, reports, answers and settings. Entries that need an account check
 * MyApplication.isLogin. When it is false, they start the login screen for a result with their own
 * request code, and onActivityResult uses that code to open the intended screen once login
 * succeeds. showUserHead keeps the avatar, name and login button in step with the login flag. It
 * runs both when the view is created and on every resume, so account changes made on other screens
 * show on return.
 */
package com.fenretia.www.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.fenretia.www.MyApplication;
import com.fenretia.www.R;
import com.fenretia.www.activity.MyAnswersActivity;
import com.fenretia.www.activity.MyFollowSchoolActivit;
import com.fenretia.www.activity.MySchoolReportActivity;
import com.fenretia.www.activity.UserDetailActivity;
import com.fenretia.www.activity.FenretiaLoginActivity;
import com.fenretia.www.activity.FenretiaSettingActivity;
import com.fenretia.www.framwork.BaseFragment;
import com.fenretia.www.utils.SharedPreferencesHelper;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * 首页-我的模块
 */
public class FenretiaMyFragment extends BaseFragment implements View.OnClickListener {
    public static String TAG = FenretiaMyFragment.class.getSimpleName();
    /**
     * Avatar view; shows the stored head image when logged in and the default picture after
     * logout.
     */
    private CircleImageView userHead;
    /**
     * Login button; visible only while logged out, and its visibility also records the state last
     * drawn, which showUserHead compares with the login flag.
     */
    private ImageView loginIV;
    private TextView userName;

    public static FenretiaMyFragment newInstance() {
        FenretiaMyFragment fenretiaMyFragment = new FenretiaMyFragment();
        return fenretiaMyFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fenretia_home_my_fragmet, container, false);
        userHead = (CircleImageView) rootView.findViewById(R.id.fenretia_my_logo);
        loginIV = (ImageView) rootView.findViewById(R.id.fenretia_my_login);
        userName = (TextView) rootView.findViewById(R.id.fenretia_my_username);
        rootView.findViewById(R.id.fenretia_my_information_tv).setOnClickListener(this);
        rootView.findViewById(R.id.fenretia_my_follow_school_tv).setOnClickListener(this);
        rootView.findViewById(R.id.fenretia_my_select_tv).setOnClickListener(this);
        rootView.findViewById(R.id.fenretia_my_answers_tv).setOnClickListener(this);
        rootView.findViewById(R.id.fenretia_my_setting_tv).setOnClickListener(this);
        loginIV.setOnClickListener(this);
        showUserHead();

        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fenretia_my_login:
                // Code 500 means a plain login; on return only the header is refreshed and no
                // other screen opens.
                openActivity(FenretiaLoginActivity.class,true,500);
                break;
            case R.id.fenretia_my_information_tv: // 基本资料
                if (MyApplication.isLogin) {
                    openActivity(UserDetailActivity.class,false,0);
                } else {
                    // Code 100 makes onActivityResult open the profile after login; 200, 300 and
                    // 400 below do the same for their own screens.
                    openActivity(FenretiaLoginActivity.class,true,100);
                }
                break;
            case R.id.fenretia_my_follow_school_tv: // 关注的学校
                if (MyApplication.isLogin) {
                    openActivity(MyFollowSchoolActivit.class,false,0);
                } else {
                    openActivity(FenretiaLoginActivity.class,true,200);
                }
                break;
            case R.id.fenretia_my_select_tv: // 我的评选报告
                if (MyApplication.isLogin){
                    openActivity(MySchoolReportActivity.class,false,0);
                }else {
                    openActivity(FenretiaLoginActivity.class,true,400);
                }
                break;

            case R.id.fenretia_my_answers_tv: // 我的回答
                if (MyApplication.isLogin) {
                    openActivity(MyAnswersActivity.class,false,0);
                } else {
                    openActivity(FenretiaLoginActivity.class,true,300);
                }
                break;
            case R.id.fenretia_my_setting_tv:
                openActivity(FenretiaSettingActivity.class,false,0);
                break;
        }
    }

    /**
     * Shared launcher; isForResult picks startActivityForResult with requestcode, otherwise
     * requestcode is ignored, and both paths apply the right slide-in transition.
     */
    private void openActivity(Class clzz,boolean isForResult,int requestcode){
        Intent intent = new Intent(getActivity(),clzz);
        if (isForResult){
            startActivityForResult(intent,requestcode);
        }else {
            startActivity(intent);
        }
        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not checked; only the login flag decides, so returning from login
        // while still logged out does nothing. Example: tapping answers while logged out sends
        // 300, and if the flag is set on return, MyAnswersActivity opens here.
        if (MyApplication.isLogin){
            if (requestCode==100){
                openActivity(UserDetailActivity.class,false,0);
            }else if (requestCode==200){
                openActivity(MyFollowSchoolActivit.class,false,0);
            }else if (requestCode==300){
                openActivity(MyAnswersActivity.class,false,0);
            }else if (requestCode==400){
                openActivity(MySchoolReportActivity.class,false,0);
            }else if (requestCode==500){
                Toast.makeText(getActivity(),"登录成功",Toast.LENGTH_SHORT).show();
                // Head image address and display name are read from shared preferences; the
                // visibility lines below then swap the login button for the name.
                ImageLoader.getInstance().displayImage(SharedPreferencesHelper.getString("user_head_url", null), userHead);
                userName.setText(SharedPreferencesHelper.getString("user_true_name", null));
                userName.setVisibility(MyApplication.isLogin ? View.VISIBLE : View.GONE);
                loginIV.setVisibility(MyApplication.isLogin ? View.GONE : View.VISIBLE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(TAG);
        // Refreshes the header each time the tab returns, picking up login, logout or avatar
        // changes made on other screens.
        showUserHead();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
    }

    public void showUserHead() {
        // A visible login button with a hidden name means the header last showed the logged-out
        // state, so a set login flag means a new sign-in or account switch and the head image is
        // reloaded; the opposite mismatch below means logout, so the default picture is restored.
        if (MyApplication.isLogin && loginIV.getVisibility() == View.VISIBLE && userName.getVisibility() == View.GONE) {
            ///切换账户
            ImageLoader.getInstance().displayImage(SharedPreferencesHelper.getString("user_head_url", null), userHead);
        } else if (!MyApplication.isLogin && loginIV.getVisibility() == View.GONE && userName.getVisibility() == View.VISIBLE) {
            //账户退出
            userHead.setImageResource(R.mipmap.my06);
        }
        // updateHead forces a head reload even when the login state has not changed, and is reset
        // to false so the reload happens once per request.
        if (MyApplication.isLogin && MyApplication.updateHead) {
            ImageLoader.getInstance().displayImage(SharedPreferencesHelper.getString("user_head_url", null), userHead);
            MyApplication.updateHead = false;
        }
        // These lines run on every call, so the name and the login button always end up matching
        // the current flag, whichever branch ran above.
        userName.setText(SharedPreferencesHelper.getString("user_true_name", null));
        loginIV.setVisibility(MyApplication.isLogin ? View.GONE : View.VISIBLE);
        userName.setVisibility(MyApplication.isLogin ? View.VISIBLE : View.GONE);
    }
}
