/*
 * Shows a news row with a title, content and an optional image.
 */
package com.fenretia.www.adapter;

import android.content.Context;
import android.text.TextUtils;

import com.fenretia.www.R;
import com.fenretia.www.bean.News;

import java.util.List;

public class NewsAdapter extends WNAdapter<News> {


	public NewsAdapter(Context context, List<News> mDatas, int layoutId) {
		super(context, mDatas, layoutId);
	}

	@Override
	public void convert(WNViewHolder viewHolder, News item, int position) {

		// The image view is made visible first, then hidden when the item has no image URL. When
		// there is an image, the view stays visible and the URL is loaded into it.
		viewHolder.setVisible(R.id.news_item_image,true,false);
		if (TextUtils.isEmpty(item.getImage())){
			viewHolder.setVisible(R.id.news_item_image,false,true);
		}else {
			viewHolder.setImageURL(R.id.news_item_image, item.getImage());
		}
		viewHolder.setText(R.id.news_item_title, item.getTitle());
		viewHolder.setText(R.id.news_item_content, item.getContent());

	}

}
