/*
 * Posts the scores chosen on the previous screen to the admission-odds service and shows the
 * result. A label and a star rating appear in a list header, followed by the recommended schools.
 * initData starts the request once the list, adapter and progress dialog exist. The request
 * callback fills the header and the same schoolList the adapter was built with. Tapping a school
 * opens its details, and back returns with a slide animation.
 */
package com.fenretia.www.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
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
import com.fenretia.www.view.CustomProgressDialog;

import java.util.ArrayList;
import java.util.List;

public class CalculateValuesActivity extends BaseActivity {
    private static String TAG = CalculateValuesActivity.class.getSimpleName();

    private ListView mListView;
    private SchoolListAdapter mAdapter;
    private TextView lable;
    private RatingBar ratingBar;
    /**
     * Shared with mAdapter from creation; the request callback appends to it and hands it back to
     * the adapter.
     */
    private List<School> schoolList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setTag(TAG);
        setContentView(R.layout.activity_calculate_values);
        initView();
        initData();
    }

    @Override
    public void initView() {
        View topBarView = findViewById(R.id.activity_calculate_values_top_bar_layout);
        leftIv = (ImageView)topBarView.findViewById(R.id.home_bar_left_iv);
        middleTv = (TextView)topBarView.findViewById(R.id.home_bar_middle_tv);
        mListView = (ListView)findViewById(R.id.activity_calculate_values_listview);
        View headerView = View.inflate(this, R.layout.calculate_values_header_layout, null);
        ratingBar = (RatingBar)headerView.findViewById(R.id.calculate_values_header_bar);
        lable = (TextView)headerView.findViewById(R.id.calculate_values_header_label);
        // Added before setAdapter, which older ListView versions require for header views.
        mListView.addHeaderView(headerView);
        leftIv.setVisibility(View.VISIBLE);
        leftIv.setOnClickListener(this);
    }

    @Override
    public void initData() {
        schoolList = new ArrayList<School>();
        progressDialog = new CustomProgressDialog(this, null);
        progressDialog.setCanceledOnTouchOutside(false);
        // The adapter starts with an empty list, so rows appear only after the request succeeds.
        mAdapter = new SchoolListAdapter(this, schoolList, R.layout.school_item, false, 0);
        mListView.setAdapter(mAdapter);
        Intent intent = getIntent();
        middleTv.setText(intent.getStringExtra("name"));
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 is the header, which was added without data. getItemAtPosition
                // returns null for it, so the null check ignores taps on the header.
                School school = (School)adapterView.getItemAtPosition(i);
                if (school != null){
                    Intent mIntent = new Intent(CalculateValuesActivity.this,SchoolDetailsActivity.class);
                    // The School goes into the intent as an extra, so it must be Serializable or
                    // Parcelable.
                    mIntent.putExtra("school",school);
                    startActivity(mIntent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_null);
                }
            }
        });

        // Each extra from the previous screen becomes a data[...] form field, and a fixed
        // utm_source of "android" is added.
        RequestParams params = new RequestParams();
        params.addBodyParameter("data[nid]",intent.getStringExtra("nid"));
        params.addBodyParameter("data[class_rank]",intent.getStringExtra("class_rank"));
        params.addBodyParameter("data[gpa]",intent.getStringExtra("gpa"));
        params.addBodyParameter("data[sat]",intent.getStringExtra("sat"));
        params.addBodyParameter("data[ielts]",intent.getStringExtra("ielts"));
        params.addBodyParameter("data[toefl]",intent.getStringExtra("toefl"));
        params.addBodyParameter("data[utm_source]","android");
        HttpHelp.send("http://www.school-odds.example/app/v3/school/school_admission_odds",params,new RequestCallBack<String>(){
            @Override
            public void onStart() {
                super.onStart();
                // The dialog is shown when the request starts and hidden in both the success and
                // the failure callback.
                showProgressDialog(true);
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                showProgressDialog(false);
                JSONObject jsonObject = FastJSONHelper.parseObject(responseInfo.result);
                int success = jsonObject.getIntValue("success");
                // Only a success value of 1 fills the screen; any other value leaves the header
                // and the list empty.
                if (1 == success){
                    JSONObject contents = jsonObject.getJSONObject("contents");
                    lable.setText(contents.getString("label"));
                    int tag = contents.getIntValue("tag");
                    // The integer tag is used as the star count, so a tag of 3 gives a rating of
                    // 3.0.
                    ratingBar.setRating(Float.valueOf(tag + ""));
                    JSONArray schools = contents.getJSONArray("recommend_schools");
                    for (int i=0;i<schools.size();i++){
                        JSONObject ob = schools.getJSONObject(i);
                        // Each array entry holds its school as a JSON string under the "school"
                        // key, and that string is deserialized into a School.
                        schoolList.add(FastJSONHelper.deserialize(ob.getString("school"), School.class));
                    }
                    mAdapter.setDatas(schoolList);
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                showProgressDialog(false);
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.home_bar_left_iv:
                onBackPressed();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The revealed screen slides in from the left while this one slides out to the right.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        System.gc();
    }

}
