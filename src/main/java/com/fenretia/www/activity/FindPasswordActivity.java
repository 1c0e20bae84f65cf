/*
 * Runs a password-recovery screen that moves through up to three stages tracked by the step field:
 * enter an account, verify an SMS code, then set a new password. onClick checks the input for the
 * current stage, then either advances step and calls resetView to swap the visible layouts, or
 * calls updatePassword. An account matching the email pattern goes straight to updatePassword,
 * which asks the server to send a reset email. A phone account goes through obtainAuthCode, whose
 * server-returned code is kept in authCode and compared with the MD5 of the typed code.
 * onBackPressed walks step backwards, and the TimeCount countdown decides when the code button is
 * enabled again.
 */
package com.fenretia.www.activity;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.fenretia.www.R;
import com.fenretia.www.framwork.BaseActivity;
import com.fenretia.www.utils.FastJSONHelper;
import com.fenretia.www.utils.HttpHelp;
import com.fenretia.www.utils.MD5Utils;
import com.fenretia.www.utils.SharedPreferencesHelper;
import com.fenretia.www.view.CustomProgressDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FindPasswordActivity extends BaseActivity {

    private static final String TAG = FindPasswordActivity.class.getSimpleName();
    /**
     * Values returned by verifyUserName and stored in type; an account that matches neither
     * pattern gives 0, which onClick reports as an invalid account.
     */
    private static int EMAIL_TYPE = 2;
    private static int PHONE_TYPE = 4;
    /**
     * Drives the "resend" label and re-enables authButton when it finishes; it is created in
     * initData, so initData must run before any click or onDestroy.
     */
    private TimeCount timeCount;
    private CustomProgressDialog progressDialog;
    private EditText userName;
    private LinearLayout phoneLayout;
    private EditText userPhone;
    private Button authButton;
    private EditText userAuth;
    private LinearLayout passwdLayout;
    private EditText newPasswd1;
    private EditText newPasswd2;
    private TextView successRemind;
    private Button nextStep;
    private int step;   // 0代表当前显示界面是输入账号界面 1代表验证手机验证码界面 2代表设置新密码界面
    /**
     * Set only by a successful auth_code response and compared with the MD5 of the typed code, so
     * before any response arrives every code is rejected at step 1.
     */
    private String authCode;
    /**
     * Kept across clicks because updatePassword reads it to choose between the email and phone
     * request bodies.
     */
    private int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setTag(TAG);
        setContentView(R.layout.activity_find_password);
        initView();
        initData();
    }

    @Override
    public void initView() {
        leftIv = (ImageView) findViewById(R.id.home_bar_left_iv);
        middleTv = (TextView) findViewById(R.id.home_bar_middle_tv);

        userName = (EditText) findViewById(R.id.find_passwd_username);
        phoneLayout = (LinearLayout) findViewById(R.id.find_passwd_phone_layout);
        userPhone = (EditText) findViewById(R.id.find_passwd_phone);
        authButton = (Button) findViewById(R.id.find_passwd_get_auth);
        userAuth = (EditText) findViewById(R.id.find_passwd_auth);
        passwdLayout = (LinearLayout) findViewById(R.id.find_passwd_new_passwd_layout);
        newPasswd1 = (EditText) findViewById(R.id.find_passwd_new_passwd);
        newPasswd2 = (EditText) findViewById(R.id.find_passwd_verify_new_password);
        successRemind = (TextView) findViewById(R.id.find_passwd_remind);
        nextStep = (Button) findViewById(R.id.find_passwd_next);

        leftIv.setVisibility(View.VISIBLE);
        middleTv.setText(R.string.find_password);

        leftIv.setOnClickListener(this);
        authButton.setOnClickListener(this);
        nextStep.setOnClickListener(this);
    }

    @Override
    public void initData() {
        // Counts down 60 seconds in 1-second ticks, the same window as the 60 * 1000 ms check in
        // onClick.
        timeCount = new TimeCount(60000, 1000);
        progressDialog = new CustomProgressDialog(this, "请稍等...");
        progressDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.find_passwd_get_auth:
                // Uses the last send time stored under "SendTime" rather than the timer, so the
                // wait is checked against the saved timestamp; 0 when nothing is stored makes the
                // first press always pass.
                long sendTime = SharedPreferencesHelper.getLong("SendTime", 0);
                if (System.currentTimeMillis() - sendTime < 60 * 1000) {
                    // Remaining seconds use integer division, e.g. sent 15.9 s ago: 15900 / 1000 =
                    // 15, and 60 - 15 = 45 gives "45s后再操作".
                    Toast.makeText(this, (60L - (System.currentTimeMillis() - sendTime) / 1000) + "s后再操作", Toast.LENGTH_SHORT).show();
                } else {
                    // The timestamp is saved before the request is sent, so further presses are
                    // blocked for 60 s whatever the request's outcome.
                    SharedPreferencesHelper.save("SendTime", System.currentTimeMillis());
                    obtainAuthCode(userPhone.getText().toString().trim());
                    authButton.setEnabled(false);
                    timeCount.start();
                }
                break;
            case R.id.find_passwd_next:
                if (step == 0) {// 账号界面
                    if (TextUtils.isEmpty(userName.getText().toString().trim())) {
                        Toast.makeText(this, "账号不能为空!", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // Gives PHONE_TYPE, EMAIL_TYPE or 0; the result is kept in type for
                    // updatePassword.
                    type = verifyUserName(userName.getText().toString().trim());
                    if (type == EMAIL_TYPE) { // 邮箱格式
                        // Email accounts skip the code and password stages; the server is asked to
                        // send a reset email and step stays 0.
                        updatePassword();
                    } else if (type == PHONE_TYPE) {// 手机
                        step = 1;
                        resetView();
                    } else {
                        Toast.makeText(this, "账号不合法", Toast.LENGTH_SHORT).show();
                    }
                } else if (step == 1) { // 验证码界面
                    if (TextUtils.isEmpty(userAuth.getText().toString().trim())) {
                        Toast.makeText(this, "验证码不能为空", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // The empty check keeps a null or empty authCode from being compared, so the
                    // user cannot advance before a code has been received.
                    if (!TextUtils.isEmpty(authCode) && authCode.equals(MD5Utils.encrypt(userAuth.getText().toString().trim()))) {
                        step = 2;
                        resetView();
                    } else {
                        Toast.makeText(this, "验证码错误", Toast.LENGTH_SHORT).show();
                    }
                } else if (step == 2) { // 设置新密码界面
                    if (TextUtils.isEmpty(newPasswd1.getText().toString().trim())) {
                        Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    if (!newPasswd1.getText().toString().trim().equals(newPasswd2.getText().toString().trim())) {
                        Toast.makeText(this, "两次密码不一致", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // Both fields are trimmed before comparison, so "abc " and "abc" count as
                    // equal and the trimmed value is what gets sent.
                    updatePassword();
                }
                break;
            case R.id.home_bar_left_iv:  // 返回
                onBackPressed();
                break;
            default:
                break;
        }
    }

    /**
     * 获取验证码
     *
     * @param phone
     */
    private void obtainAuthCode(String phone) {
        // Accepts exactly 11 digits starting with 13, 15, 17 or 18; after 15 the class [^4,\D]
        // allows any digit except 4, e.g. 13812345678 matches and 15412345678 does not.
        Pattern p = Pattern.compile("^((13[0-9])|(15[^4,\\D])|(17[0-9])|(18[0-9]))\\d{8}$");
        Matcher m = p.matcher(phone);
        if (!m.matches()) {
            Toast.makeText(this, "同学的手机格式不对哦", Toast.LENGTH_SHORT).show();
        } else {
            RequestParams phoneParams = new RequestParams();
            phoneParams.addBodyParameter("data[phone]", phone);
            HttpHelp.send("https://www.studyapp.example/app/v3/system/auth_code", phoneParams, new RequestCallBack<String>() {

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    JSONObject jsonObject = FastJSONHelper.parseObject(responseInfo.result);
                    if (1 == jsonObject.getIntValue("success")) {
                        JSONObject contents = jsonObject.getJSONObject("contents");
                        // Stored for the check in onClick's step 1.
                        authCode = contents.getString("auth_code");
                    } else {
                        // Any non-1 "success" value is treated as an error whose message sits in
                        // contents.error_text.
                        Toast.makeText(getApplicationContext(), jsonObject.getJSONObject("contents").getString("error_text"), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(HttpException e, String s) {
                    Toast.makeText(getApplicationContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
                }
            });
        }

    }

    /**
     * 修改密码
     */
    private void updatePassword() {
        RequestParams params = new RequestParams();
        // Builds the body from type: email sends only the address, while phone sends the phone
        // field (prefilled from the account in resetView but editable), the typed code and the new
        // password.
        if (type == EMAIL_TYPE) {
            params.addBodyParameter("data[type]", "email");
            params.addBodyParameter("data[email]", userName.getText().toString().trim());
        } else if (type == PHONE_TYPE) {
            params.addBodyParameter("data[type]", "phone");
            params.addBodyParameter("data[phone]", userPhone.getText().toString().trim());
            params.addBodyParameter("data[auth_code]", userAuth.getText().toString().trim());
            params.addBodyParameter("data[password]", newPasswd1.getText().toString().trim());
        }
        HttpHelp.send("https://www.studyapp.example/app/v3/user/password", params, new RequestCallBack<String>() {
            @Override
            public void onStart() {
                super.onStart();
                // The dialog is shown when the request starts and dismissed in both onSuccess and
                // onFailure.
                if (progressDialog != null) {
                    progressDialog.show();
                }
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                JSONObject jsonObject = FastJSONHelper.parseObject(responseInfo.result);
                if (1 == jsonObject.getIntValue("success")) {
                    // step is still 0 only on the email path, so here the input and button are
                    // hidden and a notice naming the address is shown instead of closing the
                    // screen.
                    if (step == 0) {
                        userName.setVisibility(View.GONE);
                        nextStep.setVisibility(View.GONE);
                        successRemind.setVisibility(View.VISIBLE);
                        successRemind.setText("已向您的邮箱" + userName.getText().toString() + "发送了找回密码邮件,请登录邮箱并重置密码.");
                    } else {
                        Toast.makeText(FindPasswordActivity.this, "修改成功,请登录!", Toast.LENGTH_SHORT).show();
                        // A phone reset finishes the activity with the same slide-out animation as
                        // the back button.
                        finish();
                        overridePendingTransition(0, R.anim.slide_out_right);
                    }
                } else {
                    JSONObject contents = jsonObject.getJSONObject("contents");
                    String error_text = contents.getString("error_text");
                    Toast.makeText(getApplicationContext(), error_text, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                // On network failure the dialog is dismissed and no message is shown.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Stops pending ticks so they do not update authButton after the activity is gone.
        timeCount.cancel();
        super.onDestroy();
    }

    // 计时器
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onFinish() {// 计时完毕时触发
            authButton.setEnabled(true);
            authButton.setText(R.string.get_auth);
        }

        @Override
        public void onTick(long millisUntilFinished) {// 计时过程显示
            // Shows whole seconds left, e.g. 45300 ms remaining gives "重新发送(45)".
            authButton.setText("重新发送(" + millisUntilFinished / 1000 + ")");
        }
    }

    /**
     * 验证用户名为手机号码还是邮箱
     *
     * @param name
     */
    private int verifyUserName(String name) {
        // Phone is tested first, so a string matching both patterns is classed as a phone; 0 means
        // neither.
        int result = 0;
        Pattern p1 = Pattern.compile("^((13[0-9])|(15[^4,\\D])|(17[0-9])|(18[0-9]))\\d{8}$");
        Matcher m1 = p1.matcher(name);
        if (m1.matches()) {
            result = PHONE_TYPE;
        } else {
            // Matched against the whole string: a dot-separated local part of word characters and
            // symbols, "@", then one or more dot-ending labels and a final label whose ends are
            // word characters.
            String regex = "[\\w!#$%&'*+/=?^_`{|}~-]+(?:\\.[\\w!#$%&'*+/=?^_`{|}~-]+)*@(?:[\\w](?:[\\w-]*[\\w])?\\.)+[\\w](?:[\\w-]*[\\w])?";
            Pattern p2 = Pattern.compile(regex);
            Matcher m2 = p2.matcher(name);
            if (m2.matches()) {
                result = EMAIL_TYPE;
            }
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // Restores the button label because step 2 had changed it to the "accomplish" text.
        nextStep.setText(R.string.next_step);
        if (step == 0) {
            // Only at step 0 does back leave the screen; later stages move back one stage.
            super.onBackPressed();
            overridePendingTransition(0, R.anim.slide_out_right);
        } else if (step == 1) {
            step = 0;
            resetView();
        } else if (step == 2) {
            step = 1;
            resetView();
        }
    }

    /**
     * Makes the layouts match step; each branch hides the neighbouring stage's views and clears
     * the fields that stage would reuse.
     */
    private void resetView() {
        if (step == 0) {
            userName.setVisibility(View.VISIBLE);
            phoneLayout.setVisibility(View.GONE);
            userPhone.setText("");
            userAuth.setText("");
            timeCount.cancel();
            // cancel does not trigger onFinish, so it is called directly to re-enable authButton
            // and restore its label when going back to the account stage.
            timeCount.onFinish();
            middleTv.setText(R.string.find_password);
        } else if (step == 1) {
            userName.setVisibility(View.GONE);
            phoneLayout.setVisibility(View.VISIBLE);
            // Prefills the phone field from the account, which verifyUserName has already matched
            // as a phone number.
            userPhone.setText(userName.getText().toString().trim());
            passwdLayout.setVisibility(View.GONE);
            newPasswd1.setText("");
            newPasswd2.setText("");
            middleTv.setText(R.string.find_password);
        } else if (step == 2) {
            passwdLayout.setVisibility(View.VISIBLE);
            phoneLayout.setVisibility(View.GONE);
            // The last stage turns the next button into the finish button; onBackPressed sets it
            // back.
            nextStep.setText(R.string.accomplish);
            middleTv.setText(R.string.reset_password);
        }
    }
}
