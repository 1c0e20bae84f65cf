/*
 * Runs the home screen: four tab fragments are swapped into one container through
 * TransitionFragment, and a top bar changes its search icon, title and right-hand text with the
 * selected tab. initData builds the fragments and runs the daily update check before initView
 * wires the views and shows tab 0. A background thread checks for new replies every thirty minutes
 * while the user is logged in, saves the reply flags in shared preferences and posts message 100
 * so mHandler can show the red dot. Back must be pressed twice within two seconds to end the
 * process.
 */
package com.fenretia.www;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.fenretia.www.activity.MyAskQuestionActivity;
import com.fenretia.www.activity.SearchSchoolActivity;
import com.fenretia.www.activity.FenretiaLoginActivity;
import com.fenretia.www.activity.FenretiaRegisterActivity;
import com.fenretia.www.activity.FenretiaSchoolReportActivity;
import com.fenretia.www.fragment.FenretiaAskFragment;
import com.fenretia.www.fragment.FenretiaFindFragment;
import com.fenretia.www.fragment.FenretiaMyFragment;
import com.fenretia.www.fragment.FenretiaSchoolFragment;
import com.fenretia.www.framwork.BaseActivity;
import com.fenretia.www.service.UpdateService;
import com.fenretia.www.utils.FastJSONHelper;
import com.fenretia.www.utils.HttpHelp;
import com.fenretia.www.utils.SharedPreferencesHelper;
import com.fenretia.www.utils.Tools;
import com.fenretia.www.utils.TransitionFragment;
import com.fenretia.www.view.FenretiaDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 首页
 */
public class MainActivity extends BaseActivity {
    /**
     * questionRed is the red reminder dot; its visibility follows the "question_remind"
     * preference, which the poll thread writes and onResume reads again.
     */
    private ImageView searchIv, questionRed;
    private TextView registerTextView, middleTextView;
    private TransitionFragment transitionFragment;
    private RelativeLayout navigation1, navigation2, navigation3, navigation4;
    /**
     * Index of the selected tab, 0 to 3; onClick and onResume branch on it, and updateNavigate
     * uses it to index topTitles.
     */
    private int mPosition;
    private String[] topTitles;
    /**
     * exitTime is when the exit toast was last shown, 0 before the first back press; time is the
     * start of the current thirty-minute polling window and only the poll thread writes it.
     */
    private long exitTime = 0, time;
    /**
     * Volatile because the poll thread reads it while onDestroy clears it on the main thread; once
     * it is false the loop ends.
     */
    private volatile boolean checking = true;
    /**
     * Created in a field initializer, so it is bound to the looper of the thread that builds the
     * activity, which is the main thread; view changes made here therefore happen on the UI
     * thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Message 100 means fresh reply flags were saved. The dot follows the combined
                // flag, and when that flag is set a hasreply broadcast also goes out so other
                // receivers can react.
                case 100:
                    if (SharedPreferencesHelper.getBoolean("question_remind", false)) {
                        questionRed.setVisibility(View.VISIBLE);
                        Intent intent = new Intent("com.fenretia.www.hasreply");
                        sendBroadcast(intent);
                    } else {
                        questionRed.setVisibility(View.GONE);
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Push delivery is switched on each time the home screen is created.
        PushAgent mPushAgent = PushAgent.getInstance(this);
        mPushAgent.enable();
        // The poll thread only sends requests while this flag is true; exitApp clears it.
        MyApplication.isRunning = true;
        // initData must run before initView, because initView calls assembleFragment on the
        // TransitionFragment created in initData.
        initData();
        initView();
        checkReply();
    }

    /**
     * Starts a thread that loops until checking becomes false. A pass sends a request only when
     * the app is running, the user is logged in and at least 1,800,000 ms (30 × 60 × 1000) have
     * passed since time. Because time is set when the thread starts, the first request goes out
     * about thirty minutes after onCreate, not at once.
     */
    private void checkReply() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                time = System.currentTimeMillis();
                while (checking) {
                    if (MyApplication.isRunning && MyApplication.isLogin && System
                                    .currentTimeMillis() - time >= 1000 * 60 * 30) {// 30分钟进行一次检测
                        // The window restarts before the request is sent, so the next pass cannot
                        // send again while a slow response is still on its way.
                        time = System.currentTimeMillis();
                        RequestParams params = new RequestParams();
                        // This local string, not the time field, holds the stored time of the last
                        // visit to the answers page.
                        String time = SharedPreferencesHelper.getString("answers_visit_time",
                                null);
                        // With no stored visit time the server is asked for replies since 0;
                        // otherwise only the first ten characters of the stored value are sent as
                        // data[last_time].
                        if (TextUtils.isEmpty(time)) {
                            params.addBodyParameter("data[last_time]", "0");
                        } else {
                            params.addBodyParameter("data[last_time]", time.substring(0, 10));
                        }
                        HttpHelp.send("http://zhidao.fenretia.cn/app/v3/wenda/question_answered",
                                params, new RequestCallBack<String>() {
                                    @Override
                                    public void onSuccess(ResponseInfo<String> responseInfo) {
                                        JSONObject jsonObject = FastJSONHelper.parseObject(
                                                responseInfo.result);
                                        // Each reply count becomes a boolean, where any non-zero
                                        // count sets its flag; question_remind is true when either
                                        // flag is true.
                                        if (1 == jsonObject.getIntValue("success")) {// 判断请求是否成功
                                            JSONObject contents = jsonObject.getJSONObject(
                                                    "contents");
                                            int follow_remind = contents.getIntValue(
                                                    "my_follow_new_replies");
                                            int myQuestion_remind = contents.getIntValue(
                                                    "my_question_new_replies");
                                            SharedPreferencesHelper.save("my_question_remind",
                                                    myQuestion_remind != 0);
                                            SharedPreferencesHelper.save("my_follow_remind",
                                                    follow_remind != 0);
                                            SharedPreferencesHelper.save("question_remind",
                                                    myQuestion_remind != 0 || follow_remind != 0);
                                            // Posts message 100 so the dot is refreshed through
                                            // mHandler.
                                            Message.obtain(mHandler, 100).sendToTarget();
                                        }
                                    }

                                    // A failed request leaves the stored flags unchanged, and the
                                    // next try comes after another thirty minutes.
                                    @Override
                                    public void onFailure(HttpException e, String s) {

                                    }
                                });
                    }
                }
            }
        }).start();
    }

    @Override
    public void initData() {
        // Titles by tab index; updateNavigate reads entries 1 to 3, because tab 0 shows the search
        // icon instead.
        topTitles = getResources().getStringArray(R.array.fenretia_home_title);
        FragmentManager fm = getSupportFragmentManager();
        // The list order fixes the tab index: 0 school, 1 find, 2 ask, 3 my. onClick and
        // updateNavigate use the same numbers.
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(0, FenretiaSchoolFragment.newInstance());
        fragments.add(1, FenretiaFindFragment.newInstance());
        fragments.add(2, FenretiaAskFragment.newInstance());
        fragments.add(3, FenretiaMyFragment.newInstance());
        transitionFragment = new TransitionFragment(fm, fragments, R.id.fenretia_home_replace_layout,
                        true);
        // The once-a-day update gate runs each time the activity is created.
        updateOperate();
    }

    @Override
    public void initView() {
        RelativeLayout topBar = (RelativeLayout) findViewById(R.id.fenretia_home_top_bar_layout);
        searchIv = (ImageView) topBar.findViewById(R.id.home_bar_middle_iv);
        registerTextView = (TextView) topBar.findViewById(R.id.home_bar_right_tv);
        middleTextView = (TextView) topBar.findViewById(R.id.home_bar_middle_tv);
        navigation1 = (RelativeLayout) findViewById(R.id.home_navigation_1);
        navigation2 = (RelativeLayout) findViewById(R.id.home_navigation_2);
        navigation3 = (RelativeLayout) findViewById(R.id.home_navigation_3);
        navigation4 = (RelativeLayout) findViewById(R.id.home_navigation_4);
        questionRed = (ImageView) findViewById(R.id.home_question_remind);
        // The middle button opens a screen instead of switching tabs, so it has no tab index.
        findViewById(R.id.home_navigation_middle).setOnClickListener(this);
        registerTextView.setText(
                        getResources().getString(R.string.activity_register_title));
        searchIv.setOnClickListener(this);
        registerTextView.setOnClickListener(this);
        navigation1.setOnClickListener(this);
        navigation2.setOnClickListener(this);
        navigation3.setOnClickListener(this);
        navigation4.setOnClickListener(this);
        // Shows tab 0 and brings the bar in line with it at start.
        transitionFragment.assembleFragment(0);
        updateNavigate(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After a return from login or registration, the "my" tab decides again whether the
        // register text should show.
        if (mPosition == 3) {
            showRegisterAndLogin(!MyApplication.isLogin);
        }
        // Reads the flag again in case it changed while another screen was in front.
        questionRed.setVisibility(
                        SharedPreferencesHelper.getBoolean("question_remind", false) ? View
                                        .VISIBLE : View
                                        .GONE);
    }

    /**
     * Limits the update check to once per calendar day. The first run only stores the current time
     * and skips the check. Later runs compare day of year and year with the stored time: a stored
     * day 45 and a current day 46 of the same year leave isSame false, so checkUpdate runs and the
     * stored time moves to now, and a second launch on day 46 then skips. Because the year is
     * compared too, day 45 of last year does not count as today.
     */
    private void updateOperate() {
        boolean isSame = false;
        long lastUpTime = SharedPreferencesHelper.getLong("update_date", 0);
        if (lastUpTime == 0) {
            SharedPreferencesHelper.save("update_date", System.currentTimeMillis());
            isSame = true;
        } else {
            Date date = new Date(lastUpTime);
            Calendar lastCalendar = Calendar.getInstance();
            lastCalendar.setTime(date);
            int lastDay = lastCalendar.get(Calendar.DAY_OF_YEAR);
            Calendar calendar = Calendar.getInstance();
            int day = calendar.get(Calendar.DAY_OF_YEAR);
            if (day == lastDay && calendar.get(Calendar.YEAR) == lastCalendar.get(Calendar.YEAR)) {
                isSame = true;
            }
        }
        if (!isSame) {
            checkUpdate();
            // The date is saved when the request is sent, not when it succeeds, so a failed check
            // is not retried until the next day.
            SharedPreferencesHelper.save("update_date", System.currentTimeMillis());
        }
    }

    // 检测版本升级
    private void checkUpdate() {
        // Asks for the latest release with no parameters; when the response has a success flag,
        // the versions are compared and a dialog offers the download.
        HttpHelp.send("http://www.fenretia.cn/zixun/app/v3/app/latest_android", null,
                        new RequestCallBack<String>() {

                            @Override
                            public void onSuccess(ResponseInfo<String> responseInfo) {
                                JSONObject jsonObject = FastJSONHelper.parseObject(
                                                responseInfo.result);
                                if (1 == jsonObject.getIntValue("success")) {
                                    final JSONObject contents = jsonObject.getJSONObject("contents");
                                    final String version = contents.getString("version");
                                    // The dotted version is turned into a number by joining its
                                    // parts: "2.3.0" becomes "230" and then 230, which is compared
                                    // as a whole number with Tools.getCurrentVersion.
                                    String[] split = version.split("\\.");
                                    String temp = "";
                                    for (String aSplit : split) {
                                        temp += aSplit;
                                    }
                                    int mVersion = Integer.valueOf(temp);
                                    // Only a strictly greater number brings up the dialog; an
                                    // equal one shows nothing.
                                    if (mVersion > Tools.getCurrentVersion(getApplicationContext())) {
                                        final FenretiaDialog fenretiaDialog = new FenretiaDialog.Builder()
                                                        .create(MainActivity.this);
                                        fenretiaDialog.setTitle("版本升级提醒");
                                        fenretiaDialog.setMessage(
                                                        contents.getString("description"));
                                        fenretiaDialog.setNegativeButton("取消", null);
                                        fenretiaDialog.setPositiveButton("更新", new View
                                                        .OnClickListener() {

                                            @Override
                                            public void onClick(View v) {
                                                // UpdateService gets the download path, the version
                                                // string and a data extra of 3.
                                                Intent intent = new Intent(MainActivity.this,
                                                                UpdateService.class);
                                                intent.putExtra("path", contents.getString("path"));
                                                intent.putExtra("version", version);
                                                intent.putExtra("data", 3);
                                                startService(intent);// 开启后台服务更新
                                            }
                                        }).show();
                                    }
                                }
                            }

                            @Override
                            public void onFailure(HttpException e, String s) {

                            }
                        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Each tab click first updates the bar and mPosition, then swaps the fragment.
            case R.id.home_navigation_1:
                updateNavigate(0);
                transitionFragment.assembleFragment(0);
                break;
            case R.id.home_navigation_2:
                updateNavigate(1);
                transitionFragment.assembleFragment(1);
                break;
            case R.id.home_navigation_middle:
                // A negative request code makes openActivity use plain startActivity, with no
                // result.
                openActivity(FenretiaSchoolReportActivity.class, -3, R.anim.fenretia_fade_in);
                break;
            case R.id.home_navigation_3:
                updateNavigate(2);
                transitionFragment.assembleFragment(2);
                break;
            case R.id.home_navigation_4:
                updateNavigate(3);
                transitionFragment.assembleFragment(3);
                break;
            case R.id.home_bar_middle_iv:
                openActivity(SearchSchoolActivity.class, -4, R.anim.slide_in_right);
                break;
            case R.id.home_bar_right_tv:
                // On tab 2 this text is the ask button: a logged-in user goes straight to the
                // question screen, and anyone else goes to login with code 200, so that
                // onActivityResult can continue to the question screen after login. On every other
                // tab it opens registration with code 100.
                if (mPosition == 2) {// 提问
                    if (MyApplication.isLogin) {
                        openActivity(MyAskQuestionActivity.class, -2, R.anim.slide_in_down);
                    } else {
                        openActivity(FenretiaLoginActivity.class, 200, R.anim.slide_in_right);
                    }
                } else {
                    openActivity(FenretiaRegisterActivity.class, 100, R.anim.slide_in_right);
                }
                break;
        }
    }

    /**
     * Marks exactly one of the four tab views as selected and sets up the bar. The right-hand text
     * shows "提问" on tab 2, shows the register title on tab 3 only when not logged in, and is
     * hidden otherwise. Tab 0 shows the search icon with an empty title; tabs 1 to 3 hide the icon
     * and show topTitles[position].
     */
    private void updateNavigate(int position) {
        mPosition = position;
        navigation1.setSelected(position == 0);
        navigation2.setSelected(position == 1);
        navigation3.setSelected(position == 2);
        navigation4.setSelected(position == 3);
        if (position == 3) {
            showRegisterAndLogin(!MyApplication.isLogin);
        } else {
            showRegisterAndLogin(false);
        }
        if (position == 2) {
            registerTextView.setText("提问");
            registerTextView.setVisibility(View.VISIBLE);
        } else {
            registerTextView.setText(
                            getResources().getString(R.string.activity_register_title));
            if (position == 3) {
                showRegisterAndLogin(!MyApplication.isLogin);
            } else {
                showRegisterAndLogin(false);
            }
        }
        if (position == 0) {
            searchIv.setVisibility(View.VISIBLE);
            middleTextView.setText("");
        } else {
            searchIv.setVisibility(View.GONE);
            middleTextView.setText(topTitles[position]);
        }
    }

    /**
     * Code 100 is the return from registration and refreshes the register text; code 200 is the
     * return from login and opens the question screen if login worked. Other codes are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) {
            showRegisterAndLogin(!MyApplication.isLogin);
        } else if (requestCode == 200) {
            if (MyApplication.isLogin) {
                openActivity(MyAskQuestionActivity.class, -1, R.anim.slide_in_down);
            }
        }
    }

    /**
     * A requestCode of 0 or more starts the screen for a result, and any negative value starts it
     * without one. The new screen always enters with the given animation while the old one uses
     * slide_null.
     */
    private void openActivity(Class<?> clazz, int requestCode, int enterAnim) {
        Intent intent = new Intent(MainActivity.this, clazz);
        if (requestCode >= 0) {
            startActivityForResult(intent, requestCode);
        } else {
            startActivity(intent);
        }
        overridePendingTransition(enterAnim, R.anim.slide_null);
    }

    /**
     * Only changes visibility; updateNavigate sets the text.
     */
    private void showRegisterAndLogin(boolean show) {
        registerTextView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed() {
        exitApp();
    }

    private void exitApp() {
        // A first press, or one more than 2000 ms after the last toast, shows the toast and
        // records the time. A second press within 2000 ms, for example at 1500 ms, reports the
        // shutdown to analytics, clears isRunning, finishes the activity and kills the process.
        if ((System.currentTimeMillis() - exitTime) > 2000) {
            Toast.makeText(MainActivity.this, "再按一次退出应用", Toast.LENGTH_SHORT).show();
            exitTime = System.currentTimeMillis();
        } else {
            MobclickAgent.onKillProcess(this);
            MyApplication.isRunning = false;
            finish();
            Process.killProcess(Process.myPid());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the poll loop; without this the thread would keep looping after the activity is
        // gone.
        checking = false;
        if (topTitles != null) {
            topTitles = null;
        }
    }
}
