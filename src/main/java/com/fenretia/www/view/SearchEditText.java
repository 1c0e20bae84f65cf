/*
 * Plain EditText subclass that adds nothing beyond the superclass constructor.
 */
package com.fenretia.www.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 搜索框: 键盘搜索键见布局的imeOptions
 */
public class SearchEditText extends EditText {

    public SearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
