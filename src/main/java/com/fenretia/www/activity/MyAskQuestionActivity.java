/*
 * Lets the user write one question and post it to the Q&A service, then closes the screen with a
 * slide-down animation. onCreate creates the request holder and binds the top-bar close and send
 * controls and a length-limiting watcher on the text field. Sending goes through postQuestion,
 * which keeps the send button disabled while a request is in flight. A successful post clears the
 * field, returns RESULT_OK and leaves through onBackPressed, which asks for confirmation only when
 * the trimmed text is not empty.
 */
package com.fenretia.www.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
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
import com.fenretia.www.R;
import com.fenretia.www.framwork.BaseActivity;
import com.fenretia.www.utils.FastJSONHelper;
import com.fenretia.www.utils.HttpHelp;
import com.fenretia.www.utils.SoftKeyBoardUtils;
import com.fenretia.www.utils.Tools;
import com.fenretia.www.view.FenretiaDialog;

public class MyAskQuestionActivity extends BaseActivity {
    private static final String TAG = MyAskQuestionActivity.class.getSimpleName();
    private ImageView closeImageView;
    private TextView middleTextView;
    private Button sendButton;
    private EditText questionET;

    /**
     * Created in initData but replaced with a fresh instance on every post, so no parameter from
     * an earlier attempt is sent again.
     */
    private RequestParams params;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setTag(TAG);
        setContentView(R.layout.activity_my_ask_question);
        initData();
        initView();
    }

    /**
     * 初始化数据
     */
    @Override
    public void initData() {
        params = new RequestParams();
    }

    /**
     * 初始化控件
     */
    @Override
    public void initView() {
        View topBar = findViewById(R.id.activity_my_ask_question_top_bar_layout);
        closeImageView = (ImageView) topBar.findViewById(R.id.home_bar_left_iv);
        middleTextView = (TextView) topBar.findViewById(R.id.home_bar_middle_tv);
        sendButton = (Button) topBar.findViewById(R.id.home_bar_right_bt);
        questionET = (EditText) findViewById(R.id.activity_my_ask_question_content);
        closeImageView.setVisibility(View.VISIBLE);
        middleTextView.setVisibility(View.VISIBLE);
        sendButton.setVisibility(View.VISIBLE);

        closeImageView.setImageResource(R.mipmap.close);
        middleTextView.setText(getResources().getString(R.string.fragment_ask_title_ask));
        sendButton.setText(getResources().getString(R.string.zincn_send));

        // Both controls route to onClick below, which tells them apart by view id.
        closeImageView.setOnClickListener(this);
        sendButton.setOnClickListener(this);

        questionET.addTextChangedListener(new QuestionTextWatcher());

        //弹出键盘
        try {
            // Wrapped so that a failure to open the keyboard is only logged and the rest of the
            // setup still counts as done.
            SoftKeyBoardUtils.showSoftKeyBoard(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.home_bar_left_iv://关闭
                onBackPressed();
                break;
            case R.id.home_bar_right_bt://发表
                postQuestion();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Whitespace-only text counts as empty here, so the screen closes without a prompt.
        if (!TextUtils.isEmpty(questionET.getText().toString().trim())) {
            final FenretiaDialog dialog = new FenretiaDialog.Builder().create(this);
            dialog.setTitle("提示")
                  .setMessage("亲,你的问题已经编辑完毕了,要放弃编辑吗?", Gravity.CENTER)
                  .setPositiveButton("编辑", null)
                  .setNegativeButton("放弃", new View.OnClickListener() {
                      @Override
                      public void onClick(View v) {
                          //关闭界面
                          MyAskQuestionActivity.this.finish();
                          overridePendingTransition(0, R.anim.slide_out_down);
                      }
                  })
                  .show();
            // Returning skips the default back handling, so the screen closes only from the
            // dialog's discard button.
            return;
        }
        super.onBackPressed();
        overridePendingTransition(0, R.anim.slide_out_down);
        System.gc();
    }

    /**
     * post发表问题
     */
    private void postQuestion() {
        String questionContent = questionET.getText().toString().trim();
        if (!TextUtils.isEmpty(questionContent)) {
            // Stays disabled until a callback arrives, so repeated taps cannot post the same
            // question twice; each callback path turns it back on.
            sendButton.setEnabled(false);
            params = new RequestParams();
            params.addBodyParameter("data[question]", questionContent);
            String url = "http://qa.campus-app.example/app/v3/wenda/question_post";
            HttpHelp.send(url, params, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    JSONObject jsonObject = FastJSONHelper.parseObject(responseInfo.result);
                    int success = jsonObject.getIntValue("success");
                    // The service reports success as the integer 1 in "success"; any other value,
                    // including a missing field that getIntValue reads as 0, is treated as a
                    // rejection whose message is in contents.error_text.
                    if (1 == success) {
                        sendButton.setEnabled(true);
                        // Clearing first matters: onBackPressed then sees empty text and closes
                        // directly instead of asking whether to discard.
                        questionET.getText().clear();//清空文字
                        Toast.makeText(MyAskQuestionActivity.this, "发表成功!", Toast.LENGTH_SHORT).show();
                        // Tells the calling screen that a question was posted; no data intent is
                        // attached.
                        setResult(Activity.RESULT_OK, null);
                        onBackPressed();
                    } else {
                        sendButton.setEnabled(true);
                        JSONObject contents = jsonObject.getJSONObject("contents");
                        Toast.makeText(MyAskQuestionActivity.this, contents.getString("error_text"), Toast.LENGTH_SHORT).show();
                    }
                    SoftKeyBoardUtils.hideSoftKeyBoard(MyAskQuestionActivity.this, questionET);
                }

                @Override
                public void onFailure(HttpException e, String s) {
                    // A network failure only re-enables sending; the text stays so the user can
                    // retry, and no message is shown.
                    sendButton.setEnabled(true);
                }
            });
        } else {
            Toast.makeText(MyAskQuestionActivity.this, "问题不能为空!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 文字监听
     */
    class QuestionTextWatcher implements TextWatcher {
        /**
         * Full text after the latest change, captured in onTextChanged and read once the change is
         * complete.
         */
        String temp;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            temp = s.toString();
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Text over the limit of 200 given to Tools.getLimitSubstring is replaced by the
            // shortened result, and the cursor moves to its end. The setText call fires this
            // watcher again with temp now holding the shortened text, so a replacement happens
            // only while the limited result still differs.
            if (!TextUtils.isEmpty(temp)) {
                String limitSubstring = Tools.getLimitSubstring(temp, 200);
                if (!TextUtils.isEmpty(limitSubstring) && !limitSubstring.equals(temp)) {
                    questionET.setText(limitSubstring);
                    questionET.setSelection(limitSubstring.length());
                    Toast.makeText(getApplicationContext(), "超过100个字了...", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
