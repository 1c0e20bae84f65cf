/*
 * Shows a paged list of questions requested from the question_search endpoint with sort "time".
 * During view creation it loads the list cached under "new_question_list", or shows a progress
 * dialog when that is empty, then calls onRefresh if a network is available. onRefresh performs
 * both refresh and load-more through the page, isRefresh and isLoadMore state inherited from
 * RefreshBaseFragment. Tapping an item opens QuestionDetailsActivity via the parent fragment, and
 * the returned Intent sets that question's followed flag.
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
import com.fenretia.www.utils.FastJSONHelper;
import com.fenretia.www.utils.FileUtils;
import com.fenretia.www.utils.HttpHelp;
import com.fenretia.www.utils.NetUtils;
import com.fenretia.www.utils.Tools;
import com.fenretia.www.view.CustomProgressDialog;

import java.util.ArrayList;
import java.util.List;

public class Ask_NewFragment extends RefreshBaseFragment 
{
	private CommonQuestionAdapter mAdapter;
	private List<Question> questionList;
	/**
	 * Row index saved on tap, used by onActivityResult to find the question to change.
	 */
	private int mPosition;
	
	private RequestParams params;
	
	public static Ask_NewFragment newInstance() 
	{
		Ask_NewFragment fragment = new Ask_NewFragment();
		return fragment;
	}

	public Ask_NewFragment() 
	{
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View rootView = inflater.inflate(R.layout.fragment_ask_answer, container, false);
		View footView = inflater.inflate(R.layout.listview_footview_layout,null, false);
		initView(rootView, footView);
		return rootView;
	}

	private void initView(View rootView, View footView) 
	{
		// Called first so the list view is ready before the adapter is set on the inherited
		// mListView below.
		this.initRefreshLayout(rootView, R.id.ask_fragment_srl, R.id.ask_fragment_listview,footView);
		params = new RequestParams();

		questionList = new ArrayList<Question>();
		// The cache holds the raw JSON of the last refreshed page. When present it fills the list
		// directly and the dialog is skipped.
		String cacheList = FileUtils.readFile(getActivity(), "new_question_list");
		if (!TextUtils.isEmpty(cacheList)) //有缓存就显示  没有就显示ProgressDialog
		{
			questionList = FastJSONHelper.deserializeList(cacheList, Question.class);
		} else
		{
			progressDialog = new CustomProgressDialog(getActivity());
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		}

		mAdapter = new CommonQuestionAdapter(getActivity(), questionList,R.layout.question_item_layout);
		mListView.setAdapter(mAdapter);

		// Offline, the dialog is closed immediately and only any cached rows remain.
		if (NetUtils.isNetworkAvailable(getActivity())) 
		{
			onRefresh();
		}else 
		{
			closeProgressDialog();
		}
	}
	
	/**
	 * 刷新
	 * */
		public void onRefresh() 
		{
			if (!NetUtils.isNetworkAvailable(getActivity())) //无可用网络
			{
				showFootView(false);
				Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_SHORT).show();
				return;
			}
			/* 刷新  or 加载  不同的页码 */
			if (isRefresh) 
			{
				// page starts over only on a refresh. Load-more reuses the page advanced by the
				// previous success.
				page = 1;
			}
			params = new RequestParams();
			params.addBodyParameter("data[name][sort]", "time");
			params.addBodyParameter("data[name][page]", page+"");
			HttpHelp.send("http://qa.example/app/v3/wenda/question_search", params, new RequestCallBack<String>() 
			{
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) 
				{
					showFootView(false); //一开始隐藏FootView
					JSONObject jsonObject = FastJSONHelper.parseObject(responseInfo.result);
					if (1 == jsonObject.getIntValue("success")) 
					{
						// Kept as raw text so the same string is deserialized and, on refresh,
						// saved.
						String list = jsonObject.getJSONObject("contents").getJSONObject("name").getString("list");
						List<Question> questions = FastJSONHelper.deserializeList(list, Question.class);

						/*判断是否滚动loadMore 加载更多*/
						if (!Tools.isListEmpty(questions)&& questions.size() == 10) //当返回数据的个数为10的时候获取下一页的信息
						{ 
							// Only a full page of 10 enables loading more. A reply with 3 items,
							// or none, disables it.
							isLoadMore = true;
						} else 
						{
							isLoadMore = false;
						}
						
						if (isRefresh) //刷新
						{
							// A refresh clears the rows and rewrites the cache, while load-more
							// replies only append.
							questionList.clear();
							FileUtils.saveToFile(getActivity(), "new_question_list", list); //刷新的时候保存到本地
						}
						questionList.addAll(questions);
						mAdapter.setDatas(questionList);
						// Once page 1 succeeds, page is 2, which the next load-more sends.
						page++;
					}
					// Set after every reply, successful or not, so the next call resets to page 1
					// unless isRefresh is cleared beforehand.
					isRefresh = true; //访问请求下来后，才能按照规则刷新
				}

				@Override
				public void onFailure(HttpException e, String s) 
				{
					showFootView(false);
				}
			});
		}
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) 
		{
			Question question = (Question) parent.getItemAtPosition(position);
			if (question != null) 
			{
				mPosition = position;
				Intent intent = new Intent(getActivity(), QuestionDetailsActivity.class);
				intent.putExtra("question_id", question.getQuestion_id());
				intent.putExtra("question", question.getQuestion());
				intent.putExtra("visit", question.getQuestion_visits());
				intent.putExtra("answer", question.getQuestion_answers());
				intent.putExtra("followed", question.getQuestion_followed());
				
				// Uses the parent fragment with request code 100.
				getParentFragment().startActivityForResult(intent, 100);
				getActivity().overridePendingTransition(R.anim.slide_in_right,R.anim.slide_null);
			}
		}
		
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) 
		{
			super.onActivityResult(requestCode, resultCode, data);
			// Any returned Intent sets the followed flag of the question at mPosition, defaulting
			// to false when the extra is missing, and neither code is checked.
			if (data != null) 
			{
				boolean followed = data.getBooleanExtra("followed", false);
				questionList.get(mPosition).setQuestion_followed(followed);
			}
		}
}
