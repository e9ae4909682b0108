package com.calnolia.zzchatroom.wheel.widget.adapters;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Wheel adapter over an array: one centred line of text (toString) per element.
 *
 * @param <T> the element type
 */
public class ArrayWheelAdapter<T> implements WheelViewAdapter {

	private final Context context;
	private final T[] items;
	private final DataSetObservable observable = new DataSetObservable();

	public ArrayWheelAdapter(Context context, T[] items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		observable.registerObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		observable.unregisterObserver(observer);
	}

	@Override
	public int getItemsCount() {
		// A null array acts as no items.
		return items == null ? 0 : items.length;
	}

	@Override
	public View getEmptyItem(View convertView, ViewGroup parent) {
		// This adapter supplies no filler view for rows beyond either end.
		return null;
	}

	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		// An out-of-range index gives null, which WheelView skips when measuring and drawing.
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		TextView view;
		// Only a TextView is reused; any other convertView is replaced by a new one.
		if (convertView instanceof TextView) {
			view = (TextView) convertView;
		} else {
			view = new TextView(context);
			// The wheel measures and draws its rows itself; the params only keep TextView's
			// relayout check working when the text changes.
			view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		// The style is set on every call, so reused and new views look the same.
		view.setGravity(Gravity.CENTER);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		view.setTextColor(Color.parseColor("#333333"));
		view.setSingleLine(true);
		T item = items[index];
		view.setText(item == null ? "" : item.toString());
		return view;
	}
}
