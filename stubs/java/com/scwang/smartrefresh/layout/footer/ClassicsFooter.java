// Stand-in for SmartRefreshLayout (com.scwang.smartrefresh), written for this project from its callers.
package com.scwang.smartrefresh.layout.footer;

import android.content.Context;
import android.view.ViewGroup;

import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.internal.ClassicsView;

/** Text footer: "pull to load more", "release to load", "loading", "no more data". */
public class ClassicsFooter extends ClassicsView implements RefreshFooter {
    private boolean noMoreData;
    private RefreshState state = RefreshState.None;

    public ClassicsFooter(Context context) {
        super(context);
        onStateChanged(RefreshState.None);
    }

    /** Size of the spinner in dp. */
    public ClassicsFooter setDrawableSize(int sizeDp) {
        ViewGroup.LayoutParams lp = progress.getLayoutParams();
        lp.width = dp(sizeDp);
        lp.height = dp(sizeDp);
        progress.setLayoutParams(lp);
        return this;
    }

    @Override
    public void setNoMoreData(boolean noMoreData) {
        this.noMoreData = noMoreData;
        onStateChanged(state);
    }

    @Override
    public void onStateChanged(RefreshState state) {
        this.state = state;
        super.onStateChanged(state);
    }

    @Override
    protected String textFor(RefreshState state) {
        if (noMoreData) {
            return "没有更多数据了";
        }
        if (state == RefreshState.ReleaseToLoad) {
            return "释放立即加载";
        }
        return state == RefreshState.Loading ? "正在加载..." : "上拉加载更多";
    }
}
