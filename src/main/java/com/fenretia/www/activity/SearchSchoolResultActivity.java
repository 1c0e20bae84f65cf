/*
 * Shows the schools whose names match the term passed in the "name" extra, fetched from the server
 * and listed with SchoolListAdapter. initData sets up the list and its tap handler, titles the bar
 * with the term and, only when the network is available, calls loadData. loadData shows the
 * progress dialog while posting the term and fills the list on a success reply. Tapping a school
 * opens its detail screen, and going back always reports RESULT_OK so the search screen reloads
 * its history.
 */
package com.fenretia.www.activity;

import android.content.Intent;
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

/**
 * 搜索学校结果activity
 */
public class SearchSchoolResultActivity extends BaseActivity {
    private static final String TAG = SearchSchoolResultActivity.class.getSimpleName();
    private ListView mListView;
    private SchoolListAdapter mAdapter;
    private List<School> schoolList;
    private CustomProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setTag(TAG);
        setContentView(R.layout.activity_search_school_result);
        initView();
        initData();
    }

    @Override
    public void initView() {
        View topBar = findViewById(R.id.activity_search_school_result_topbar);
        leftIv = (ImageView) topBar.findViewById(R.id.home_bar_left_iv);
        middleTv = (TextView) topBar.findViewById(R.id.home_bar_middle_tv);
        mListView = (ListView) findViewById(R.id.activity_search_school_result_listview);
        leftIv.setVisibility(View.VISIBLE);
        leftIv.setOnClickListener(this);
    }

    @Override
    public void initData() {
        schoolList = new ArrayList<>();
        mAdapter = new SchoolListAdapter(this, schoolList, R.layout.school_item, false, 0);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter hands back School objects, so the cast matches what loadData puts in
                // schoolList.
                School school = (School) parent.getItemAtPosition(position);
                Intent mIntent = new Intent(SearchSchoolResultActivity.this, SchoolDetailsActivity.class);
                // Passing the object as an extra requires School to be Serializable or Parcelable.
                mIntent.putExtra("school", school);
                startActivity(mIntent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_null);
            }
        });
        progressDialog = new CustomProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        // The same term is the bar title and the request field.
        String name = getIntent().getStringExtra("name");
        middleTv.setText(name);
        // Without a network no request is made and no message is shown, so the list simply stays
        // empty.
        if (NetUtils.isNetworkAvailable(this)) {
            loadData(name);
        }
    }

    public void loadData(final String name) {
        RequestParams params = new RequestParams();
        params.addBodyParameter("data[name]", name);
        HttpHelp.send("http://www.study-abroad.example/app/v3/school/search_by_name", params, new RequestCallBack<String>() {
            @Override
            public void onStart() {
                super.onStart();
                if (progressDialog != null) {
                    progressDialog.show();
                }
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                //每次拉取最新信息之前先清空list
                schoolList.clear();
                // The dialog is dismissed only if showing, so a reply arriving after it was closed
                // does nothing here.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                JSONObject jsonObject = FastJSONHelper.parseObject(responseInfo.result);
                int success = jsonObject.getIntValue("success");
                // Items are added only when "success" is 1.
                if (1 == success) {
                    JSONArray contents = jsonObject.getJSONArray("contents");
                    for (int i = 0; i < contents.size(); i++) {
                        JSONObject tmp = contents.getJSONObject(i);
                        // Each array entry wraps the school under a "school" key; it is read as a
                        // JSON string and deserialized on its own.
                        String school = tmp.getString("school");
                        //学校列表
                        School aSchool = FastJSONHelper.deserialize(school, School.class);
                        schoolList.add(aSchool);
                    }
                    mAdapter.setDatas(schoolList);
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.home_bar_left_iv:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed finishes the activity, since a result set
        // after finishing would not reach SearchSchoolActivity.
        setResult(RESULT_OK, null);
        super.onBackPressed();
        overridePendingTransition(0, R.anim.slide_out_right);
        System.gc();
    }
}
