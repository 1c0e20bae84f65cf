/*
 * Builds a titleless dialog in code: a vertical, centred LinearLayout holding a ProgressBar and,
 * when a message is given, a TextView below it. The two shorter constructors forward to the String
 * one, the resource-id variant resolving the string first. Padding is 20dp converted to pixels.
 */
package com.fenretia.www.view;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 进度框: 加载动画, 有文字时显示在下方
 */
public class CustomProgressDialog extends Dialog {

    public CustomProgressDialog(Context context) {
        // The cast selects the String constructor over the int one; a null message shows only the
        // spinner.
        this(context, (String) null);
    }

    public CustomProgressDialog(Context context, int msgResId) {
        this(context, context.getString(msgResId));
    }

    public CustomProgressDialog(Context context, String msg) {
        super(context);
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // At density 2.0 this is 40 px of padding, and the text gets 20 px above it.
        int pad = (int) (20 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(pad, pad, pad, pad);
        layout.addView(new ProgressBar(context));
        if (!TextUtils.isEmpty(msg)) {
            TextView tv = new TextView(context);
            tv.setText(msg);
            tv.setPadding(0, pad / 2, 0, 0);
            layout.addView(tv);
        }
        setContentView(layout);
    }
}
