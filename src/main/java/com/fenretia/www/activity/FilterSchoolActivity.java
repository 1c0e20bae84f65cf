/*
 * Lists the school filter fields passed in as filterData and lets the user set each one. The
 * "filter_field" asset maps a field's type_name to its title. Tapping a row records its position
 * and opens FilterSchoolValueActivity with request 100; the returned option is written back at
 * that position, and OK returns mTypes under "filterData" while cancel sets no result.
 */
package com.fenretia.www.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.fenretia.www.R;
import com.fenretia.www.adapter.FilterSchoolAdapter;
import com.fenretia.www.bean.FilterType;
import com.fenretia.www.framwork.BaseActivity;
import com.fenretia.www.utils.AppConfigUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 筛选学校
 */
public class FilterSchoolActivity extends BaseActivity {

    private static final String TAG = FilterSchoolActivity.class.getSimpleName();

    private ListView mListView;

    /**
     * Titles of the filter fields, keyed by type_name.
     */
    private JSONObject jsonObject;

    private List<FilterType> typeList;

    private FilterSchoolAdapter mAdapter;

    private String country;

    /**
     * Index of the last tapped row, used in onActivityResult to know which field the returned
     * option belongs to.
     */
    private int mPosition;

    private List<FilterType> mTypes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setTag(TAG);
        setContentView(R.layout.activity_filter);
        initView();
        initData();
    }

    @Override
    public void initView() {
        findViewById(R.id.activity_filter_btnOk).setOnClickListener(this);
        findViewById(R.id.activity_filter_btnCancel).setOnClickListener(this);
        mListView = (ListView) findViewById(R.id.activity_filter_listview);
    }

    @Override
    public void initData() {
        jsonObject = AppConfigUtils.getJSONFromAsset(getApplicationContext(), "filter_field");
        country = getIntent().getStringExtra("country");
        typeList = (List<FilterType>) getIntent().getSerializableExtra("filterData");
        mAdapter = new FilterSchoolAdapter(this, typeList, R.layout.filter_school_type_item, country);
        mListView.setAdapter(mAdapter);
        // mTypes holds the same FilterType objects as typeList, in the same order, so index
        // mPosition names one field in both.
        mTypes = new ArrayList<FilterType>();
        for (int i = 0; i < typeList.size(); i++) {
            mTypes.add(typeList.get(i));
        }
        mListView.setDivider(new ColorDrawable(getResources().getColor(R.color.color_DFDFDF)));
        mListView.setDividerHeight(1);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mPosition = position;
                FilterType bean = (FilterType) parent.getItemAtPosition(position);
                Intent intent = new Intent(getApplicationContext(), FilterSchoolValueActivity.class);
                intent.putExtra("country", country);
                intent.putExtra("key", bean.getType_name());
                // The field's current value goes along so the option screen can highlight it.
                intent.putExtra("title", jsonObject.getString(bean.getType_name()));
                intent.putExtra("value", bean.getType_value());
                startActivityForResult(intent, 100);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_null);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Leaving the option screen without tapping a row sends a null "value", so the field is
        // left as it was.
        if (requestCode == 100 && data != null) {
            FilterType bean = (FilterType) data.getSerializableExtra("value");
            if (bean != null) {
                FilterType temp = typeList.get(mPosition);
                temp.setType_value(bean.getType_value());
                mAdapter.setDatas(typeList);
                mTypes.get(mPosition).setType_value(bean.getType_name());
            }
        }

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.activity_filter_btnOk://点击完成

                Intent intent = new Intent();
                intent.putExtra("filterData", (Serializable) mTypes);
                setResult(RESULT_OK, intent);
                onBackPressed();
                break;

            // Cancel sets no result, so the caller gets the default canceled result code and no
            // data.
            case R.id.activity_filter_btnCancel://点击取消
                onBackPressed();
                break;
        }

    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        System.gc();
        overridePendingTransition(0, R.anim.slide_out_right);
    }
}
