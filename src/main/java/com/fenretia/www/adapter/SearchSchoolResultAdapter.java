/*
 * Binds each school-name suggestion string to a list row by writing it into the row's TextView;
 * inflation and row reuse are left to WNAdapter and WNViewHolder.
 */
package com.fenretia.www.adapter;

import android.content.Context;

import com.fenretia.www.R;

import java.util.List;

//搜索学校联想结果
public class SearchSchoolResultAdapter extends WNAdapter<String> {

	public SearchSchoolResultAdapter(Context context, List<String> mDatas, int layoutId) {
		super(context, mDatas, layoutId);
	}

	@Override
	public void convert(WNViewHolder viewHolder, String item, int position) {
		viewHolder.setText(R.id.search_school_result_item_tv, item);
	}
}
