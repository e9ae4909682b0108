package com.calnolia.zzchatroom.wheel.widget.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Adapter interface for wheel view.
 */
public interface WheelViewAdapter {
    /**
     * Register an observer that is called when changes happen to the data used
     * by this adapter.
     * 
     * @param observer the observer to be registered
     */
    void registerDataSetObserver(DataSetObserver observer);

    /**
     * Unregister an observer that is called when changes happen to the data
     * used by this adapter.
     * 
     * @param observer the observer to be unregistered
     */
    void unregisterDataSetObserver(DataSetObserver observer);

    /**
     * Gets items count
     * 
     * @return the wheel items count
     */
    int getItemsCount();

    /**
     * Get a View that displays an item for empty
     * 
     * @param convertView the old view to reuse if possible. Note: You should
     *            check that this view is non-null and of an appropriate type
     *            before using. If it is not possible to convert this view to
     *            display the correct data, this method can create a new view.
     * @param parent the parent that this view will eventually be attached to
     * @return the empty item View.
     */
     View getEmptyItem(View convertView, ViewGroup parent);
     /**
     * Get a View that displays an item for the specified slice
     * 
     * @param index the item index
     * @param convertView the old view to reuse if possible. Note: You should
     *            check that this view is non-null and of an appropriate type
     *            before using. If it is not possible to convert this view to
     *            display the correct data, this method can create a new view.
     * @param parent the parent that this view will eventually be attached to
     * @return the wheel item View.
     */
    View getItem(int index, View convertView, ViewGroup parent);
}
