package com.calnolia.zzchatroom.fragment;

import android.content.Context;
import android.database.Cursor;
import android.widget.CursorAdapter;

/**
 * Base of the photo grids of the picture picker: a CursorAdapter over a MediaStore image query
 * (swapCursor replaces the query result when the loader reloads).
 */
public abstract class GridViewAdapter extends CursorAdapter {

	/**
	 * autoRequery is as in CursorAdapter.
	 */
	public GridViewAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
	}
}
