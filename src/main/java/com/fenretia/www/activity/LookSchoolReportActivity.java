/*
 * Loads one report's recommended schools from the backend and shows them in a single list split
 * into three tabs. initView finds the tab views and the list. initData then posts the report id,
 * parses the response into three School lists and shows the safety group first. Tab clicks call
 * updateNavigation, which swaps the adapter's data and marks the chosen tab; tapping a row opens
 * that school's detail screen.
 */
package com.fenretia.www.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.fenretia.www.R;
import com.fenretia.www.adapter.SchoolListAdapter;
import com.fenretia.www.bean.School;
import com.fenretia.www.framwork.BaseActivity;
import com.fenretia.www.utils.FastJSONHelper;
import com.fenretia.www.utils.HttpHelp;
import com.fenretia.www.utils.NetUtils;
import com.fenretia.www.view.CustomProgressDialog;

import java.util.ArrayList;
import java.util.List;

// 报告详情：查看报告中的推荐学校
public class LookSchoolReportActivity extends BaseActivity {

    private static final String TAG = LookSchoolReportActivity.class.getSimpleName();

    private TextView safeTV;
    private TextView streTV;
    private TextView coreTV;

    private ListView mListView;

    /**
     * These three groups are filled from one response, and the list shows only one of them at a
     * time.
     */
    private List<School> safeSchools;
    private List<School> streSchools;
    private List<School> coreSchools;

    /**
     * One adapter is shared by all three tabs; updateNavigation changes the list it displays.
     */
    private SchoolListAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setTag(TAG);
        setContentView(R.layout.activity_look_school_report);

        // initView must come first, because initData sets the adapter and the click listener on
        // the mListView found there.
        initView();
        initData();
    }

    @Override
    public void initView() {
        View topBar = findViewById(R.id.activity_look_school_report_top_bar);
        leftIv = (ImageView) topBar.findViewById(R.id.home_bar_left_iv);
        middleTv = (TextView) topBar.findViewById(R.id.home_bar_middle_tv);

        safeTV = (TextView) findViewById(R.id.activity_look_school_report_safe);
        streTV = (TextView) findViewById(R.id.activity_look_school_report_stre);
        coreTV = (TextView) findViewById(R.id.activity_look_school_report_core);
        mListView = (ListView) findViewById(R.id.activity_look_school_report_listview);

        leftIv.setVisibility(View.VISIBLE);
        leftIv.setOnClickListener(this);
        safeTV.setOnClickListener(this);
        streTV.setOnClickListener(this);
        coreTV.setOnClickListener(this);

        middleTv.setText("报告详情");
    }

    @Override
    public void initData() {
        // The report id comes from the starting intent and is sent as the form field
        // data[report_id].
        String reportId = getIntent().getStringExtra("report_id");
        RequestParams params = new RequestParams();
        params.addBodyParameter("data[report_id]", reportId);
        coreSchools = new ArrayList<School>();
        safeSchools = new ArrayList<School>();
        streSchools = new ArrayList<School>();

        progressDialog = new CustomProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);

        // The adapter starts with the still-empty safety list, so the list is blank until a
        // successful response arrives.
        mAdapter = new SchoolListAdapter(this, safeSchools, R.layout.school_item, false, 0);

        mListView.setAdapter(mAdapter);
        mListView.setDivider(new ColorDrawable(getResources().getColor(R.color.color_F6F6F6)));
        mListView.setDividerHeight(1);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped item is read back from the adapter and handed to the detail screen
                // whole, as the "school" extra.
                School school = (School) parent.getItemAtPosition(position);
                if (school != null) {
                    Intent intent = new Intent(LookSchoolReportActivity.this, SchoolDetailsActivity.class);
                    intent.putExtra("school", school);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_null);
                }
            }
        });

        // The request is sent only when a network is available. Without one, nothing loads and no
        // message is shown.
        if (NetUtils.isNetworkAvailable(getApplicationContext())) {
            HttpHelp.send("http://www.app-backend.example/app/v3/report/load", params,
                    new RequestCallBack<String>() {

                        @Override
                        public void onStart() {
                            super.onStart();
                            // The progress dialog opens when the request starts and is closed in
                            // both onSuccess and onFailure.
                            showProgressDialog(true);
                        }

                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            showProgressDialog(false);
                            JSONObject jsonObject = FastJSONHelper.parseObject(responseInfo.result);
                            // The lists are filled only when success equals 1. The data is read
                            // from contents, then report, then the arrays core, safety and
                            // stretch. In each element, the "school" field is a JSON string that
                            // is deserialized into a School.
                            if (1 == jsonObject.getIntValue("success")) {
                                jsonObject = jsonObject.getJSONObject("contents");
                                jsonObject = jsonObject.getJSONObject("report");
                                JSONArray jsonArray = jsonObject.getJSONArray("core");
                                for (int i = 0; i < jsonArray.size(); i++) {
                                    String school = jsonArray.getJSONObject(i).getString("school");
                                    School entity = FastJSONHelper.deserialize(school, School.class);
                                    coreSchools.add(entity);
                                }
                                jsonArray = jsonObject.getJSONArray("safety");
                                for (int i = 0; i < jsonArray.size(); i++) {
                                    String school = jsonArray.getJSONObject(i).getString("school");
                                    School entity = FastJSONHelper.deserialize(school, School.class);
                                    safeSchools.add(entity);
                                }
                                jsonArray = jsonObject.getJSONArray("stretch");
                                for (int i = 0; i < jsonArray.size(); i++) {
                                    String school = jsonArray.getJSONObject(i).getString("school");
                                    School entity = FastJSONHelper.deserialize(school, School.class);
                                    streSchools.add(entity);
                                }
                                // Runs after all three lists are filled. It gives the filled
                                // safety list to the adapter and marks the safety tab.
                                updateNavigation(0);
                            }
                        }

                        @Override
                        public void onFailure(HttpException error, String msg) {
                            // On failure only the dialog is closed; all three lists stay empty.
                            LookSchoolReportActivity.this.showProgressDialog(false);
                        }
                    });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_look_school_report_safe:
                updateNavigation(0);
                break;

            case R.id.activity_look_school_report_stre:
                updateNavigation(1);
                break;

            case R.id.activity_look_school_report_core:
                updateNavigation(2);
                break;

            case R.id.home_bar_left_iv:

                onBackPressed();
                break;

        }

    }

    /**
     * Index 0 is safety, 1 is stretch and 2 is core. This is a different order from the one the
     * response is parsed in. Any other index leaves the data unchanged and unselects all three
     * tabs.
     */
    private void updateNavigation(int index) {

        if (index == 0) {
            mAdapter.setDatas(safeSchools);
        } else if (index == 1) {
            mAdapter.setDatas(streSchools);
        } else if (index == 2) {
            mAdapter.setDatas(coreSchools);
        }

        safeTV.setSelected(index == 0);
        streTV.setSelected(index == 1);
        coreTV.setSelected(index == 2);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        System.gc();
    }

}
