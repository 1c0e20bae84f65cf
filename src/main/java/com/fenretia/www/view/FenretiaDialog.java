/*
 * Alert-style dialog inflated from fenretia_dialog with a title, a message and up to two buttons.
 * Each setter returns the dialog so calls can be chained before show. Clicking a configured button
 * calls its listener, if any, and then always dismisses the dialog. Builder only constructs a new
 * dialog and keeps no state.
 */
package com.fenretia.www.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.fenretia.www.R;

/**
 * 提示对话框: 标题, 内容, 最多两个按钮; 只显示设置过的按钮
 */
public class FenretiaDialog extends Dialog {

    private TextView titleTv, messageTv;

    public FenretiaDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fenretia_dialog);
        // A transparent window background means only the layout's own background is drawn, without
        // the default dialog frame.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        titleTv = (TextView) findViewById(R.id.fenretia_dialog_title);
        messageTv = (TextView) findViewById(R.id.fenretia_dialog_message);
    }

    /**
     * This String overload writes into the layout's TextView; a non-String CharSequence still goes
     * to Dialog's own setTitle, whose title bar was removed.
     */
    public FenretiaDialog setTitle(String title) {
        titleTv.setText(title);
        return this;
    }

    public FenretiaDialog setMessage(String message) {
        messageTv.setText(message);
        return this;
    }

    public FenretiaDialog setMessage(String message, int gravity) {
        // Gravity is applied before the text is set.
        messageTv.setGravity(gravity);
        return setMessage(message);
    }

    public FenretiaDialog setPositiveButton(String text, View.OnClickListener listener) {
        return setButton(R.id.fenretia_dialog_positive, text, listener);
    }

    public FenretiaDialog setNegativeButton(String text, View.OnClickListener listener) {
        return setButton(R.id.fenretia_dialog_negative, text, listener);
    }

    private FenretiaDialog setButton(int id, String text, final View.OnClickListener listener) {
        Button button = (Button) findViewById(id);
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        // A null listener is allowed, in which case the button only dismisses; calling the setter
        // again replaces the text and handler.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
                // Runs after the listener, so the listener sees the dialog still showing.
                dismiss();
            }
        });
        return this;
    }

    public static class Builder {
        public FenretiaDialog create(Context context) {
            return new FenretiaDialog(context);
        }
    }
}
