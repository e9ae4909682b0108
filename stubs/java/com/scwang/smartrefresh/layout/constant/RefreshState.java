// Stand-in for SmartRefreshLayout (com.scwang.smartrefresh), written for this project from its callers.
package com.scwang.smartrefresh.layout.constant;

/** State of a SmartRefreshLayout: idle, being pulled, or running a refresh / load-more. */
public enum RefreshState {
    None, PullDownToRefresh, ReleaseToRefresh, Refreshing, PullUpToLoad, ReleaseToLoad, Loading
}
