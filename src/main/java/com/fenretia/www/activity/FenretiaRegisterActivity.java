/*
 * Drives a registration screen with two modes, chosen by a radio group: phone number plus
 * verification code, or email plus a repeated password. The type field picks which layout is shown
 * and which register method the register button runs. The phone path depends on obtainAuthCode
 * succeeding first, because it stores the server's echoed phone number and code in userPhone and
 * authCode, which registerByPhone checks locally before posting. Both register requests share one
 * progress dialog and hand a successful reply to saveUserInfo, which persists the account data,
 * sets the global login state and closes the screen with RESULT_OK. Code requests are throttled by
 * a 30-second timestamp in shared preferences and by a 60-second TimeCount that keeps the code
 * button disabled.
 */
package com.fenretia.www.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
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
import com.fenretia.www.utils.MD5Utils;
import com.fenretia.www.utils.SharedPreferencesHelper;
import com.fenretia.www.utils.SoftKeyBoardUtils;
import com.fenretia.www.view.CustomProgressDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Passes itself as the click listener for the back, register and code buttons, so all their clicks
 * arrive in onClick.
 */
public class FenretiaRegisterActivity extends BaseActivity{
    private final static String TAG = FenretiaRegisterActivity.class.getSimpleName();
    /**
     * Rebuilt as a new RequestParams before every request, so body fields from an earlier request
     * are never carried into the next one.
     */
    private RequestParams params;

    //注册方式
    private LinearLayout phoneLayout;
    private LinearLayout emailLayout;
    private EditText phone;
    private EditText phonePasswd;
    private EditText emailEditText;
    private EditText passworkEditText;
    private EditText passworkagainEditText;
    private EditText phoneAuth;
    private Button registerButton;
    private Button authButton;

    /**
     * Phone number echoed back by a successful code request; registerByPhone refuses to go on
     * unless the typed number equals it, so changing the number after requesting a code blocks
     * registration.
     */
    private String userPhone;
    /**
     * Taken from contents.auth_code of the code reply and compared with MD5Utils.encrypt of the
     * typed code; stays null until a code request succeeds.
     */
    private String authCode;

    /**
     * Starts at 0, so phone registration is used until the radio group reports a change;
     * showRegisterLayout is not called at startup, so the first visibility comes from the layout.
     */
    private int type;    //0:手机号注册:1,邮箱注册
    private CustomProgressDialog progressDialog;

    /**
     * True from a code request until TimeCount finishes; the phone watcher reads it so that
     * editing the number cannot re-enable the button mid-countdown.
     */
    private boolean hasSend;
    private TimeCount timeCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setTag(TAG);
        setContentView(R.layout.activity_register);
        // initData runs first so the timer and dialog exist before any listener set up in initView
        // can fire.
        initData();
        initView();
    }

    @Override
    public void initData(){
        params = new RequestParams();
        // 60000 ms total with 1000 ms ticks, so the button label counts down roughly from 59
        // before onFinish restores it.
        timeCount = new TimeCount(60000,1000);
        progressDialog = new CustomProgressDialog(this,"请稍等...");
        progressDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public void initView(){
        View view = findViewById(R.id.fenretia_register_top_bar_layout);
        ImageView backImageView = (ImageView) view.findViewById(R.id.home_bar_left_iv);
        backImageView.setVisibility(View.VISIBLE);
        // middleTv is a field from BaseActivity, filled here with the title view of the top bar.
        middleTv = (TextView) view.findViewById(R.id.home_bar_middle_tv);

        RadioGroup group = (RadioGroup) findViewById(R.id.register_group);
        phoneLayout = (LinearLayout) findViewById(R.id.fenretia_register_phone);
        phone = (EditText) findViewById(R.id.activity_register_phone);
        authButton = (Button) findViewById(R.id.get_auth_btn);
        phoneAuth = (EditText) findViewById(R.id.activity_register_auth);
        phonePasswd = (EditText) findViewById(R.id.activity_register_password_type);

        emailLayout = (LinearLayout) findViewById(R.id.fenretia_register_email);
        emailEditText = (EditText) findViewById(R.id.activity_register_email);
        passworkEditText = (EditText) findViewById(R.id.activity_register_password);
        passworkagainEditText = (EditText) findViewById(R.id.activity_register_password_again);

        registerButton = (Button) findViewById(R.id.activity_register_button);

        middleTv.setText(getResources().getString(R.string.activity_register_title));

        backImageView.setOnClickListener(this);
        registerButton.setOnClickListener(this);
        authButton.setOnClickListener(this);

        // Switching modes only changes type and visibility; text typed into the hidden layout is
        // kept.
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.register_phone:
                        type = 0;
                        showRegisterLayout();
                        break;
                    case R.id.register_email:
                        type = 1;
                        showRegisterLayout();
                        break;
                }
            }
        });

        phone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The button is enabled only when no countdown is running and the field is
                // non-empty; the number's format is checked on click, not here.
                authButton.setEnabled(!hasSend && !TextUtils.isEmpty(phone.getText().toString()));
            }
        });

        // Opening the keyboard is best-effort: an exception is only printed, so view setup still
        // finishes.
        try {
            SoftKeyBoardUtils.showSoftKeyBoard(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showRegisterLayout(){
        // Exactly one of the two layouts is visible for type 0 or 1.
        phoneLayout.setVisibility(type == 0 ? View.VISIBLE : View.GONE);
        emailLayout.setVisibility(type == 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v){
        switch (v.getId()){
            case R.id.home_bar_left_iv:
                onBackPressed();
                break;
            case R.id.get_auth_btn:
                //手机号码验证
                Pattern p = Pattern.compile("^((13[0-9])|(15[^4,\\D])|(17[0-9])|(18[0-9]))\\d{8}$");
                Matcher m = p.matcher(phone.getText().toString().trim());
                if (!m.matches()){
                    Toast.makeText(FenretiaRegisterActivity.this, "号码格式不正确",Toast.LENGTH_SHORT).show();
                    break;
                }
                // The timestamp is persisted, so the throttle survives leaving and reopening the
                // screen; the default 0 lets a first request through.
                long sendTime = SharedPreferencesHelper.getLong("RegisterSendTime", 0L);
                if(System.currentTimeMillis() - sendTime < 30000L){
                    // Example: sent 12400 ms ago gives 12400 / 1000 = 12 by integer division, so
                    // the toast reads 18s.
                    Toast.makeText(FenretiaRegisterActivity.this, (30L - (System.currentTimeMillis() - sendTime) / 1000) + "s后再操作", Toast.LENGTH_SHORT).show();
                    break;
                }
                // Saved before the request goes out, so even a failed request starts the 30-second
                // wait.
                SharedPreferencesHelper.save("RegisterSendTime", System.currentTimeMillis());

                authButton.setEnabled(false);
                obtainAuthCode(phone.getText().toString().trim());
                hasSend = true;
                // The countdown keeps the button disabled for 60 seconds, longer than the
                // 30-second persisted gate, so inside one screen the gate matters mainly after
                // reopening it.
                timeCount.start();
                break;
            case R.id.activity_register_button:
                // Any type other than 0 takes the email path.
                if(type ==0){
                    registerByPhone();
                }else{
                    registerByEmail();
                }
                break;
        }
    }

    //获取验证码
    private void obtainAuthCode(String phone){

        params = new RequestParams();
        params.addBodyParameter("data[phone]", phone);
        HttpHelp.send("https://www.api-host.example/app/v3/system/auth_code", params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                // Only a reply with success equal to 1 updates userPhone and authCode; any other
                // reply is ignored silently and the earlier values stay.
                JSONObject jsonObject = FastJSONHelper.parseObject(responseInfo.result);
                if (1 == jsonObject.getIntValue("success")) {
                    JSONObject parameters = jsonObject.getJSONObject("parameters");
                    //注意:userPhone会重新赋值，导致原本写的userPhone失效
                    userPhone = parameters.getString("phone");
                    JSONObject contents = jsonObject.getJSONObject("contents");
                    authCode = contents.getString("auth_code");
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                // A network failure shows a toast, but the countdown already started keeps
                // running, so the user must still wait to retry.
                Toast.makeText(FenretiaRegisterActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /*
        手机号注册
     */
    private void registerByPhone(){
        String tel=phone.getText().toString().trim();
        String auth=phoneAuth.getText().toString().trim();
        String pw=phonePasswd.getText().toString().trim();

        if(TextUtils.isEmpty(tel) || TextUtils.isEmpty(auth) || TextUtils.isEmpty(pw)){
            Toast.makeText(FenretiaRegisterActivity.this,"信息字段不能为空",Toast.LENGTH_SHORT).show();
            return ;
        }
        //验证手机号,验证码,密码
        if (!tel.equals(userPhone)){
            Toast.makeText(FenretiaRegisterActivity.this, "请确认注册的号码",Toast.LENGTH_SHORT).show();
            return;
        }
        // The server sends the code hashed, so the typed code is hashed the same way before
        // comparing.
        if (!authCode.equals(MD5Utils.encrypt(phoneAuth.getText().toString().trim()))) {
            Toast.makeText(FenretiaRegisterActivity.this, "验证码不正确",Toast.LENGTH_SHORT).show();
            return;
        }
        // Length is measured after trimming, so surrounding spaces do not count toward the six
        // characters.
        if (pw.length() < 6) {
            Toast.makeText(FenretiaRegisterActivity.this, "密码至少6位",Toast.LENGTH_SHORT).show();
            return;
        }
        params = new RequestParams();
        params.addBodyParameter("data[phone]", tel);
        params.addBodyParameter("data[auth_code]", auth);
        // The password is sent as typed, trimmed, without local hashing.
        params.addBodyParameter("data[password]", phonePasswd.getText().toString().trim());
        params.addBodyParameter("data[utm_source]", "android");

        HttpHelp.send("https://www.api-host.example/app/v3/user/register_by_phone", params, new RequestCallBack<String>() {
            @Override
            public void onStart() {
                super.onStart();
                // The dialog is shown when the request starts and dismissed in both onSuccess and
                // onFailure.
                if (progressDialog != null) progressDialog.show();
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                if (progressDialog != null) progressDialog.dismiss();
                JSONObject jsonObject = FastJSONHelper.parseObject(responseInfo.result);
                if (1 == jsonObject.getIntValue("success")) {
                    saveUserInfo(jsonObject);
                } else {
                    // A rejected registration clears the global login flag and shows the server's
                    // contents.error_text.
                    MyApplication.isLogin = false;
                    String error = jsonObject.getJSONObject("contents").getString("error_text");
                    Toast.makeText(FenretiaRegisterActivity.this,error,Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                // A network failure only dismisses the dialog; no message is shown.
                if (progressDialog != null) progressDialog.dismiss();
            }
        });
    }

    /*
        邮箱注册
     */
    private void registerByEmail(){
        String email = emailEditText.getText().toString().trim();
        String passwrok = passworkEditText.getText().toString().trim();
        String passwork_again = passworkagainEditText.getText().toString().trim();
        if(TextUtils.isEmpty(email) || TextUtils.isEmpty(passwrok) || TextUtils.isEmpty(passwork_again)){
            Toast.makeText(FenretiaRegisterActivity.this,"信息填写不完整!",Toast.LENGTH_SHORT).show();
            return;
        }

        String regex= "[\\w!#$%&'*+/=?^_`{|}~-]+(?:\\.[\\w!#$%&'*+/=?^_`{|}~-]+)*@(?:[\\w](?:[\\w-]*[\\w])?\\.)+[\\w](?:[\\w-]*[\\w])?";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(email);
        // Checks run in order (format, length, match), and only the first failure is reported.
        if (!matcher.matches()) {//邮箱格式验证
            Toast.makeText(FenretiaRegisterActivity.this, "邮箱格式不对!", Toast.LENGTH_SHORT).show();
            return ;
        } else if (passwrok.length() < 6){
            Toast.makeText(FenretiaRegisterActivity.this, "密码至少6位", Toast.LENGTH_SHORT).show();
            return ;
        } else if (!passwrok.equals(passwork_again)) {
            Toast.makeText(FenretiaRegisterActivity.this, "两次密码不一致!",Toast.LENGTH_SHORT).show();
            return ;
        }

        // The keyboard is hidden only on the email path, and only once all checks have passed.
        SoftKeyBoardUtils.hideSoftKeyBoard(this, registerButton);

        params = new RequestParams();
        params.addBodyParameter("data[email]", email);
        params.addBodyParameter("data[password]", passwrok);
        params.addBodyParameter("data[utm_source]", "android");

        HttpHelp.send("https://www.api-host.example/app/v3/user/register", params, new RequestCallBack<String>() {
            @Override
            public void onStart() {
                super.onStart();
                if (progressDialog != null) progressDialog.show();
            }
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                if (progressDialog != null) progressDialog.dismiss();
                JSONObject jsonObject = FastJSONHelper.parseObject(responseInfo.result);
                if (1 == jsonObject.getIntValue("success")) {
                    saveUserInfo(jsonObject);
                } else {
                    MyApplication.isLogin = false;
                    String error = jsonObject.getJSONObject("contents").getString("error_text");
                    Toast.makeText(FenretiaRegisterActivity.this,error,Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                if (progressDialog != null) progressDialog.dismiss();
            }
        });
    }

    private void saveUserInfo(JSONObject jsonObject){
        // Email and password come from the parameters the server echoes, not from the fields, and
        // are written to files before the profile data.
        JSONObject parameters = jsonObject.getJSONObject("parameters");
        String email = parameters.getString("email");
        FileUtils.saveToFile(FenretiaRegisterActivity.this, "email", email);
        String password = parameters.getString("password");
        FileUtils.saveToFile(FenretiaRegisterActivity.this, "password", password);

        JSONObject contents = jsonObject.getJSONObject("contents");
        String base = contents.getString("base");
        String score = contents.getString("score");
        // base and score are stored as raw JSON strings in files and are also parsed here to fill
        // the cached preference values.
        UserBase userBase = FastJSONHelper.deserialize(base, UserBase.class);
        UserScore userScore = FastJSONHelper.deserialize(score, UserScore.class);
        FileUtils.saveToFile(getApplicationContext(), "userBase", base);
        FileUtils.saveToFile(getApplicationContext(), "userScore", score);

        // When userBase or userScore is null, defaults are written instead: "1" for high school
        // level and rank, empty strings otherwise.
        Map<String, String> map = new HashMap<>();
        map.put("user_head_url", userBase != null ? userBase.getIcon() : "");
        map.put("user_true_name", userBase != null ? userBase.getFullname() : "");
        map.put("cache_name", userBase != null ? userBase.getFullname() : "");
        map.put("cache_highschool", userBase != null ? userBase.getHigh_school_level() : "1");
        map.put("cache_rank", userScore != null ? userScore.getSchool_rank() : "1");
        map.put("cache_gpa", userScore != null ? userScore.getSchool_gpa() : "");
        map.put("cache_sat", userScore != null ? userScore.getSchool_sat() : "");
        map.put("cache_toefl", userScore != null ? userScore.getSchool_toefl() : "");
        map.put("cache_ielts", userScore != null ? userScore.getSchool_ielts() : "");
        SharedPreferencesHelper.saveString(map);
        map.clear();

        // UID and isLogin are static fields of MyApplication, so the rest of the app sees the new
        // account at once.
        MyApplication.UID = userBase != null ? userBase.getUid() : "";
        MyApplication.isLogin = true;

        Toast.makeText(FenretiaRegisterActivity.this, "注册成功", Toast.LENGTH_SHORT).show();
        // RESULT_OK tells the launching screen that registration succeeded; onBackPressed then
        // closes this screen with the slide animation.
        setResult(Activity.RESULT_OK, null);
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // No enter animation for the screen below; this one slides out to the right.
        overridePendingTransition(0, R.anim.slide_out_right);
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer stops ticks from touching the button after the activity is
        // destroyed.
        timeCount.cancel();
        super.onDestroy();
    }

    /**
     * Inner class, so its callbacks update authButton and hasSend of the enclosing activity
     * directly.
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division shows whole seconds, e.g. 45999 ms remaining gives 45.
            authButton.setText("重新发送(" + millisUntilFinished/1000+")");
        }

        @Override
        public void onFinish() {
            // The button is re-enabled even if the phone field is now empty; the text watcher only
            // re-checks on the next edit.
            hasSend = false;
            authButton.setEnabled(true);
            authButton.setText(R.string.get_auth);
        }
    }

}
