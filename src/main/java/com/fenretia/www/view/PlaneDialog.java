/*
 * CustomProgressDialog that always shows one fixed loading message.
 */
package com.fenretia.www.view;

import android.content.Context;

/**
 * 学校详情加载中的提示框
 */
public class PlaneDialog extends CustomProgressDialog {

    public PlaneDialog(Context context) {
        super(context, "正在加载...");
    }
}
