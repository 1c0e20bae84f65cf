/*
 * Shows the schools of one ranking, taken from the SchoolRank passed in the launching Intent.
 * initData reads the ranking's country id, name id and year, shows any cached list at once, wires
 * row taps to SchoolDetailsActivity, then calls onRefresh when the network is up. onRefresh posts
 * those fields and the current page to the school_rank endpoint. On success it turns each entry's
 * "school" string into a School, either replaces or extends schoolList, and advances page. On a
 * refresh it also writes the new results to the cache under the same key initData reads.
 */
package com.fenretia.www.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.fenretia.www.R;
import com.fenretia.www.adapter.SchoolListAdapter;
import com.fenretia.www.bean.School;
import com.fenretia.www.bean.SchoolRank;
import com.fenretia.www.framwork.RefreshBaseActivity;
import com.fenretia.www.utils.ACache;
import com.fenretia.www.utils.FastJSONHelper;
import com.fenretia.www.utils.HttpHelp;
import com.fenretia.www.utils.NetUtils;
import com.fenretia.www.utils.Tools;
import com.fenretia.www.view.CustomProgressDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 从排行榜筛选进来的学校列表
 */
public class SchoolRankListActivity extends RefreshBaseActivity {
	private static final String TAG = SchoolRankListActivity.class.getSimpleName();
	
	private List<School> schoolList;
	private SchoolListAdapter mAdapter;
	
	private RequestParams params;
	private ACache aCache;
	
	private String countryId;
	private String rankNameId;
	private String year;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setTag(TAG);
		setContentView(R.layout.activity_school_rank_list);
		initView();
		initData();
	}

	@Override
	public void initView() {
		initRefreshLayout(R.id.activity_rank_list_srfl, R.id.activity_school_rank_list_listview,
				R.id.activity_school_rank_list_topbar
				);
	}

	@Override
	public void initData() {
		aCache = ACache.get(this);
		params = new RequestParams();
		schoolList = new ArrayList<School>();
		
		// The Intent must carry "schoolRank"; if it does not, the getRank_name call below throws a
		// NullPointerException.
		SchoolRank schoolRank = (SchoolRank) getIntent().getSerializableExtra("schoolRank");
		// rankType defaults to 1 and showRank to true when the caller omits them; both are used
		// only by the adapter.
		int rankType = getIntent().getIntExtra("rankType", 1);
		boolean showRank = getIntent().getBooleanExtra("showRank", true);
		
		middleTv.setText(schoolRank.getRank_name());
		countryId = schoolRank.getCountry_id();
		rankNameId = schoolRank.getRank_name_id();
		year = schoolRank.getRank_year();
		
		// The cache key holds the year, so each year of a ranking has its own entry. Any cached
		// list is shown at once, and the spinner appears only when nothing is cached.
		String cache = aCache.getAsString(countryId + "_" + rankNameId + "_" + year);
		if (!TextUtils.isEmpty(cache)) {
			schoolList = JSON.parseArray(cache, School.class);
		} else {
			progressDialog = new CustomProgressDialog(this);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		}
		
		// The adapter is built on schoolList, which may be the cached list; onSuccess later clears
		// and refills this same list before passing it to setDatas.
		mAdapter = new SchoolListAdapter(this, schoolList, R.layout.school_item, showRank, rankType);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				School school = (School) parent.getItemAtPosition(position);
				Intent intent = new Intent(SchoolRankListActivity.this,
						SchoolDetailsActivity.class);
				intent.putExtra("school", school);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_null);
			}
		});
		
		// With no network the spinner opened for an empty cache is closed at once, leaving the
		// cached list or an empty one.
		if (NetUtils.isNetworkAvailable(getApplicationContext())) {
			onRefresh();
		} else {
			closeProgressDialog();
		}
	}

	@Override
	public void onRefresh() {
		if (!NetUtils.isNetworkAvailable(getApplicationContext())) {
			showFootView(false);
			Toast.makeText(getApplicationContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
			return;
		}
		
		// A refresh restarts paging at 0; otherwise the stored page is sent, so a load-more asks
		// for the page after the last one loaded.
		if (isRefresh) {
			page = 0;
		}
		
		// addBodyParameter appends, so each call starts a fresh params and sends these fields once.
		params = new RequestParams();
		params.addBodyParameter("data[type]", "detail");
		params.addBodyParameter("data[country_id]", countryId);
		params.addBodyParameter("data[rank_name_id]", rankNameId);
		params.addBodyParameter("data[rank_year]", year);
		params.addBodyParameter("data[page]", page + "");
		params.addBodyParameter("data[all]", "true");
		
		HttpHelp.send("http://www.schoolapp.example/app/v3/school/school_rank", params, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				showFootView(false);
				JSONObject jsonObject = FastJSONHelper.parseObject(responseInfo.result);
				// Only success == 1 changes the list, the cache and page; any other value leaves
				// them unchanged.
				if (1 == jsonObject.getIntValue("success")) {
					List<School> schools = new ArrayList<School>();
					JSONArray contents = jsonObject.getJSONArray("contents");
					for (int i = 0; i < contents.size(); i++) {
						String school = contents.getJSONObject(i).getString("school");
						schools.add(FastJSONHelper.deserialize(school, School.class));
					}
					
					// a full page of 20 means there may be more to load
					isLoadMore = !Tools.isListEmpty(schools) && schools.size() == 20;
					// Only a refresh clears the list and overwrites the cache, so the cache holds
					// just the first page; load-more pages are appended in memory only.
					if (isRefresh) {
						schoolList.clear();
						String json = FastJSONHelper.serialize(schools);
						aCache.put(countryId + "_" + rankNameId + "_" + year, json);
					}
					schoolList.addAll(schools);
					mAdapter.setDatas(schoolList);
					
					// page moves on only after a successful parse: after the first refresh it is
					// 1, so the next load-more requests page 1.
					page = page + 1;
				}
				// Set after every onSuccess, whatever its success value, so the next onRefresh
				// starts from page 0 unless isRefresh is cleared again before it.
				isRefresh = true;
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// On failure only the footer is hidden; page and isRefresh keep their values.
				showFootView(false);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.home_bar_left_iv:
			onBackPressed();
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Called after super.onBackPressed so this slide replaces the default exit transition.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		System.gc();
	}
}
