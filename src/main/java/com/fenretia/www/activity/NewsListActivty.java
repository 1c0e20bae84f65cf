/*
 * Shows a paged list of news items that loads more pages as the user scrolls. Refresh and
 * load-more state (page, isRefresh, isLoadMore) and the list view come from RefreshBaseActivity,
 * and onRefresh serves both a full refresh and loading the next page. The first page's raw list is
 * cached under news_list so the list can show before the first request completes. Tapping an item
 * opens NewsDetailsActivity with the item's path.
 */
package com.fenretia.www.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.fenretia.www.R;
import com.fenretia.www.adapter.NewsAdapter;
import com.fenretia.www.bean.News;
import com.fenretia.www.framwork.RefreshBaseActivity;
import com.fenretia.www.utils.ACache;
import com.fenretia.www.utils.FastJSONHelper;
import com.fenretia.www.utils.HttpHelp;
import com.fenretia.www.utils.NetUtils;
import com.fenretia.www.utils.Tools;
import com.fenretia.www.view.CustomProgressDialog;

import java.util.ArrayList;
import java.util.List;

public class NewsListActivty extends RefreshBaseActivity {
    private static final String TAG = NewsListActivty.class.getSimpleName();

    /**
     * Holds every page loaded so far; a refresh clears it and each successful page is appended.
     */
    private List<News> newsList;       //数据
    private NewsAdapter mAdapter;
    private ACache aCache;
    /**
     * Built fresh for every request, so data[page] is sent once.
     */
    private RequestParams params;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setTag(TAG);
        setContentView(R.layout.activity_news);
        initView();
        initData();
    }

    @Override
    public void initView() {
        initRefreshLayout(R.id.activity_news_srfl,R.id.activity_news_listview,R.id.activity_news_top_bar_layout);
    }

    @Override
    public void initData() {
        params = new RequestParams();
        newsList = new ArrayList<>();
        aCache = ACache.get(this);
        // This entry holds only the raw first-page list JSON written by onRefresh.
        String news = aCache.getAsString("news_list");
        if (!TextUtils.isEmpty(news)){
            newsList = FastJSONHelper.deserializeList(news,News.class);
        }else {
            // The progress dialog is shown only when there is no cache, since cached news already
            // fill the list.
            progressDialog = new CustomProgressDialog(this);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
        mAdapter = new NewsAdapter(this,newsList,R.layout.news_item_layout);
        mListView.setAdapter(mAdapter);
        setMiddleText(getResources().getString(R.string.fragment_find_news_title));
        if (NetUtils.isNetworkAvailable(this.getApplicationContext())){
            // The first load goes through the same onRefresh path, using the page and isRefresh
            // values set up by the base class.
            onRefresh();
        }else {
            closeProgressDialog();
        }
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
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        News news = (News) parent.getItemAtPosition(position);
        if (null != news){
            Intent intent = new Intent(this,NewsDetailsActivity.class);
            intent.putExtra("type","news");
            intent.putExtra("path",news.getPath());
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    @Override
    public void onRefresh() {
        if (!NetUtils.isNetworkAvailable(this.getApplicationContext())){
            showFootView(false);
            Toast.makeText(this.getApplicationContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
        }else {
            // A refresh always restarts from the first page; otherwise the current page number is
            // requested.
            if (isRefresh){
                page = 1;
            }
            params = new RequestParams();
            // The page number is sent as a string form field, for example data[page]=2.
            params.addBodyParameter("data[page]",""+page);
            HttpHelp.send("http://www.school-app.example/zixun/app/v3/zixun/news", params, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    showFootView(false);
                    JSONObject jsonObject = FastJSONHelper.parseObject(responseInfo.result);
                    int success = jsonObject.getIntValue("success");

                    if (1 == success) {
                        JSONObject contents = jsonObject.getJSONObject("contents");
                        String list = contents.getString("list");
                        List<News> ns = FastJSONHelper.deserializeList(list, News.class);
                        // 满页（10 条）时才允许加载更多
                        if (Tools.isListEmpty(ns) || ns.size() != 10){
                            // For example, a reply of 9 items or an empty one turns load-more off,
                            // while exactly 10 turns it on.
                            isLoadMore = false;
                        }else {
                            isLoadMore = true;
                        }
                        if (isRefresh) {
                            newsList.clear();
                            // The cache is written only on a refresh, so it always holds the first
                            // page's list string and never appended pages.
                            aCache.put("news_list", list);
                        }
                        newsList.addAll(ns);
                        mAdapter.setDatas(newsList);
                        // page advances only after a successful reply, so after page 1 loads the
                        // next request asks for page 2.
                        page++;
                    }
                    // This runs after every reply that parses, even one without success 1, so the
                    // next call starts again from page 1 unless isRefresh is cleared first.
                    isRefresh = true;
                }

                @Override
                public void onFailure(HttpException e, String s) {
                    // A failed request leaves page, isRefresh and the list unchanged, so the same
                    // page is asked for again next time.
                    showFootView(false);
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, R.anim.slide_out_right);
        // The garbage collection is requested after the exit animation has been set.
        System.gc();
    }
}
