/*
 * Shows a paged list of questions sorted by "hot" from the question_search endpoint, through
 * CommonQuestionAdapter. On start it shows the cached first page, or a progress dialog if nothing
 * is cached, then refreshes when a network is available. A refresh replaces the list and rewrites
 * the cache, while a load-more appends. Tapping a row opens QuestionDetailsActivity, and the
 * returned followed flag is written to the row saved at tap time.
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

public class CommonQuestionsFragment extends RefreshBaseFragment {

    private List<Question> questionList;
    private CommonQuestionAdapter mAdapter;
    private RequestParams params;
    /**
     * Position of the last tapped row, read back in onActivityResult to find the question to
     * update.
     */
    private int mPosition;
    private ACache aCache;

    public CommonQuestionsFragment() {
        // Required empty public constructor
    }

    public static CommonQuestionsFragment newInstance() {
        return new CommonQuestionsFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_ask_answer, container, false);
        View footView = inflater.inflate(R.layout.listview_footview_layout, null, false);
        initView(rootView, footView);
        return rootView;
    }

    private void initView(View view, View footView) {
        initRefreshLayout(view, R.id.ask_fragment_srl, R.id.ask_fragment_listview, footView);
        aCache = ACache.get(getActivity());
        params = new RequestParams();
        questionList = new ArrayList<>();
        // The cache holds the JSON array text of the last refreshed first page. When it is present
        // those rows show at once and no dialog appears.
        String cacheList = aCache.getAsString("common_question_list");
        if (!TextUtils.isEmpty(cacheList)) {
            questionList = FastJSONHelper.deserializeList(cacheList, Question.class);
        } else {
            progressDialog = new CustomProgressDialog(getActivity());
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        mAdapter = new CommonQuestionAdapter(getActivity(), questionList, R.layout.question_item_layout);
        mListView.setAdapter(mAdapter);
        // With no network, no request is made, so the dialog is closed here and only cached rows,
        // if any, are shown.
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
            // A refresh restarts at page 1. Otherwise the current page number, advanced after each
            // successful response, is requested and its rows are appended.
            if (isRefresh) page = 1;
            // Each call starts a fresh params, so a request carries these body parameters once.
            params = new RequestParams();
            params.addBodyParameter("data[name][sort]", "hot");
            params.addBodyParameter("data[name][page]", "" + page);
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
                            // Only the first page's raw list text is cached, and initView reads it
                            // back on the next start.
                            aCache.put("common_question_list", list);
                        }
                        questionList.addAll(questions);
                        mAdapter.setDatas(questionList);
                        page++;
                    }
                    // Runs after any response that reaches onSuccess, even when success is not 1.
                    // The next call is therefore a refresh unless isRefresh is set false again
                    // before it.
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
        // A null item opens nothing.
        if (question != null) {
            mPosition = position;
            Intent intent = new Intent(getActivity(), QuestionDetailsActivity.class);
            intent.putExtra("question_id", question.getQuestion_id());
            intent.putExtra("question", question.getQuestion());
            intent.putExtra("visit", question.getQuestion_visits());
            intent.putExtra("answer", question.getQuestion_answers());
            intent.putExtra("followed", question.getQuestion_followed());
            // Started through the parent fragment with request code 500, so this fragment must be
            // hosted inside another fragment for getParentFragment to be non-null.
            getParentFragment().startActivityForResult(intent, 500);
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            // The tapped row's followed flag takes the returned value, or false when the extra is
            // absent.
            boolean followed = data.getBooleanExtra("followed", false);
            questionList.get(mPosition).setQuestion_followed(followed);
        }
    }
}
