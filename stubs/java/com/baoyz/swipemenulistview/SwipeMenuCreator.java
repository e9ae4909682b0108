// Stand-in for SwipeMenuListView (com.baoyz.swipemenulistview), written for this project from its callers.
package com.baoyz.swipemenulistview;

/** Fills the menu of each row the list creates. */
public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
