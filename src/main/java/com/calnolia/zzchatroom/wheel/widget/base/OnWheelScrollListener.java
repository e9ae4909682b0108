package com.calnolia.zzchatroom.wheel.widget.base;

/**
 * Wheel scrolled listener interface.
 * <p>
 * The wheel scrolling listeners are invoked when wheel changing is started
 * and finished.
 */
public interface OnWheelScrollListener {
    /**
     * Callback method to be invoked when scrolling started.
     * 
     * @param wheel the wheel view whose state has changed.
     */
    void onScrollingStarted(WheelView wheel);
    
    /**
     * Callback method to be invoked when scrolling ended.
     * 
     * @param wheel the wheel view whose state has changed.
     */
    void onScrollingFinished(WheelView wheel);
}
