/*
 * Pager that intercepts every touch event, so its child pages never receive touches and the pager
 * processes all of them itself.
 */
package com.calnolia.zzchatroom.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

public class EmojiPager extends ViewPager {
	public EmojiPager(Context context) {
		super(context);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// 拦截所有触摸事件
		return true;
	}
}
