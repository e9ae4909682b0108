package com.calnolia.zzchatroom.widget;

import android.content.Context;
import android.widget.ImageView;

/**
 * ImageView that opens from the place and size of the thumbnail that was tapped: transformIn()
 * grows it from that rectangle to its own full size.
 */
public class SmoothImageView extends ImageView {

	/**
	 * Set by setOriginalInfo() before transformIn() runs; all four are in screen pixels, and a
	 * zero size turns the animation off.
	 */
	private int mOriginalWidth, mOriginalHeight, mOriginalLocationX, mOriginalLocationY;

	public SmoothImageView(Context context) {
		super(context);
	}

	/** The thumbnail's size and its position on the screen. */
	public void setOriginalInfo(int width, int height, int locationX, int locationY) {
		mOriginalWidth = width;
		mOriginalHeight = height;
		mOriginalLocationX = locationX;
		mOriginalLocationY = locationY;
	}

	/** Once laid out, animates from the thumbnail's rectangle to the full view. */
	public void transformIn() {
		post(new Runnable() {
			@Override
			public void run() {
				// Posted so it runs after layout. With no thumbnail size or no laid-out size the
				// scale below would be zero or a division by zero, so the view simply shows at
				// full size.
				if (mOriginalWidth <= 0 || mOriginalHeight <= 0 || getWidth() == 0 || getHeight() == 0) {
					return;
				}
				// The pivot is the top-left corner, so after scaling that corner sits exactly at
				// the translation, which is the thumbnail's position.
				setPivotX(0);
				setPivotY(0);
				// For example, a 100-pixel-wide thumbnail and a 400-pixel-wide view start at scale
				// 0.25.
				setScaleX(mOriginalWidth / (float) getWidth());
				setScaleY(mOriginalHeight / (float) getHeight());
				setTranslationX(mOriginalLocationX);
				setTranslationY(mOriginalLocationY);
				animate().scaleX(1).scaleY(1).translationX(0).translationY(0).setDuration(300).start();
			}
		});
	}
}
