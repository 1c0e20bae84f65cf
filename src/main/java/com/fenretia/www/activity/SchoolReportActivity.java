/*
 * Builds a school-matching report from the student profile passed in the Intent and lets the user
 * browse and save it. initData posts the profile to the match endpoint and fills three lists,
 * core, safety and stretch; on success it swaps the loading layout for the content, shows the save
 * button and selects the safety tab. The safety tab is open to any user, while the stretch tab,
 * core tab and saving need MyApplication.isLogin. Without a login they open FenretiaLoginActivity
 * with request code 100, 200 or 300, and onActivityResult resumes that action once the user is
 * logged in. saveReport posts each list's school_nid values as comma-separated strings.
 */
package com.fenretia.www.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.fenretia.www.MyApplication;
import com.fenretia.www.R;
import com.fenretia.www.adapter.SchoolListAdapter;
import com.fenretia.www.bean.School;
import com.fenretia.www.framwork.BaseActivity;
import com.fenretia.www.utils.Constants;
import com.fenretia.www.utils.FastJSONHelper;
import com.fenretia.www.utils.HttpHelp;
import com.fenretia.www.utils.NetUtils;
import com.fenretia.www.view.CustomProgressDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 智能选校
 */
public class SchoolReportActivity extends BaseActivity {
	private static final String TAG = SchoolReportActivity.class.getSimpleName();
	
	private View loadView;
	private View contentView;
	
	private TextView safeTV;
	private TextView streTV;
	private TextView coreTV;
	private Button rightButton;
	
	private ListView mListView;
	private SchoolListAdapter mAdapter;
	
	/**
	 * Filled once from the match response and never cleared; updateNavigation points the adapter
	 * at one of them.
	 */
	private List<School> coreSchools;
	private List<School> safeSchools;
	private List<School> streSchools;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setTag(TAG);
		setContentView(R.layout.activity_school_report);
		initView();
		initData();
	}
	
	@Override
	public void initView() {
		View view = findViewById(R.id.activity_school_report_top_bar);
		leftIv = (ImageView) view.findViewById(R.id.home_bar_left_iv);
		middleTv = (TextView) view.findViewById(R.id.home_bar_middle_tv);
		rightButton = (Button) view.findViewById(R.id.home_bar_right_bt);
		
		loadView = findViewById(R.id.activity_school_report_loading_layout);
		contentView = findViewById(R.id.activity_school_report_content_layout);
		
		safeTV = (TextView) findViewById(R.id.activity_school_report_safe);
		streTV = (TextView) findViewById(R.id.activity_school_report_stre);
		coreTV = (TextView) findViewById(R.id.activity_school_report_core);
		
		mListView = (ListView) findViewById(R.id.activity_school_report_listview);
		
		leftIv.setVisibility(View.VISIBLE);
		leftIv.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		
		safeTV.setOnClickListener(this);
		streTV.setOnClickListener(this);
		coreTV.setOnClickListener(this);
		
		rightButton.setText("保存");
		middleTv.setText("智能选校");
	}
	
	@Override
	public void initData() {
		Intent intent = getIntent();
		String name = intent.getStringExtra("real_name");
		String hsl = intent.getStringExtra("hight_school_level");
		String rank = intent.getStringExtra("class_rank");
		String gpa = intent.getStringExtra("gpa");
		String sat = intent.getStringExtra("sat");
		String ielts = intent.getStringExtra("ielts");
		String toefl = intent.getStringExtra("toefl");
		
		coreSchools = new ArrayList<School>();
		safeSchools = new ArrayList<School>();
		streSchools = new ArrayList<School>();
		
		// Starts on safeSchools, the list index 0 selects; showRank false and rankType 0 are
		// passed to the adapter.
		mAdapter = new SchoolListAdapter(this, safeSchools, R.layout.school_item, false, 0);
		mListView.setAdapter(mAdapter);
		mListView.setDivider(new ColorDrawable(getResources().getColor(R.color.color_DFDFDF)));
		mListView.setDividerHeight(1);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				School school = (School) parent.getItemAtPosition(position);
				if (school != null) {
					Intent intent = new Intent(SchoolReportActivity.this, SchoolDetailsActivity.class);
					intent.putExtra("school", school);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_right, R.anim.slide_null);
				}
			}
		});
		
		// The dialog is created but not shown here; while the match request runs, loadView stays
		// visible until onSuccess hides it.
		progressDialog = new CustomProgressDialog(this, "");
		progressDialog.setCanceledOnTouchOutside(false);
		RequestParams params = new RequestParams();
		params.addBodyParameter("real_name", name);
		params.addBodyParameter("hight_school_level", hsl);
		params.addBodyParameter("class_rank", rank);
		params.addBodyParameter("gpa", gpa);
		params.addBodyParameter("sat", sat);
		params.addBodyParameter("ielts", ielts);
		params.addBodyParameter("toefl", toefl);
		
		// On failure only a toast appears and the loading layout stays, since only onSuccess swaps
		// the layouts.
		HttpHelp.send("http://www.schoolapp.example/app/v3/report/match", params, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				JSONObject jsonObject = FastJSONHelper.parseObject(responseInfo.result);
				// Any success value other than 1 leaves the lists empty and the loading layout
				// showing.
				if (1 == jsonObject.getIntValue("success")) {
					JSONObject report = jsonObject.getJSONObject("contents").getJSONObject("report");
					
					// Each entry of core, safety and stretch holds a "school" string that is
					// deserialized into a School, keeping the server's order.
					JSONArray core = report.getJSONArray("core");
					for (int i = 0; i < core.size(); i++) {
						String school = core.getJSONObject(i).getString("school");
						coreSchools.add(FastJSONHelper.deserialize(school, School.class));
					}
					
					JSONArray safety = report.getJSONArray("safety");
					for (int i = 0; i < safety.size(); i++) {
						String school = safety.getJSONObject(i).getString("school");
						safeSchools.add(FastJSONHelper.deserialize(school, School.class));
					}
					
					JSONArray stretch = report.getJSONArray("stretch");
					for (int i = 0; i < stretch.size(); i++) {
						String school = stretch.getJSONObject(i).getString("school");
						streSchools.add(FastJSONHelper.deserialize(school, School.class));
					}
					
					loadView.setVisibility(View.GONE);
					contentView.setVisibility(View.VISIBLE);
					rightButton.setVisibility(View.VISIBLE);
					
					// Index 0 needs no login, so every user first sees the safety list.
					updateNavigation(0);
				}
			}
			
			@Override
			public void onFailure(HttpException e, String s) {
				Toast.makeText(SchoolReportActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_school_report_safe:
			updateNavigation(0);
			break;
		case R.id.activity_school_report_stre:
			updateNavigation(1);
			break;
		case R.id.activity_school_report_core:
			updateNavigation(2);
			break;
		case R.id.home_bar_left_iv:
			onBackPressed();
			break;
		case R.id.home_bar_right_bt:
			// Saving needs a login; request code 300 lets onActivityResult call saveReport once
			// the user returns logged in.
			if (!MyApplication.isLogin) {
				Intent intent = new Intent(SchoolReportActivity.this, FenretiaLoginActivity.class);
				startActivityForResult(intent, 300);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_null);
			} else {
				saveReport();
			}
			break;
		}
	}
	
	private void saveReport() {
		if (!NetUtils.isNetworkAvailable(getApplicationContext())) {
			Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show();
		} else {
			RequestParams saveParams = new RequestParams();
			// Each string joins the school_nid values with commas and adds none after the last:
			// ids 11, 12, 13 give "11,12,13", and an empty list leaves "".
			String core = "";
			String safety = "";
			String stretch = "";
			
			for (int i = 0; i < coreSchools.size(); i++) {
				core += (i == coreSchools.size() - 1) ? coreSchools.get(i).getSchool_nid() : (coreSchools.get(i).getSchool_nid() + ",");
			}
			for (int i = 0; i < safeSchools.size(); i++) {
				safety += (i == safeSchools.size() - 1) ? safeSchools.get(i).getSchool_nid() : (safeSchools.get(i).getSchool_nid() + ",");
			}
			for (int i = 0; i < streSchools.size(); i++) {
				stretch += (i == streSchools.size() - 1) ? streSchools.get(i).getSchool_nid() : (streSchools.get(i).getSchool_nid() + ",");
			}
			
			saveParams.addBodyParameter("data[core]", core);
			saveParams.addBodyParameter("data[safety]", safety);
			saveParams.addBodyParameter("data[stretch]", stretch);
			
			HttpHelp.send("http://www.schoolapp.example/app/v3/report/add", saveParams, new RequestCallBack<String>() {
				@Override
				public void onStart() {
					super.onStart();
					// Shown here in onStart and hidden in both onSuccess and onFailure, so the
					// dialog closes on either outcome.
					showProgressDialog(true);
				}
				
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					showProgressDialog(false);
					JSONObject jsonObject = JSON.parseObject(responseInfo.result);
					if (1 == jsonObject.getIntValue("success")) {
						Toast toast = new Toast(SchoolReportActivity.this);
						toast.setGravity(Gravity.CENTER, 0, 0);
						ImageView iv = new ImageView(SchoolReportActivity.this);
						iv.setImageResource(R.mipmap.save);
						toast.setDuration(Toast.LENGTH_SHORT);
						toast.setView(iv);
						toast.show();
					} else if (Constants.MAX_REPORT_NUM == jsonObject.getJSONObject("contents").getIntValue("error_code")) {
						Toast.makeText(SchoolReportActivity.this, "已超过规定报告数...", Toast.LENGTH_SHORT).show();
					}
				}
				
				@Override
				public void onFailure(HttpException error, String msg) {
					showProgressDialog(false);
				}
			});
		}
	}
	
	/**
	 * Index 0 is safety, 1 stretch and 2 core, as in onClick. For 1 or 2 without a login it opens
	 * the login screen with request code 100 or 200 and returns before the tab state changes, so
	 * the previous tab stays highlighted and its list stays shown.
	 */
	private void updateNavigation(int index) {
		if (index == 0) {
			mAdapter.setDatas(safeSchools);
		} else {
			if (!MyApplication.isLogin) {
				Intent intent = new Intent(SchoolReportActivity.this, FenretiaLoginActivity.class);
				if (index == 1) {
					startActivityForResult(intent, 100);
				} else if (index == 2) {
					startActivityForResult(intent, 200);
				}
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_null);
				return;
			}
			
			if (index == 1) {
				mAdapter.setDatas(streSchools);
			} else if (index == 2) {
				mAdapter.setDatas(coreSchools);
			}
		}
		// Exactly one tab view, the one matching index, is marked selected.
		safeTV.setSelected(index == 0);
		streTV.setSelected(index == 1);
		coreTV.setSelected(index == 2);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Each known code resumes its action only if MyApplication.isLogin is now true; if login
		// was abandoned, the previous tab and list remain. Any other request code falls back to
		// the safety tab.
		if (requestCode == 100) {
			if (MyApplication.isLogin) {
				updateNavigation(1);
			}
		} else if (requestCode == 200) {
			if (MyApplication.isLogin) {
				updateNavigation(2);
			}
		} else if (requestCode == 300) {
			if (MyApplication.isLogin) {
				saveReport();
			}
		} else {
			updateNavigation(0);
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// An enter animation of 0 means the screen below appears without one, while this screen
		// slides out to the right.
		overridePendingTransition(0, R.anim.slide_out_right);
		System.gc();
	}
}
