/*
 * Lists the questions the logged-in user follows. Pages come from the question search endpoint,
 * and the first page is cached per user. initView shows the cached list at once, or a progress
 * dialog when there is no cache, then calls onRefresh if the network is up. onRefresh posts the
 * my_follow query and either replaces or appends rows. A tapped row opens QuestionDetailsActivity
 * for a result; onActivityResult then clears that row's new-reply mark and, if the user
 * unfollowed, removes the row and rewrites the cache. page, isRefresh, isLoadMore, mListView and
 * progressDialog are not declared here and come from RefreshBaseFragment.
 */
package com.fenretia.www.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.fenretia.www.MyApplication;
import com.fenretia.www.R;
import com.fenretia.www.activity.QuestionDetailsActivity;
import com.fenretia.www.adapter.CommonQuestionAdapter;
import com.fenretia.www.bean.Question;
import com.fenretia.www.framwork.RefreshBaseFragment;
import com.fenretia.www.utils.ACache;
import com.fenretia.www.utils.FastJSONHelper;
import com.fenretia.www.utils.HttpHelp;
import com.fenretia.www.utils.NetUtils;
import com.fenretia.www.utils.Tools;
import com.fenretia.www.view.CustomProgressDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的问题——我的追问
 */
public class MyFollowQuestionFragment extends RefreshBaseFragment {
    /**
     * initView may replace this with the list parsed from the cache; onRefresh clears and appends
     * to it, and onActivityResult edits it by position.
     */
    private List<Question> questionList;
    private CommonQuestionAdapter mAdapter;
    private RequestParams params;
    /**
     * Index of the last tapped row; onActivityResult uses it to find the row, so it only matches
     * while the list is unchanged in between.
     */
    private int mPosition;
    /**
     * "No followed questions" label, shown when a refresh returns no rows or the last row is
     * removed.
     */
    private TextView noData;
    //缓存工具类
    private ACache aCache;

    public static MyFollowQuestionFragment newInstance() {
        MyFollowQuestionFragment fragment = new MyFollowQuestionFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ask_answer, container, false);
        // Passed to initRefreshLayout as the list footer; every response hides it again with
        // showFootView(false).
        View footView = inflater.inflate(R.layout.listview_footview_layout, null, false);
        noData = (TextView) view.findViewById(R.id.no_data);
        noData.setText(R.string.no_follow_question);
        initView(view, footView);
        return view;
    }

    private void initView(View view, View footView) {
        initRefreshLayout(view, R.id.ask_fragment_srl, R.id.ask_fragment_listview, footView);
        aCache = ACache.get(getActivity());
        params = new RequestParams();

        //问题数据
        questionList = new ArrayList<Question>();
        //获取我的追问列表缓存数据
        String cacheList = aCache.getAsString("follow_questions_" + MyApplication.UID);
        if (!TextUtils.isEmpty(cacheList)) {
            //有缓存，解析数据
            questionList = FastJSONHelper.deserializeList(cacheList, Question.class);
        } else {
            //显示加载动画
            progressDialog = new CustomProgressDialog(getActivity());
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        // Built after the cache check because questionList may have been reassigned by the parse.
        mAdapter = new CommonQuestionAdapter(getActivity(), questionList, R.layout.question_item_layout);
        mListView.setAdapter(mAdapter);

        if (NetUtils.isNetworkAvailable(getActivity())) {
            onRefresh();
        } else {
            // With no network the cached rows, or an empty list, stay on screen and no request is
            // made.
            closeProgressDialog();
        }
    }

    @Override
    public void onRefresh() {
        // Offline: the footer is hidden and a toast is shown, while page and isRefresh stay
        // unchanged.
        if (!NetUtils.isNetworkAvailable(getActivity())) {
            showFootView(false);
            Toast.makeText(getActivity(), R.string.network_error,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // A refresh restarts at page 1; otherwise the current page is requested, which the last
        // successful response already advanced.
        if (isRefresh) {
            page = 1;
        }
        //获取我的追问列表数据
        params = new RequestParams();
        params.addBodyParameter("data[my_follow][type]", "follow");
        params.addBodyParameter("data[my_follow][sort]", "reply_time");
        params.addBodyParameter("data[my_follow][page]", "" + page);
        params.addBodyParameter("data[my_follow][uid]", MyApplication.UID);
        params.addBodyParameter("data[my_follow][new_reply_check_uid]", MyApplication.UID);
        // Each request starts a fresh params. The uid is sent both as owner and as the new-reply
        // check, so rows can carry a has-new-reply flag.
        HttpHelp.send("http://api.example/app/v3/wenda/question_search", params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> response) {
                showFootView(false);
                JSONObject jsonObject = FastJSONHelper.parseObject(response.result);
                int success = jsonObject.getIntValue("success");
                if (1 == success) {
                    JSONObject jo = jsonObject.getJSONObject("contents").getJSONObject("my_follow");
                    String list = jo.getString("list");
                    List<Question> datas = FastJSONHelper.deserializeList(list, Question.class);
                    // A full page is 10 rows: 10 rows means more may follow, while 6 or 0 stops
                    // loading more.
                    isLoadMore = !Tools.isListEmpty(datas) && datas.size() == 10;
                    // Only a refresh clears the list, caches the raw JSON and sets the empty
                    // label, so the cache holds the first page only.
                    if (isRefresh) {
                        questionList.clear();
                        aCache.put("follow_questions_" + MyApplication.UID, list);
                        noData.setVisibility(Tools.isListEmpty(datas) ? View.VISIBLE : View.GONE);
                    }
                    questionList.addAll(datas);
                    mAdapter.setDatas(questionList);
                    // Advanced only when success is 1, so a rejected response asks for the same
                    // page next time.
                    page++;
                }
                // Set after every response, whatever the success flag.
                isRefresh = true;
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                // On failure only the footer is hidden; the list, page and isRefresh stay as they
                // were.
                showFootView(false);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        Question question = (Question) parent.getItemAtPosition(position);
        // Rows that yield no Question are ignored, which leaves mPosition at its previous value.
        if (null != question) {
            mPosition = position;
            Intent intent = new Intent(getActivity(), QuestionDetailsActivity.class);
            intent.putExtra("question_id", question.getQuestion_id());
            intent.putExtra("question", question.getQuestion());
            intent.putExtra("visit", question.getQuestion_visits());
            intent.putExtra("answer", question.getQuestion_answers());
            intent.putExtra("followed", question.getQuestion_followed());
            // Started from this fragment itself, so the result with code 500 reaches this class's
            // onActivityResult.
            startActivityForResult(intent, 500);
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result without an intent is ignored entirely, even with RESULT_OK.
        if (data != null) {
            if (requestCode == 500 && resultCode == Activity.RESULT_OK) {
                //如果有新回复，更新以读
                if (questionList.get(mPosition).getQuestion_has_new_reply()) {
                    questionList.get(mPosition).setQuestion_has_new_reply(false);
                    //更新数据
                    mAdapter.notifyDataSetChanged();
                }
                // Defaults to true, so a result without the extra keeps the row.
                boolean followed = data.getBooleanExtra("followed", true);
                if (!followed) {
                    questionList.remove(mPosition);
                    mAdapter.notifyDataSetChanged();
                    //显示暂无问题
                    if (Tools.isListEmpty(questionList) && !getActivity().isFinishing())
                        noData.setVisibility(View.VISIBLE);
                    //更新缓存
                    String s = FastJSONHelper.serialize(questionList);
                    aCache.put("follow_questions_" + MyApplication.UID, s);
                }
            }
        }
    }
}
