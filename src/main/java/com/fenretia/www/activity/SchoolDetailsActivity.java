/*
 * Shows a school's profile in a web view that renders a bundled HTML page, then fills it through a
 * JavaScript call with the school's JSON. The JSON comes from a disk cache keyed by the school nid
 * or, when that is empty, from a network request that then stores it. netOk and webOk record
 * whether the data and the page are ready, and callJS pushes the data only when both are, so
 * whichever finishes last triggers it. Links in the page open SchoolIntroActivity. The bottom
 * button either follows the school, after a login if needed, or opens the admission-odds screen
 * with the school's name, nid and first picture.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.fenretia.www.MyApplication;
import com.fenretia.www.R;
import com.fenretia.www.bean.School;
import com.fenretia.www.framwork.BaseActivity;
import com.fenretia.www.utils.ACache;
import com.fenretia.www.utils.FastJSONHelper;
import com.fenretia.www.utils.HttpHelp;
import com.fenretia.www.view.PlaneDialog;
import com.fenretia.www.view.ProgressWebView;

/**
 * 学校详情页面
 */
public class SchoolDetailsActivity extends BaseActivity {
    private final static String TAG = SchoolDetailsActivity.class.getSimpleName();

    private ProgressWebView mWebView;
    private ACache aCache;

    /** 学校nid */
    private String nid;
    /** 操作按钮 */
    private Button mButton;
    /** 测试录取几率 页面传递参数 */
    private String name;
    private String schoolData;
    private PlaneDialog progressDialog;
    /**
     * True once schoolData holds a reply, whether cached or fetched.
     */
    private boolean netOk;
    /**
     * True once the bundled page has finished loading.
     */
    private boolean webOk;

    /**
     * initView must run first, since initData configures mButton and mWebView.
     */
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
        mButton = (Button) findViewById(R.id.activity_school_detail_btn);
        View view = findViewById(R.id.activity_school_detail_top_bar_layout);
        leftIv = (ImageView) view.findViewById(R.id.home_bar_left_iv);
        middleTv = (TextView) view.findViewById(R.id.home_bar_middle_tv);
        leftIv.setVisibility(View.VISIBLE);
        middleTv.setVisibility(View.VISIBLE);
        middleTv.setText("学校详情");
        leftIv.setOnClickListener(this);
        mButton.setOnClickListener(this);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void initData() {
        aCache = ACache.get(this);

        // The caller must pass a School as the school extra; its nid keys the cache and every
        // request here.
        School school = (School) getIntent().getSerializableExtra("school");

        nid = school.getSchool_nid();
        name = school.getSchool_cname();
        String status = school.getButton_status();
        String title = school.getButton_title();

        mButton.setText(title);
        // The label sets the button's role: 预约答疑 hides it, and onClick later compares the label
        // with 关注 or 测试录取几率.
        if ("预约答疑".equals(title)) {
            mButton.setVisibility(View.GONE);
        }
        // Only a status of yes enables the button; any other value, including null, leaves it
        // disabled.
        mButton.setEnabled("yes".equals(status));

        // The same key is read by SchoolIntroActivity, so section pages opened from here reuse
        // this reply.
        schoolData = aCache.getAsString("school_detail_" + nid);

        progressDialog = new PlaneDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        // The dialog stays up until callJS runs with both flags set, or loadData gives up.
        progressDialog.show();

        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAllowFileAccessFromFileURLs(false);
        // JavaScript stays on so getSchoolData can be called, while file-URL access to other files
        // is turned off.
        mWebView.loadUrl("file:///android_asset/school_profile.html");

        // With a cached reply netOk is set at once. callJS does nothing yet because webOk is still
        // false, so the push happens in onPageFinished.
        if (TextUtils.isEmpty(schoolData)) {    /** 无缓存 */
            loadData();
        } else {
            netOk = true;
            callJS();
        }

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Each finished page load calls callJS; when the data arrived first, this is the
                // call that pushes it.
                webOk = true;
                callJS();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intent intent = new Intent(getApplicationContext(), SchoolIntroActivity.class);
                intent.putExtra("path", url);
                intent.putExtra("nid", nid);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_null);
                return true;
            }
        });
    }

    /**
     * 访问网络加载数据
     */
    private void loadData() {
        RequestParams params = new RequestParams();
        params.addBodyParameter("data[nid]", nid);
        HttpHelp.send("http://www.portal.example/app/v3/school/school_particular", params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                JSONObject jsonObject = JSON.parseObject(responseInfo.result);
                // A missing "success" reads as 0; any reply but success closes the dialog here,
                // as onFailure does.
                int success = jsonObject.getIntValue("success");
                // The raw reply text is both pushed and cached, so cached and fresh data have the
                // same form.
                if (1 == success) {
                    netOk = true;
                    schoolData = responseInfo.result;
                    callJS();
                    aCache.put("school_detail_" + nid, schoolData);
                } else if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * webView 和 数据加载成功时一块 调用 js
     */
    private void callJS() {
        // Both flags are required. JSON.toJSONString turns schoolData into a quoted, escaped
        // JavaScript string, so getSchoolData receives the reply text rather than an object.
        if (netOk && webOk) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            mWebView.loadUrl("javascript:getSchoolData(" + JSON.toJSONString(schoolData) + ")");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.home_bar_left_iv:
                onBackPressed();
                break;
            case R.id.activity_school_detail_btn:
                // The trimmed label picks the action; any other label does nothing.
                if ("关注".equals(mButton.getText().toString().trim())) {
                    if (MyApplication.isLogin) {
                        followSchool();
                    } else {
                        Intent intent = new Intent(this, FenretiaLoginActivity.class);
                        startActivityForResult(intent, 100);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_null);
                    }
                } else if ("测试录取几率".equals(mButton.getText().toString().trim())) {
                    Intent intent = new Intent(this, CalculateOddsActivity.class);
                    // 传递 学校图片  用于测试录取几率界面
                    if (!TextUtils.isEmpty(schoolData)) {
                        JSONObject jsonObject = JSON.parseObject(schoolData);
                        int success = jsonObject.getIntValue("success");
                        if (1 == success) {
                            JSONObject contents = jsonObject.getJSONObject("contents");
                            JSONObject school = contents.getJSONObject("school");
                            JSONArray pictureArray = school.getJSONArray("school_picture");
                            if (pictureArray != null && pictureArray.size() > 0) {
                                intent.putExtra("picture", pictureArray.getString(0));
                            }
                        }
                    }
                    intent.putExtra("name", name);
                    intent.putExtra("nid", nid);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
                break;
        }
    }

    /**
     * 学校 关注api
     */
    private void followSchool() {
        RequestParams params = new RequestParams();
        // The one nid goes under data[nids]. On success the button is disabled, so the school
        // cannot be followed again from this screen.
        params.addBodyParameter("data[nids]", nid);
        params.addBodyParameter("data[utm_source]", "android");
        HttpHelp.send("http://www.portal.example/app/v3/school/school_follow", params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                JSONObject jsonObject = FastJSONHelper.parseObject(responseInfo.result);
                int success = jsonObject.getIntValue("success");
                if (1 == success) {
                    mButton.setEnabled(false);
                    Toast.makeText(getApplicationContext(), "关注成功", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {

            }
        });
    }

    /**
     * 从登录界面返回时执行
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 100, the follow path, is handled, and only when the login left isLogin
        // true.
        if (MyApplication.isLogin) {
            if (100 == requestCode) {
                /** 此时是进行关注学校操作 */
                followSchool();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mWebView != null) {
            mWebView.removeAllViews();
            mWebView.destroy();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, R.anim.slide_out_right);
        System.gc();
    }
}
