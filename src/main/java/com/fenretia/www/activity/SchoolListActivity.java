/*
 * Shows a paged list of schools for one category, read from the "country" intent extra, and lets
 * the user narrow it with filters. initData sets the title and adapter for the category. It shows
 * any cached first page at once and, when online, calls onRefresh and loads the filter keys unless
 * they are already cached. onRefresh posts the current page plus every entry of filterTypes. A
 * successful reply either replaces the shared schoolList and its cache (refresh) or appends to it
 * (load-more), then advances page. The filter screen returns a new filterTypes through
 * onActivityResult, which shows the dialog and refreshes from page 0.
 */
package com.fenretia.www.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.fenretia.www.R;
import com.fenretia.www.adapter.ProgramSchoolAdapter;
import com.fenretia.www.adapter.SchoolListAdapter;
import com.fenretia.www.bean.FilterType;
import com.fenretia.www.bean.Program;
import com.fenretia.www.bean.School;
import com.fenretia.www.framwork.RefreshBaseActivity;
import com.fenretia.www.utils.ACache;
import com.fenretia.www.utils.AppConfigUtils;
import com.fenretia.www.utils.FastJSONHelper;
import com.fenretia.www.utils.HttpHelp;
import com.fenretia.www.utils.NetUtils;
import com.fenretia.www.utils.Tools;
import com.fenretia.www.view.CustomProgressDialog;
import com.fenretia.www.view.FenretiaDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 各国大学、高中或专业院校列表显示
 */
public class SchoolListActivity extends RefreshBaseActivity {

    private static final String TAG = SchoolListActivity.class.getSimpleName();

    /**
     * Category key such as "us", "hs", "program", "uk", "ca", "au" or "jp"; it also builds the
     * cache keys and is sent as data[country].
     */
    private String country;
    /**
     * Only one of the two adapters is created: programSchoolAdapter for "program", mAdapter for
     * every other category, so the other stays null and each use checks country first.
     */
    private SchoolListAdapter mAdapter;
    private ProgramSchoolAdapter programSchoolAdapter;

    private ACache aCache;
    private RequestParams params;
    /**
     * Each entry's name and value are sent as a data[filter][name]=value body field; the list is
     * filled by loadFileterType or the cache, and replaced wholesale by the filter screen's
     * result.
     */
    private List<FilterType> filterTypes;
    /**
     * The same list instance is handed to the adapter, cleared on a refresh and appended to on
     * load-more.
     */
    private List<School> schoolList;
    /**
     * Loaded lazily from the "majors" asset the first time a filter result arrives for "program",
     * then reused.
     */
    private JSONObject majors;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setTag(TAG);
        setContentView(R.layout.activity_school_list);
        // initView runs first because initData attaches adapters to mListView.
        initView();
        initData();
    }

    @Override
    public void initView() {
        initRefreshLayout(R.id.activity_school_list_srfl,
                R.id.activity_school_list_listview,
                R.id.activity_school_list_top_bar_layout);
    }

    @Override
    public void initData() {
        setRightText("筛选");

        country = getIntent().getStringExtra("country");

        // An unrecognised category leaves the middle title unset but still loads and caches under
        // its own key.
        if ("us".equals(country)) {//美国大学列表
            setMiddleText("美国大学");
        } else if ("hs".equals(country)) {//美国高中列表
            setMiddleText("美国高中");
        } else if ("program".equals(country)) {//会计
            setMiddleText("会计学");
            setRightText("其他专业");
        } else if ("uk".equals(country)) {//英国大学
            setMiddleText("英国大学");
        } else if ("ca".equals(country)) {//加拿大大学
            setMiddleText("加拿大大学");
        } else if ("au".equals(country)) {//澳洲大学
            setMiddleText("澳洲大学");
        } else if ("jp".equals(country)) {//日本
            setMiddleText("日本大学");
        }

        // Paging starts at 0; onRefresh increments it after each successful page.
        page = 0;

        params = new RequestParams();
        filterTypes = new ArrayList<>();
        schoolList = new ArrayList<>();
        aCache = ACache.get(this);

        //获取缓存数据
        String schools = aCache.getAsString("school_list_" + country);
        if (!TextUtils.isEmpty(schools)) {
            schoolList = com.alibaba.fastjson.JSON.parseArray(schools, School.class);
        } else {
            progressDialog = new CustomProgressDialog(this);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        //设置adapter
        if ("program".equals(country)) {
            programSchoolAdapter = new ProgramSchoolAdapter(schoolList, this);
            mListView.setAdapter(programSchoolAdapter);
        } else {
            //根据不同国家决定item里条目多少
            if ("us".equals(country) || "uk".equals(country) || "ca".equals(country)) {
                mAdapter = new SchoolListAdapter(this, schoolList, R.layout.school_item, true, 1);
            } else if ("au".equals(country)) {
                mAdapter = new SchoolListAdapter(this, schoolList, R.layout.school_item, true, 2);
            } else {
                mAdapter = new SchoolListAdapter(this, schoolList, R.layout.school_item, false, 0);
            }
            mListView.setAdapter(mAdapter);
        }

        //获取筛选条件
        String country_filterTypes = aCache.getAsString("country_filter_key_" + country);
        // Offline, nothing is requested: the dialog is closed and only cached schools, if any, are
        // shown.
        if (NetUtils.isNetworkAvailable(getApplicationContext())) {//有网络
            //加载数据
            onRefresh();

            if (TextUtils.isEmpty(country_filterTypes)) {
                loadFileterType();
            } else {
                filterTypes = FastJSONHelper.deserializeList(country_filterTypes, FilterType.class);
            }
        } else {
            closeProgressDialog();
        }
    }

    @Override
    public void onRefresh() {
        // Offline, the footer is hidden and a toast shown; page and the list stay as they were.
        if (!NetUtils.isNetworkAvailable(getApplicationContext())) {
            showFootView(false);
            Toast.makeText(getApplicationContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
            return;
        }

        //加载数据
        if(isRefresh){
            page = 0;
        }

        // addBodyParameter appends, so each refresh and each filter pass starts a fresh params and
        // sends these fields once.
        params = new RequestParams();
        params.addBodyParameter("data[country]", country);
        params.addBodyParameter("data[page]", "" + page);
        params.addBodyParameter("data[all]", "true");

        // Example: an entry named "a" with value "" adds the field data[filter][a] with an empty
        // value.
        for (int i = 0; i < filterTypes.size(); i++) {
            params.addBodyParameter("data[filter][" + filterTypes.get(i).getType_name() + "]", filterTypes.get(i).getType_value());
        }

        HttpHelp.send("http://api.campusguide.example/app/v3/school/search_by_input", params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                showFootView(false);
                JSONObject jsonObject = com.alibaba.fastjson.JSON.parseObject(responseInfo.result);
                // A response with no "success" field reads as 0 and counts as a failure.
                int success = jsonObject.getIntValue("success");
                if (success == 1) {
                    List<School> schools = new ArrayList<>();
                    School school;
                    String schoolS;
                    // Each element holds a "school" object, which is turned back into a string and
                    // deserialized into School.
                    JSONArray contents = jsonObject.getJSONArray("contents");
                    JSONObject info;
                    if ("program".equals(SchoolListActivity.this.country)) {
                        for (int i = 0; i < contents.size(); i++) {
                            info = contents.getJSONObject(i);
                            schoolS = info.getString("school");
                            school = FastJSONHelper.deserialize(schoolS, School.class);

                            // The "program" category additionally reads the school's
                            // school_program array into its program list.
                            JSONObject schoolObject = info.getJSONObject("school");
                            JSONArray school_program = schoolObject.getJSONArray("school_program");
                            List<Program> programs = new ArrayList<>();
                            Program program;
                            for (int j = 0; j < school_program.size(); j++) {
                                // Items are expected as "id#name"; e.g. "7#X" yields id "7" and
                                // name "X".
                                String[] strings = school_program.getString(j).split("#");
                                program = new Program();

                                program.setId(strings[0]);
                                program.setName(strings[1]);

                                programs.add(program);
                            }

                            // Programs are attached only when deserialization produced a school.
                            if (school != null)
                                school.setPrograms(programs);

                            schools.add(school);
                        }
                    } else {
                        for (int i = 0; i < contents.size(); i++) {
                            info = contents.getJSONObject(i);
                            schoolS = info.getString("school");
                            school = FastJSONHelper.deserialize(schoolS, School.class);

                            schools.add(school);
                        }
                    }

                    //设置是否还需要继续加载
                    isLoadMore = !Tools.isListEmpty(schools) && schools.size() == 20;

                    // On a refresh the old rows are dropped and only this first page is cached;
                    // appended pages are never cached.
                    if(isRefresh){
                        schoolList.clear();

                        //缓存数据
                        String serialize = FastJSONHelper.serialize(schools);
                        aCache.put("school_list_" + country, serialize);
                    }

                    // The "no results" dialog appears only when this page is empty and nothing is
                    // already shown; after a refresh clear that means the query matched nothing.
                    if (Tools.isListEmpty(schools) && Tools.isListEmpty(schoolList)) {
                        new FenretiaDialog.Builder().create(SchoolListActivity.this)
                                .setTitle("提示")
                                .setMessage("暂无筛选结果!", Gravity.CENTER)
                                .setNegativeButton("Yes", null)
                                .show();
                    }

                    schoolList.addAll(schools);

                    if ("program".equals(country)) {
                        programSchoolAdapter.setDatas(schoolList);
                    } else {
                        mAdapter.setDatas(schoolList);
                    }

                    // Advances only on success; after page 0 loads, page becomes 1, so the next
                    // load-more asks for page 1.
                    page++;
                }

                // Reset to true after every successful HTTP reply, whether or not the success flag
                // was 1; onFailure leaves it unchanged.
                isRefresh = true;
            }

            @Override
            public void onFailure(HttpException e, String s) {
                // A transport failure keeps the list, page and isRefresh unchanged.
                showFootView(false);
                Toast.makeText(getApplicationContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d("TestData", "##" + position);
        // Rows of the "program" category do not open a detail screen.
        if (!"program".equals(country)) {
            School school = (School) parent.getItemAtPosition(position);
            if (school != null) {
                Intent intent = new Intent(this, SchoolDetailsActivity.class);
                intent.putExtra("school", school);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_null);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.home_bar_left_iv://返回
                onBackPressed();
                break;
            case R.id.home_bar_right_tv://筛选
                // Opens FilterProgramSchoolActivity for "program", FilterSchoolActivity otherwise,
                // passing the current filters; request code 100 is matched in onActivityResult.
                Intent intent = new Intent();

                if ("program".equals(country)) {
                    intent.setClass(this, FilterProgramSchoolActivity.class);
                } else {
                    intent.setClass(this, FilterSchoolActivity.class);
                }

                intent.putExtra("country", country);
                intent.putExtra("filterData", (Serializable) filterTypes);
                startActivityForResult(intent, 100);

                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_null);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code is accepted as long as data is present; returning without data leaves
        // filters and list untouched.
        if (requestCode == 100 && data != null) {
            filterTypes = (List<FilterType>) data.getSerializableExtra("filterData");

            if ("program".equals(country)) {
                //修改标题
                if (majors == null)
                    majors = AppConfigUtils.getJSONFromAsset(getApplicationContext(), "majors");


                // The first filter's value selects an array in majors whose items look like
                // "code#title(extra)"; the item whose code equals the second filter's value sets
                // the title. E.g. "101#Finance(CPA)" with second value "101" sets "Finance".
                if (filterTypes != null && filterTypes.size() >= 2) {
                    JSONArray jsonArray = majors.getJSONArray(filterTypes.get(0).getType_value());
                    for (int i = 0; i < jsonArray.size(); i++) {
                        String s = jsonArray.getString(i);
                        String type = s.split("#")[0];

                        if (type.equals(filterTypes.get(1).getType_value())) {
                            setMiddleText(s.split("#")[1].split("\\(")[0]);
                        }
                    }
                }
            }

            // Forces onRefresh to start at page 0 so the filtered result replaces the list instead
            // of appending.
            isRefresh = true;

            // The dialog is reused if initData already created one; otherwise it is created here.
            if (progressDialog == null) {
                progressDialog = new CustomProgressDialog(this);
                progressDialog.setCanceledOnTouchOutside(false);
            }
            progressDialog.show();

            //刷新数据
            onRefresh();
        }
    }

    /**
     * Requests the filter names for this category. Each key of each contents object becomes a
     * FilterType with an empty value, appended to filterTypes, and that key's options are cached
     * separately. A failed request is ignored, so filters stay empty until a later load.
     */
    private void loadFileterType() {
        // Replaces the shared params field; onRefresh builds its own fresh params, so the two
        // requests do not mix fields.
        params = new RequestParams();
        params.addBodyParameter("data[country]", country);

        HttpHelp.send("http://api.campusguide.example/app/v3/school/search_filter_optimized", params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                JSONObject root = FastJSONHelper.parseObject(responseInfo.result);
                int success = root.getIntValue("success");
                if (1 == success) {
                    JSONObject contents;
                    JSONArray contentList = root.getJSONArray("contents");

                    for (int i = 0, k = contentList.size(); i < k; i++) {
                        contents = (JSONObject) contentList.get(i);

                        Set<Map.Entry<String, Object>> entries = contents.entrySet();
                        Iterator<Map.Entry<String, Object>> iterator = entries.iterator();

                        String key;
                        FilterType type;
                        while (iterator.hasNext()) {
                            Map.Entry<String, Object> entry = iterator.next();
                            key = entry.getKey();

                            type = new FilterType();
                            type.setType_name(key);
                            // Starts with an empty value, which is sent as an empty filter field
                            // until the filter screen sets one.
                            type.setType_value("");

                            filterTypes.add(type);
                            List<FilterType> data = new ArrayList<>();

                            JSONArray typeList = contents.getJSONArray(key);

                            for (int j = 0, l = typeList.size(); j < l; j++) {
                                FilterType filterType = new FilterType();
                                String string = typeList.getString(j);
                                // Options are expected as "name#value"; e.g. "a1#Label" gives name
                                // "a1" and value "Label".
                                String[] split = string.split("#");
                                filterType.setType_name(split[0]);
                                filterType.setType_value(split[1]);
                                data.add(filterType);
                            }

                            String filterTypes_json = com.alibaba.fastjson.JSON.toJSONString(data, true);
                            // Cached per key, e.g. "us_values_" + key, as pretty-printed JSON.
                            aCache.put(country + "_values_" + key, filterTypes_json);
                        }
                    }

                    // The full key list is cached only after a reply whose success flag is 1, so
                    // the next visit skips this request.
                    String filterDatas = com.alibaba.fastjson.JSON.toJSONString(filterTypes, true);

                    aCache.put("country_filter_key_" + country, filterDatas);
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {

            }
        });
    }

    @Override
    public void onBackPressed() {
        // Plays the slide-out animation after the activity finishes, then requests garbage
        // collection.
        super.onBackPressed();
        overridePendingTransition(0, R.anim.slide_out_right);
        System.gc();
    }
}
