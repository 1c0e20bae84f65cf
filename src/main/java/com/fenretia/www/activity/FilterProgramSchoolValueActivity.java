/*
 * Lists the options for one level of the program filter and returns the chosen one to
 * FilterProgramSchoolActivity. For "interests" the options come from the cache keyed by country
 * and key; for "majors" they are split out of the "majors" asset array under key. The entry whose
 * code equals selectkey is highlighted and taken as the current choice, row taps replace it, and
 * every exit goes through onBackPressed, which returns it under "data".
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

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fenretia.www.R;
import com.fenretia.www.adapter.FilterSchoolValueAdapter;
import com.fenretia.www.bean.FilterType;
import com.fenretia.www.framwork.BaseActivity;
import com.fenretia.www.utils.ACache;
import com.fenretia.www.utils.AppConfigUtils;
import com.fenretia.www.utils.FastJSONHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 筛选项目专业及类型
 */
public class FilterProgramSchoolValueActivity extends BaseActivity {

    private static final String TAG = FilterProgramSchoolValueActivity.class.getSimpleName();

    private TextView mTextView;

    private ListView mListView;

    private FilterSchoolValueAdapter mAdapter;

    /**
     * Current choice; stays null when nothing matches selectkey and no row is tapped, and is
     * returned as it is.
     */
    private FilterType filterType;

    private ACache aCache;

    private List<FilterType> filterTypes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setTag(TAG);
        setContentView(R.layout.activity_program_filter_school_value);
        initView();
        initData();
    }

    @Override
    public void initView() {
        mTextView = (TextView) findViewById(R.id.activity_program_filter_value_title);
        findViewById(R.id.activity_program_filter_value_back).setOnClickListener(this);
        findViewById(R.id.activity_program_filter_value_btnOk).setOnClickListener(this);

        mListView = (ListView) findViewById(R.id.activity_program_filter_value_listview);
    }

    @Override
    public void initData() {
        String country = getIntent().getStringExtra("country");
        String type = getIntent().getStringExtra("type");
        String key = getIntent().getStringExtra("key");
        String selectkey = getIntent().getStringExtra("selectkey");
        // Starts empty so an unknown type or an empty cache still gives the adapter a list to
        // show.
        filterTypes = new ArrayList<FilterType>();
        aCache = ACache.get(this);

        if ("interests".equals(type)) {
            mTextView.setText("专业方向");
            String cacheFile = aCache.getAsString(country + "_values_" + key);
            if (!TextUtils.isEmpty(cacheFile)) {
                filterTypes = FastJSONHelper.deserializeList(cacheFile, FilterType.class);
            }
        } else if ("majors".equals(type)) {
            mTextView.setText("具体专业");
            //获取文件内容
            JSONObject majors = AppConfigUtils.getJSONFromAsset(getApplicationContext(), "majors");
            JSONArray jsonArray = majors.getJSONArray(key);
            for (int i = 0; i < jsonArray.size(); i++) {
                String string = jsonArray.getString(i);
                FilterType filterType = new FilterType();
                // Split "code#label" into the code as type_name and the label as type_value, the
                // same fields the interest options use, so the caller reads both kinds of pick the
                // same way.
                filterType.setType_name(string.split("#")[0]);
                filterType.setType_value(string.split("#")[1]);
                filterTypes.add(filterType);
            }
        }

        mAdapter = new FilterSchoolValueAdapter(this, filterTypes, R.layout.filter_school_value_item);
        mListView.setAdapter(mAdapter);
        mListView.setDivider(new ColorDrawable(getResources().getColor(R.color.color_DFDFDF)));
        mListView.setDividerHeight(1);

        // No break: if several entries share the code, the last one is highlighted and chosen.
        for (int i = 0; i < filterTypes.size(); i++) {
            if (filterTypes.get(i).getType_name().equals(selectkey)) {
                mAdapter.setSelectIndex(i);
                filterType = filterTypes.get(i);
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
            // Back and OK share one path, so leaving either way returns the current choice.
            case R.id.activity_program_filter_value_back://返回
            case R.id.activity_program_filter_value_btnOk://确定
                onBackPressed();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // RESULT_OK is set even on a plain back; the caller checks for a null "data" extra instead
        // of the result code.
        Intent intent = new Intent();
        intent.putExtra("data", filterType);
        setResult(RESULT_OK, intent);
        super.onBackPressed();
        overridePendingTransition(0, R.anim.slide_out_right);
        System.gc();
    }
}
