/*
 * Full-width popup that lists the type_value of each FilterType in a white ListView. Tapping a row
 * passes its position to FilterSelect.select and then dismisses the popup.
 */
package com.fenretia.www.view.wheelview;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.fenretia.www.R;
import com.fenretia.www.bean.FilterType;
import com.fenretia.www.interfaces.FilterSelect;

import java.util.ArrayList;
import java.util.List;

/**
 * 底部弹窗: 列出各选项, 选中后回调序号并关闭
 */
public class FilterFieldPopWindow extends PopupWindow {

    public FilterFieldPopWindow(Activity activity, List<FilterType> types, final FilterSelect filterSelect) {
        super(activity);
        List<String> labels = new ArrayList<>();
        // Labels are built in the same order as types, so a clicked position is also the index
        // into the types list.
        for (FilterType type : types) {
            labels.add(type.getType_value());
        }
        ListView listView = new ListView(activity);
        listView.setBackgroundColor(Color.WHITE);
        listView.setAdapter(new ArrayAdapter<>(activity, R.layout.filter_field_item, labels));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                filterSelect.select(position);
                dismiss();
            }
        });
        setContentView(listView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A focusable popup takes key input away from the activity while it is shown.
        setFocusable(true);
        setOutsideTouchable(true);
    }
}
