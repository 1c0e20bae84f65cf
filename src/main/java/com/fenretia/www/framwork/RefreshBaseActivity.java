/*
 * Adds pull-to-refresh and scroll-to-end paging to a list screen on top of BaseActivity.
 * initRefreshLayout wires the title bar, refresh layout, list and a hidden footer, and routes all
 * their events back to this activity. Both a swipe and reaching the end of the list call
 * onRefresh, and isRefresh tells the subclass which one it was. showFootView(false) ends either
 * kind of load.
 */
package com.fenretia.www.framwork;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenretia.www.R;

public abstract class RefreshBaseActivity extends BaseActivity implements
		SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener,
		AdapterView.OnItemClickListener {

	protected SwipeRefreshLayout swipeLayout;
	protected ListView mListView;
	protected int page = 1;
	protected boolean isRefresh = true;
	protected boolean isLoadMore = false;
	protected View footView;
	/**
	 * Call after setContentView and before the list gets its adapter, because on older Android
	 * levels the footer must be added first.
	 */
	protected final void initRefreshLayout(int swId, int lvId, int topBarId) {
		titleBar=findViewById(topBarId);
		leftIv = (ImageView) titleBar.findViewById(R.id.home_bar_left_iv);
		middleTv = (TextView) titleBar.findViewById(R.id.home_bar_middle_tv);
		rightTv = (TextView) titleBar.findViewById(R.id.home_bar_right_tv);
		footView = getLayoutInflater().inflate(R.layout.listview_footview_layout, null);
		swipeLayout = (SwipeRefreshLayout) findViewById(swId);
		mListView = (ListView) findViewById(lvId);
		leftIv.setVisibility(View.VISIBLE);
		middleTv.setVisibility(View.VISIBLE);
		leftIv.setOnClickListener(this);
		swipeLayout.setOnRefreshListener(this);
		mListView.setOnScrollListener(this);
		mListView.setOnItemClickListener(this);
		// A null listener still makes the footer clickable, so taps on it are consumed by the
		// footer instead of reaching onItemClick.
		footView.setOnClickListener(null);
		swipeLayout.setColorSchemeResources(R.color.color_0FB5D8,
				R.color.color_FFAA00, R.color.color_FF0000);
		mListView.addFooterView(footView);
		footView.setVisibility(View.GONE);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
	}

	protected final void setMiddleText(String text){
		middleTv.setText(text);
	}
	
	protected final void setRightText(String text){
		rightTv.setVisibility(View.VISIBLE);
		rightTv.setOnClickListener(this);
		rightTv.setText(text);
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Fires once per arming: both flags are cleared before onRefresh, so the subclass must set
		// isLoadMore true again to allow the next page. Example: first 10, visible 5 and total 15
		// means the last row is on screen.
		if (isLoadMore && totalItemCount > 0) {
			if (firstVisibleItem + visibleItemCount == totalItemCount) {
				isRefresh = false;
				isLoadMore = false;
				showFootView(true);
				onRefresh();
			}
		}
	}

	protected final void setRefreshing(boolean isRefreshing) {
		swipeLayout.setRefreshing(isRefreshing);
	}

	public void showFootView(boolean isShow) {
		if (isShow) {
			// getAdapter returns the wrapper that also counts the footer, so a count above 1 means
			// at least one data row. An adapter must be set before this is called.
			if (footView != null && mListView != null && mListView.getAdapter().getCount() > 1) {
				footView.setVisibility(View.VISIBLE);
			}
		} else {
			if (mListView != null && footView != null
					&& mListView.getFooterViewsCount() > 0) {
				setRefreshing(false);
				footView.setVisibility(View.GONE);
			} else {
				setRefreshing(false);
			}
			closeProgressDialog();
		}
	}

	protected void closeProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}
}
