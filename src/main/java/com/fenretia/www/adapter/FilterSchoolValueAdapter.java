/*
 * Lists the options of one filter type and marks the selected one with an icon. setSelectIndex
 * stores the position and redraws the list.
 */
package com.fenretia.www.adapter;

import android.content.Context;

import com.fenretia.www.R;
import com.fenretia.www.bean.FilterType;

import java.util.List;

/**
 * 找学校筛选值Adapter
 */
public class FilterSchoolValueAdapter extends WNAdapter<FilterType> {

	/**
	 * Starts at 0, so the first row is marked until setSelectIndex is called. An index outside the
	 * list marks no row.
	 */
	private int selectPosition;

	public FilterSchoolValueAdapter(Context context, List<FilterType> mDatas, int layoutId) {
		super(context, mDatas, layoutId);
	}

	/**
	 * 记录最后选中值 并刷新数据
	 */
	public void setSelectIndex(int index) {
		selectPosition = index;
		notifyDataSetChanged();
	}



	@Override
	public void convert(WNViewHolder viewHolder, FilterType item, int position) {
		viewHolder.setText(R.id.filter_school_value_tv,item.getType_value());
		viewHolder.setVisible(R.id.filter_school_value_iv,position == selectPosition,true);
	}




}
