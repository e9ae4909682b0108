/*
 * Draws adapter rows in a column, with the current item centred between two lines, and turns the
 * column by touch. Drags and flings both feed pixel distances into turn, which keeps the current
 * item plus a scrollOffset of less than one row and moves the current item as whole rows pass, so
 * changing listeners hear each step. When a drag ends, or a fling finishes or hits an end, settle
 * snaps to the nearest row. Item views are reused per on-screen row slot in itemCache, and any
 * adapter change clears that cache.
 */
package com.calnolia.zzchatroom.wheel.widget.base;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.calnolia.zzchatroom.wheel.widget.adapters.WheelViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel: the adapter's items in a column, the current item in the middle between two
 * lines, visibleItems rows high. Dragging or flinging turns the wheel, and it settles on the item
 * nearest the middle; a tap on another row selects that row. Changing listeners hear every change
 * of the current item.
 */
public class WheelView extends View {

	private WheelViewAdapter viewAdapter;
	private int currentItem = 0;
	private int visibleItems = 5;
	/**
	 * Row height in pixels, set by onMeasure to the taller of 40dp and the tallest item; until the
	 * first measure it is 0, and turn and taps do nothing.
	 */
	private int itemHeight = 0;
	/** Distance the wheel is turned past the current item, in pixels (positive = towards the next items). */
	private int scrollOffset = 0;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	/**
	 * View last drawn in each on-screen row slot, given back to the adapter as convertView; a slot
	 * holds null until it is first used.
	 */
	private final List<View> itemCache = new ArrayList<View>();
	private final Paint linePaint = new Paint();
	private Scroller scroller;
	private GestureDetector gestureDetector;
	/**
	 * Scroller position already passed to turn, so each computeScroll turns only by the new
	 * distance.
	 */
	private int lastScrollY;

	private final DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			itemCache.clear();
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	public WheelView(Context context) {
		super(context);
		init(context);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		linePaint.setColor(Color.parseColor("#CCCCCC"));
		linePaint.setStrokeWidth(2);
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				scroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				// dy is the previous y minus the new y, so dragging upward is positive and brings
				// the next items in.
				turn((int) dy);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				lastScrollY = 0;
				// The fling starts at 0 with nearly unbounded limits; the list ends are enforced
				// by turn and computeScroll, not by the Scroller.
				scroller.fling(0, 0, 0, (int) -vy, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
				invalidate();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				if (itemHeight > 0) {
					float fromCenter = e.getY() - getHeight() / 2f;
					// E.g. a 500px view with 100px rows: a tap at y=420 is 170px below centre,
					// which rounds to 2 rows and selects currentItem+2.
					int rows = Math.round(fromCenter / itemHeight);
					if (rows != 0) {
						setCurrentItem(currentItem + rows);
					}
				}
				return true;
			}
		});
	}

	public void setViewAdapter(WheelViewAdapter adapter) {
		if (viewAdapter != null) {
			viewAdapter.unregisterDataSetObserver(dataObserver);
		}
		viewAdapter = adapter;
		if (viewAdapter != null) {
			viewAdapter.registerDataSetObserver(dataObserver);
		}
		itemCache.clear();
		scrollOffset = 0;
		int count = getItemsCount();
		// E.g. a new adapter with 3 items and currentItem 7 gives 2, and an empty one gives 0;
		// listeners are not told of this change.
		if (currentItem >= count) {
			currentItem = Math.max(0, count - 1);
		}
		requestLayout();
		invalidate();
	}

	public WheelViewAdapter getViewAdapter() {
		return viewAdapter;
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/** Selects index (clamped to the items); changing listeners hear it when the item changes. */
	public void setCurrentItem(int index) {
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		index = Math.max(0, Math.min(count - 1, index));
		scrollOffset = 0;
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			for (OnWheelChangedListener listener : changingListeners) {
				listener.onChanged(this, old, currentItem);
			}
		}
		invalidate();
	}

	public int getVisibleItems() {
		return visibleItems;
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void removeChangingListener(OnWheelChangedListener listener) {
		changingListeners.remove(listener);
	}

	private int getItemsCount() {
		return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
	}

	/** The view of item index, reusing the view last made for the same row slot. */
	private View getItemView(int index, int slot) {
		while (itemCache.size() <= slot) {
			itemCache.add(null);
		}
		View view = viewAdapter.getItem(index, itemCache.get(slot), null);
		itemCache.set(slot, view);
		return view;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int minHeight = (int) (40 * getResources().getDisplayMetrics().density);
		int widest = 0;
		itemHeight = minHeight;
		for (int i = 0; i < getItemsCount(); i++) {
			// Every item is bound into slot 0 and measured unbounded, which costs one adapter call
			// per item; onDraw binds the slot again before drawing.
			View view = getItemView(i, 0);
			if (view == null) {
				continue;
			}
			view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			widest = Math.max(widest, view.getMeasuredWidth());
			itemHeight = Math.max(itemHeight, view.getMeasuredHeight());
		}
		int width = resolveSize(widest + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
		int height = resolveSize(itemHeight * visibleItems + getPaddingTop() + getPaddingBottom(),
				heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getItemsCount();
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		float center = getHeight() / 2f;
		if (count > 0 && itemHeight > 0 && width > 0) {
			// One extra row on each side, so rows partly scrolled into view are drawn; with 5
			// visible items, rows current-3 to current+3 are drawn.
			int half = visibleItems / 2 + 1;
			int slot = 0;
			// slot advances for skipped indices too, so each slot stays tied to one screen
			// position.
			for (int i = currentItem - half; i <= currentItem + half; i++, slot++) {
				if (i < 0 || i >= count) {
					continue;
				}
				View view = getItemView(i, slot);
				if (view == null) {
					continue;
				}
				view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));
				view.layout(0, 0, width, itemHeight);
				// E.g. centre 250, 100px rows and scrollOffset 30: the next item's top is
				// 250-50+100-30 = 270.
				float top = center - itemHeight / 2f + (i - currentItem) * itemHeight - scrollOffset;
				int saved = canvas.save();
				canvas.translate(getPaddingLeft(), top);
				// Rows other than the current one are drawn faded.
				if (i != currentItem) {
					canvas.saveLayerAlpha(0, 0, width, itemHeight, 115);
				}
				view.draw(canvas);
				canvas.restoreToCount(saved);
			}
		}
		canvas.drawLine(0, center - itemHeight / 2f, getWidth(), center - itemHeight / 2f, linePaint);
		canvas.drawLine(0, center + itemHeight / 2f, getWidth(), center + itemHeight / 2f, linePaint);
	}

	/** Turns the wheel by dy pixels, moving the current item along when a whole row has passed. */
	private void turn(int dy) {
		int count = getItemsCount();
		if (count == 0 || itemHeight == 0) {
			return;
		}
		scrollOffset += dy;
		// Integer division truncates toward zero, so the remainder stays under one row: with 100px
		// rows, current 3 and offset 250, the target is 5 and 50px remain.
		int rows = scrollOffset / itemHeight;
		int target = Math.max(0, Math.min(count - 1, currentItem + rows));
		scrollOffset -= (target - currentItem) * itemHeight;
		// At either end the wheel gives at most half a row.
		if (target == 0 && scrollOffset < -itemHeight / 2) {
			scrollOffset = -itemHeight / 2;
		}
		if (target == count - 1 && scrollOffset > itemHeight / 2) {
			scrollOffset = itemHeight / 2;
		}
		if (target != currentItem) {
			// setCurrentItem zeroes scrollOffset, so the remainder is saved and restored to keep
			// the drag continuous.
			int keep = scrollOffset;
			setCurrentItem(target);
			scrollOffset = keep;
		}
		invalidate();
	}

	/** Settles on the row nearest the middle. */
	private void settle() {
		// turn keeps the offset under one row, so one step at most is needed: 60 of 100px moves to
		// the next item, while -40 stays put.
		if (itemHeight > 0 && Math.abs(scrollOffset) > itemHeight / 2) {
			setCurrentItem(currentItem + (scrollOffset > 0 ? 1 : -1));
		}
		scrollOffset = 0;
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			int y = scroller.getCurrY();
			turn(y - lastScrollY);
			lastScrollY = y;
			int count = getItemsCount();
			// A fling that runs into either end stops there.
			if ((currentItem == 0 && scrollOffset < 0) || (currentItem == count - 1 && scrollOffset > 0)) {
				scroller.forceFinished(true);
			}
			// Settles once the fling has ended, whether it ran out or was stopped at an end;
			// otherwise another frame is requested.
			if (scroller.isFinished()) {
				settle();
			} else {
				postInvalidate();
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || getItemsCount() == 0) {
			return true;
		}
		if (getParent() != null) {
			// Keeps a scrolling parent from taking over the vertical drag.
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		gestureDetector.onTouchEvent(event);
		// A fling has already started the Scroller during this UP, so settling is left to
		// computeScroll; only a plain drag settles here.
		if (event.getAction() == MotionEvent.ACTION_UP && scroller.isFinished()) {
			settle();
		}
		return true;
	}
}
