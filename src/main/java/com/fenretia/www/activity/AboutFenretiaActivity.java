/*
 * Shows a static about page: a top bar with a back arrow and a title, above a WebView that loads a
 * bundled HTML asset. Tapping the arrow or pressing back finishes the activity with a
 * slide-out-to-the-right exit animation.
 */
package com.fenretia.www.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenretia.www.R;
import com.fenretia.www.framwork.BaseActivity;

public class AboutFenretiaActivity extends BaseActivity{
    private static final String TAG = AboutFenretiaActivity.class.getSimpleName();

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setTag(TAG);
        setContentView(R.layout.activity_about);
        initView();
        initData();
    }

    /**
     * Both bar views are looked up inside the included top-bar layout, as each of these screens
     * does with the same ids; leftIv and middleTv are fields inherited from BaseActivity.
     */
    @Override public void initView() {
        View topBarView = findViewById(R.id.fenretia_about_top_bar_layout);
        leftIv = (ImageView)topBarView.findViewById(R.id.home_bar_left_iv);
        middleTv = (TextView)topBarView.findViewById(R.id.home_bar_middle_tv);
        WebView mWebView = (WebView)findViewById(R.id.activity_about_webview);
        mWebView.loadUrl("file:///android_asset/html/about.html");
    }

    @Override public void initData() {
        leftIv.setVisibility(View.VISIBLE);
        middleTv.setText("关于Zinch");
        leftIv.setOnClickListener(this);
    }

    @Override public void onClick(View view) {
        switch (view.getId()){
            case R.id.home_bar_left_iv:
                onBackPressed();
                break;
        }
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
        System.gc();
        // Passing 0 as the enter animation leaves the revealed screen still while this one slides
        // out.
        overridePendingTransition(0, R.anim.slide_out_right);
    }

}
