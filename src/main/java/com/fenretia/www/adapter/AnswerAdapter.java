/*
 * Binds each answer row: the author's avatar is loaded from its URL, the author's name is shown,
 * and the answer text is shown with leading and trailing whitespace trimmed.
 */
package com.fenretia.www.adapter;

import android.content.Context;

import com.fenretia.www.R;
import com.fenretia.www.bean.Answer;

import java.util.List;

public class AnswerAdapter extends WNAdapter<Answer> {


	public AnswerAdapter(Context context, List<Answer> mDatas, int layoutId) {
		super(context, mDatas, layoutId);
	}

	@Override
	public void convert(WNViewHolder viewHolder, Answer item, int position) {

		viewHolder.setImageURL(R.id.answer_item_avata, item.getAnswer_user_avatar());
		viewHolder.setText(R.id.answer_item_username, item.getAnswer_user_name());
		viewHolder.setText(R.id.answer_item_answer, item.getAnswer().trim());

	}

}
