/*
 * Base for the app's activities: creation colors the status bar for the running Android level and
 * notifies the push agent, and resume and pause report page start and end to the analytics agent
 * under tag. Subclasses supply click handling and initView/initData, and may fill the title-bar
 * views and progress dialog that helpers here and in RefreshBaseActivity use.
 */
package com.fenretia.www.framwork;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.fenretia.www.R;
import com.fenretia.www.view.CustomProgressDialog;

public abstract class BaseActivity extends FragmentActivity implements
		View.OnClickListener {

	/**
	 * Null unless a subclass creates it, and while it is null showProgressDialog does nothing.
	 */
	protected CustomProgressDialog progressDialog;
	/**
	 * Set it through setTag before onResume, otherwise null is passed as the page name.
	 */
	protected String tag;
	protected TextView middleTv, rightTv;
	protected ImageView leftIv;
	protected View titleBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only level 19 takes the tint branch; level 20 is neither 19 nor at least 21, so it falls
		// to the theme branch.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			SystemBarTintManager tintManager = new SystemBarTintManager(this);
			tintManager.setStatusBarTintEnabled(true);
			tintManager.setStatusBarTintResource(R.color.color_0FB5D8);
		}else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
							| WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			getWindow().setStatusBarColor(getResources().getColor(R.color.color_0FB5D8));
			getWindow().setNavigationBarColor(Color.TRANSPARENT);
		}else{
			setTheme(R.style.AppTheme);
		}
		PushAgent.getInstance(this).onAppStart();

	}

	protected void setTag(String tag) {
		this.tag = tag;
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(tag);
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Uses the same tag as onPageStart in onResume so the page start and end match.
		MobclickAgent.onPageEnd(tag);
		MobclickAgent.onPause(this);
	}

	protected void showProgressDialog(boolean isShow) {
		if (progressDialog != null) {
			if (isShow) {
				progressDialog.show();
			} else {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		}
	}

	@Override
	public abstract void onClick(View v);

	public abstract void initView();

	public abstract void initData();
}
