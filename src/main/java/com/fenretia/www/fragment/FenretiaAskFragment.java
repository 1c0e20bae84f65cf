/*
 * Runs the question-and-answer screen: three tab headers sit over a container that switches
 * between two child list fragments, and the third tab opens an activity instead. initView sizes a
 * one-third-width underline and fills the headers. initData creates the children and registers a
 * receiver that syncs the reminder dot with the "question_remind" preference. onClick moves the
 * underline and switches children, or opens MyAnswersActivity when logged in and the login
 * activity otherwise. onActivityResult sends results to a child by request code, or continues to
 * MyAnswersActivity after login; openActivity clears the reminder whenever it opens
 * MyAnswersActivity.
 */
package com.fenretia.www.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.fenretia.www.MyApplication;
import com.fenretia.www.R;
import com.fenretia.www.activity.MyAnswersActivity;
import com.fenretia.www.activity.FenretiaLoginActivity;
import com.fenretia.www.framwork.BaseFragment;
import com.fenretia.www.utils.SharedPreferencesHelper;
import com.fenretia.www.utils.TransitionFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 问答Fragment
 */
public class FenretiaAskFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Used as the page name for the paired MobclickAgent onPageStart/onPageEnd calls in onResume
     * and onPause.
     */
    public static String TAG = FenretiaAskFragment.class.getSimpleName();
    public static FenretiaAskFragment newInstance() {
        FenretiaAskFragment fragment = new FenretiaAskFragment();
        return fragment;
    }

    /**
     * Created in initData, so onClick and onActivityResult depend on onCreateView having run
     * first.
     */
    private TransitionFragment transitionFragment;
    /**
     * Index 0 holds the newest-questions child and index 1 the common-questions child; onClick and
     * onActivityResult address the children by these indexes.
     */
    private List<Fragment> fragments;
    private View line;
    /**
     * Kept as a field so onClick only changes leftMargin and reapplies it; the width set in
     * initView stays one third.
     */
    private LinearLayout.LayoutParams lp;
    /**
     * Reminder dot on the third tab, visible while the "question_remind" preference is true;
     * initView, mReceiver and openActivity keep it in step.
     */
    private ImageView myAskRemind;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fenretia_home_ask_fragmet, container, false);
        initView(view);
        initData();
        return view;
    }

    private void initView(View view) {

        RelativeLayout answerLayout = (RelativeLayout) view.findViewById(R.id.ask_fragment_answer_layout);
        RelativeLayout commonLayout = (RelativeLayout) view.findViewById(R.id.ask_fragment_common_layout);
        RelativeLayout askLayout = (RelativeLayout) view.findViewById(R.id.ask_fragment_ask_layout);
        line = view.findViewById(R.id.ask_fragment_tab_line);
        lp = (LinearLayout.LayoutParams) line.getLayoutParams();
        // Each tab takes a third of MyApplication.WIDTH, and a starting margin of one third puts
        // the underline under the middle tab, matching child 1 shown in initData; with WIDTH 1080
        // the line is 360 wide at x = 360.
        lp.width = MyApplication.WIDTH / 3;
        lp.leftMargin = MyApplication.WIDTH / 3;
        line.setLayoutParams(lp);

        // All three headers reuse one layout, so the same ids are looked up inside each header
        // rather than in the whole view.
        ImageView answerIV = (ImageView) answerLayout.findViewById(R.id.ask_fragmnt_titlebar_iv);
        ImageView commonIv = (ImageView) commonLayout.findViewById(R.id.ask_fragmnt_titlebar_iv);
        ImageView askIV = (ImageView) askLayout.findViewById(R.id.ask_fragmnt_titlebar_iv);
        myAskRemind = (ImageView) askLayout.findViewById(R.id.ask_fragment_titlebar_remind_iv);
        myAskRemind.setVisibility(SharedPreferencesHelper.getBoolean("question_remind", false) ? View.VISIBLE : View.GONE);

        TextView answerTitleTV = (TextView) answerLayout.findViewById(R.id.ask_fragment_titlebar_title_tv);
        TextView commonTitleTV = (TextView) commonLayout.findViewById(R.id.ask_fragment_titlebar_title_tv);
        TextView askTitleTV = (TextView) askLayout.findViewById(R.id.ask_fragment_titlebar_title_tv);


        answerIV.setImageResource(R.mipmap.ask1);
        commonIv.setImageResource(R.mipmap.ask2);
        askIV.setImageResource(R.mipmap.ask3);

        answerTitleTV.setText("最新问题");
        commonTitleTV.setText("常见留学问题");
        askTitleTV.setText("我的问答");

        answerLayout.setOnClickListener(this);
        commonLayout.setOnClickListener(this);
        askLayout.setOnClickListener(this);

    }

    private void initData(){
        FragmentManager manager = getChildFragmentManager();
        fragments = new ArrayList<>();
        fragments.add(0,NewQuestionsFragment.newInstance());
        fragments.add(1,CommonQuestionsFragment.newInstance());

        transitionFragment = new TransitionFragment(manager,fragments,R.id.ask_fragment_replace_layout, false);
        // Starts on index 1 so the visible child matches the underline's starting position.
        transitionFragment.assembleFragment(1);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.fenretia.www.hasreply");
        // Registered on the hosting activity; onDestroy unregisters it.
        getActivity().registerReceiver(mReceiver, filter);
    }

    /**
     * Re-reads the preference rather than the intent, so the dot always shows the stored flag.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            myAskRemind.setVisibility(
                    SharedPreferencesHelper.getBoolean("question_remind",false) ?
                            View.VISIBLE : View.GONE);
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ask_fragment_answer_layout:
                transitionFragment.assembleFragment(0);
                lp.leftMargin = 0;
                line.setLayoutParams(lp);
                break;
            case R.id.ask_fragment_common_layout:
                transitionFragment.assembleFragment(1);
                lp.leftMargin = MyApplication.WIDTH / 3;
                line.setLayoutParams(lp);
                break;
            case R.id.ask_fragment_ask_layout:
                // The login screen gets request code 300 so onActivityResult can go on to
                // MyAnswersActivity once isLogin has become true.
                if (MyApplication.isLogin)
                    openActivity(MyAnswersActivity.class, 100, R.anim.slide_in_right, R.anim.slide_null);
                else
                    openActivity(FenretiaLoginActivity.class, 300, R.anim.slide_in_right, R.anim.slide_null);
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Checked in order: 500 with RESULT_OK goes to child 1, and 100 with RESULT_OK goes to
        // child 0. Code 300 ignores resultCode and depends only on isLogin; for example, a user
        // who logs in from the third tab comes back with 300, and MyAnswersActivity opens with
        // code 100.
        if (fragments.get(1) != null && requestCode == 500 && resultCode == Activity.RESULT_OK) {
            fragments.get(1).onActivityResult(requestCode, resultCode, data);
        }else if (fragments.get(0) != null && requestCode == 100 && resultCode == Activity.RESULT_OK){
            fragments.get(0).onActivityResult(requestCode, resultCode, data);
        }else if (requestCode == 300 && MyApplication.isLogin) {
            openActivity(MyAnswersActivity.class, 100, R.anim.slide_in_right, R.anim.slide_null);
        }
    }

    private void openActivity(Class<?> cls, int requestCode, int enterAnim, int exitAnim) {
        // Clearing the stored flag before launching keeps the dot hidden after the user returns,
        // even if a later broadcast re-reads the preference.
        if(cls.getSimpleName().equals("MyAnswersActivity")){
            SharedPreferencesHelper.save("question_remind",false);
            myAskRemind.setVisibility(View.GONE);
        }
        Intent intent = new Intent(getActivity(), cls);
        startActivityForResult(intent, requestCode);
        getActivity().overridePendingTransition(enterAnim, exitAnim);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(TAG);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(mReceiver);
    }
}
