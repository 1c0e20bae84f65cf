/*
 * Shows one school's details by loading a bundled HTML page into a WebView and passing it the
 * school's JSON through a JavaScript call. The JSON comes from a per-school file cache or, when
 * there is none, from a network request whose successful reply is also saved to that file. netOk
 * and webOk record whether the data and the page are ready. Whichever becomes ready second
 * triggers callJS, so the data is handed over only once both exist. Links tapped in the page open
 * SchoolIntroActivity instead of navigating the WebView.
 */
package com.fenretia.www.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.fenretia.www.R;
import com.fenretia.www.framwork.BaseActivity;
import com.fenretia.www.utils.FileUtils;
import com.fenretia.www.utils.HttpHelp;
import com.fenretia.www.view.ProgressWebView;

public class ProgramDetailsActivity extends BaseActivity {
    private static final String TAG = ProgramDetailsActivity.class.getSimpleName();

    private ProgressWebView mWebView;
    /**
     * Raw response text for the school, taken from the file cache or from a successful network
     * reply, and also forwarded to SchoolIntroActivity.
     */
    private String schoolData;

    private String nid;
    /**
     * Set once the bundled page has finished loading.
     */
    private boolean webOk;
    /**
     * Set once schoolData holds usable data, whether cached or fetched.
     */
    private boolean netOk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setTag(TAG);
        setContentView(R.layout.activity_program_detail);
        initView();
        initData();
    }

    @Override
    public void initView() {
        mWebView = (ProgressWebView) findViewById(R.id.activity_program_detail_webview);
        View view = findViewById(R.id.activity_program_detail_topbar_layout);
        leftIv = (ImageView) view.findViewById(R.id.home_bar_left_iv);
        middleTv = (TextView) view.findViewById(R.id.home_bar_middle_tv);
        leftIv.setVisibility(View.VISIBLE);
        middleTv.setVisibility(View.VISIBLE);
        leftIv.setOnClickListener(this);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void initData() {
        Intent intent = getIntent();
        nid = intent.getStringExtra("nid");
        String name = intent.getStringExtra("name");
        middleTv.setText(name);
        //尝试读取缓存数据
        schoolData = FileUtils.readFile(getApplicationContext(), "school_detail_" + nid);

        WebSettings mWebSettings = mWebView.getSettings();
        mWebSettings.setJavaScriptEnabled(true);
        // setAllowUniversalAccessFromFileURLs was added in API 16, which is why the method carries
        // the TargetApi annotation.
        mWebSettings.setAllowUniversalAccessFromFileURLs(false);

        // WebView loads asynchronously, so the client set further down is in place before
        // onPageFinished can be delivered.
        mWebView.loadUrl("file:///android_asset/school_profile.html");

        if (TextUtils.isEmpty(schoolData)) {
            loadData();
        } else {
            // Cached data counts as ready at once, but callJS still does nothing until the page
            // has finished.
            netOk = true;
            callJS();
        }

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                webOk = true;
                // If the data arrived first, this is the call that actually delivers it, and a
                // later page reload delivers it again.
                callJS();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation the page starts is sent to SchoolIntroActivity along with the
                // target URL and the school data.
                Intent intent = new Intent(getApplicationContext(),SchoolIntroActivity.class);
                intent.putExtra("path",url);
                intent.putExtra("schoolData",schoolData);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_null);
                // Returning true stops the WebView from leaving the bundled page.
                return true;
            }
        });
    }

    /**
     * Fetches the school's details by nid; only a reply with success equal to 1 is used and
     * cached.
     */
    private void loadData() {
        RequestParams params = new RequestParams();
        params.addBodyParameter("data[nid]",nid);
        HttpHelp.send("http://www.school-app.example/app/v3/school/school_particular", params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                // A missing "success" reads as 0.
                int success = JSON.parseObject(responseInfo.result).getIntValue("success");
                if (1 == success){
                    netOk = true;
                    schoolData = responseInfo.result;
                    callJS();
                    // Only successful replies are saved, so a failed one is requested again the
                    // next time this school is opened.
                    FileUtils.saveToFile(getApplicationContext(),"school_detail_"+nid,schoolData);
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                // On failure netOk stays false, so the page stays without data.
                Toast.makeText(getApplicationContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /***
     * 调用JavaScript：Webview 加载完成且数据已就绪时才调用；页面重新初始化时会再次调用此函数
     */
    private void callJS() {
        if (netOk && webOk) {
            // JSON.toJSONString on a String produces a quoted, escaped literal, for example
            // {"a":1} becomes "{\"a\":1}", so getSchoolData receives the text rather than a parsed
            // object.
            mWebView.loadUrl("javascript:getSchoolData("+ JSON.toJSONString(schoolData)+")");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.home_bar_left_iv:
                onBackPressed();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The activity finishes first, then slides out to the right with no enter animation for
        // the screen underneath.
        super.onBackPressed();
        overridePendingTransition(0, R.anim.slide_out_right);
        System.gc();
    }
}
