/*
 * Binds a news item as an image-only row by loading the item's image URL into it. The constructor
 * accepts a raw list and passes it straight to the base adapter.
 */
package com.fenretia.www.adapter;

import android.content.Context;

import com.fenretia.www.R;
import com.fenretia.www.bean.News;

import java.util.List;

public class EventsAdapter extends WNAdapter<News> {


	@SuppressWarnings("rawtypes")
	public EventsAdapter(Context context, List mDatas, int layoutId) {
		super(context, mDatas, layoutId);
	}

	@Override
	public void convert(WNViewHolder viewHolder, News item, int position) {
		viewHolder.setImageURL(R.id.ads_item_iv, item.getImage());
	}

}
