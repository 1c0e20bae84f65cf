/*
 * Shows one question with its answers. The header text comes from the launching intent, and a
 * visit is recorded once on entry. Answers then load page by page into an adapter-backed list
 * under that header. Following and replying both need a login: without one, the login screen
 * starts with a request code, and onActivityResult repeats that action once a login has happened.
 * Each page load and reply replaces the shared params field, while the follow request builds its
 * own. On back, the current follow state is returned to the caller.
 */
package com.fenretia.www.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.fenretia.www.MyApplication;
import com.fenretia.www.R;
import com.fenretia.www.adapter.AnswerAdapter;
import com.fenretia.www.bean.Answer;
import com.fenretia.www.framwork.RefreshBaseActivity;
import com.fenretia.www.utils.FastJSONHelper;
import com.fenretia.www.utils.HttpHelp;
import com.fenretia.www.utils.NetUtils;
import com.fenretia.www.utils.SoftKeyBoardUtils;
import com.fenretia.www.utils.Tools;
import com.fenretia.www.view.CustomProgressDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 问答详情页面
 */
public class QuestionDetailsActivity extends RefreshBaseActivity {
    /**
     * Simple class name, handed to the base class through setTag in onCreate.
     */
    private final static String TAG = QuestionDetailsActivity.class.getSimpleName();

    /** 问题Id */
    private String question_id;
    /** 关注状态 */
    private boolean isFollowed;

    /** 问题 */
    private TextView questionTV;
    /** 访问人次 */
    private TextView visitTV;
    /** 回答 */
    private TextView answerTV;
    /** 关注按钮 */
    private TextView followTV;
    /** 进度框 */
    private CustomProgressDialog followProgress;

    /** 回复编辑框 */
    private EditText answerET;
    /** 回复按钮 */
    private Button sendBTN;
    /** ListView展示的数据源 */
    private List<Answer> answerList;
    /** ListView适配器 */
    private AnswerAdapter mAdapter;
    /** 参数 */
    private RequestParams params;

    /**
     * initView must run before initData, because initData writes into the header views and sets
     * the adapter on the list that initView prepares.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setTag(TAG);
        setContentView(R.layout.activity_question_details);

        initView();
        initData();
    }

    @Override
    public void initView() {
        // Binds the inherited refresh layout and list that mListView refers to afterwards. The
        // header is added here, before initData calls setAdapter, which is the order older
        // ListView versions require.
        initRefreshLayout(R.id.activity_question_detail_srfl,  R.id.activity_question_detail_listview,
                R.id.activity_question_detail_top_bar_layout);
        // 头部
        View headerView = View.inflate(this, R.layout.question_details_header_layout, null);
        questionTV = (TextView) headerView.findViewById(R.id.question_details_header_question);
        visitTV = (TextView) headerView.findViewById(R.id.question_detail_header_visit);
        answerTV = (TextView) headerView.findViewById(R.id.question_detail_header_answer);
        followTV = (TextView) headerView.findViewById(R.id.question_detail_header_follow);
        mListView.addHeaderView(headerView);

        // 底部
        answerET = (EditText) findViewById(R.id.activity_question_detail_reply_tv);
        sendBTN = (Button) findViewById(R.id.activity_question_detail_reply_btn);

        // The activity handles these clicks itself, and onClick tells the follow text and the send
        // button apart by view id.
        followTV.setOnClickListener(this);
        sendBTN.setOnClickListener(this);
    }

    @Override
    public void initData() {
        Intent intent = getIntent();
        // Header values come straight from the intent. A missing string extra leaves its view
        // empty, and a missing followed extra counts as not followed.
        question_id = intent.getStringExtra("question_id");
        String question = intent.getStringExtra("question");
        String visit = intent.getStringExtra("visit");
        String answer = intent.getStringExtra("answer");
        isFollowed = intent.getBooleanExtra("followed", false);

        questionTV.setText(question);
        visitTV.setText(visit);
        answerTV.setText(answer);

        updateFollow();
        setMiddleText("问答大厅");

        // One dialog is created here and reused for every follow request; a touch outside it does
        // not close it.
        followProgress = new CustomProgressDialog(this, "");
        followProgress.setCanceledOnTouchOutside(false);

        // The adapter gets the same list object that onRefresh later clears and fills, and
        // onRefresh hands it back through setDatas after each page.
        answerList = new ArrayList<>();
        mAdapter = new AnswerAdapter(this, answerList, R.layout.answer_item_layout);
        mListView.setAdapter(mAdapter);
        mListView.setDivider(new ColorDrawable(getResources().getColor(R.color.color_F6F6F6)));
        mListView.setDividerHeight(getResources().getDimensionPixelSize(R.dimen.fenretia_split_line_height));

        // addVisit sends this params object; onRefresh and replyQuestion each start a fresh one, so
        // no request carries an earlier request's body parameters.
        params = new RequestParams();
        // The visit request's reply is ignored by its callbacks; onRefresh then starts the answer
        // load.
        addVisit();
        onRefresh();
    }

    /**
     * 更新关注按钮的状态
     */
    private void updateFollow() {
        // followQuestion reads the same isFollowed flag to decide whether to send data[unfollow],
        // so this text must be refreshed after every change to that flag.
        if (isFollowed) {
            followTV.setText("取消关注");
        } else {
            followTV.setText("关注");
        }
    }

    /**
     * 更新头部访问人次和回答
     *  @param visits  ： 访问人次
     * @param answers ： 回答
     */
    private void updataQuestionDetail(String visits, String answers) {
        visitTV.setText(visits);
        answerTV.setText(answers);
    }

    /**
     * 每次进入问答详情页面，增加访问人次
     */
    private void addVisit() {
        // Sends the params object created just before in initData. Both callbacks are empty, so a
        // failed visit count changes nothing on screen.
        params.addBodyParameter("data[question_id]", question_id);
        HttpHelp.send("http://qa.portal.example/app/v3/wenda/question_visit", params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {

            }

            @Override
            public void onFailure(HttpException e, String s) {

            }
        });
    }

    @Override
    public void onRefresh() {
        // Without a network the footer is hidden and a toast is shown. page and isRefresh stay
        // unchanged, so the next call retries the same page.
        if (!NetUtils.isNetworkAvailable(getApplicationContext())) {
            showFootView(false);
            Toast.makeText(getApplicationContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
        } else {
            // A refresh restarts at page 1. Otherwise the current page number, already advanced by
            // the last successful load, is requested and its answers are appended.
            if (isRefresh) {
                page = 1;
            }
            params = new RequestParams();
            params.addBodyParameter("data[question_id]", question_id);
            params.addBodyParameter("data[page]", page + "");
            HttpHelp.send("http://qa.portal.example/app/v3/wenda/question_load", params, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    showFootView(false);
                    JSONObject jsonObject = FastJSONHelper.parseObject(responseInfo.result);
                    // getIntValue reads a missing success as 0, so such a reply leaves the list
                    // and page as they were.
                    int success = jsonObject.getIntValue("success");
                    if (1 == success) {
                        String contents = jsonObject.getString("contents");
                        List<Answer> answers = FastJSONHelper.deserializeList(contents, Answer.class);

                        // A full page holds exactly 10 answers. If 10 come back, another page may
                        // exist; 7 or an empty list turns load-more off.
                        isLoadMore = !Tools.isListEmpty(answers) && (answers.size() == 10);
                        // Clearing only on refresh makes other calls append; for example, page 2
                        // after page 1 leaves 20 items in the list.
                        if (isRefresh) {
                            answerList.clear();
                        }
                        answerList.addAll(answers);
                        mAdapter.setDatas(answerList);
                        // page now names the next page to fetch: after page 1 loads it becomes 2.
                        page++;
                    }
                    // Set after any parsed reply, whether or not success was 1, so the next call
                    // is a refresh unless isRefresh is cleared first.
                    isRefresh = true;
                }

                @Override
                public void onFailure(HttpException e, String s) {
                    showFootView(false);
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // Follow and reply need a login. Request codes 100 and 200 tell onActivityResult which of
        // the two to resume.
        switch (v.getId()) {
            case R.id.home_bar_left_iv:
                onBackPressed();
                break;
            /** 关注该问题*/
            case R.id.question_detail_header_follow:
                if (MyApplication.isLogin) {
                    followQuestion();
                } else {
                    openLoginActivity(100);
                }
                break;
            /** 回复按钮 */
            case R.id.activity_question_detail_reply_btn:
                if (MyApplication.isLogin) {
                    replyQuestion();
                } else {
                    openLoginActivity(200);
                }
                break;
        }
    }

    private void openLoginActivity(int requestCode) {
        Intent intent = new Intent(this, FenretiaLoginActivity.class);
        startActivityForResult(intent, requestCode);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The action resumes only if MyApplication.isLogin is true on return. resultCode and data
        // are not read, so leaving the login screen without signing in does nothing.
        if (MyApplication.isLogin) {
            switch (requestCode) {
                case 100:
                    /** 此时是进行关注问题操作 */
                    followQuestion();
                    break;
                case 200:
                    /** 此时是进行回复提问操作 */
                    replyQuestion();
                    break;
            }
        }
    }

    /**
     * 关注该问题
     */
    private void followQuestion() {
        final RequestParams followParams = new RequestParams();
        followParams.addBodyParameter("data[question_id]", question_id);
        // When already followed, data[unfollow]=1 makes the same endpoint unfollow; otherwise it
        // follows.
        if (isFollowed) {
            followParams.addBodyParameter("data[unfollow]", "1");
        }
        HttpHelp.send("http://qa.portal.example/app/v3/wenda/question_follow", followParams, new RequestCallBack<String>() {
            @Override
            public void onStart() {
                super.onStart();
                followProgress.show();
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                followProgress.dismiss();
                JSONObject jsonObject = JSON.parseObject(responseInfo.result);
                int success = jsonObject.getInteger("success");
                if (1 == success) {
                    JSONObject contentObject = jsonObject.getJSONObject("contents");
                    // The toast reports the server's question_followed value, while the local flag
                    // below is flipped from its state before the request.
                    boolean followed = contentObject.getBooleanValue("question_followed");
                    if (followed) {
                        Toast.makeText(QuestionDetailsActivity.this, "关注成功", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(QuestionDetailsActivity.this, "取消关注", Toast.LENGTH_SHORT).show();
                    }
                    // Flipping matches the request built from the same flag: false sent a follow
                    // and becomes true.
                    isFollowed = !isFollowed;
                    updateFollow();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                // On a failed request only the dialog closes; isFollowed and the button text stay
                // as they were.
                followProgress.dismiss();
            }
        });
    }

    /**
     * 回复提问
     */
    private void replyQuestion() {
        // The trimmed text is both checked and sent, so input of only spaces counts as empty and
        // no request is made.
        String answerContent = answerET.getText().toString().trim();
        if (TextUtils.isEmpty(answerContent)) {
            Toast.makeText(this, "回复不能为空!", Toast.LENGTH_SHORT).show();
        } else {
            // The button stays disabled until a reply or a failure arrives, which blocks a second
            // submit of the same answer meanwhile.
            sendBTN.setEnabled(false);
            params = new RequestParams();
            params.addBodyParameter("data[question_id]", question_id);
            params.addBodyParameter("data[answer]", answerContent);
            HttpHelp.send("http://qa.portal.example/app/v3/wenda/question_reply", params, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    JSONObject jsonObject = JSON.parseObject(responseInfo.result);
                    int success = jsonObject.getInteger("success");
                    if (1 == success) {
                        // Forcing a refresh reloads from page 1 and replaces the list, so the new
                        // answer shows with the rest.
                        isRefresh = true;
                        onRefresh();
                        JSONObject contentsJson = jsonObject.getJSONObject("contents");
                        // The reply also carries updated visit and answer counts, which replace
                        // the header values taken from the intent.
                        String visits = contentsJson.getString("question_visits");
                        String answers = contentsJson.getString("question_answers");
                        updataQuestionDetail(visits, answers);
                        Toast.makeText(QuestionDetailsActivity.this, "回复成功!", Toast.LENGTH_SHORT).show();
                        answerET.getText().clear();
                    } else {
                        // On a rejected reply the server's error_text is shown, and the typed
                        // answer is kept for another try.
                        JSONObject contentsJson = jsonObject.getJSONObject("contents");
                        Toast.makeText(QuestionDetailsActivity.this, contentsJson.getString("error_text"), Toast.LENGTH_SHORT).show();
                        SoftKeyBoardUtils.hideSoftKeyBoard(QuestionDetailsActivity.this, answerET);
                    }
                    SoftKeyBoardUtils.hideSoftKeyBoard(QuestionDetailsActivity.this, answerET);
                    sendBTN.setEnabled(true);
                }

                @Override
                public void onFailure(HttpException e, String s) {
                    sendBTN.setEnabled(true);
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("followed", isFollowed);
        // The caller reads "followed" to update its own row.
        setResult(RESULT_OK, intent);
        // setResult has to come before super.onBackPressed finishes the activity, or the caller
        // would not receive the result.
        super.onBackPressed();
        overridePendingTransition(0, R.anim.slide_out_right);
        System.gc();
    }
}
