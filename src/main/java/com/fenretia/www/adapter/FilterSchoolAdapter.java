/*
 * Lists the filter types for a school search, each with a label and its currently chosen option.
 * The constructor loads type labels from an asset and, for each type, parses that country's cached
 * option list. convert then looks up the row's label and the display text of its chosen option.
 */
package com.fenretia.www.adapter;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fenretia.www.R;
import com.fenretia.www.bean.FilterType;
import com.fenretia.www.utils.ACache;
import com.fenretia.www.utils.AppConfigUtils;

import java.util.ArrayList;
import java.util.List;

//找学校筛选 显示Adapter
public class FilterSchoolAdapter extends WNAdapter<FilterType> {

	private JSONObject jsonObject ;
	/**
	 * Holds one option list per filter type, in the same order as the data, so a row's position
	 * indexes its options. It is filled only in the constructor.
	 */
	private List<List<FilterType>> mTyps;
	private ACache aCache;

	public FilterSchoolAdapter(Context context, List<FilterType> mDatas, int layoutId,String country) {
		super(context, mDatas, layoutId);
		jsonObject = AppConfigUtils.getJSONFromAsset(mContext,"filter_field");
		mTyps = new ArrayList<>();
		aCache = ACache.get(context);



		String key ;
		for (int i = 0; i < mDatas.size(); i++) {
				// For country "uk" and type name "rank", the cache key is "uk_values_rank".
				key = country + "_values_" + mDatas.get(i).getType_name();

				String cached = aCache.getAsString(key);
				List<FilterType>  filterTypes = JSON.parseArray(cached,FilterType.class);
				mTyps.add(filterTypes);
		}
	}

	@Override
	public void convert(WNViewHolder viewHolder, FilterType item, int position) {
		viewHolder.setText(R.id.filter_school_type_name,jsonObject.getString(item.getType_name()));
		List<FilterType> typeList = mTyps.get(position);
		viewHolder.setText(R.id.filter_school_type_value, "");
		for (int i = 0; i < typeList.size(); i++) {
			// This finds the option whose name equals the chosen value and shows its display text.
			// If nothing matches, the text stays empty.
			if (item.getType_value().equals(typeList.get(i).getType_name())){
				viewHolder.setText(R.id.filter_school_type_value,typeList.get(i).getType_value());
			}
		}

	}

}
