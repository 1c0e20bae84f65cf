/*
 * Fragment counterpart of RefreshBaseActivity, with the same swipe-refresh and end-of-list paging
 * flags and footer handling but no title bar. The caller supplies the root view and an already
 * inflated footer. This class holds its own progress dialog because BaseFragment has none.
 */
package com.fenretia.www.framwork;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.fenretia.www.R;
import com.fenretia.www.view.CustomProgressDialog;

public abstract class RefreshBaseFragment extends BaseFragment implements
		SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener,
		AdapterView.OnItemClickListener {

	protected SwipeRefreshLayout swipeLayout;
	protected ListView mListView;
	protected CustomProgressDialog progressDialog;
	protected int page = 1;
	protected boolean isRefresh = true;
	protected boolean isLoadMore = false;
	protected View footView;

	/**
	 * Call once the root view is inflated and before the list's adapter is set, since views are
	 * looked up in rootView and the footer is added here.
	 */
	protected final void initRefreshLayout(View rootView, int swId, int lvId,
			View footView) {
		swipeLayout = (SwipeRefreshLayout) rootView.findViewById(swId);
		mListView = (ListView) rootView.findViewById(lvId);
		this.footView = footView;
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorSchemeResources(R.color.color_0FB5D8,
				R.color.color_FFAA00, R.color.color_FF0000);
		mListView.setOnScrollListener(this);
		mListView.setOnItemClickListener(this);
		this.footView.setOnClickListener(null);
		mListView.addFooterView(footView);
		footView.setVisibility(View.GONE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Same single-shot trigger as the activity: onRefresh runs with isRefresh false, and the
		// subclass must set isLoadMore again to load the next page.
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
			if (footView != null && mListView != null && mListView.getAdapter().getCount() > 1) {
				footView.setVisibility(View.VISIBLE);
			}
		} else {
			// Hiding always stops the swipe spinner and dismisses the progress dialog, whether or
			// not a footer is attached.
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
