/*
 * Shows a news, event or ad page inside a ProgressWebView. The caller's Intent supplies two string
 * extras: "type", compared with Common.BROWSER_NEWS and Common.BROWSER_EVENT to pick the title,
 * and "path", the URL that is loaded. initView must run before initData, since initData uses
 * middleTv and mWebView.
 */
package com.fenretia.www.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenretia.www.R;
import com.fenretia.www.framwork.BaseActivity;
import com.fenretia.www.utils.Common;
import com.fenretia.www.view.ProgressWebView;

/**
 * 资讯/活动/广告详情页面
 */
public class NewsDetailsActivity extends BaseActivity {
    private static final String TAG = NewsDetailsActivity.class.getSimpleName();

    private ProgressWebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setTag(TAG);
        setContentView(R.layout.activity_news_details);
        initView();
        initData();
    }

    @Override
    public void initView() {
        View topBarView = findViewById(R.id.activity_news_details_top_bar);
        leftIv = (ImageView) topBarView.findViewById(R.id.home_bar_left_iv);
        middleTv = (TextView) topBarView.findViewById(R.id.home_bar_middle_tv);
        mWebView = (ProgressWebView) findViewById(R.id.activity_news_details_webview);
        leftIv.setVisibility(View.VISIBLE);
        leftIv.setOnClickListener(this);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void initData() {
        // A missing extra gives null; the constant-first equals calls accept null and fall through
        // to the generic title.
        String type = getIntent().getStringExtra("type");
        if (Common.BROWSER_NEWS.equals(type)) {
            middleTv.setText(R.string.fragment_find_news_title);
        } else if (Common.BROWSER_EVENT.equals(type)) {
            middleTv.setText(R.string.fragment_find_event_title);
        } else {
            middleTv.setText("详情");
        }
        // JavaScript is turned on for loaded pages; the annotation on this method silences the
        // matching lint warning.
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Setting a plain WebViewClient keeps link navigation inside this WebView instead of
        // handing the URL to an outside browser.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.loadUrl(getIntent().getStringExtra("path"));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.home_bar_left_iv:
                onBackPressed();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, R.anim.slide_out_right);
    }
}
