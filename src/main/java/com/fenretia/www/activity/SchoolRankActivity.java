/*
 * Shows six ranking groups in an expandable list in a fixed order: world, US, UK, Canada,
 * Australia, Japan. initData fills each group from its own cache key, using an empty list when a
 * key is missing, and shows them at once. loadData then fetches all six from the server, rebuilds
 * the same order, updates the adapter and rewrites the caches. Clicking a child opens
 * SchoolRankListActivity with flags derived from the group index.
 */
package com.fenretia.www.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.fenretia.www.R;
import com.fenretia.www.adapter.SchoolRankAdapter;
import com.fenretia.www.bean.SchoolRank;
import com.fenretia.www.framwork.BaseActivity;
import com.fenretia.www.utils.ACache;
import com.fenretia.www.utils.HttpHelp;
import com.fenretia.www.utils.NetUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 世界排名
 */
public class SchoolRankActivity extends BaseActivity{

    private static final String TAG = SchoolRankActivity.class.getSimpleName();

    /**
     * Six group icons, matched by index to the group titles and to the inner lists of schoolRanks.
     */
    private int[] groudLogos = {
            R.mipmap.rank1, R.mipmap.rank2, R.mipmap.rank3,
            R.mipmap.rank4, R.mipmap.rank5, R.mipmap.rank6
    };

    private ACache aCache;

    private ExpandableListView listView;
    private SchoolRankAdapter mAdapter;
    /**
     * Always six inner lists in the fixed group order; the click handler depends on indexes 4 and
     * 5.
     */
    private List<List<SchoolRank>> schoolRanks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setTag(TAG);
        setContentView(R.layout.activity_school_rank);
        initView();
        initData();
    }

    @Override
    public void initView() {
        View topView = findViewById(R.id.activity_school_rank_top_bar_layout);
        // leftIv and middleTv are inherited fields; the back icon is handled in onClick.
        leftIv = (ImageView) topView.findViewById(R.id.home_bar_left_iv);
        middleTv = (TextView) topView.findViewById(R.id.home_bar_middle_tv);

        listView = (ExpandableListView) findViewById(R.id.activity_school_rank_listview);

        leftIv.setVisibility(View.VISIBLE);
        leftIv.setOnClickListener(this);
        middleTv.setText(R.string.fragment_find_ranking_title);
    }

    @Override
    public void initData() {
        aCache = ACache.get(this);

        // Titles come from a resource array and are matched to groups by index.
        String[] groupTitles = getResources().getStringArray(R.array.school_rank_title);

        schoolRanks = new ArrayList<>();
        String world_rank = aCache.getAsString("world_rank");
        String us_rank = aCache.getAsString("us_rank");
        String uk_rank = aCache.getAsString("uk_rank");
        String ca_rank = aCache.getAsString("ca_rank");
        String au_rank = aCache.getAsString("au_rank");
        String jp_rank = aCache.getAsString("jp_rank");

        // A missing cache still adds an empty list so every later group keeps its index and stays
        // aligned with its logo and title.
        if(!TextUtils.isEmpty(world_rank))
            schoolRanks.add(com.alibaba.fastjson.JSON.parseArray(world_rank, SchoolRank.class));
        else
            schoolRanks.add(new ArrayList<SchoolRank>());

        if(!TextUtils.isEmpty(us_rank))
            schoolRanks.add(com.alibaba.fastjson.JSON.parseArray(us_rank, SchoolRank.class));
        else
            schoolRanks.add(new ArrayList<SchoolRank>());

        if(!TextUtils.isEmpty(uk_rank))
            schoolRanks.add(com.alibaba.fastjson.JSON.parseArray(uk_rank, SchoolRank.class));
        else
            schoolRanks.add(new ArrayList<SchoolRank>());

        if(!TextUtils.isEmpty(ca_rank))
            schoolRanks.add(com.alibaba.fastjson.JSON.parseArray(ca_rank, SchoolRank.class));
        else
            schoolRanks.add(new ArrayList<SchoolRank>());

        if(!TextUtils.isEmpty(au_rank))
            schoolRanks.add(com.alibaba.fastjson.JSON.parseArray(au_rank, SchoolRank.class));
        else
            schoolRanks.add(new ArrayList<SchoolRank>());

        if(!TextUtils.isEmpty(jp_rank))
            schoolRanks.add(com.alibaba.fastjson.JSON.parseArray(jp_rank, SchoolRank.class));
        else
            schoolRanks.add(new ArrayList<SchoolRank>());

        mAdapter = new SchoolRankAdapter(groudLogos, groupTitles, schoolRanks, this);
        listView.setAdapter(mAdapter);
        // Passing null removes the default expand/collapse indicator.
        listView.setGroupIndicator(null);
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // The adapter is told which child was picked before the detail screen opens.
                mAdapter.updateIndex(groupPosition, childPosition);

                SchoolRank schoolRank = (SchoolRank) parent.getExpandableListAdapter().getChild(groupPosition, childPosition);

                Intent intent = new Intent(SchoolRankActivity.this, SchoolRankListActivity.class);

                intent.putExtra("schoolRank", schoolRank);
                // Group 4 (Australia) sends rankType 2; every other group sends 1.
                intent.putExtra("rankType", groupPosition == 4 ? 2 : 1);//1：其他，2：澳洲
                // The rank is hidden only for group 5 (Japan).
                intent.putExtra("showRank", groupPosition != 5);

                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

                // Returning true marks the click as handled.
                return true;
            }
        });

        // Runs after the adapter is set, so cached rankings stay visible while the request is in
        // flight; offline, loadData does nothing.
        loadData();
    }

    private void loadData() {
        if(NetUtils.isNetworkAvailable(getApplicationContext())){
            RequestParams params = new RequestParams();
            params.addBodyParameter("data[type]", "list");
            HttpHelp.send("http://api.campusguide.example/app/v3/school/school_rank", params, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    JSONObject jsonObject = com.alibaba.fastjson.JSON.parseObject(responseInfo.result);

                    int success = jsonObject.getIntValue("success");
                    if(1 == success){
                        // Cleared and refilled at explicit indexes 0 to 5 so the server data keeps
                        // the same group order as the cache.
                        schoolRanks.clear();

                        JSONObject contents = jsonObject.getJSONObject("contents");

                        // Contents are keyed by region name; each value is a JSON array string of
                        // SchoolRank objects.
                        String world_content = contents.getString("世界大学排名");
                        schoolRanks.add(0, com.alibaba.fastjson.JSON.parseArray(world_content, SchoolRank.class));

                        String us_content = contents.getString("美国");
                        schoolRanks.add(1, com.alibaba.fastjson.JSON.parseArray(us_content, SchoolRank.class));

                        String uk_content = contents.getString("英国");
                        schoolRanks.add(2, com.alibaba.fastjson.JSON.parseArray(uk_content, SchoolRank.class));

                        String ca_content = contents.getString("加拿大");
                        schoolRanks.add(3, com.alibaba.fastjson.JSON.parseArray(ca_content, SchoolRank.class));

                        String au_content = contents.getString("澳洲");
                        schoolRanks.add(4, com.alibaba.fastjson.JSON.parseArray(au_content, SchoolRank.class));

                        String jp_content = contents.getString("日本");
                        schoolRanks.add(5, com.alibaba.fastjson.JSON.parseArray(jp_content, SchoolRank.class));

                        // The rebuilt list is pushed to the adapter before the caches are written.
                        mAdapter.upData(schoolRanks);

                        // Raw strings are cached as received and parsed by initData on the next
                        // visit.
                        aCache.put("world_rank", world_content);
                        aCache.put("us_rank", us_content);
                        aCache.put("uk_rank", uk_content);
                        aCache.put("ca_rank", ca_content);
                        aCache.put("au_rank", au_content);
                        aCache.put("jp_rank", jp_content);
                    }
                }

                @Override
                public void onFailure(HttpException e, String s) {

                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.home_bar_left_iv:
                onBackPressed();
                break;
        }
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
