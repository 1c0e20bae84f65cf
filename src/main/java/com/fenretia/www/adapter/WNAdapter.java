/*
 * Base adapter for lists whose rows all share one layout. getView asks WNViewHolder for a recycled
 * or freshly inflated row, then calls the subclass's convert to fill it with the item at that
 * position. The list can be replaced through setDatas, which triggers a redraw, and a null list
 * counts as empty.
 */
package com.fenretia.www.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

//通用单布局列表Adapter
public abstract class WNAdapter<T> extends BaseAdapter {

	protected Context mContext;
	private List<T> mDatas;
	private final int layoutId;

	protected WNAdapter(Context context, List<T> mDatas, int layoutId) {
		this.mContext = context;
		this.mDatas = mDatas;
		this.layoutId = layoutId;
	}

	public void setDatas(List<T> datas) {
		this.mDatas = datas;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mDatas == null ? 0 : mDatas.size();
	}

	@Override
	public T getItem(int position) {
		// getView reaches this only for positions below getCount, which is 0 for a null list.
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the row id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		WNViewHolder viewHolder = WNViewHolder.get(mContext, convertView, parent, layoutId);
		convert(viewHolder, getItem(position), position);
		return viewHolder.getConvertView();
	}

	public abstract void convert(WNViewHolder viewHolder, T item, int position);
}
