/*
 * Signs a user in with the email and password typed into two fields and, on success, stores the
 * returned profile and score data locally before closing the screen. checkLogin checks the network
 * and that both fields are filled, then posts the credentials. Its callback shows the shared
 * progress dialog on start and dismisses it on both success and failure. A successful reply is
 * written to files, SharedPreferences and MyApplication's static login state. The top bar also
 * opens registration, which can end this screen too, and password recovery.
 */
package com.fenretia.www.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.fenretia.www.MyApplication;
import com.fenretia.www.R;
import com.fenretia.www.bean.UserBase;
import com.fenretia.www.bean.UserScore;
import com.fenretia.www.framwork.BaseActivity;
import com.fenretia.www.utils.FastJSONHelper;
import com.fenretia.www.utils.FileUtils;
import com.fenretia.www.utils.HttpHelp;
import com.fenretia.www.utils.NetUtils;
import com.fenretia.www.utils.SharedPreferencesHelper;
import com.fenretia.www.utils.SoftKeyBoardUtils;
import com.fenretia.www.view.CustomProgressDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * 自己登录Activity
 */
public class FenretiaLoginActivity extends BaseActivity {
    private static final String TAG = FenretiaLoginActivity.class.getSimpleName();
    private ImageView backImageView;
    private EditText nameEditText;
    private EditText passworkEditText;
    private Button loginButton;
    private TextView middleTextView;
    private TextView registerTextView;
    /**
     * Rebuilt on every login attempt in checkLogin, so the instance made in initData is never
     * sent.
     */
    private RequestParams params;
    /**
     * Created once in initData and reused by every request: shown in onStart and dismissed in
     * onSuccess or onFailure.
     */
    private CustomProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setTag(TAG);
        setContentView(R.layout.activity_login);
        initData();
        initView();
    }

    @Override
    public void initData() {
        params = new RequestParams();
        progressDialog = new CustomProgressDialog(this, "登录中...");
        progressDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public void initView() {
        View topBar = findViewById(R.id.fenretia_login_top_bar_layout);
        backImageView = (ImageView) topBar.findViewById(R.id.home_bar_left_iv);
        registerTextView = (TextView) topBar.findViewById(R.id.home_bar_right_tv);
        backImageView.setVisibility(View.VISIBLE);
        middleTextView = (TextView) topBar.findViewById(R.id.home_bar_middle_tv);
        nameEditText = (EditText) findViewById(R.id.activity_login_username);
        passworkEditText = (EditText) findViewById(R.id.activity_login_password);
        loginButton = (Button) findViewById(R.id.activity_login_button);
        findViewById(R.id.forget_password_tv).setOnClickListener(this);
        middleTextView.setText(getResources().getString(R.string.activity_login_title));
        registerTextView.setText(getResources().getString(R.string.activity_register_title));
        registerTextView.setVisibility(View.VISIBLE);
        backImageView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        registerTextView.setOnClickListener(this);
        try {

            // A failure to raise the keyboard is only printed, so the screen still opens normally.
            SoftKeyBoardUtils.showSoftKeyBoard(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_login_button://登录
                checkLogin();
                break;
            case R.id.home_bar_left_iv:
                onBackPressed();
                break;
            case R.id.home_bar_right_tv://跳到注册页面
                Intent registerIN = new Intent(FenretiaLoginActivity.this, FenretiaRegisterActivity.class);
                // Request code 100 is the one onActivityResult checks, so a finished registration
                // can also close this screen.
                startActivityForResult(registerIN, 100);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_null);
                break;
            case R.id.forget_password_tv://忘记密码
                Intent findIN = new Intent(FenretiaLoginActivity.this, FindPasswordActivity.class);
                startActivity(findIN);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_null);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A registration that ends with RESULT_OK makes login unnecessary, so this screen closes
        // as well and the user returns to whatever opened it.
        if ((requestCode == 100) && resultCode == RESULT_OK) {
            onBackPressed();
        }
    }

    //检验登录邮箱、密码是否为空，然后发起登录
    private void checkLogin() {
        //判断网络是否可用
        if (!NetUtils.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(this, "请检查网络...", Toast.LENGTH_SHORT).show();
            return;
        }
        // Both values are trimmed before the empty checks, so input of only spaces counts as
        // missing; the username check runs first, so only one warning shows at a time.
        String username = nameEditText.getText().toString().trim();
        String passwork = passworkEditText.getText().toString().trim();
        if (TextUtils.isEmpty(username)) {// 未输入用户名
            Toast.makeText(FenretiaLoginActivity.this, "用户名不能为空!", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(passwork)) {// 未输入密码
            Toast.makeText(FenretiaLoginActivity.this, "密码不能为空!", Toast.LENGTH_SHORT).show();
        } else {
            //运行到这里，说明符合登录的条件
            SoftKeyBoardUtils.hideSoftKeyBoard(FenretiaLoginActivity.this, loginButton);
            // A new params object per attempt keeps fields from an earlier attempt from being
            // carried into this request.
            params = new RequestParams();
            params.addBodyParameter("data[email]", username);
            params.addBodyParameter("data[password]", passwork);
            // The form is posted and the three callbacks below run in the order onStart, then
            // either onSuccess or onFailure.
            HttpHelp.send("https://www.study-abroad.example/app/v3/user/login", params, new RequestCallBack<String>() {
                @Override
                public void onStart() {
                    super.onStart();
                    if (progressDialog != null) {
                        progressDialog.show();
                    }
                }

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // With fastjson's getIntValue, a missing "success" field reads as 0, so only
                    // an explicit 1 takes the signed-in branch.
                    JSONObject jsonObject = FastJSONHelper.parseObject(responseInfo.result);
                    int success = jsonObject.getIntValue("success");
                    if (1 == success) {
                        JSONObject parameters = jsonObject.getJSONObject("parameters");
                        // The stored email and password come from the server's "parameters"
                        // object, not from the text the user typed.
                        String email = parameters.getString("email");
                        FileUtils.saveToFile(FenretiaLoginActivity.this, "email", email);//保存用户名
                        String password = parameters.getString("password");
                        FileUtils.saveToFile(FenretiaLoginActivity.this, "password", password);//保存密码
                        JSONObject contents = jsonObject.getJSONObject("contents");
                        String base = contents.getString("base");//用户基本信息
                        String score = contents.getString("score");//用户成绩信息
                        // The raw "base" and "score" JSON strings are what get saved to files; the
                        // deserialized objects are only used to pick out single values for
                        // SharedPreferences.
                        UserBase userBase = FastJSONHelper.deserialize(base, UserBase.class);
                        UserScore userScore = FastJSONHelper.deserialize(score, UserScore.class);
                        //把相关信息保存到磁盘中去
                        FileUtils.saveToFile(getApplicationContext(), "userBase", base);
                        FileUtils.saveToFile(getApplicationContext(), "userScore", score);
                        //顺便把用户基本信息和成绩信息保存到sp中去
                        Map<String, String> dataSet = new HashMap<>();
                        // Each entry falls back when its object failed to parse: high school level
                        // and rank fall back to "1", every other entry to an empty string.
                        dataSet.put("user_head_url", userBase != null ? userBase.getIcon() : "");
                        dataSet.put("user_true_name", userBase != null ? userBase.getFullname() : "");
                        dataSet.put("cache_name", userBase != null ? userBase.getFullname() : "");
                        dataSet.put("cache_highschool", userBase != null ? userBase.getHigh_school_level() : "1");
                        dataSet.put("cache_rank", userScore != null ? userScore.getSchool_rank() : "1");
                        dataSet.put("cache_gpa", userScore != null ? userScore.getSchool_gpa() : "");
                        dataSet.put("cache_sat", userScore != null ? userScore.getSchool_sat() : "");
                        dataSet.put("cache_toefl", userScore != null ? userScore.getSchool_toefl() : "");
                        dataSet.put("cache_ielts", userScore != null ? userScore.getSchool_ielts() : "");
                        SharedPreferencesHelper.saveString(dataSet);
                        // The map is only a carrier for this one save, so it is emptied once the
                        // values are written.
                        dataSet.clear();
                        // The login flag and UID live in static fields of MyApplication, so they
                        // outlast this activity.
                        MyApplication.isLogin = true;
                        MyApplication.UID = (userBase != null ? userBase.getUid() : "");
                        Toast.makeText(FenretiaLoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
                        // Closing the screen after success uses the same slide-out animation as
                        // the back button.
                        onBackPressed();
                    } else {
                        MyApplication.isLogin = false;
                        // A rejected login is expected to carry its message in
                        // contents.error_text, which is shown as is.
                        JSONObject object = jsonObject.getJSONObject("contents");
                        String error_text = object.getString("error_text");
                        Toast.makeText(FenretiaLoginActivity.this, error_text, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // Transport failures get a generic network error message; the server's own
                    // text is only shown for replies that arrive.
                    Toast.makeText(FenretiaLoginActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // This is called after finish so that the exit slides out to the right instead of using
        // the default transition.
        overridePendingTransition(0, R.anim.slide_out_right);
        System.gc();
    }

}
