/*
 * Shows the latest questions, sorted by reply time, paged from the question search endpoint and
 * cached under one shared key. initView shows the cached rows or a progress dialog, then calls
 * onRefresh if the network is up. onRefresh either replaces the rows (refresh) or appends them
 * (load more). FenretiaAskFragment hosts this as child 0: the details screen is started through
 * that parent, which passes the result back here. onActivityResult then copies the returned
 * followed state into the tapped row.
 */
package com.fenretia.www.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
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
 * 最新问题
 */
public class NewQuestionsFragment extends RefreshBaseFragment {
    /**
     * May be replaced by the cache parse in initView; onRefresh then clears and appends to it.
     */
    private List<Question> questionList;
    private CommonQuestionAdapter mAdapter;
    private RequestParams params;

    /**
     * Index of the last tapped row; onActivityResult updates the question at this index.
     */
    private int mPosition;
    //缓存工具类
    private ACache aCache;

    public static NewQuestionsFragment newInstance() {
        NewQuestionsFragment fragment = new NewQuestionsFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ask_answer, container, false);
        View footView = inflater.inflate(R.layout.listview_footview_layout, null, false);
        initView(view, footView);
        return view;
    }

    private void initView(View view, View footView) {
        initRefreshLayout(view, R.id.ask_fragment_srl, R.id.ask_fragment_listview, footView);
        aCache = ACache.get(getActivity());
        params = new RequestParams();

        //问题数据
        questionList = new ArrayList<Question>();
        //获取最新问题列表缓存数据
        String cacheList = aCache.getAsString("new_question_list");
        if (!TextUtils.isEmpty(cacheList)) {
            //有缓存，解析数据
            questionList = FastJSONHelper.deserializeList(cacheList, Question.class);
        } else {
            //显示加载动画
            progressDialog = new CustomProgressDialog(getActivity());
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        mAdapter = new CommonQuestionAdapter(getActivity(), questionList, R.layout.question_item_layout);
        mListView.setAdapter(mAdapter);

        if (NetUtils.isNetworkAvailable(getActivity())) {
            onRefresh();
        } else {
            // With no network, the cached rows, or an empty list, stay shown and no request is
            // sent.
            closeProgressDialog();
        }

    }

    @Override
    public void onRefresh() {
        // Offline: the footer is hidden and a toast is shown, while page and isRefresh stay
        // unchanged.
        if (!NetUtils.isNetworkAvailable(getActivity())) {
            showFootView(false);
            Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_SHORT).show();
            return;
        }
        if (isRefresh) {
            page = 1;
        }
        //获取问题数据
        params = new RequestParams();
        // The block name "name" must match the key read back from contents in onSuccess.
        params.addBodyParameter("data[name][sort]", "reply_time");
        params.addBodyParameter("data[name][page]", "" + page);
        HttpHelp.send("http://api.example/app/v3/wenda/question_search", params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> response) {
                showFootView(false);
                JSONObject jsonObject = FastJSONHelper.parseObject(response.result);
                int success = jsonObject.getIntValue("success");
                if (1 == success) {
                    JSONObject jo = jsonObject.getJSONObject("contents").getJSONObject("name");
                    String list = jo.getString("list");
                    List<Question> datas = FastJSONHelper.deserializeList(list, Question.class);
                    // Exactly 10 rows means another page may exist; fewer stops loading more.
                    isLoadMore = !Tools.isListEmpty(datas) && datas.size() == 10;
                    // Only a refresh clears the rows and caches the raw first-page JSON; later
                    // pages are appended but not cached.
                    if (isRefresh) {
                        questionList.clear();
                        aCache.put("new_question_list", list);
                    }
                    questionList.addAll(datas);
                    mAdapter.setDatas(questionList);
                    // Advanced only when success is 1, so a rejected response retries the same
                    // page.
                    page++;
                }
                // Set after every response, whatever the success flag.
                isRefresh = true;
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                // On failure only the footer is hidden; the rows and page stay as they were.
                showFootView(false);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Question question = (Question) parent.getItemAtPosition(position);
        if (null != question) {
            mPosition = position;
            Intent intent = new Intent(getActivity(), QuestionDetailsActivity.class);
            intent.putExtra("question_id", question.getQuestion_id());
            intent.putExtra("question", question.getQuestion());
            intent.putExtra("visit", question.getQuestion_visits());
            intent.putExtra("answer", question.getQuestion_answers());
            intent.putExtra("followed", question.getQuestion_followed());
            // Started from the parent fragment, so the result arrives in FenretiaAskFragment. It
            // forwards code 100 with RESULT_OK to this fragment.
            getParentFragment().startActivityForResult(intent, 100);
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result without an intent leaves the row unchanged.
        if (data != null) {
            // Defaults to false, so a result missing the extra marks the row as not followed.
            boolean followed = data.getBooleanExtra("followed", false);
            questionList.get(mPosition).setQuestion_followed(followed);
        }
    }
}
