/*
 * Drives a two-level expandable list of school rankings. Groups come from parallel title and logo
 * arrays, and children from one ranking list per group. Group rows show the logo on the left and,
 * on the right, an image that switches with the expansion state. Child rows pick a layout by their
 * place in the group. updateIndex marks one child as chosen, upData replaces the rankings, and
 * every row is freshly inflated.
 */
package com.fenretia.www.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.fenretia.www.R;
import com.fenretia.www.bean.SchoolRank;

import java.util.List;

public class SchoolRankAdapter extends BaseExpandableListAdapter {

	/**
	 * groupTitles sets the group count. groudLogos and schoolRanks are indexed by the same group
	 * position, so each needs an entry for every title.
	 */
	private String groupTitles[];		//一级标题
	private int groudLogos[];			//一级标题图片
	private List<List<SchoolRank>> schoolRanks;
	private LayoutInflater inflater;
	private Context mContext;
	/**
	 * Drawn to the right of the chosen child's text. Its bounds are set once, to its natural size,
	 * because setCompoundDrawables draws a drawable only within bounds already set on it.
	 */
	private Drawable selectDrawable;

	private int groupIndex;		//选择项组标记号 组索引（一级索引）
	private int childIndex;		//选择项子标记号 子索引（二级索引）

	public SchoolRankAdapter(int[] groudLogos, String groupTitles[], List<List<SchoolRank>> schoolRanks, Context context) {
		super();
		this.groudLogos = groudLogos;
		this.groupTitles = groupTitles;
		this.schoolRanks = schoolRanks;
		this.mContext = context;
		this.inflater = LayoutInflater.from(context);
		this.selectDrawable = context.getResources().getDrawable(R.mipmap.school11);
		if (null != selectDrawable) {
			selectDrawable.setBounds(0, 0, selectDrawable.getMinimumWidth(), selectDrawable.getMinimumHeight());
		}
		// -1 matches no row because positions start at 0, so nothing is marked until updateIndex
		// is called.
		groupIndex = -1;
		childIndex = -1;
	}

	/**
	 *
	 * @param groupIndex 组索引（一级索引）
	 * @param childIndex 子索引（二级索引）
	 */
	public void updateIndex(int groupIndex,int childIndex){
		this.groupIndex=groupIndex;
		this.childIndex=childIndex;
		// Makes the list rebuild its rows so the mark moves to the newly stored child.
		notifyDataSetInvalidated();
	}

	public void upData(List<List<SchoolRank>> ranks){
		this.schoolRanks = ranks;
		notifyDataSetChanged();
	}

	@Override
	public int getGroupCount() {
		return groupTitles != null ? groupTitles.length : 0;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return schoolRanks.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupTitles[groupPosition];
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return schoolRanks.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		//列表一级项
		View view = inflater.inflate(R.layout.school_rank_item01, null);
		TextView textView = (TextView) view.findViewById(R.id.school_rank_item01_name);
		textView.setText(groupTitles[groupPosition]);
		Drawable drawable_logo = mContext.getResources().getDrawable(groudLogos[groupPosition]);//图片
		Drawable drawable_rank;                                                                 //排名
		// The right-hand image follows the expansion state: one drawable while the group is open
		// and another while it is closed, so it flips each time the group is toggled.
		if (isExpanded) {
			drawable_rank = mContext.getResources().getDrawable(R.mipmap.rank02);
		} else {
			drawable_rank = mContext.getResources().getDrawable(R.mipmap.rank01);
		}

		if (drawable_logo != null) {
			drawable_logo.setBounds(0, 0, drawable_logo.getMinimumWidth(), drawable_logo.getMinimumHeight());
		}
		if (drawable_rank != null) {
			drawable_rank.setBounds(0, 0, drawable_rank.getMinimumWidth(), drawable_rank.getMinimumHeight());
		}
		// setCompoundDrawables takes left, top, right and bottom, so the logo goes on the left and
		// the state image on the right. A side whose drawable is null stays empty.
		if (drawable_logo != null && drawable_rank != null) {
			textView.setCompoundDrawables(drawable_logo, null, drawable_rank, null);
		} else if (drawable_logo != null) {
			textView.setCompoundDrawables(drawable_logo, null, null, null);
		} else if (drawable_rank != null) {
			textView.setCompoundDrawables(null, null, drawable_rank, null);
		}
		return view;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		View view = null;
		// The layout depends on the child's place in its group. In a group of three, child 0 uses
		// the up layout, child 1 the plain one and child 2 the down one. A group with a single
		// child uses the middle layout.
		if (childPosition == 0 && !isLastChild) {
			view = inflater.inflate(R.layout.school_rank_item02_up, null);
			TextView tv = (TextView) view.findViewById(R.id.school_rank_item02_up_name);
			tv.setText(schoolRanks.get(groupPosition).get(childPosition).getRank_name());
			// Only the child matching both stored indices gets the mark. Because each view is
			// newly inflated, no other child can keep a mark from an earlier selection.
			if (groupPosition == groupIndex && childPosition == childIndex) {
				tv.setCompoundDrawables(null, null, selectDrawable, null);
			}
		} else if (childPosition == 0 && isLastChild) {
			view = inflater.inflate(R.layout.school_rank_item02_middle, null);
			TextView tv = (TextView) view.findViewById(R.id.school_rank_item02_middle_name);
			tv.setText(schoolRanks.get(groupPosition).get(childPosition).getRank_name());
			if (groupPosition == groupIndex && childPosition == childIndex) {
				tv.setCompoundDrawables(null, null, selectDrawable, null);
			}
		} else if (isLastChild) {
			view = inflater.inflate(R.layout.school_rank_item02_down, null);
			TextView tv = (TextView) view.findViewById(R.id.school_rank_item02_down_name);
			tv.setText(schoolRanks.get(groupPosition).get(childPosition).getRank_name());
			if (groupPosition == groupIndex && childPosition == childIndex) {
				tv.setCompoundDrawables(null, null, selectDrawable, null);
			}
		} else {
			view = inflater.inflate(R.layout.school_rank_item02, null);
			TextView tv = (TextView) view.findViewById(R.id.school_rank_item02_name);
			tv.setText(schoolRanks.get(groupPosition).get(childPosition).getRank_name());
			if (groupPosition == groupIndex && childPosition == childIndex) {
				tv.setCompoundDrawables(null, null, selectDrawable, null);
			}
		}

		return view;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}


}
