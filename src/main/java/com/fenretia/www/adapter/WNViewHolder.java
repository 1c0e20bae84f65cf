/*
 * Caches the child views of one list row. get inflates a new row when nothing is recycled and
 * stores the holder in the row's tag; for a recycled row it returns the holder kept in that tag.
 * Each setter finds its child view once by id through getView, keeps it in a SparseArray, then
 * applies text, color, typeface, image, visibility or rating to it.
 */
package com.fenretia.www.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

//列表行的View缓存
public class WNViewHolder {

	private final SparseArray<View> mViews = new SparseArray<>();
	private final View mConvertView;

	private WNViewHolder(Context context, ViewGroup parent, int layoutId) {
		// attachToRoot is false: parent only supplies layout params, and the list adds the
		// returned row itself.
		mConvertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
		// This tag is how get finds the same holder again when the row is recycled.
		mConvertView.setTag(this);
	}

	public static WNViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId) {
		if (convertView == null) {
			return new WNViewHolder(context, parent, layoutId);
		}
		// Precondition: convertView must be a row built by this class, otherwise the tag cast
		// fails.
		return (WNViewHolder) convertView.getTag();
	}

	public View getConvertView() {
		return mConvertView;
	}

	@SuppressWarnings("unchecked")
	private <V extends View> V getView(int viewId) {
		// findViewById also returns null for an id the row lacks, so such an id is searched again
		// on every call.
		View view = mViews.get(viewId);
		if (view == null) {
			view = mConvertView.findViewById(viewId);
			mViews.put(viewId, view);
		}
		// The caller's variable type decides V, so an id paired with the wrong view type throws
		// ClassCastException at the caller's assignment.
		return (V) view;
	}

	public void setText(int viewId, String text) {
		TextView tv = getView(viewId);
		tv.setText(text);
	}

	public void setTextAndColor(int viewId, String text, int color) {
		TextView tv = getView(viewId);
		tv.setText(text);
		tv.setTextColor(color);
	}

	public void setTypeface(int viewId, String text, int color, Typeface tf, int style) {
		TextView tv = getView(viewId);
		tv.setText(text);
		tv.setTextColor(color);
		tv.setTypeface(tf, style);
	}

	public void setImageURL(int viewId, String url) {
		ImageView iv = getView(viewId);
		// Loading is asynchronous through Universal Image Loader's singleton, which has to be
		// initialised before this is called.
		ImageLoader.getInstance().displayImage(url, iv);
	}

	public void setImageURL(int viewId, String url, DisplayImageOptions options) {
		ImageView iv = getView(viewId);
		ImageLoader.getInstance().displayImage(url, iv, options);
	}

	//visible为false时, gone决定GONE还是INVISIBLE
	public void setVisible(int viewId, boolean visible, boolean gone) {
		getView(viewId).setVisibility(visible ? View.VISIBLE : (gone ? View.GONE : View.INVISIBLE));
	}

	public void setRating(int viewId, int numStars, int stepSize, float rating) {
		RatingBar ratingBar = getView(viewId);
		ratingBar.setNumStars(numStars);
		// stepSize is given in whole stars and halved: stepSize 1 gives steps of 0.5, so a rating
		// of 4.5 sits on a step, while stepSize 2 gives steps of 1.0.
		ratingBar.setStepSize(stepSize / 2f);//半星可见: 4.5显示四颗半
		ratingBar.setRating(rating);
	}
}
