/*
 * Builds the discovery tab: a banner carousel of ads plus four text entries, each of which opens
 * another screen with a slide-in animation. onCreateView wires the views first and then loads
 * data, because initData writes to the carousel found in initView. Banner data is first read from
 * the local cache under "ads_list" so it shows at once. A network request then replaces both the
 * list and the cache when the server reports success. newsList is shared between the loader and
 * the banner click handler, so a tap opens whichever item sits at that index in the most recent
 * list.
 */
package com.fenretia.www.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.umeng.analytics.MobclickAgent;
import com.fenretia.www.R;
import com.fenretia.www.activity.EventListActivity;
import com.fenretia.www.activity.GPACalculatorActivity;
import com.fenretia.www.activity.NewsDetailsActivity;
import com.fenretia.www.activity.NewsListActivty;
import com.fenretia.www.activity.SchoolRankActivity;
import com.fenretia.www.bean.News;
import com.fenretia.www.framwork.BaseFragment;
import com.fenretia.www.utils.ACache;
import com.fenretia.www.utils.FastJSONHelper;
import com.fenretia.www.utils.HttpHelp;
import com.fenretia.www.view.FlashView;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页-发现模块
 */
public class FenretiaFindFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Page name passed to the analytics start and end calls; it is the simple class name,
     * "FenretiaFindFragment".
     */
    public static String TAG = FenretiaFindFragment.class.getSimpleName();
    private FlashView mFlashView;
    private ACache aCache;
    /**
     * Banner items in display order; index i matches page i of the carousel because imageUrls is
     * built from this list in the same order.
     */
    private List<News> newsList;
    /**
     * Image addresses handed to the carousel, rebuilt from newsList whenever that list is
     * replaced.
     */
    private List<String> imageUrls;

    public static FenretiaFindFragment newInstance() {
        FenretiaFindFragment fenretiaFindFragment = new FenretiaFindFragment();
        return fenretiaFindFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fenretia_home_find_fragmet, container, false);
        // initView must run before initData, since initData calls setImageUris on mFlashView.
        initView(rootView);
        initData();
        return rootView;
    }

    private void initView(View rootView) {
        mFlashView = (FlashView) rootView.findViewById(R.id.fenretia_find_flashview);
        rootView.findViewById(R.id.fenretia_find_ranking_tv).setOnClickListener(this);
        rootView.findViewById(R.id.fenretia_find_news_tv).setOnClickListener(this);
        rootView.findViewById(R.id.fenretia_find_event_tv).setOnClickListener(this);
        rootView.findViewById(R.id.fenretia_find_calc_tv).setOnClickListener(this);

        mFlashView.setOnPageClickListener(new FlashView.FlashViewListener() {
            @Override
            public void onClick(int position) {
                // The position is looked up in newsList at click time, so after a network refresh
                // a tap resolves against the new list, not the cached one.
                Intent intent = new Intent(getActivity(), NewsDetailsActivity.class);
                intent.putExtra("type", "ad");
                intent.putExtra("path", newsList.get(position).getPath());
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_null);
            }
        });
    }

    private void initData() {
        RequestParams params = new RequestParams();
        newsList = new ArrayList<>();
        imageUrls = new ArrayList<>();
        aCache = ACache.get(getActivity());
        // Raw JSON array cached from the last successful request; if it is empty or absent, the
        // banner stays empty until the network answers.
        String cacheList = aCache.getAsString("ads_list");
        if (!TextUtils.isEmpty(cacheList)) {
            newsList = FastJSONHelper.deserializeList(cacheList, News.class);
            for (int i = 0; i < newsList.size(); i++) {
                imageUrls.add(newsList.get(i).getImage());
            }
            mFlashView.setImageUris(imageUrls);
        }

        // Only the first page of ads is requested.
        params.addBodyParameter("data[page]", "1");
        HttpHelp.send("http://www.edu-portal.example/zixun/app/v3/zixun/ads", params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                JSONObject jsonObject = FastJSONHelper.parseObject(responseInfo.result);
                // Any value other than success 1 leaves the cached banner and the cache untouched.
                if (1 == (jsonObject.getIntValue("success"))) {
                    String list = jsonObject.getJSONObject("contents").getString("list");
                    // Assigns a new list rather than refilling the old one; the click listener
                    // reads the field, so it sees this list.
                    newsList = FastJSONHelper.deserializeList(list, News.class);
                    // The raw list text is cached, not the parsed objects, so the next launch
                    // deserializes it the same way as here.
                    aCache.put("ads_list", list);
                    // Cleared before refilling so cached and fresh image addresses are never
                    // passed to the carousel together.
                    imageUrls.clear();
                    for (int i = 0; i < newsList.size(); i++) {
                        imageUrls.add(newsList.get(i).getImage());
                    }
                    mFlashView.setImageUris(imageUrls);
                }
            }

            // Network failure is ignored; whatever the cache supplied stays on screen.
            @Override
            public void onFailure(HttpException e, String s) {
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(TAG);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
    }

    /**
     * Each of the four entries launches its screen with the same right slide-in transition; any
     * other id falls through and does nothing.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.fenretia_find_ranking_tv:
                intent = new Intent(getActivity(), SchoolRankActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_null);
                break;
            case R.id.fenretia_find_news_tv:
                intent = new Intent(getActivity(), NewsListActivty.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_null);
                break;
            case R.id.fenretia_find_event_tv:
                intent = new Intent(getActivity(), EventListActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_null);
                break;
            case R.id.fenretia_find_calc_tv:
                intent = new Intent(getActivity(), GPACalculatorActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_null);
                break;
        }
    }
}
