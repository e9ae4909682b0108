// Stand-in for SmartRefreshLayout (com.scwang.smartrefresh), written for this project from its callers.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.scwang.smartrefresh.layout.api.DefaultRefreshFooterCreator;
import com.scwang.smartrefresh.layout.api.DefaultRefreshHeaderCreator;
import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

/**
 * Wraps one content view (the child given in XML). Dragging down while the content is at its top
 * pulls the header into view; releasing once the whole header shows starts a refresh
 * (OnRefreshListener, state Refreshing). Dragging up at the bottom does the same with the footer
 * for load-more (OnLoadMoreListener, state Loading). finishRefresh/finishLoadMore put the state
 * back to None and hide the header/footer.
 */
public class SmartRefreshLayout extends ViewGroup implements RefreshLayout {
    private static DefaultRefreshHeaderCreator headerCreator;
    private static DefaultRefreshFooterCreator footerCreator;

    private final RefreshHeader header;
    private final RefreshFooter footer;
    private int[] primaryColors;
    private View content;
    private RefreshState state = RefreshState.None;
    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;
    private boolean enableRefresh = true;
    private boolean footerFollowWhenNoMoreData;
    private boolean noMoreData;
    private final int touchSlop;
    private float downY;
    private int dragDirection; // 1 = pulling down, -1 = pulling up, 0 = not dragging

    public static void setDefaultRefreshHeaderCreator(DefaultRefreshHeaderCreator creator) {
        headerCreator = creator;
    }

    public static void setDefaultRefreshFooterCreator(DefaultRefreshFooterCreator creator) {
        footerCreator = creator;
    }

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        // attrs reach only ViewGroup here, unlike the library, which also reads its own XML
        // attributes, such as the enable flags and primary colors, from them.
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        header = headerCreator != null ? headerCreator.createRefreshHeader(context, this) : new ClassicsHeader(context);
        footer = footerCreator != null ? footerCreator.createRefreshFooter(context, this) : new ClassicsFooter(context);
        if (primaryColors != null) {
            header.setPrimaryColors(primaryColors);
            footer.setPrimaryColors(primaryColors);
        }
        addView(header.getView());
        addView(footer.getView());
    }

    /**
     * The header and footer are always the created views. The library also takes an XML child that
     * implements RefreshHeader or RefreshFooter as the header or footer, but this stub treats such
     * a child as content.
     */
    private View content() {
        if (content == null) {
            for (int i = 0; i < getChildCount(); i++) {
                View v = getChildAt(i);
                if (v != header.getView() && v != footer.getView()) {
                    content = v;
                    break;
                }
            }
        }
        return content;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        View c = content();
        if (c != null) {
            LayoutParams lp = c.getLayoutParams();
            c.measure(getChildMeasureSpec(widthMeasureSpec, getPaddingLeft() + getPaddingRight(), lp.width),
                    getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom(), lp.height));
            if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
                w = c.getMeasuredWidth() + getPaddingLeft() + getPaddingRight();
            }
            if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
                h = c.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
            }
        }
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        header.getView().measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), unspecified);
        footer.getView().measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), unspecified);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l;
        int h = b - t;
        View c = content();
        if (c != null) {
            c.layout(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + c.getMeasuredWidth(),
                    getPaddingTop() + c.getMeasuredHeight());
        }
        View hv = header.getView();
        hv.layout(0, -hv.getMeasuredHeight(), w, 0);
        View fv = footer.getView();
        fv.layout(0, h, w, h + fv.getMeasuredHeight());
    }

    // ---------------------------------------------------------------- dragging

    private boolean canStartDrag(float dy) {
        View c = content();
        if (state != RefreshState.None || c == null || Math.abs(dy) <= touchSlop) {
            return false;
        }
        if (dy > 0) {
            return enableRefresh && !c.canScrollVertically(-1);
        }
        // Load-more starts only from a drag, unlike the library, which by default also starts it
        // on its own when the content scrolls to its bottom.
        return loadMoreListener != null && (!noMoreData || footerFollowWhenNoMoreData) && !c.canScrollVertically(1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragDirection = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                if (dragDirection == 0 && canStartDrag(dy)) {
                    dragDirection = dy > 0 ? 1 : -1;
                }
                break;
            default:
                break;
        }
        return dragDirection != 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragDirection = 0;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                if (dragDirection == 0 && canStartDrag(dy)) {
                    dragDirection = dy > 0 ? 1 : -1;
                }
                if (dragDirection == 1) {
                    int offset = (int) Math.max(0, dy / 2);
                    setOffset(offset);
                    setState(offset >= header.getView().getMeasuredHeight()
                            ? RefreshState.ReleaseToRefresh : RefreshState.PullDownToRefresh);
                } else if (dragDirection == -1) {
                    int offset = (int) Math.min(0, dy / 2);
                    setOffset(offset);
                    setState(-offset >= footer.getView().getMeasuredHeight() && !noMoreData
                            ? RefreshState.ReleaseToLoad : RefreshState.PullUpToLoad);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragDirection != 0) {
                    dragDirection = 0;
                    if (state == RefreshState.ReleaseToRefresh) {
                        setOffset(header.getView().getMeasuredHeight());
                        setState(RefreshState.Refreshing);
                        if (refreshListener != null) {
                            refreshListener.onRefresh(this);
                        }
                    } else if (state == RefreshState.ReleaseToLoad) {
                        setOffset(-footer.getView().getMeasuredHeight());
                        setState(RefreshState.Loading);
                        loadMoreListener.onLoadMore(this);
                    } else {
                        reset();
                    }
                }
                return true;
            default:
                return true;
        }
    }

    private void setOffset(int offset) {
        View c = content();
        if (c != null) {
            c.setTranslationY(offset);
        }
        header.getView().setTranslationY(offset);
        footer.getView().setTranslationY(offset);
    }

    private void setState(RefreshState newState) {
        if (state != newState) {
            state = newState;
            header.onStateChanged(newState);
            footer.onStateChanged(newState);
        }
    }

    /**
     * Offsets jump back to 0 at once; the library animates the header or footer back.
     */
    private void reset() {
        setOffset(0);
        setState(RefreshState.None);
    }

    // ---------------------------------------------------------------- RefreshLayout

    @Override
    public RefreshLayout setPrimaryColorsId(int... primaryColorIds) {
        int[] colors = new int[primaryColorIds.length];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = getResources().getColor(primaryColorIds[i], getContext().getTheme());
        }
        primaryColors = colors;
        if (header != null) {
            header.setPrimaryColors(colors);
        }
        if (footer != null) {
            footer.setPrimaryColors(colors);
        }
        return this;
    }

    @Override
    public RefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
        return this;
    }

    @Override
    public RefreshLayout setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
        return this;
    }

    @Override
    public RefreshLayout setEnableRefresh(boolean enabled) {
        enableRefresh = enabled;
        return this;
    }

    @Override
    public RefreshLayout setEnableFooterFollowWhenLoadFinished(boolean enabled) {
        footerFollowWhenNoMoreData = enabled;
        return this;
    }

    @Override
    public RefreshLayout setNoMoreData(boolean noMoreData) {
        this.noMoreData = noMoreData;
        footer.setNoMoreData(noMoreData);
        return this;
    }

    @Override
    public RefreshLayout finishRefresh() {
        return finishRefresh(true);
    }

    @Override
    public RefreshLayout finishRefresh(boolean success) {
        // success is ignored and the header hides at once, unlike the library, which passes
        // success to the header's onFinish and hides the header after a short delay.
        if (state == RefreshState.Refreshing) {
            reset();
        }
        return this;
    }

    @Override
    public RefreshLayout finishLoadMore() {
        return finishLoadMore(true);
    }

    @Override
    public RefreshLayout finishLoadMore(boolean success) {
        if (state == RefreshState.Loading) {
            reset();
        }
        return this;
    }

    @Override
    public RefreshLayout finishLoadMoreWithNoMoreData() {
        finishLoadMore(true);
        return setNoMoreData(true);
    }

    @Override
    public RefreshState getState() {
        return state;
    }
}
