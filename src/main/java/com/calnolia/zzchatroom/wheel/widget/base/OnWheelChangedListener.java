package com.calnolia.zzchatroom.wheel.widget.base;

/**
 * Wheel changed listener interface.
 * <p>
 * The wheel changed listeners are invoked when the current item changes.
 */
public interface OnWheelChangedListener {
    /**
     * Callback method to be invoked when current item changed
     * 
     * @param wheel the wheel view whose state has changed
     * @param oldValue the old wheel value
     * @param newValue the new wheel value
     */
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
