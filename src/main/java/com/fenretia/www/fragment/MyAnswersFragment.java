/*
 * Shows the current user's paged questions from the question_search endpoint, filtered by
 * MyApplication.UID and sorted by reply time, through CommonQuestionAdapter. Startup shows the
 * "my_ask_List" cache, or a progress dialog if nothing is cached, then refreshes if a network is
 * available. A refresh replaces the list, rewrites the cache and toggles the empty-state text,
 * while a load-more appends. A tapped row opens QuestionDetailsActivity with request code 200. On
 * return its new-reply flag is cleared and its followed flag updated.
 */
package com.fenretia.www.fragment;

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

public class MyAnswersFragment extends RefreshBaseFragment {

    private List<Question> questionList;
    private CommonQuestionAdapter mAdapter;
    private RequestParams params;
    private ACache aCache;
    private int mPosition;
    /**
     * Empty-state text, shown only after a refresh that returns no questions.
     */
    private TextView noData;

    public MyAnswersFragment() {
        // Required empty public constructor
    }

    public static MyAnswersFragment newInstance() {
        return new MyAnswersFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_ask_answer, container, false);
        View footView = inflater.inflate(R.layout.listview_footview_layout, null, false);
        // Looked up before initData, whose network callback toggles its visibility.
        noData = (TextView) rootView.findViewById(R.id.no_data);
        initView(rootView, footView);
        // Runs after initView, so the refresh layout is set up before the adapter and listeners
        // are attached to mListView.
        initData();
        return rootView;
    }

    private void initView(View view, View footView) {
        initRefreshLayout(view, R.id.ask_fragment_srl, R.id.ask_fragment_listview, footView);
    }

    private void initData() {
        params = new RequestParams();
        questionList = new ArrayList<>();
        aCache = ACache.get(getActivity());
        String cacheList = aCache.getAsString("my_ask_List");
        // The cache holds the JSON array text of the last refreshed first page. When it is present
        // those rows show at once without a dialog.
        if (!TextUtils.isEmpty(cacheList))
            questionList = FastJSONHelper.deserializeList(cacheList, Question.class);
        else {
            progressDialog = new CustomProgressDialog(getActivity());
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        mAdapter = new CommonQuestionAdapter(getActivity(), questionList, R.layout.question_item_layout);
        mListView.setAdapter(mAdapter);
        // This fragment registers itself for scroll and item clicks, so taps reach onItemClick
        // below.
        mListView.setOnScrollListener(this);
        mListView.setOnItemClickListener(this);
        // With no network, no request is made, so the dialog is closed and only cached rows, if
        // any, appear.
        if (NetUtils.isNetworkAvailable(getActivity()))
            onRefresh();
        else
            closeProgressDialog();
    }

    @Override
    public void onRefresh() {
        if (!NetUtils.isNetworkAvailable(getActivity())) {
            showFootView(false);
            Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_SHORT).show();
        } else {
            if (isRefresh) page = 1;
            params = new RequestParams();
            // MyApplication.UID is sent twice: as the uid filter and as new_reply_check_uid.
            params.addBodyParameter("data[name][uid]", MyApplication.UID);
            params.addBodyParameter("data[my_follow][type]", "post");
            params.addBodyParameter("data[name][sort]", "reply_time");
            params.addBodyParameter("data[name][page]", "" + page);
            params.addBodyParameter("data[name][new_reply_check_uid]", MyApplication.UID);
            HttpHelp.send("http://zhidao.example/app/v3/wenda/question_search", params, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    showFootView(false);
                    JSONObject jsonObject = FastJSONHelper.parseObject(responseInfo.result);
                    if (1 == jsonObject.getIntValue("success")) {
                        String list = jsonObject.getJSONObject("contents").getJSONObject("name").getString("list");
                        List<Question> questions = FastJSONHelper.deserializeList(list, Question.class);
                        // Only a full page of 10 allows another load: 10 rows set isLoadMore true,
                        // while 7 rows or an empty or null list set it false.
                        isLoadMore = !Tools.isListEmpty(questions) && questions.size() == 10;
                        if (isRefresh) {
                            questionList.clear();
                            aCache.put("my_ask_List", list);
                            // Empty-state visibility is decided only on refresh. An empty first
                            // page shows noData, any rows hide it, and appended pages never change
                            // it.
                            noData.setVisibility(Tools.isListEmpty(questions) ? View.VISIBLE : View.GONE);
                        }
                        questionList.addAll(questions);
                        mAdapter.setDatas(questionList);
                        page++;
                    }
                    // Set after any response reaching onSuccess, even when success is not 1, so
                    // the next call is a refresh unless isRefresh is set false first.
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
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Question question = (Question) parent.getItemAtPosition(position);
        if (question != null) {
            mPosition = position;
            Intent intent = new Intent(getActivity(), QuestionDetailsActivity.class);
            intent.putExtra("question_id", question.getQuestion_id());
            intent.putExtra("question", question.getQuestion());
            intent.putExtra("followed", question.getQuestion_followed());
            intent.putExtra("visit", question.getQuestion_visits());
            intent.putExtra("answer", question.getQuestion_answers());
            // Started from this fragment itself, so onActivityResult below receives request code
            // 200.
            startActivityForResult(intent, 200);
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            // Only results for request 200 are used, and only while mPosition is still in the list,
            // which a refresh during the visit may have shortened.
            if (requestCode == 200 && mPosition < questionList.size()) {
                // Clearing the flag needs notifyDataSetChanged to redraw the row, and the adapter
                // is notified only when the flag was actually set.
                if (questionList.get(mPosition).getQuestion_has_new_reply()) {
                    questionList.get(mPosition).setQuestion_has_new_reply(false);
                    mAdapter.notifyDataSetChanged();
                }
                // A missing extra gives false, so the followed flag is cleared unless the details
                // screen returns true.
                boolean followed = data.getBooleanExtra("followed", false);
                questionList.get(mPosition).setQuestion_followed(followed);
            }
        }
    }
}
