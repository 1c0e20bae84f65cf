/*
 * Shows the schools the current user follows, displaying a per-user cached list first and then
 * replacing it from the server. initView binds the top bar, the list and the empty-state label.
 * initData, which needs those views, builds the adapter, makes row taps open school details, and
 * loads from the network when it is available. loadData rebuilds the list from each entry's
 * "school" object, re-caches it and shows or hides the empty-state label.
 */
package com.fenretia.www.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.fenretia.www.MyApplication;
import com.fenretia.www.R;
import com.fenretia.www.adapter.SchoolListAdapter;
import com.fenretia.www.bean.School;
import com.fenretia.www.framwork.BaseActivity;
import com.fenretia.www.utils.ACache;
import com.fenretia.www.utils.FastJSONHelper;
import com.fenretia.www.utils.HttpHelp;
import com.fenretia.www.utils.NetUtils;
import com.fenretia.www.utils.Tools;
import com.fenretia.www.view.CustomProgressDialog;

import java.util.ArrayList;
import java.util.List;

public class MyFollowSchoolActivit extends BaseActivity {
    private static final String TAG = MyFollowSchoolActivit.class.getSimpleName();
    private ImageView backImageView;
    private TextView middleTextView;
    private ListView mListView;
    private SchoolListAdapter mAdapter;
    private List<School> schoolList;
    private ACache aCache;
    private TextView noData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setTag(TAG);
        setContentView(R.layout.activity_my_follow_school);
        initView();
        // Order matters: initData sets the title and adapter on views that initView looks up.
        initData();
    }

    @Override
    public void initView() {
        View topView = findViewById(R.id.activity_my_follow_school_top_bar);
        backImageView = (ImageView) topView.findViewById(R.id.home_bar_left_iv);
        middleTextView = (TextView) topView.findViewById(R.id.home_bar_middle_tv);
        mListView = (ListView) findViewById(R.id.activity_my_follow_school_listview);
        noData = (TextView) findViewById(R.id.no_data);
        backImageView.setVisibility(View.VISIBLE);
        middleTextView.setVisibility(View.VISIBLE);
        backImageView.setOnClickListener(this);
    }

    @Override
    public void initData() {
        middleTextView.setText(getResources().getString(R.string.fragment_my_follow_school_title));
        schoolList = new ArrayList<>();
        aCache = ACache.get(this);
        // The key includes the user id; when a cached list exists it shows at once and no spinner
        // is created.
        String cache = aCache.getAsString("follow_schools_" + MyApplication.UID);
        if (!TextUtils.isEmpty(cache)) {
            schoolList = FastJSONHelper.deserializeList(cache, School.class);
        } else {
            progressDialog = new CustomProgressDialog(MyFollowSchoolActivit.this, "");
            progressDialog.setCanceledOnTouchOutside(false);
            showProgressDialog(true);
        }
        mAdapter = new SchoolListAdapter(MyFollowSchoolActivit.this, schoolList, R.layout.school_item, false, 0);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView< ? > parent, View view, int position, long id) {
                School school = (School) parent.getItemAtPosition(position);
                Intent intent = new Intent(MyFollowSchoolActivit.this, SchoolDetailsActivity.class);
                // The School object is passed as an intent extra, so it must be Serializable or
                // Parcelable for this call to compile.
                intent.putExtra("school", school);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_null);
            }
        });
        // With no network the spinner shown above is closed, and the cached or empty list stays.
        if (NetUtils.isNetworkAvailable(getApplicationContext())) {
            loadData();
        } else {
            showProgressDialog(false);
        }
    }

    /**
     * 网络获取数据
     */
    private void loadData() {
        HttpHelp.send("http://www.campus-app.example/app/v3/school/my_follow_schools", new RequestCallBack< String >() {
            @Override
            public void onSuccess(ResponseInfo< String > responseInfo) {
                // The spinner is closed before parsing, so it closes for every response,
                // successful or not.
                showProgressDialog(false);
                JSONObject jsonObject = FastJSONHelper.parseObject(responseInfo.result);
                int success = jsonObject.getIntValue("success");
                // When success is not 1, the list, the cache and the empty-state label are left as
                // they were.
                if (1 == success) {
                    schoolList.clear();
                    JSONArray contents = jsonObject.getJSONArray("contents");
                    // Each element of contents wraps one school under the "school" key; for
                    // example, two elements give two School rows in server order.
                    for (int i = 0; i < contents.size(); i++) {
                        JSONObject jo = contents.getJSONObject(i);
                        String school = jo.getString("school");
                        schoolList.add(FastJSONHelper.deserialize(school, School.class));
                    }
                    String s = FastJSONHelper.serialize(schoolList);
                    aCache.put("follow_schools_" + MyApplication.UID, s);
                    // The empty-state label is set only here, so when offline or showing only the
                    // cached list it keeps its layout visibility.
                    mAdapter.setDatas(schoolList);
                    //无数据提醒
                    noData.setVisibility(Tools.isListEmpty(schoolList) ? View.VISIBLE : View.GONE);
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                // A failure only closes the spinner; any cached list stays on screen.
                showProgressDialog(false);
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
        super.onBackPressed();
        overridePendingTransition(0, R.anim.slide_out_right);
        System.gc();
    }
}
