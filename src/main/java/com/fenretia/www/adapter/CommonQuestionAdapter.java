/*
 * Shows a question row with its text, formatted time, answer count and visit count, and switches
 * between two icons depending on whether the question has answers.
 */
package com.fenretia.www.adapter;

import android.content.Context;
import android.text.TextUtils;

import com.fenretia.www.R;
import com.fenretia.www.bean.Question;

import java.util.List;

public class CommonQuestionAdapter extends WNAdapter<Question> {


	public CommonQuestionAdapter(Context context, List<Question> mDatas, int layoutId) {
		super(context, mDatas, layoutId);
	}

	@Override
	public void convert(WNViewHolder viewHolder, Question item, int position) {
		viewHolder.setText(R.id.question_item_question, item.getQuestion());
		viewHolder.setText(R.id.question_item_time, item.getQuestion_time_formated());
		viewHolder.setText(R.id.question_item_answer, item.getQuestion_answers());

		viewHolder.setText(R.id.question_item_visit, item.getQuestion_visits());

		viewHolder.setVisible(R.id.question_item_iv, true, true);
		viewHolder.setVisible(R.id.question_item_new_iv, false, true);

		// Both icons are reset just above, so only this item decides them. An answer count of "3"
		// hides the plain icon and shows the new-reply icon if there is a new reply. An empty
		// count or "0" shows only the plain icon.
		if (!TextUtils.isEmpty(item.getQuestion_answers()) && Integer.valueOf(item.getQuestion_answers()) > 0) {
			viewHolder.setVisible(R.id.question_item_iv, false, true);
			viewHolder.setVisible(R.id.question_item_new_iv, item.getQuestion_has_new_reply(), true);
		} else {
			viewHolder.setVisible(R.id.question_item_iv, true, true);
		}

	}

}
