/*
 * Builds the schools tab: fixed entries for three American school lists and for Canada, Japan,
 * Australia and the UK, plus four slots of recommended schools. Each country entry opens the
 * school list screen with a short country code extra, and each recommendation slot opens the
 * details of the school at the same index. Recommendations are first read from the cache key
 * "recommend_schools" so the slots fill at once. loadData then requests fresh ones and rewrites
 * both the list and the cache on success. initData must run before initView, because initView adds
 * to the view lists and reads recommendSchools, which initData creates.
 */
package com.fenretia.www.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.fenretia.www.R;
import com.fenretia.www.activity.SchoolDetailsActivity;
import com.fenretia.www.activity.SchoolListActivity;
import com.fenretia.www.bean.School;
import com.fenretia.www.framwork.BaseFragment;
import com.fenretia.www.utils.ACache;
import com.fenretia.www.utils.FastJSONHelper;
import com.fenretia.www.utils.HttpHelp;
import com.fenretia.www.utils.Tools;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页-院校模块
 */
public class FenretiaSchoolFragment extends BaseFragment implements View.OnClickListener {
    public static String TAG = FenretiaSchoolFragment.class.getSimpleName();
    /**
     * Title views of the four recommendation slots in slot order; index i here, in infoTVList and
     * in logoIVList all belong to the same slot.
     */
    private List<TextView> nameTVList;
    private List<TextView> infoTVList;
    private List<ImageView> logoIVList;
    /**
     * Recommended schools in slot order; school i is shown in and opened from slot i.
     */
    private List<School> recommendSchools;
    private ACache aCache;

    public static FenretiaSchoolFragment newInstance() {
        FenretiaSchoolFragment fenretiaSchoolFragment = new FenretiaSchoolFragment();
        return fenretiaSchoolFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fenretia_home_school_fragmet, container, false);

        // Order matters: initData creates the lists and loads the cache, which initView then fills
        // and displays.
        initData();
        initView(rootView);
        return rootView;
    }

    private void initData(){
        aCache = ACache.get(getActivity());
        nameTVList = new ArrayList<>();
        infoTVList = new ArrayList<>();
        logoIVList = new ArrayList<>();
        recommendSchools = new ArrayList<>();
        String file = aCache.getAsString("recommend_schools");
        if (!TextUtils.isEmpty(file)) {
            // A cached entry replaces the empty list with the parsed one; without a cache the list
            // stays empty and the slots are left as inflated.
            recommendSchools = JSON.parseArray(file, School.class);

        }
    }

    private void initView(View rootView){
        rootView.findViewById(R.id.fenretia_school_America_coTV).setOnClickListener(this);
        rootView.findViewById(R.id.fenretia_school_America_seTV).setOnClickListener(this);
        rootView.findViewById(R.id.fenretia_school_America_grTV).setOnClickListener(this);

        // The four country entries share one item layout, so each is filled the same way: a title,
        // a description string resource and a fixed image, with this fragment as the click
        // listener.
        View canadaView = rootView.findViewById(R.id.fenretia_school_Canada);
        TextView canadaTv = (TextView) canadaView.findViewById(R.id.fenretia_school_item_title);
        TextView canadaTv2 = (TextView) canadaView.findViewById(R.id.fenretia_school_item_description);
        ImageView canadaIv = (ImageView) canadaView.findViewById(R.id.fenretia_school_item_iv);
        canadaTv.setText("加拿大");
        canadaTv2.setText(R.string.ca_school_num);
        canadaIv.setImageResource(R.mipmap.school06);
        canadaView.setOnClickListener(this);

        View japanView = rootView.findViewById(R.id.fenretia_school_Japan);
        TextView japanTv = (TextView) japanView.findViewById(R.id.fenretia_school_item_title);
        TextView japanTv2 = (TextView) japanView.findViewById(R.id.fenretia_school_item_description);
        ImageView japanIv = (ImageView) japanView.findViewById(R.id.fenretia_school_item_iv);
        japanTv.setText("日本");
        japanTv2.setText(R.string.jp_school_num);
        japanIv.setImageResource(R.mipmap.school07);
        japanView.setOnClickListener(this);

        View australiaView = rootView.findViewById(R.id.fenretia_school_Australia);
        TextView australiaTv = (TextView) australiaView.findViewById(R.id.fenretia_school_item_title);
        TextView australiaTv2 = (TextView) australiaView.findViewById(R.id.fenretia_school_item_description);
        ImageView australiaIv = (ImageView) australiaView.findViewById(R.id.fenretia_school_item_iv);
        australiaTv.setText("澳洲");
        australiaTv2.setText(R.string.au_school_num);
        australiaIv.setImageResource(R.mipmap.school08);
        australiaView.setOnClickListener(this);

        View ukView = rootView.findViewById(R.id.fenretia_school_UK);
        TextView ukTv = (TextView) ukView.findViewById(R.id.fenretia_school_item_title);
        TextView ukTv2 = (TextView) ukView.findViewById(R.id.fenretia_school_item_description);
        ImageView ukIv = (ImageView) ukView.findViewById(R.id.fenretia_school_item_iv);
        ukTv.setText("英国");
        ukTv2.setText(R.string.uk_school_num);
        ukIv.setImageResource(R.mipmap.school09);
        ukView.setOnClickListener(this);

        // Recommendation slots reuse the same item layout; their child views are collected in slot
        // order 01 to 04 so updateRecommendSchool can address them by index.
        View reViewOne = rootView.findViewById(R.id.fenretia_school_recommend01);
        nameTVList.add((TextView) reViewOne.findViewById(R.id.fenretia_school_item_title));
        infoTVList.add((TextView) reViewOne.findViewById(R.id.fenretia_school_item_description));
        logoIVList.add((ImageView) reViewOne.findViewById(R.id.fenretia_school_item_iv));
        reViewOne.setOnClickListener(this);
        View reViewTow = rootView.findViewById(R.id.fenretia_school_recommend02);
        nameTVList.add((TextView) reViewTow.findViewById(R.id.fenretia_school_item_title));
        infoTVList.add((TextView) reViewTow.findViewById(R.id.fenretia_school_item_description));
        logoIVList.add((ImageView) reViewTow.findViewById(R.id.fenretia_school_item_iv));
        reViewTow.setOnClickListener(this);
        View reViewThree =  rootView.findViewById(R.id.fenretia_school_recommend03);
        nameTVList.add((TextView) reViewThree.findViewById(R.id.fenretia_school_item_title));
        infoTVList.add((TextView) reViewThree.findViewById(R.id.fenretia_school_item_description));
        logoIVList.add((ImageView) reViewThree.findViewById(R.id.fenretia_school_item_iv));
        reViewThree.setOnClickListener(this);
        View reViewFour =  rootView.findViewById(R.id.fenretia_school_recommend04);
        nameTVList.add((TextView) reViewFour.findViewById(R.id.fenretia_school_item_title));
        infoTVList.add((TextView) reViewFour.findViewById(R.id.fenretia_school_item_description));
        logoIVList.add((ImageView) reViewFour.findViewById(R.id.fenretia_school_item_iv));
        reViewFour.setOnClickListener(this);

        // Cached schools are drawn before the request so the slots are not blank while it runs.
        if (!Tools.isListEmpty(recommendSchools)) {
            updateRecommendSchool(recommendSchools);
        }
        // Started from initView, after the view lists exist, because the success callback writes
        // into them.
        loadData();
    }

    private void loadData() {
        // No request parameters are sent.
        HttpHelp.send("http://www.edu-portal.example/app/v3/school/recommend", null, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                JSONObject jsonObject = FastJSONHelper.parseObject(responseInfo.result);
                if (1 == (jsonObject.getIntValue("success"))) {
                    JSONArray contents = jsonObject.getJSONArray("contents");
                    // The list is cleared in place rather than replaced, so the same object that
                    // onClick indexes receives the new schools.
                    recommendSchools.clear();
                    for (int i = 0; i < contents.size(); i++) {
                        // Each array element wraps its school under a "school" field; only that
                        // inner object is kept.
                        String school = contents.getJSONObject(i).getString("school");
                        recommendSchools.add(FastJSONHelper.deserialize(school, School.class));
                    }
                    // Saved in the JSON array form that initData reads back with parseArray; the
                    // true argument turns on pretty formatting.
                    String jsonString = JSON.toJSONString(recommendSchools, true);
                    aCache.put("recommend_schools", jsonString);
                    updateRecommendSchool(recommendSchools);
                }
            }

            // A failed request keeps the cached schools on screen.
            @Override
            public void onFailure(HttpException e, String s) {
            }
        });
    }

    /**
     * Fills slot i from school i for every school in the list, setting the name, the short
     * description and a logo loaded through the image loader.
     */
    private void updateRecommendSchool(List<School> schoolList) {
        for (int i = 0; i < schoolList.size(); i++) {
            nameTVList.get(i).setText(schoolList.get(i).getSchool_cname());
            infoTVList.get(i).setText(schoolList.get(i).getSchool_short_description());
            ImageLoader.getInstance().displayImage(schoolList.get(i).getSchool_logo(), logoIVList.get(i));
        }
    }

    @Override
    public void onClick(View v) {
        // Country entries pass a code to SchoolListActivity: us, hs and program for the three
        // American lists, then uk, au, ca and jp.
        switch (v.getId()) {
            //美本
            case R.id.fenretia_school_America_coTV:
                openActivity(SchoolListActivity.class, "us");
                break;

            //美高
            case R.id.fenretia_school_America_seTV:
                openActivity(SchoolListActivity.class, "hs");
                break;

            //美研
            case R.id.fenretia_school_America_grTV:
                openActivity(SchoolListActivity.class, "program");
                break;

            //英国
            case R.id.fenretia_school_UK:
                openActivity(SchoolListActivity.class, "uk");
                break;
            //澳洲
            case R.id.fenretia_school_Australia:
                openActivity(SchoolListActivity.class, "au");
                break;
            case R.id.fenretia_school_Canada:
                openActivity(SchoolListActivity.class, "ca");
                break;
            case R.id.fenretia_school_Japan:
                openActivity(SchoolListActivity.class, "jp");
                break;
            case R.id.fenretia_school_recommend01:
                // Each slot checks the list size before indexing, so tapping a slot with no school
                // does nothing. Example: with two schools, slots 01 and 02 open details while 03
                // and 04 are ignored.
                if (recommendSchools.size() > 0) {
                    openSchoolDetailsActivity(recommendSchools.get(0));
                }
                break;
            case R.id.fenretia_school_recommend02:
                if (recommendSchools.size() > 1) {
                    openSchoolDetailsActivity(recommendSchools.get(1));
                }
                break;
            case R.id.fenretia_school_recommend03:
                if (recommendSchools.size() > 2) {
                    openSchoolDetailsActivity(recommendSchools.get(2));
                }
                break;
            case R.id.fenretia_school_recommend04:
                if (recommendSchools.size() > 3) {
                    openSchoolDetailsActivity(recommendSchools.get(3));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Puts the code in the "country" extra and starts the activity with the right slide-in
     * transition.
     */
    private void openActivity(Class clz, String counrty) {
        Intent intent = new Intent(getActivity(), clz);
        intent.putExtra("country", counrty);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_null);
    }

    private void openSchoolDetailsActivity(School school) {
        Intent intent = new Intent(getActivity(), SchoolDetailsActivity.class);
        // The School object itself travels in the "school" extra, so the details screen receives
        // the fields as they were cached or fetched here.
        intent.putExtra("school", school);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_null);
    }

    /**
     * Analytics page start, paired with the page end in onPause; both are named by TAG.
     */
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
}
