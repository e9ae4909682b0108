// Stand-in for SmartRefreshLayout (com.scwang.smartrefresh), written for this project from its callers.
package com.scwang.smartrefresh.layout.header;

import android.content.Context;

import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.internal.ClassicsView;

/** Text header: "pull to refresh", "release to refresh", "refreshing". */
public class ClassicsHeader extends ClassicsView implements RefreshHeader {

    public ClassicsHeader(Context context) {
        super(context);
        onStateChanged(RefreshState.None);
    }

    @Override
    protected String textFor(RefreshState state) {
        if (state == RefreshState.ReleaseToRefresh) {
            return "释放立即刷新";
        }
        return state == RefreshState.Refreshing ? "正在刷新..." : "下拉可以刷新";
    }
}
