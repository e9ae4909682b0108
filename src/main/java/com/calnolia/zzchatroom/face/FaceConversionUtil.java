package com.calnolia.zzchatroom.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import com.calnolia.zzchatroom.emoji.Emojicon;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Maps face codes to the face drawables. A face code is a set letter (c babycat, b bobo, i face,
 * w ldw, t tsj, y youa) followed by digits, e.g. c01; its drawable has the same name. In text a
 * face appears as "[c01]" (keyboard) or "['c01.gif']" (a face message's image name).
 */
public class FaceConversionUtil {

	/** Asset listing the faces of the keyboard, one code per line (brackets and extension allowed). */
	public static final String EMOJI_ASSET = "emoji";

	/** A face token: [c01], ['c01.gif'], ['c01'] ... */
	private static final Pattern FACE_TOKEN = Pattern
			.compile("\\[\\s*'?([a-z]\\d+)(?:\\.gif)?'?\\s*\\]");

	/**
	 * Single shared instance, created by the first getInstace call.
	 */
	private static FaceConversionUtil mFaceConversionUtil;

	/** Face codes read from the asset, in keyboard order. */
	private final List<String> codes = new ArrayList<String>();

	private FaceConversionUtil() {
	}

	/**
	 * Synchronized, so two threads calling for the first time still get one instance.
	 */
	public static synchronized FaceConversionUtil getInstace() {
		if (mFaceConversionUtil == null) {
			mFaceConversionUtil = new FaceConversionUtil();
		}
		return mFaceConversionUtil;
	}

	/**
	 * Reads the face list asset once. Lines may hold several codes separated by commas or blanks;
	 * anything that is not a face code is skipped.
	 */
	public synchronized void getFileText(Context context) {
		// The list is filled only once. If the asset can't be read it stays empty, and the next
		// call tries again.
		if (!codes.isEmpty()) {
			return;
		}
		InputStream in = null;
		try {
			in = context.getAssets().open(EMOJI_ASSET);
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			// After brackets, quotes and extensions are stripped, only a lowercase letter followed
			// by digits is kept, e.g. "['c01.gif']" gives "c01".
			Pattern code = Pattern.compile("^[a-z]\\d+$");
			String line;
			while ((line = reader.readLine()) != null) {
				// Codes may be separated by commas, semicolons or any whitespace.
				for (String part : line.split("[,;\\s]+")) {
					String name = part.replace("[", "").replace("]", "").replace("'", "")
							.replace(".gif", "").replace(".png", "").trim();
					// Duplicates are dropped, so each face shows once on the keyboard.
					if (code.matcher(name).matches() && !codes.contains(name)) {
						codes.add(name);
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/** The faces of the keyboard whose drawable exists. */
	public List<Emojicon> getEmojiList(Context context) {
		getFileText(context);
		List<Emojicon> list = new ArrayList<Emojicon>();
		// Held for the same lock getFileText holds while filling codes, so the list is not read
		// while it grows.
		synchronized (this) {
			for (String name : codes) {
				int resId = getResId(context, name);
				// getIdentifier gives 0 when no drawable has that name; such codes are left off
				// the keyboard.
				if (resId != 0) {
					list.add(new Emojicon("[" + name + "]", resId));
				}
			}
		}
		return list;
	}

	/**
	 * The drawable id of text when the whole text is one face token, e.g. "['c12.gif']" or
	 * "[c12]"; 0 otherwise.
	 */
	public int getEmojiId(Context context, String text) {
		if (text == null) {
			return 0;
		}
		// The whole trimmed text must be one token: "hi [c01]" gives 0.
		Matcher m = FACE_TOKEN.matcher(text.trim());
		if (!m.matches()) {
			return 0;
		}
		return getResId(context, m.group(1));
	}

	/**
	 * text with every face token replaced by its picture, scaled to size pixels high. Unknown
	 * codes stay as text.
	 */
	public SpannableString getExpressionString(Context context, String text, int size) {
		SpannableString spannable = new SpannableString(text);
		Matcher m = FACE_TOKEN.matcher(text);
		while (m.find()) {
			int resId = getResId(context, m.group(1));
			if (resId == 0) {
				continue;
			}
			Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
			if (bitmap == null) {
				continue;
			}
			// Keeps the aspect ratio: a 40x20 picture at size 30 becomes 60x30. The max(1, ...)
			// guards a zero height and a width that rounds to 0.
			int width = bitmap.getWidth() * size / Math.max(1, bitmap.getHeight());
			bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, width), size, true);
			// The span covers the whole token, so its characters are drawn as the picture but stay
			// in the text.
			spannable.setSpan(new ImageSpan(context, bitmap), m.start(), m.end(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spannable;
	}

	private int getResId(Context context, String name) {
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}
}
