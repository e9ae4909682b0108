package com.calnolia.zzchatroom.faceview;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.calnolia.zzchatroom.face.FaceConversionUtil;
import com.calnolia.zzchatroom.util.ChatAdapterUtil;

/**
 * Chat text view: shows text with its face tokens drawn as pictures (insertGif), or a link whose
 * tap offers to open the address in the app (setUrlText).
 */
public class MyTextViewEx extends TextView {

	public MyTextViewEx(Context context) {
		super(context);
	}

	public MyTextViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyTextViewEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** Shows text, every "[c01]" / "['c01.gif']" token replaced by its face picture. */
	public void insertGif(String text) {
		if (text == null) {
			setText("");
			return;
		}
		// Faces are drawn 1.5 times the text size, e.g. 48 px for 32 px text.
		int size = (int) (getTextSize() * 1.5f);
		setText(FaceConversionUtil.getInstace().getExpressionString(getContext(), text, size));
	}

	/**
	 * Shows url as a link to urlSrc (the address itself when url is empty); a tap asks whether to
	 * open it.
	 */
	public void setUrlText(String url, final String urlSrc) {
		// Falls back to the address when there is no label. When both are null the text is empty.
		String label = (url == null || url.isEmpty()) ? urlSrc : url;
		if (label == null) {
			label = "";
		}
		SpannableString text = new SpannableString(label);
		text.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				// A tap does nothing when there is no address.
				if (urlSrc != null && !urlSrc.isEmpty()) {
					ChatAdapterUtil.showOpenUrlDia(getContext(), urlSrc, urlSrc);
				}
			}
		}, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		setText(text);
		// ClickableSpan only receives taps with LinkMovementMethod set.
		setMovementMethod(LinkMovementMethod.getInstance());
	}
}
