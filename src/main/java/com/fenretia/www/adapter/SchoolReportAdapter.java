/*
 * Lists a school's reports, labelling each row with the label text and a one-based number, so
 * position 0 shows "报告1", and putting the report title in the time view.
 */
package com.fenretia.www.adapter;

import android.content.Context;

import com.fenretia.www.R;
import com.fenretia.www.bean.Report;

import java.util.List;

public class SchoolReportAdapter extends WNAdapter<Report> {


	public SchoolReportAdapter(Context context, List<Report> mDatas, int layoutId) {
		super(context, mDatas, layoutId);
	}

	@Override
	public void convert(WNViewHolder viewHolder, Report item, int position) {
		viewHolder.setText(R.id.school_report_item_name, "报告" + (position + 1));
		viewHolder.setText(R.id.school_report_item_time, item.getReport_title());
	}

}
