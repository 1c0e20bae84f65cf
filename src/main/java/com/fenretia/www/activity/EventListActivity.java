/*
 * Shows a list of events under two header views, an ad carousel and a title, filling both first
 * from ACache and then from the server. onRefresh loads events page by page, 10 per page. On a
 * refresh (isRefresh) it also reloads the ads and resets to page 1, and only the first page of
 * each list is cached. The list, refresh layout, paging flags and progress dialog come from
 * RefreshBaseActivity. The adapter shares eventsList, which onRefresh clears and appends to.
 */
package com.fenretia.www.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.fenretia.www.R;
import com.fenretia.www.adapter.EventsAdapter;
import com.fenretia.www.bean.News;
import com.fenretia.www.framwork.RefreshBaseActivity;
import com.fenretia.www.utils.ACache;
import com.fenretia.www.utils.FastJSONHelper;
import com.fenretia.www.utils.HttpHelp;
import com.fenretia.www.utils.NetUtils;
import com.fenretia.www.utils.Tools;
import com.fenretia.www.view.CustomProgressDialog;
import com.fenretia.www.view.FlashView;

import java.util.ArrayList;
import java.util.List;

/**
 * 更多活动 列表
 */
public class EventListActivity extends RefreshBaseActivity {

    private final static String TAG = EventListActivity.class.getSimpleName();
    private FlashView mFlashView;  //图片播放view
    /**
     * Ads behind the carousel. imageUrls holds their images in the same order, so a carousel
     * position indexes both.
     */
    private List<News> adsList;
    private List<News> eventsList;
    private List<String> imageUrls;
    private EventsAdapter mAdapter;
    /**
     * Holds the raw list JSON under the keys "ads_list" and "event_list".
     */
    private ACache aCache;

    private RequestParams params;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setTag(TAG);
        setContentView(R.layout.activity_events);

        initView();
        initData();

    }

    @Override
    public void initView() {
        //初始化下拉刷新布局
        super.initRefreshLayout(R.id.activity_events_srfl, R.id.activity_events_listview, R.id.activity_events_top_bar_layout);

        setMiddleText(getResources().getString(R.string.fragment_find_event_title));

        LayoutInflater inflater = getLayoutInflater();
        View views = inflater.inflate(R.layout.event_header_layout, null);
        mFlashView = (FlashView) views.findViewById(R.id.event_header_flashview);
        // Two header views are added, so list positions 0 and 1 are headers and the first event
        // sits at position 2.
        mListView.addHeaderView(views);

        View view = inflater.inflate(R.layout.hot_event_title_layout, null);
        mListView.addHeaderView(view);
        mListView.setDivider(new ColorDrawable(Color.WHITE));
        mListView.setDividerHeight(24);

        mFlashView.setSwipeRefreshLayout(swipeLayout);
        mFlashView.setOnPageClickListener(new FlashView.FlashViewListener() {
            @Override
            public void onClick(int position) {
                Intent intent = new Intent(getApplicationContext(), NewsDetailsActivity.class);
                intent.putExtra("type", "ad");
                intent.putExtra("path", adsList.get(position).getPath());
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

    }

    @Override
    public void initData() {
        params = new RequestParams();

        adsList = new ArrayList<>();
        eventsList = new ArrayList<>();
        imageUrls = new ArrayList<>();

        aCache = ACache.get(EventListActivity.this);
        String adsCacheStr = aCache.getAsString("ads_list");
        String eventCacheStr = aCache.getAsString("event_list");
        // Cached ads fill the carousel at once. With no cached events, a progress dialog that
        // touches outside cannot dismiss is shown instead.
        if (!TextUtils.isEmpty(adsCacheStr)) {
            adsList = FastJSONHelper.deserializeList(adsCacheStr, News.class);
            for (int i = 0; i < adsList.size(); i++) {
                imageUrls.add(adsList.get(i).getImage());
            }
            mFlashView.setImageUris(imageUrls);
        }

        if (!TextUtils.isEmpty(eventCacheStr)) {
            eventsList = FastJSONHelper.deserializeList(eventCacheStr, News.class);
        } else {
            // 初始化弹出框
            progressDialog = new CustomProgressDialog(this);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        mAdapter = new EventsAdapter(this, eventsList, R.layout.ads_item_layout);
        mListView.setAdapter(mAdapter);

        // Without a network only the cached data stays and the dialog is closed.
        if (NetUtils.isNetworkAvailable(getApplicationContext()))
            onRefresh();
        else
            closeProgressDialog();


    }

    @Override
    public void onRefresh() {
        if (!NetUtils.isNetworkAvailable(getApplicationContext())) {
            showFootView(false);
            Toast.makeText(getApplicationContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
        } else {

            // A refresh starts over at page 1 and also reloads the carousel; loading more keeps
            // the current page.
            if (isRefresh) {
                page = 1;
                loadRefreshAds();
            }

            // Each request gets fresh params, so only this page is sent.
            params = new RequestParams();
            params.addBodyParameter("data[page]", page + "");
            HttpHelp.send("http://www.app-host.example/zixun/app/v3/zixun/events", params, new RequestCallBack<String>() {

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    showFootView(false);
                    JSONObject jsonObject = FastJSONHelper.parseObject(responseInfo.result);
                    if (1 == jsonObject.getIntValue("success")) {
                        String contents = jsonObject.getJSONObject("contents").getString("list");

                        List<News> list = FastJSONHelper.deserializeList(contents, News.class);
                        // A full page of exactly 10 items means more may follow. A page of 10 sets
                        // isLoadMore to true, while 7 items or none set it to false.
                        isLoadMore = !Tools.isListEmpty(list) && list.size() == 10;

                        // Only a refresh clears the list and caches the raw first-page JSON; later
                        // pages are appended and not cached.
                        if (isRefresh) {
                            eventsList.clear();
                            aCache.put("event_list", contents);
                        }

                        eventsList.addAll(list);
                        mAdapter.setDatas(eventsList);
                        // page advances only on a successful response, so a failed load-more asks
                        // for the same page again.
                        page++;

                    }
                    // Reset after every parsed response, even when success is not 1, so a later
                    // call refreshes unless isRefresh is set false before it.
                    isRefresh = true;
                }

                @Override
                public void onFailure(HttpException e, String s) {
                    showFootView(false);
                }
            });

        }

    }

    private void loadRefreshAds() {
        // Ads are always requested as page 1 and replace the previous set rather than being
        // appended.
        params = new RequestParams();
        params.addBodyParameter("data[page]", 1 + "");

        HttpHelp.send("http://www.app-host.example/zixun/app/v3/zixun/ads", params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                JSONObject jsonObject = FastJSONHelper.parseObject(responseInfo.result);
                if (1 == jsonObject.getIntValue("success")) {

                    String contents = jsonObject.getJSONObject("contents").getString("list");
                    adsList = FastJSONHelper.deserializeList(contents, News.class);
                    aCache.put("ads_list", contents);
                    imageUrls.clear();
                    for (int i = 0; i < adsList.size(); i++) {
                        imageUrls.add(adsList.get(i).getImage());
                    }
                    mFlashView.setImageUris(imageUrls);
                }
            }

            // A failure leaves the carousel showing whatever ads it already has.
            @Override
            public void onFailure(HttpException e, String s) {

            }
        });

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
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Skips the two header rows. getItemAtPosition accounts for headers, so the item returned
        // is the event shown at that row.
        if (position > 1) {
            News news = (News) parent.getItemAtPosition(position);
            Intent intent = new Intent(EventListActivity.this, NewsDetailsActivity.class);
            intent.putExtra("type", "event");
            intent.putExtra("path", news.getPath());
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, R.anim.slide_out_right);
        System.gc();
    }
}
