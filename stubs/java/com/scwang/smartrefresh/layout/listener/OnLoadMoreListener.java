// Stand-in for SmartRefreshLayout (com.scwang.smartrefresh), written for this project from its callers.
package com.scwang.smartrefresh.layout.listener;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

/** Called when a pull-up is released past the footer; the layout stays Loading until finishLoadMore. */
public interface OnLoadMoreListener {
    void onLoadMore(RefreshLayout refreshLayout);
}
