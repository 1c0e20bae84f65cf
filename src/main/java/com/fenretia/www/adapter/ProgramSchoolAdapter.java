/*
 * Lists schools, each with its logo, Chinese and English names, and a vertical list of its
 * programs. Tapping a program opens its detail screen. Row views are kept in a ViewHolder stored
 * as the row's tag, and program lines are built as new TextViews on every bind. setDatas swaps in
 * a whole new list and redraws.
 */
package com.fenretia.www.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.fenretia.www.R;
import com.fenretia.www.activity.ProgramDetailsActivity;
import com.fenretia.www.bean.Program;
import com.fenretia.www.bean.School;

import java.util.List;

/**
 *
 * 项目中展示 学校-专业名称
 *
 */
public class ProgramSchoolAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * May be null, in which case getCount reports 0 and getItem returns null, so the list shows
	 * empty.
	 */
	private List<School> schoolList;

	public ProgramSchoolAdapter(List<School> schoolList, Context mContext) {
		super();
		this.schoolList = schoolList;
		this.mContext = mContext;
	}

	public void setDatas(List<School> list) {
		this.schoolList = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return schoolList != null ? schoolList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return schoolList != null ? schoolList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// A new row is inflated and its child views are looked up once, then stored in the tag.
		// Later binds of a reused row read them back instead of searching the layout again.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.program_school_item_layout, null);
			viewHolder.logo = (ImageView) convertView.findViewById(R.id.program_school_item_logo);
			viewHolder.cname = (TextView) convertView.findViewById(R.id.program_school_item_cname);
			viewHolder.ename = (TextView) convertView.findViewById(R.id.program_school_item_ename);
			viewHolder.project = (LinearLayout) convertView.findViewById(R.id.program_school_item_project);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		ImageLoader loader = ImageLoader.getInstance();


		if (schoolList != null) {
			School mSchool = schoolList.get(position);
			loader.displayImage(mSchool.getSchool_logo(), viewHolder.logo); //设置校徽
			viewHolder.cname.setText(mSchool.getSchool_cname());            //设置学校名称-中文
			viewHolder.ename.setText(mSchool.getSchool_ename());          //设置学校名称-英文
			final List<Program> mPrograms = mSchool.getPrograms();//设置学校对应专业
			// Old program rows are removed first, so a school with none shows none in a recycled
			// view.
			viewHolder.project.removeAllViews();
			if (mPrograms != null && mPrograms.size() > 0) {
				for (final Program mProgram : mPrograms) {
					TextView textView = new TextView(mContext);
					textView.setText(mProgram.getName());
					textView.setSingleLine(true);
					textView.setEllipsize(TextUtils.TruncateAt.END);
					textView.setTextColor(mContext.getResources().getColor(R.color.color_0FB5D8));
					textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
					// Each program line fills the width and wraps its height, with a 5-pixel gap
					// above and below. Text is a single line at 14sp, cut with an ellipsis at the
					// end.
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					lp.setMargins(0, 5, 0, 5);
					textView.setLayoutParams(lp);
					textView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The detail screen receives the program's id under "nid" and its name
							// under "name". mProgram is captured per line, so each line opens its
							// own program. The transition call after startActivity casts the
							// context to Activity, so this adapter must be given an Activity.
							Intent intent = new Intent(mContext, ProgramDetailsActivity.class);
							intent.putExtra("nid", mProgram.getId());
							intent.putExtra("name", mProgram.getName());
							mContext.startActivity(intent);
							((Activity) mContext).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_null);
						}
					});
					viewHolder.project.addView(textView);
				}
			}
		}
		return convertView;
	}


	//专业学校列表viewholder
	class ViewHolder {
		private TextView cname;
		private TextView ename;
		private LinearLayout project;
		private ImageView logo;
	}

}
