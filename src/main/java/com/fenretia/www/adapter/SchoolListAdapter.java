/*
 * Binds school rows with a logo, both names and a short description, plus an optional rank. The
 * rank is shown as text when rankType is 1, or as a star rating when it is 2. Both come from the
 * school's rank value. When showRank is false, both rank views are hidden.
 */
package com.fenretia.www.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RatingBar;

import com.fenretia.www.R;
import com.fenretia.www.bean.School;

import java.util.List;

//学校列表界面
public class SchoolListAdapter extends WNAdapter<School> {
	private boolean showRank = false; //是否需要显示排名
	/**
	 * Only 1 and 2 are handled. With showRank true and any other value, the rank text and rating
	 * views are left as they are.
	 */
	private int rankType;             //排名类型 1为排名-非qs排名样式，2为qs排名样式
	private RatingBar ratingBar;

	public SchoolListAdapter(Context context, List<School> mDatas, int layoutId, boolean showRank, int rankType) {
		super(context, mDatas, layoutId);
		this.showRank = showRank;
		this.rankType = rankType;
	}

	@Override
	public void convert(WNViewHolder viewHolder, School item, int position) {
		/**
		 * 所有列表都一样的地方
		 */
		viewHolder.setImageURL(R.id.school_item_logo, item.getSchool_logo());     //学校logo
		viewHolder.setText(R.id.school_item_name, item.getSchool_cname());        //学校名称-中文名称
		viewHolder.setText(R.id.school_item_English, item.getSchool_ename());     //学校名称-英文名称
		viewHolder.setText(R.id.school_item_description, item.getSchool_short_description());
		/**
		 * 控制排名不同样式
		 */
		if (showRank) {
			if (rankType == 1) {//不同排名 样式方式
				// An empty rank value hides the rank text instead of showing a blank label.
				if (TextUtils.isEmpty(item.getSchool_rank_value())) {
					viewHolder.setVisible(R.id.school_item_rank, false, true);
				} else {
					viewHolder.setVisible(R.id.school_item_rank, true, true);
					viewHolder.setText(R.id.school_item_rank, item.getSchool_rank_value());
				}

			} else if (rankType == 2) {
				//qs评价星型评分
				viewHolder.setVisible(R.id.school_item_rating, true, true);
				try {
					// The star count is the value rounded up: "4" shows 4 of 4 stars, "4.5" 4.5 of 5.
					float school_rank_value = Float.parseFloat(item.getSchool_rank_value());
					int school_rank_rounded = (int) Math.ceil(school_rank_value);
					viewHolder.setRating(R.id.school_item_rating, school_rank_rounded, 1, school_rank_value);
				} catch (NumberFormatException | NullPointerException e) {
					// A rank value that is null or not a number hides the stars, and the rest of
					// the row still binds.
					viewHolder.setVisible(R.id.school_item_rating, false, true);
					Log.d("TestData", "类型转化出错");
				}
			}
		} else {
			viewHolder.setVisible(R.id.school_item_rating, false, true);
			viewHolder.setVisible(R.id.school_item_rank, false, true);
		}
	}
}
