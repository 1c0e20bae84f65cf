/*
 * Shows a two-level program filter, an interest and a major under it, seeded from the filterData
 * list passed in, where entry 0 holds the interest and entry 1 the major. initData reads the
 * interest options from the cache for the country and the majors table from the "majors" asset,
 * then fills interestsType and majorsType and their labels. Tapping either row opens
 * FilterProgramSchoolValueActivity with request 100 or 200, and onActivityResult writes the pick
 * back into those two objects. Pressing OK hands them back under "filterData" in
 * interest-then-major order.
 */
package com.fenretia.www.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fenretia.www.R;
import com.fenretia.www.bean.FilterType;
import com.fenretia.www.framwork.BaseActivity;
import com.fenretia.www.utils.ACache;
import com.fenretia.www.utils.AppConfigUtils;
import com.fenretia.www.utils.FastJSONHelper;
import com.fenretia.www.utils.Tools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 项目筛选
 */
public class FilterProgramSchoolActivity extends BaseActivity {

    private static final String TAG = FilterProgramSchoolActivity.class.getSimpleName();

    private TextView interestsTv, majorsTv;

    /**
     * Majors table from the asset, where each key is an interest code and each value an array of
     * "code#label" strings; it is loaded only in initData when cached interest options exist, and
     * onActivityResult reads it too.
     */
    private JSONObject majors;

    private ACache aCache;

    private String country;

    private List<FilterType> typeList;

    /**
     * Current interest and major selections: type_name holds the filter's name taken from typeList
     * and type_value holds the chosen code, which is what gets returned.
     */
    private FilterType interestsType, majorsType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setTag(TAG);
        setContentView(R.layout.activity_program_filter);
        initView();
        initData();
    }

    @Override
    public void initView() {
        findViewById(R.id.activity_program_filter_cancel).setOnClickListener(this);
        findViewById(R.id.activity_program_filter_ok).setOnClickListener(this);
        findViewById(R.id.activity_program_filter_interests_layout).setOnClickListener(this);
        findViewById(R.id.activity_program_filter_majors_layout).setOnClickListener(this);

        interestsTv = (TextView) findViewById(R.id.activity_program_filter_interests_value);
        majorsTv = (TextView) findViewById(R.id.activity_program_filter_majors_value);
    }

    @Override
    public void initData() {
        country = getIntent().getStringExtra("country");
        // Index 1 is read for the major whenever cached interest options exist, so such a list
        // needs at least two entries.
        typeList = (List<FilterType>) getIntent().getSerializableExtra("filterData");
        List<FilterType> interestsTypes = new ArrayList<FilterType>();
        interestsType = new FilterType();
        majorsType = new FilterType();
        aCache = ACache.get(this);

        if (!Tools.isListEmpty(typeList)) {
            // Interest options are cached as a JSON list under country + "_values_" + the first
            // entry's type_name; without that cache, interestsTypes stays empty and nothing is
            // preselected.
            String cacheInter = aCache.getAsString(country + "_values_" + typeList.get(0).getType_name());
            if (!TextUtils.isEmpty(cacheInter)) {
                interestsTypes = FastJSONHelper.deserializeList(cacheInter, FilterType.class);
            }
            if (!Tools.isListEmpty(interestsTypes)) {
                majors = AppConfigUtils.getJSONFromAsset(getApplicationContext(), "majors");
                // No interest chosen yet, so default to the first cached interest and the first
                // major listed for it.
                if (TextUtils.isEmpty(typeList.get(0).getType_value())) {//兴趣
                    interestsTv.setText(interestsTypes.get(0).getType_value());
                    JSONArray array = majors.getJSONArray(interestsTypes.get(0).getType_name());
                    // Each major entry is "code#label": index 1 of the split is the shown label
                    // and index 0 the stored code, so "7#Finance" shows "Finance" and keeps "7".
                    majorsTv.setText(array.getString(0).split("#")[1]);

                    interestsType.setType_name(typeList.get(0).getType_name());
                    // Interest options keep their code in type_name and their label in type_value,
                    // so the code goes into interestsType's value and the label into the text
                    // view.
                    interestsType.setType_value(interestsTypes.get(0).getType_name());

                    majorsType.setType_name(typeList.get(1).getType_name());
                    majorsType.setType_value(array.getString(0).split("#")[0]);
                } else {
                    for (FilterType interest : interestsTypes) {
                        // Find the cached interest whose code matches the passed-in value; the
                        // loop does not break, so a later duplicate code would win.
                        if (interest.getType_name().equals(typeList.get(0).getType_value())) {
                            interestsTv.setText(interest.getType_value());
                            interestsType.setType_name(typeList.get(0).getType_name());
                            interestsType.setType_value(interest.getType_name());
                            JSONArray jsonArray = majors.getJSONArray(interest.getType_name());

                            if (TextUtils.isEmpty(typeList.get(1).getType_value())) {
                                //默认选中第一个专业
                                majorsTv.setText(jsonArray.getString(0).split("#")[1]);

                                majorsType.setType_name(typeList.get(1).getType_name());
                                majorsType.setType_value(jsonArray.getString(0).split("#")[0]);
                            } else {

                                // Match the passed-in major code against each entry's code; if
                                // none matches, majorsType's fields and the label stay unset.
                                for (int i = 0; i < jsonArray.size(); i++) {
                                    if (jsonArray.getString(i).split("#")[0].equals(typeList.get(1).getType_value())) {
                                        majorsTv.setText(jsonArray.getString(i).split("#")[1]);
                                        majorsType.setType_name(typeList.get(1).getType_name());
                                        majorsType.setType_value(jsonArray.getString(i).split("#")[0]);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null && data.getSerializableExtra("data") != null) {
            // Request 100 returns an interest and 200 returns a major, matching the codes used in
            // onClick; a value screen left with nothing picked changes nothing.
            if (requestCode == 100) {//选择类型

                FilterType filterType = (FilterType) data.getSerializableExtra("data");
                // A different interest means the current major no longer belongs to it, so the
                // major is reset to the first one of the new interest; picking the same interest
                // keeps the major.
                if (!interestsType.getType_value().equals(filterType.getType_name())) {
                    JSONArray array = majors.getJSONArray(filterType.getType_name());
                    majorsType.setType_value(array.getString(0).split("#")[0]);
                    majorsTv.setText(array.getString(0).split("#")[1]);
                }
                interestsType.setType_value(filterType.getType_name());
                interestsTv.setText(filterType.getType_value());

            } else if (requestCode == 200) {//选择给专业
                FilterType filterType = (FilterType) data.getSerializableExtra("data");
                majorsType.setType_value(filterType.getType_name());
                majorsTv.setText(filterType.getType_value());
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.activity_program_filter_cancel://取消
                onBackPressed();
                break;

            case R.id.activity_program_filter_ok://确定
                Intent intent = new Intent();
                // Once the interest is filled, the passed-in list is cleared and refilled in place,
                // so the result keeps the interest-then-major order; else it goes back as it came.
                if (interestsType.getType_name() != null) {
                    typeList.clear();
                    typeList.add(interestsType);
                    typeList.add(majorsType);
                }
                intent.putExtra("filterData", (Serializable) typeList);
                setResult(RESULT_OK, intent);
                onBackPressed();
                break;

            case R.id.activity_program_filter_interests_layout://兴趣

                // The interest screen uses the filter's name as key to find its cached options,
                // and the current code as the one to highlight.
                openActivity("interests", interestsType.getType_name(), interestsType.getType_value(), 100);
                break;

            case R.id.activity_program_filter_majors_layout://专业

                // The major screen uses the current interest code as key into the majors table, so
                // a changed interest lists its own majors.
                openActivity("majors", interestsType.getType_value(), majorsType.getType_value(), 200);
                break;

        }
    }

    private void openActivity(String type, String key, String selectkey, int requestCode) {
        // These extras are the ones FilterProgramSchoolValueActivity reads in initData; the
        // request code picks the branch in onActivityResult.
        Intent intent = new Intent(FilterProgramSchoolActivity.this, FilterProgramSchoolValueActivity.class);
        intent.putExtra("country", country);
        intent.putExtra("type", type);
        intent.putExtra("key", key);
        intent.putExtra("selectkey", selectkey);
        startActivityForResult(intent, requestCode);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        System.gc();
        overridePendingTransition(0, R.anim.slide_out_right);
    }
}
