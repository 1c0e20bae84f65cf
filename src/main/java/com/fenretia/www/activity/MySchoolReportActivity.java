/*
 * Shows the signed-in user's school reports in a swipeable list and lets the user open or delete
 * each one. initData fills the list from a per-user disk cache, wires the swipe delete menu and
 * item clicks, then calls loadList when a network is available. loadList replaces the list with
 * the server's copy and rewrites the cache. removeReport deletes one report on the server, then
 * drops it from the same list and cache. reportList, mAdapter and aCache are shared by all three
 * paths, so each change is followed by setDatas and a cache write.
 */
package com.fenretia.www.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.fenretia.www.MyApplication;
import com.fenretia.www.R;
import com.fenretia.www.adapter.SchoolReportAdapter;
import com.fenretia.www.bean.Report;
import com.fenretia.www.framwork.BaseActivity;
import com.fenretia.www.utils.ACache;
import com.fenretia.www.utils.FastJSONHelper;
import com.fenretia.www.utils.HttpHelp;
import com.fenretia.www.utils.NetUtils;
import com.fenretia.www.utils.Tools;
import com.fenretia.www.view.CustomProgressDialog;
import com.fenretia.www.view.FenretiaDialog;

import java.util.ArrayList;
import java.util.List;

public class MySchoolReportActivity extends BaseActivity{
    private static final String TAG = MySchoolReportActivity.class.getSimpleName();

    private TextView middleTextView;
    private SwipeMenuListView swipeMenuListView;   //列表视图
    private TextView noData;

    /**
     * Holds the cached reports first; loadList clears and refills it in place and removeReport
     * removes from it, and the adapter is handed it again through setDatas after each change.
     */
    private List<Report> reportList;
    private SchoolReportAdapter mAdapter;
    private ACache aCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setTag(TAG);
        setContentView(R.layout.activity_my_school_report);
        initView();
        initData();
    }

    @Override
    public void initView() {
        View view = findViewById(R.id.activity_my_school_report_top_bar);
        leftIv = (ImageView) view.findViewById(R.id.home_bar_left_iv);
        middleTextView = (TextView) view.findViewById(R.id.home_bar_middle_tv);
        leftIv.setVisibility(View.VISIBLE);
        middleTextView.setVisibility(View.VISIBLE);

        swipeMenuListView = (SwipeMenuListView) findViewById(R.id.activity_my_school_report_listview);
        noData = (TextView) findViewById(R.id.no_data);
        leftIv.setOnClickListener(this);
    }

    @Override
    public void initData() {
        middleTextView.setText(getResources().getString(R.string.fragment_my_select_title));
        reportList = new ArrayList<>();
        aCache = ACache.get(this);
        // The key carries the user id, so each user has a separate entry, for example
        // my_school_report_42 when UID is 42.
        String cache = aCache.getAsString("my_school_report_" + MyApplication.UID);
        if (!TextUtils.isEmpty(cache)){
            // This runs before the adapter is built, so cached reports appear at once while the
            // network request is still pending.
            reportList = FastJSONHelper.deserializeList(cache,Report.class);
        }
        progressDialog = new CustomProgressDialog(this,"");
        progressDialog.setCanceledOnTouchOutside(false);
        // The dialog stays up until loadList's callback or the offline branch below hides it.
        showProgressDialog(true);
        // 创建Item
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                // 创建Item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getApplicationContext());
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xff, 0x00,
                        0x00)));
                // For example, 73 dp on a screen of density 1.5 gives 109.5, which dp2px truncates
                // to 109 px.
                deleteItem.setWidth(dp2px(73));
                deleteItem.setTitle("删除");
                deleteItem.setTitleSize(14);
                deleteItem.setTitleColor(Color.WHITE);
                // 添加Item
                menu.addMenuItem(deleteItem);
            }
        };

        mAdapter = new SchoolReportAdapter(this, reportList, R.layout.school_report_item_layout);
        swipeMenuListView.setMenuCreator(creator);

        // 设置菜单点击事件
        swipeMenuListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final int position, SwipeMenu menu, int index) {
                switch (index) {
                    case 0:
                        new FenretiaDialog.Builder()
                                .create(MySchoolReportActivity.this)
                                .setTitle("提示")
                                .setMessage("确认删除此报告?", Gravity.CENTER)
                                .setNegativeButton("放弃", null)
                                .setPositiveButton("确定", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The report is looked up in reportList only when the user
                                        // confirms, not when the menu opens.
                                        removeReport(reportList.get(position));
                                    }
                                }).show();
                        break;
                }
                return false;
            }
        });
        // 设置adapter
        swipeMenuListView.setAdapter(mAdapter);
        swipeMenuListView.setDivider(new ColorDrawable(getResources().getColor(R.color.color_DFDFDF)));
        swipeMenuListView.setDividerHeight(1);
        swipeMenuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition goes through the adapter, and the report is shown in
                // LookSchoolReportActivity by passing only its id.
                Report child = (Report) parent.getItemAtPosition(position);
                if (null != child) {
                    Intent intent = new Intent(MySchoolReportActivity.this,LookSchoolReportActivity.class);
                    intent.putExtra("report_id",child.getReport_id());
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            }
        });
        // When offline, the cached list (or an empty one) stays on screen and only the progress
        // dialog is hidden.
        if (NetUtils.isNetworkAvailable(this.getApplicationContext())){
            loadList();
        }else {
            showProgressDialog(false);
        }
    }

    /**
     * Fetches the full report list without parameters and, when the reply reports success,
     * replaces both the list and the cache with it.
     */
    private void loadList() {
        HttpHelp.send("http://www.school-app.example/app/v3/report/list",null,new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                showProgressDialog(false);
                JSONObject jsonObject = JSON.parseObject(responseInfo.result);
                // getIntValue gives 0 for an absent key, so any reply without success equal to 1
                // leaves the list and cache as they were and only hides the dialog.
                int success = jsonObject.getIntValue("success");
                if (1 == success){
                    reportList.clear();
                    JSONArray jsonArray = jsonObject.getJSONArray("contents");
                    for (int i = 0; i < jsonArray.size(); i++) {
                        // Each array element is turned back into a JSON string and deserialized
                        // into a Report one at a time.
                        reportList.add(FastJSONHelper.deserialize(jsonArray.get(i).toString(),Report.class));
                    }
                    mAdapter.setDatas(reportList);

                    // The no-data view is only ever made visible here, never hidden again, and an
                    // empty reply empties the cache entry.
                    if (Tools.isListEmpty(reportList)) {
                        noData.setVisibility(Tools.isListEmpty(reportList) ? View.VISIBLE : View.GONE);
                        // An empty string is stored rather than a serialized empty list, so
                        // initData's isEmpty check treats it as no cache.
                        aCache.put("my_school_report_" + MyApplication.UID, "");
                    } else {
                        String serialize = FastJSONHelper.serialize(reportList);
                        aCache.put("my_school_report_" + MyApplication.UID, serialize);
                    }
                }
            }
            @Override
            public void onFailure(HttpException e, String s) {
                showProgressDialog(false);
            }
        });
    }


    /**
     * Asks the server to delete one report and, only on a success reply, removes it locally,
     * refreshes the list and updates the cache.
     */
    private void removeReport(final Report report) {
        if (!NetUtils.isNetworkAvailable(MySchoolReportActivity.this.getApplicationContext())){
            showProgressDialog(false);
            Toast.makeText(this, R.string.network_error,Toast.LENGTH_SHORT).show();
        }else {
            RequestParams params = new RequestParams();
            // The id is sent as a form field with the bracketed name the server reads.
            params.addBodyParameter("data[report_id]",report.getReport_id());
            HttpHelp.send("http://www.school-app.example/app/v3/report/delete", params, new RequestCallBack<String>() {

                @Override
                public void onStart() {
                    super.onStart();
                    // The dialog is shown when the request actually starts, and both callbacks
                    // below hide it again.
                    showProgressDialog(true);
                }

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    showProgressDialog(false);
                    JSONObject jsonObject = JSON.parseObject(responseInfo.result);
                    int success = jsonObject.getIntValue("success");
                    if (1 == success) {
                        // remove(Object) drops the first entry equal to the given report, which
                        // was taken from this same list.
                        reportList.remove(report);
                        mAdapter.setDatas(reportList);
                        Toast.makeText(MySchoolReportActivity.this, "删除成功",Toast.LENGTH_SHORT).show();
                        // Removing the last report shows the no-data view; otherwise it is hidden.
                        noData.setVisibility(Tools.isListEmpty(reportList) ? View.VISIBLE : View.GONE);
                        String serialize = FastJSONHelper.serialize(reportList);
                        aCache.put("my_school_report_" + MyApplication.UID, serialize);
                    }
                }

                @Override
                public void onFailure(HttpException e, String s) {
                    showProgressDialog(false);
                }

            });
        }
    }

    /**
     * applyDimension returns a float scaled by the screen density; the cast drops the fraction
     * rather than rounding.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getResources().getDisplayMetrics());
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.home_bar_left_iv:
                onBackPressed();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // A garbage collection is requested before the activity finishes.
        System.gc();
        super.onBackPressed();
        // 0 means no enter animation for the screen underneath, while this one slides out to the
        // right.
        overridePendingTransition(0, R.anim.slide_out_right);
    }
}
