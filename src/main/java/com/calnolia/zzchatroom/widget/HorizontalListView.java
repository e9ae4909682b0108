/*
 * Shows every adapter row as a child placed side by side, each at its natural width and the full
 * height, shifted left by mOffset. Each layout pass rebuilds all children from the adapter,
 * reusing the previous children as convertViews, and recomputes how far the strip can move. Drags
 * and flings only shift the existing children through scrollStrip; taps are matched to a child by
 * x.
 */
package com.calnolia.zzchatroom.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;

/**
 * A list laid out left to right: the adapter's rows are placed side by side at their own width
 * and the full height; the row strip is dragged or flung sideways, and a tap on a row is an item
 * click.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	private int mOffset = 0;
	/**
	 * Total row width minus view width, at least 0; e.g. 900px of rows in a 400px view gives 500.
	 */
	private int mMaxOffset = 0;
	private final LinkedList<View> mRecycled = new LinkedList<View>();
	private Scroller mScroller;
	private GestureDetector mGesture;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			// Unlike onChanged, an invalidated data set also returns the strip to its start.
			mOffset = 0;
			requestLayout();
			invalidate();
		}
	};

	public HorizontalListView(Context context) {
		super(context);
		init(context);
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mScroller = new Scroller(context);
		mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				mScroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				// dx is the previous x minus the new x, so dragging left increases the offset and
				// brings later rows in.
				scrollStrip(mOffset + (int) dx);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				mScroller.fling(mOffset, 0, (int) -vx, 0, 0, mMaxOffset, 0, 0);
				invalidate();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
						// All rows are children in adapter order, so child index i is also the
						// adapter position.
						performItemClick(child, i, mAdapter.getItemId(i));
						return true;
					}
				}
				return false;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		mOffset = 0;
		removeAllViewsInLayout();
		mRecycled.clear();
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		for (int i = 0; i < getChildCount(); i++) {
			mRecycled.add(getChildAt(i));
		}
		removeAllViewsInLayout();
		if (mAdapter == null) {
			return;
		}
		int height = bottom - top;
		int x = 0;
		for (int i = 0; i < mAdapter.getCount(); i++) {
			// poll gives null once the old children run out, so the adapter then makes new views;
			// a recycled view is handed back whatever the row's view type.
			View child = mAdapter.getView(i, mRecycled.poll(), this);
			LayoutParams lp = child.getLayoutParams();
			if (lp == null) {
				lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			}
			addViewInLayout(child, -1, lp, true);
			child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			child.layout(x - mOffset, 0, x - mOffset + child.getMeasuredWidth(), height);
			x += child.getMeasuredWidth();
		}
		mRecycled.clear();
		mMaxOffset = Math.max(0, x - (right - left));
		// If the rows now need less room, e.g. after items were removed, the strip is pulled back
		// to the new end.
		if (mOffset > mMaxOffset) {
			scrollStrip(mMaxOffset);
		}
	}

	/** Moves the strip so that offset pixels are hidden on the left. */
	private void scrollStrip(int offset) {
		offset = Math.max(0, Math.min(mMaxOffset, offset));
		// Children are moved in place, not laid out again: from offset 100 to 160, every child
		// moves 60px left.
		int dx = mOffset - offset;
		mOffset = offset;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).offsetLeftAndRight(dx);
		}
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollStrip(mScroller.getCurrX());
			postInvalidate();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The strip handles every touch itself: drags move it, taps become item clicks.
		mGesture.onTouchEvent(ev);
		// Touch events are never passed on to the children.
		return true;
	}
}
