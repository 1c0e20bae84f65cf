/*
 * Shows the questions the current user follows as a paged pull-to-refresh list backed by a
 * per-user disk cache. initData fills the list from the cache when one exists, otherwise shows a
 * progress dialog, then calls onRefresh if the network is up. onRefresh posts the page number and
 * user id and appends each returned page, sharing page, isRefresh and isLoadMore with the refresh
 * base class. Tapping a row opens the question details for a result, and a return with followed
 * set to false removes that row and rewrites the cache.
 */
package com.fenretia.www.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.fenretia.www.MyApplication;
import com.fenretia.www.R;
import com.fenretia.www.adapter.FollowQuestionAdapter;
import com.fenretia.www.bean.Question;
import com.fenretia.www.framwork.RefreshBaseActivity;
import com.fenretia.www.utils.ACache;
import com.fenretia.www.utils.FastJSONHelper;
import com.fenretia.www.utils.HttpHelp;
import com.fenretia.www.utils.NetUtils;
import com.fenretia.www.utils.Tools;
import com.fenretia.www.view.CustomProgressDialog;
import com.fenretia.www.view.FenretiaDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 页面：我关注的问题
 */
public class MyFollowQuestionActivity
extends RefreshBaseActivity
{
	private static final String TAG
			= MyFollowQuestionActivity
			.class
			.getSimpleName();
	private FollowQuestionAdapter
			mAdapter;
	private RequestParams                    params;
	private List< Question >                 questionList;
	private ACache                           aCache;
	/**
	 * Position of the row last opened, used by onActivityResult to remove that row when the
	 * question is unfollowed.
	 */
	private int                              mPosition;
	/**
	 * Set while the "no followed questions" dialog from onRefresh is open, so repeated refreshes
	 * do not stack copies; its button clears it.
	 */
	private boolean                          dialogShow = false;

	@Override
	protected void onCreate(
			Bundle savedInstanceState
	)
	{
		super.onCreate(savedInstanceState);
		super.setTag(TAG);
		setContentView(R.layout.activity_my_follow_question);
		// initView runs first because initData sets the adapter on mListView.
		initView();
		initData();
	}

	/**
	 * 初始化控件
	 */
	@Override
	public void initView()
	{
		initRefreshLayout(
				R.id.activity_follow_question_srfl,
				R.id.activity_follow_question_listview,
				R.id.fenretia_follow_question_top_bar_layout
		);
	}

	/**
	 * 初始化数据
	 */
	@Override
	public void initData()
	{
		aCache = ACache.get(this);
		params = new RequestParams();
		questionList = new ArrayList<>();
		// The key includes the user id, so each account reads its own cached list.
		String cacheList = aCache.getAsString("follow_questions_" + MyApplication.UID);
		if (!TextUtils.isEmpty(cacheList))
		{
			questionList = FastJSONHelper.deserializeList(
					cacheList,
					Question.class
			);
		}
		else
		{
			progressDialog = new CustomProgressDialog(
					this);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		}
		mAdapter = new FollowQuestionAdapter(
				MyFollowQuestionActivity.this,
				questionList,
				R.layout.follow_question_item_layout
		);
		mListView.setAdapter(mAdapter);
		setMiddleText(getResources().getString(R.string.fragment_my_follow_question_title));
		// Offline, the cached rows or an empty list stay on screen and only the spinner is closed.
		if (NetUtils.isNetworkAvailable(MyFollowQuestionActivity.this.getApplicationContext()))
		{
			//获取数据
			onRefresh();
		}
		else
		{
			closeProgressDialog();
		}
	}

	@Override
	public void onRefresh()
	{
		if (!NetUtils.isNetworkAvailable(MyFollowQuestionActivity.this.getApplicationContext()))
		{
			showFootView(false);
			Toast.makeText(MyFollowQuestionActivity.this.getApplicationContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
			return;
		}
		if (isRefresh)
		{
			// A refresh restarts at page 1; a load-more keeps the page number left by the previous
			// success.
			page = 1;
		}
		//添加post参数
		params = new RequestParams();
		params.addBodyParameter("data[my_follow][type]", "follow");
		params.addBodyParameter("data[my_follow][page]", page + "");
		params.addBodyParameter("data[my_follow][uid]", MyApplication.UID);
		String url = "http://qa.campus-app.example/app/v3/wenda/question_search";
		HttpHelp.send(url, params, new RequestCallBack< String >()
		{
			@Override
			public void onSuccess(ResponseInfo< String > responseInfo)
			{
				//隐藏FootView
				showFootView(false);
				JSONObject jsonObject = FastJSONHelper.parseObject(responseInfo.result);
				//获取状态 1为成功
				int success = jsonObject.getIntValue("success");
				if (1 == success)
				{
					JSONObject contents = jsonObject.getJSONObject("contents");
					JSONObject my_follow = contents.getJSONObject("my_follow");
					String list = my_follow.getString("list");
					List< Question > questions = FastJSONHelper.deserializeList(
							list,
							Question.class
					);
					// A page counts as full at 10 items: for example, 10 returned enables
					// load-more, while 7 or none ends it.
					isLoadMore = !Tools.isListEmpty(questions) && questions.size() == 10;
					if (isRefresh)
					{
						questionList.clear();
						// Only the raw first page is cached on refresh; later pages are not added
						// to the cache here.
						aCache.put("follow_questions_" + MyApplication.UID, list);
					}
					questionList.addAll(questions);
					//更新适配器数据
					mAdapter.setDatas(questionList);
					// Advanced only after a successful response, so a failed or rejected load asks
					// for the same page again.
					page++;
					if (Tools.isListEmpty(questionList) && !isFinishing() && !dialogShow)
					{
						dialogShow = true;
						final FenretiaDialog dialog = new FenretiaDialog.Builder().create(MyFollowQuestionActivity.this);
						dialog.setTitle("提示")
						      .setMessage("你还没有关注的问题!", Gravity.CENTER)
						      .setNegativeButton("Yes", new View.OnClickListener()
						      {
							      @Override
							      public void onClick(View v)
							      {
								      dialogShow = false;
							      }
						      })
						      .show();
					}
				}
				// Runs for any parsed response, including one whose success is not 1, but not
				// after a network failure.
				isRefresh = true;
			}

			@Override
			public void onFailure(HttpException e, String s)
			{
				showFootView(false);
			}
		});
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.home_bar_left_iv:
				onBackPressed();
				break;
			default:
				break;
		}
	}

	@Override
	public void onBackPressed()
	{
		//cancel dialog
		if (progressDialog != null)
		{
			// Dismisses the spinner before the screen closes and drops the reference.
			progressDialog.cancel();
			progressDialog = null;
		}
		super.onBackPressed();
		overridePendingTransition(0, R.anim.slide_out_right);
		System.gc();
	}

	@Override
	public void onItemClick(
			AdapterView< ? > parent,
			View view,
			int position,
			long id
	)
	{
		Question question = (Question) parent.getItemAtPosition(position);
		if (question != null)
		{   //记录要删除的item
			mPosition = position;
			Intent intent = new Intent(this, QuestionDetailsActivity.class);
			intent.putExtra("question_id", question.getQuestion_id());
			intent.putExtra("question", question.getQuestion());
			intent.putExtra("visit", question.getQuestion_visits());
			intent.putExtra("answer", question.getQuestion_answers());
			intent.putExtra("followed", question.getQuestion_followed());
			// Request code 100 matches the check in onActivityResult.
			startActivityForResult(intent, 100);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_null);

		}
	}

	@Override
	protected void onActivityResult(
			int requestCode,
			int resultCode,
			Intent data
	)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null && requestCode == 100 && resultCode == Activity.RESULT_OK)
		{
			// A missing extra defaults to true, so the row is kept unless the details screen
			// reports an unfollow.
			boolean followed = data.getBooleanExtra("followed", true);
			//当取消关注,从列表中删除这条item
			if (!followed)
			{
				questionList.remove(mPosition);
				mAdapter.setDatas(questionList);
				if (Tools.isListEmpty(questionList))
				{
					final FenretiaDialog dialog = new FenretiaDialog.Builder().create(MyFollowQuestionActivity.this);
					dialog.setTitle("提示")
					      .setMessage("你还没有关注的问题!", Gravity.CENTER)
					      .setNegativeButton("Yes", null)
					      .show();
				}
				// Rewrites the cache from the whole in-memory list, including any pages loaded
				// beyond the first.
				String s = FastJSONHelper.serialize(questionList);
				aCache.put("follow_questions_" + MyApplication.UID, s);
			}
		}
	}
}
