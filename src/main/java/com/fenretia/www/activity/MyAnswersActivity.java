/*
 * Shows two tabs, questions the user asked and questions they follow, each backed by its own
 * fragment that TransitionFragment swaps into one container. initView sets up the tab views, the
 * red badges read from saved flags, and an indicator line half the screen wide. initData then
 * stores the visit time, builds the fragment list and opens tab 0. A tab click clears that tab's
 * badge flag, swaps the fragment and moves the indicator line under the chosen tab.
 */
package com.fenretia.www.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenretia.www.R;
import com.fenretia.www.fragment.MyAnswersFragment;
import com.fenretia.www.fragment.MyFollowQuestionFragment;
import com.fenretia.www.framwork.BaseActivity;
import com.fenretia.www.utils.SharedPreferencesHelper;
import com.fenretia.www.utils.TransitionFragment;

import java.util.ArrayList;
import java.util.List;

// 我的问答：我提出的 / 我关注的
public class MyAnswersActivity extends BaseActivity {

    private static final String TAG = MyAnswersActivity.class.getSimpleName();

    private ImageView answersRed;// 我提出的问题中徽章
    private RelativeLayout navigation0;// 我提出的
    private ImageView followRed;// 我关注的问题中徽章
    private RelativeLayout navigation1;// 我关注的

    /**
     * This indicator line is moved under the selected tab by changing its left margin.
     */
    private View line;
    /**
     * The line's layout params are kept so that each tab click only has to change leftMargin and
     * reapply them.
     */
    LinearLayout.LayoutParams lp;
    private int screenWidth;// 屏幕宽度，用来动态设置指示线宽度和位置

    private TransitionFragment transitionFragment;
    FragmentManager manager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setTag(TAG);
        setContentView(R.layout.activity_my_answers);

        initView();
        initData();

    }

    @Override
    public void initView() {

        titleBar = findViewById(R.id.my_answers_topbar_layout);
        leftIv = (ImageView) titleBar.findViewById(R.id.home_bar_left_iv);
        middleTv = (TextView) titleBar.findViewById(R.id.home_bar_middle_tv);

        navigation0 = (RelativeLayout) findViewById(R.id.my_answers_ask_layout);// 我提出的
        answersRed = (ImageView) findViewById(R.id.my_answers_ask_remind);// 我提出的问题中徽章
        navigation1 = (RelativeLayout) findViewById(R.id.my_answers_follow_layout);// 我关注的
        followRed = (ImageView) findViewById(R.id.my_answers_follow_remind);// 我关注的问题中徽章

        line = findViewById(R.id.tab_line);

        leftIv.setVisibility(View.VISIBLE);
        middleTv.setText("我的问答");

        leftIv.setOnClickListener(this);
        navigation0.setOnClickListener(this);
        navigation1.setOnClickListener(this);

        // Each badge shows only when its saved flag is true. A missing flag counts as false and
        // keeps the badge hidden.
        answersRed
                .setVisibility(SharedPreferencesHelper.getBoolean("my_question_remind", Boolean.FALSE) ? View.VISIBLE
                        : View.INVISIBLE);
        followRed
                .setVisibility(SharedPreferencesHelper.getBoolean("my_follow_remind", Boolean.FALSE) ? View.VISIBLE
                        : View.INVISIBLE);

        DisplayMetrics dm = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;

        // The line is made half the screen wide, one tab's width; for example, 1080 px gives 540.
        lp = (LinearLayout.LayoutParams) line.getLayoutParams();
        lp.width = (screenWidth) / 2;
        line.setLayoutParams(lp);

    }

    @Override
    public void initData() {
        // 记录进入此activity的时间
        SharedPreferencesHelper.save("answers_visit_time", System.currentTimeMillis() + "");

        manager = getSupportFragmentManager();
        List<Fragment> fragments = new ArrayList<Fragment>();
        // A fragment's list index equals its tab id, 0 asked and 1 followed, and assembleFragment
        // and updateNavigate use the same numbering.
        fragments.add(0, MyAnswersFragment.newInstance());
        fragments.add(1, MyFollowQuestionFragment.newInstance());

        transitionFragment = new TransitionFragment(manager, fragments, R.id.my_answers_replace_layout, false);
        transitionFragment.assembleFragment(0);
        // Opening the screen selects tab 0 without clearing its badge; a badge is cleared only by
        // tapping its tab.
        updateNavigate(0);

    }

    private void updateNavigate(int id) {
        navigation0.setSelected(id == 0);
        navigation1.setSelected(id == 1);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.my_answers_ask_layout:// 我提出的

                // Clearing the saved flag keeps the badge hidden the next time the screen opens,
                // not just for this visit.
                SharedPreferencesHelper.save("my_question_remind", false);
                answersRed.setVisibility(View.INVISIBLE);

                updateNavigate(0);
                transitionFragment.assembleFragment(0);

                lp.leftMargin = 0;
                line.setLayoutParams(lp);

                break;

            case R.id.my_answers_follow_layout:// 我关注的

                SharedPreferencesHelper.save("my_follow_remind", false);
                followRed.setVisibility(View.INVISIBLE);

                updateNavigate(1);
                transitionFragment.assembleFragment(1);

                // This moves the line under the second tab; with a 1080 px screen the margin is
                // 540.
                lp.leftMargin = screenWidth / 2;
                line.setLayoutParams(lp);

                break;

            case R.id.home_bar_left_iv:

                onBackPressed();
                break;

        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, R.anim.slide_out_right);
        System.gc();
    }


}
