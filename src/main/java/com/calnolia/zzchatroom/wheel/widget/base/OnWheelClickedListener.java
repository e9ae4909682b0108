package com.calnolia.zzchatroom.wheel.widget.base;

/**
 * Wheel clicked listener interface.
 * <p>
 * The wheel clicked listeners are invoked when wheel item is clicked.
 */
public interface OnWheelClickedListener {
    /**
     * Callback method to be invoked when current item clicked
     * 
     * @param wheel the wheel view
     * @param itemIndex the index of clicked item
     */
    void onItemClicked(WheelView wheel, int itemIndex);
}
