/*
 * Shows the cached options for one school filter field and returns the picked option to
 * FilterSchoolActivity. The options come from the cache under country + "_values_" + key, the one
 * whose code equals value is highlighted, and every exit goes through onBackPressed, which returns
 * the tapped option under "value".
 */
package com.fenretia.www.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.fenretia.www.R;
import com.fenretia.www.adapter.FilterSchoolValueAdapter;
import com.fenretia.www.bean.FilterType;
import com.fenretia.www.framwork.BaseActivity;
import com.fenretia.www.utils.ACache;

import java.util.List;

/**
 * 筛选项目选择
 */
public class FilterSchoolValueActivity extends BaseActivity {

    private static final String TAG = FilterSchoolValueActivity.class.getSimpleName();

    private ACache aCache;

    private TextView mTextView;

    private ListView mListView;

    private List<FilterType> filterTypes;

    private FilterSchoolValueAdapter mAdapter;

    /**
     * Set only by a row tap; the preselected entry is highlighted but not stored here, so leaving
     * without a tap returns null.
     */
    private FilterType filterType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setTag(TAG);
        setContentView(R.layout.activity_filter_school_value);
        initView();
        initData();
    }

    @Override
    public void initView() {
        mTextView = (TextView) findViewById(R.id.activity_filter_value_title);
        findViewById(R.id.activity_filter_value_back).setOnClickListener(this);
        findViewById(R.id.activity_filter_value_btnOk).setOnClickListener(this);

        mListView = (ListView) findViewById(R.id.activity_filter_value_listview);
    }

    @Override
    public void initData() {
        aCache = ACache.get(this);
        String country = getIntent().getStringExtra("country");
        String key = getIntent().getStringExtra("key");
        String title = getIntent().getStringExtra("title");
        String value = getIntent().getStringExtra("value");

        mTextView.setText(title);
        String cacheValue = aCache.getAsString(country + "_values_" + key);
        // With no cached options the list gets no adapter and shows no rows, so the click listener
        // below has nothing to fire on.
        if (!TextUtils.isEmpty(cacheValue)) {
            filterTypes = JSON.parseArray(cacheValue, FilterType.class);
            mAdapter = new FilterSchoolValueAdapter(getApplicationContext(), filterTypes, R.layout.filter_school_value_item);
            mListView.setAdapter(mAdapter);
            mListView.setDivider(new ColorDrawable(getResources().getColor(R.color.color_DFDFDF)));
            mListView.setDividerHeight(1);
            for (int i = 0; i < filterTypes.size(); i++) {
                // No break: if codes repeat, the last match is highlighted.
                if (filterTypes.get(i).getType_name().equals(value)) {
                    mAdapter.setSelectIndex(i);
                }
            }
        }
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                filterType = filterTypes.get(position);
                mAdapter.setSelectIndex(position);
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_filter_value_back://返回
            case R.id.activity_filter_value_btnOk://确定
                onBackPressed();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        // RESULT_OK is sent on every exit; FilterSchoolActivity tells a real pick apart by a
        // non-null "value".
        intent.putExtra("value", filterType);
        setResult(RESULT_OK, intent);
        super.onBackPressed();
        overridePendingTransition(0, R.anim.slide_out_right);
        System.gc();
    }
}
