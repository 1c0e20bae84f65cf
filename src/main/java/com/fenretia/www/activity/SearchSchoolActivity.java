/*
 * Lets the user search schools by name, offering hot keywords, recent history and live suggestions
 * from a local database as the text changes. Hot labels are first drawn from the ACache string
 * "hot_label", then replaced by a network fetch that writes the cache again. History lives in
 * "history_label"; both caches join entries with "^~". Every search path (keyboard action, label
 * tap, suggestion tap, the cancel/search button) goes through searchSchool. That method stores the
 * term in history and opens SearchSchoolResultActivity with request code 100. When that screen
 * returns RESULT_OK, history is reread and redrawn.
 */
package com.fenretia.www.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.fenretia.www.R;
import com.fenretia.www.adapter.SearchSchoolResultAdapter;
import com.fenretia.www.database.SearchSchoolDao;
import com.fenretia.www.framwork.BaseActivity;
import com.fenretia.www.utils.ACache;
import com.fenretia.www.utils.FastJSONHelper;
import com.fenretia.www.utils.HttpHelp;
import com.fenretia.www.utils.SoftKeyBoardUtils;
import com.fenretia.www.view.FlowLayout;
import com.fenretia.www.view.SearchEditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 搜索学校activity
 */

public class SearchSchoolActivity extends BaseActivity {

    private static final String TAG = SearchSchoolActivity.class.getSimpleName();
    private ImageView mGoBack;
    private TextView cancelTv;
    private SearchEditText mEditText;
    private ScrollView labelSv;
    /**
     * In-memory copy of the hot keyword labels; drawn into hotLayout.
     */
    private List<String> hotlabel;
    /**
     * In-memory copy of the search history, newest first, kept in step with the "history_label"
     * cache by saveHistoryLabel.
     */
    private List<String> historylabel;
    private FlowLayout hotLayout;
    private FlowLayout historyLayout;
    private LayoutInflater layoutInflater;
    /**
     * One margin set shared by every label view added in drawLabel.
     */
    private ViewGroup.MarginLayoutParams lp;
    private ListView mListView;
    private List<String> searchSchools;
    private SearchSchoolResultAdapter mAdapter;
    private ACache aCache;
    private SearchSchoolDao searchSchoolDao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setTag(TAG);
        setContentView(R.layout.activity_search_school);
        initView();
        // initView runs first even though its text listener uses mAdapter and searchSchoolDao from
        // initData; the listener only fires on user input, by which time both exist.
        initData();
    }

    @Override
    public void initView() {
        mGoBack = (ImageView) findViewById(R.id.activity_search_school_back);
        mEditText = (SearchEditText) findViewById(R.id.activity_search_school_et);
        cancelTv = (TextView) findViewById(R.id.activity_search_school_cancel);
        labelSv = (ScrollView) findViewById(R.id.activity_search_school_sv);
        hotLayout = (FlowLayout) findViewById(R.id.activity_search_school_hot);
        historyLayout = (FlowLayout) findViewById(R.id.activity_search_school_history);
        mListView = (ListView) findViewById(R.id.activity_search_school_lv);
        mGoBack.setOnClickListener(this);
        cancelTv.setOnClickListener(this);
        try {
            SoftKeyBoardUtils.showSoftKeyBoard(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the keyboard's search action is consumed; other editor actions return false
                // and keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchSchool(mEditText.getText().toString().trim());
                    handled = true;
                }
                return handled;
            }
        });
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text shows the label panel and makes the right button read as cancel; any
                // text switches to the suggestion list and the same button then starts a search,
                // see onClick.
                if (TextUtils.isEmpty(mEditText.getText().toString().trim())) {
                    cancelTv.setText("取消");
                    labelSv.setVisibility(View.VISIBLE);
                    mListView.setVisibility(View.GONE);
                } else {
                    labelSv.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                    cancelTv.setText("搜索");
                    String s1 = s.toString();
                    // Text that is neither English (letters and spaces) nor Chinese gets no
                    // suggestions.
                    searchSchools = new ArrayList<>();
                    // Spaces are allowed, so the untrimmed text, for example "new york " with its
                    // trailing space, is what the English-name query receives.
                    Pattern p = Pattern.compile("[a-zA-Z ]*");
                    Matcher m = p.matcher(s1);
                    if (m.matches()) {
                        searchSchools = searchSchoolDao.querySchoolByEname(s.toString());
                    }
                    // Only an empty string could match both patterns, and that case is handled
                    // above, so at most one query runs.
                    p = Pattern.compile("[\\u4e00-\\u9fa5]*");
                    m = p.matcher(s1);
                    if (m.matches()) {
                        searchSchools = searchSchoolDao.querySchoolByCname(s.toString());
                    }
                    // An empty list is passed when neither pattern matched, which clears earlier
                    // suggestions.
                    mAdapter.setDatas(searchSchools);
                }
            }
        });
    }

    @Override
    public void initData() {
        layoutInflater = LayoutInflater.from(this);
        lp = new ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.WRAP_CONTENT,
                ViewGroup.MarginLayoutParams.WRAP_CONTENT);
        // Each label gets 20 px on the right and 10 px above and below, in raw pixels.
        lp.setMargins(0, 10, 20, 10);
        aCache = ACache.get(this);
        searchSchools = new ArrayList<>();
        hotlabel = new ArrayList<>();
        historylabel = new ArrayList<>();
        searchSchoolDao = new SearchSchoolDao(this);
        // The separator is "^~", with the caret escaped for the regex; trailing empty pieces are
        // dropped by split, so "A^~B^~" yields A and B.
        String[] split = aCache.getAsString("hot_label").split("\\^~");
        Collections.addAll(hotlabel, split);
        drawLabel(hotlabel, hotLayout);
        // History is loaded before the adapter is made, so both label panels are filled when the
        // screen first shows.
        readCacheHistory();
        mAdapter = new SearchSchoolResultAdapter(this, searchSchools, R.layout.search_school_result_item);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = (String) parent.getItemAtPosition(position);
                if (!TextUtils.isEmpty(name)) {
                    searchSchool(name);
                }
            }
        });
        // A failed fetch leaves the cached hot labels on screen, since onFailure does nothing.
        HttpHelp.send("http://www.study-abroad.example/zixun/app/v3/app/search_hot_keywords", new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                JSONObject jsonObject = FastJSONHelper.parseObject(responseInfo.result);
                int success = jsonObject.getIntValue("success");
                if (1 == success) {
                    JSONArray array = jsonObject.getJSONArray("contents");
                    String hot = "";
                    hotlabel.clear();
                    for (int i = 0; i < array.size(); i++) {
                        hotlabel.add(array.getString(i));
                        //写入缓存
                        hot += array.getString(i) + "^~";
                    }
                    drawLabel(hotlabel, hotLayout);
                    // The cache is written only after a success reply, so a bad response never
                    // wipes the stored labels.
                    aCache.put("hot_label", hot);
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {

            }
        });
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.activity_search_school_back:
                onBackPressed();
                break;
            case R.id.activity_search_school_cancel:
                // The same button closes the screen when the box is empty and searches otherwise.
                if (TextUtils.isEmpty(mEditText.getText().toString().trim())) {
                    onBackPressed();
                } else {
                    searchSchool(mEditText.getText().toString().trim());
                }
                break;
            default:
                break;
        }
    }

    /**
     * 绘制标签
     */
    private void drawLabel(List<String> labels, FlowLayout layout) {
        // Clearing first makes each call a full redraw, so calling it again after a refresh does
        // not duplicate labels.
        layout.removeAllViews();
        for (final String label : labels) {
            // Empty entries are skipped because splitting an empty cache string gives one empty
            // element.
            if (!TextUtils.isEmpty(label)) {
                // No parent is given on inflate; the view gets its layout parameters from lp when
                // added.
                TextView tv = (TextView) layoutInflater.inflate(R.layout.search_label, null);
                tv.setText(label);
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        searchSchool(label);
                    }
                });
                layout.addView(tv, lp);
            }
        }
    }

    /**
     * 开始搜索学校
     */
    private void searchSchool(String name) {
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(this, "请输入搜索内容!", Toast.LENGTH_SHORT).show();
            return;
        }
        // History is saved before the result screen opens, so the new term is already cached when
        // onActivityResult rereads it.
        saveHistoryLabel(name);
        SoftKeyBoardUtils.hideSoftKeyBoard(getApplicationContext(), cancelTv);
        Intent intent = new Intent(this, SearchSchoolResultActivity.class);
        intent.putExtra("name", name);
        startActivityForResult(intent, 100);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == 100) && resultCode == RESULT_OK) {
            // The result screen always sets RESULT_OK on back, so the history panel is refreshed
            // after every visit.
            readCacheHistory();
        }
    }

    /**
     * 读取缓存中的历史数据
     */
    private void readCacheHistory() {
        historylabel.clear();
        // For example, "MIT^~Yale" becomes two labels, MIT first, since history is stored newest
        // first.
        String[] hisArr = aCache.getAsString("history_label").split("\\^~");
        Collections.addAll(historylabel, hisArr);
        drawLabel(historylabel, historyLayout);
    }

    /**
     * 保存搜索历史标签
     */
    private void saveHistoryLabel(String name) {
        // Breaking right after the removal avoids continuing to iterate a list that was just
        // modified.
        for (String label : historylabel) {
            if (name.equals(label)) {
                historylabel.remove(label);
                break;
            }
        }
        // History is capped at 15: with 15 entries and a new term, the oldest (last) is dropped
        // before the new one goes to the front; a repeated term was already removed, leaving 14,
        // so nothing else is dropped.
        if (historylabel.size() >= 15) {
            historylabel.remove(historylabel.size() - 1);
        }
        historylabel.add(0, name);
        String history = "";
        // Entries are joined with no trailing separator, e.g. ["MIT","Yale"] becomes "MIT^~Yale".
        for (int i = 0; i < historylabel.size(); i++) {
            if (i != historylabel.size() - 1) {
                history += historylabel.get(i) + "^~";
            } else {
                history += historylabel.get(i);
            }
        }
        aCache.put("history_label", history);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, R.anim.slide_out_right);
        System.gc();
    }
}
