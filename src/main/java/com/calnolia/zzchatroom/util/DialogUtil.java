/*
 * Builds a loading dialog in code: a white horizontal bar holding a spinner and a message, in an
 * untitled window with a transparent background so only the bar shows. Both public methods share
 * create(); the data variant also turns off closing by a touch outside.
 */
package com.calnolia.zzchatroom.util;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 加载对话框: a spinner with a message; the caller shows and dismisses it.
 */
public class DialogUtil {

	public static Dialog createLoadingDialog(Activity context, String msg) {
		return create(context, msg);
	}

	/** Loading dialog for data (e.g. image downloads); touches outside do not close it. */
	public static Dialog createDataLoading(Activity context, String msg) {
		Dialog dialog = create(context, msg);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	private static Dialog create(Activity context, String msg) {
		// 16dp of padding in pixels, e.g. 32 at density 2.
		float density = context.getResources().getDisplayMetrics().density;
		int pad = (int) (16 * density);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setPadding(pad, pad, pad, pad);
		layout.setBackgroundColor(Color.WHITE);
		layout.addView(new ProgressBar(context));
		TextView text = new TextView(context);
		text.setText(msg);
		text.setTextColor(Color.DKGRAY);
		text.setPadding(pad, 0, 0, 0);
		layout.addView(text);

		Dialog dialog = new Dialog(context);
		// Has to come before setContentView, which installs the window's decor.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(layout);
		// The back key does not close the dialog; the caller has to dismiss it.
		dialog.setCancelable(false);
		Window window = dialog.getWindow();
		if (window != null) {
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		return dialog;
	}
}
