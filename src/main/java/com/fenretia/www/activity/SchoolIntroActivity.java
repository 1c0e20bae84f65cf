/*
 * Shows one section page of a school in a web view, reusing the school detail layout with its
 * button hidden, and titles it by the page's file name. Once a page finishes loading, it passes
 * the school JSON text to the page's getSchoolData. That text comes from a schoolData extra when
 * present, and otherwise from the cache entry SchoolDetailsActivity writes for the same nid.
 */
package com.fenretia.www.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.fenretia.www.R;
import com.fenretia.www.framwork.BaseActivity;
import com.fenretia.www.utils.ACache;
import com.fenretia.www.view.ProgressWebView;

/**
 * 学校详情页面 介绍
 */
public class SchoolIntroActivity extends BaseActivity {
    private final static String TAG = SchoolIntroActivity.class.getSimpleName();

    private ProgressWebView mWebView;
    private String schoolData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setTag(TAG);
        setContentView(R.layout.activity_school_detail);

        initView();
        initData();
    }

    @Override
    public void initView() {
        mWebView = (ProgressWebView) findViewById(R.id.activity_school_detail_webview);
        Button mButton = (Button) findViewById(R.id.activity_school_detail_btn);
        View view = findViewById(R.id.activity_school_detail_top_bar_layout);
        leftIv = (ImageView) view.findViewById(R.id.home_bar_left_iv);
        middleTv = (TextView) view.findViewById(R.id.home_bar_middle_tv);
        leftIv.setVisibility(View.VISIBLE);
        middleTv.setVisibility(View.VISIBLE);
        leftIv.setOnClickListener(this);
        mButton.setVisibility(View.GONE);
    }

    @SuppressLint("AddJavascriptInterface")
    @Override
    public void initData() {
        ACache aCache = ACache.get(this);
        mWebView.getSettings().setJavaScriptEnabled(true);

        String path = getIntent().getStringExtra("path");
        String nid = getIntent().getStringExtra("nid");
        // path is required. The title comes from how it ends, and any other file name leaves the
        // title as the layout sets it.
        if (path.endsWith("yxjs.html")) {
            middleTv.setText("学院介绍");
        } else if (path.endsWith("shhj.html")) {
            middleTv.setText("生活环境");
        } else if (path.endsWith("lqxx.html")) {
            middleTv.setText("录取信息");
        }

        // hasExtra lets a caller pass the data directly. SchoolDetailsActivity sends only path and
        // nid, so from there the cached reply is used.
        schoolData = getIntent().hasExtra("schoolData") ? getIntent().getStringExtra("schoolData")
                : aCache.getAsString("school_detail_" + nid);
        mWebView.loadUrl(path);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs after every finished load, so each page reached in this view gets the data,
                // quoted as a JavaScript string by toJSONString.
                mWebView.loadUrl("javascript:getSchoolData(" + JSON.toJSONString(schoolData) + ")");
            }
        });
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
        System.gc();
    }
}
