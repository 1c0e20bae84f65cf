/*
 * Hides the soft keyboard for the window a view belongs to, or asks an activity's window to show
 * it.
 */
package com.fenretia.www.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

public class SoftKeyBoardUtils {

	public static void hideSoftKeyBoard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The view's window token picks the keyboard session to close, so the view should be
		// attached to a window.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	//弹出键盘
	public static void showSoftKeyBoard(Activity activity) {
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}
}
