/*
 * Binds one School to a list row, always setting logo URL, Chinese and English names and short
 * description, and optionally a position label in one of two styles chosen by the flags fixed at
 * construction.
 */
package com.fenretia.www.adapter;

import android.content.Context;
import android.graphics.Typeface;

import com.fenretia.www.R;
import com.fenretia.www.bean.School;

import java.util.List;

public class FollowSchoolAdapter extends WNAdapter<School>
{
	/**
	 * When false, convert leaves the position view untouched.
	 */
	private boolean showRank = false;
	/**
	 * True picks the star label and false the numeric label; it is read only when showRank is
	 * true.
	 */
	private boolean setStyle = false;
	
	/**
	 * 显示排名属性,样式2开关
	 * */
	public FollowSchoolAdapter(Context context, List<School> mDatas,int layoutId, boolean showRank, boolean setStyle) 
	{
		super(context, mDatas, layoutId);
		this.showRank = showRank;
		this.setStyle = setStyle;
	}
	
	
	@Override
	public void convert(WNViewHolder viewHolder, School item,int position) 
	{

		viewHolder.setImageURL(R.id.follow_school_item_logo,item.getSchool_logo());
		viewHolder.setText(R.id.follow_school_item_name,item.getSchool_cname());
		
		//是否显示排名
		if (showRank) 
		{
			//样式2
			if (setStyle) 
			{
				// Default for any rank text outside the five cases, including null: "排名: 2"
				// becomes "4星", while "排名: 7" stays "1星".
				String star ="1星";
				if ("排名: 1".equals(item.getRank())) 
				{
					star = "5星";
				}
				else if ("排名: 2".equals(item.getRank())) 
				{
					star = "4星";
				}
				else if ("排名: 3".equals(item.getRank())) 
				{
					star = "3星";
				}
				else if ("排名: 4".equals(item.getRank())) 
				{
					star = "2星";
				}
				else if ("排名: 5".equals(item.getRank())) 
				{
					star = "1星";
				}
				viewHolder.setTypeface(R.id.follow_school_item_position, star, mContext.getResources().getColor(R.color.color_0FB5D8), Typeface.DEFAULT, Typeface.NORMAL);
			}
			else 
			{
				//样式1
				if (position <= 2) 
				{
					// position is zero-based, so rows 0 to 2 show "1" to "3" in color_0FB5D8, and
					// row 3 shows "4" in color_929292.
					viewHolder.setTextAndColor(R.id.follow_school_item_position, (position + 1)+"",mContext.getResources().getColor(R.color.color_0FB5D8));
				} else 
				{
					viewHolder.setTextAndColor(R.id.follow_school_item_position,(position + 1)+"",mContext.getResources().getColor(R.color.color_929292));
				}
			}
		}

		viewHolder.setText(R.id.follow_school_item_English,item.getSchool_ename());
		viewHolder.setText(R.id.follow_school_item_description,item.getSchool_short_description());
	}
}
