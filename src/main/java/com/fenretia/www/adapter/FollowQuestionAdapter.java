/*
 * Binds a followed-question row: the asker's avatar, name and formatted time, the question text,
 * and its visit and answer counts.
 */
package com.fenretia.www.adapter;

import android.content.Context;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.fenretia.www.R;
import com.fenretia.www.bean.Question;

import java.util.List;

public class FollowQuestionAdapter extends WNAdapter<Question> {

	private DisplayImageOptions options;

	public FollowQuestionAdapter(Context context, List<Question> mDatas, int layoutId) {
		super(context, mDatas, layoutId);
		// Built once and passed with every avatar load, so all rows share the same display
		// options, with disk caching turned on.
		options = new DisplayImageOptions.Builder()
				.cacheOnDisk(true)
				.build();
	}

	@Override

	public void convert(WNViewHolder viewHolder, Question item, int position) {
		viewHolder.setImageURL(R.id.follow_question_item_avatar, item.getQuestion_user_avatar(),options);
		viewHolder.setText(R.id.follow_question_item_name, item.getQuestion_user_name());
		viewHolder.setText(R.id.follow_question_item_time, item.getQuestion_time_formated());
		viewHolder.setText(R.id.follow_question_item_question, item.getQuestion());
		viewHolder.setText(R.id.follow_question_item_visit, item.getQuestion_visits());
		viewHolder.setText(R.id.follow_question_item_answer, item.getQuestion_answers());
	}

}
