// Stand-in for SlidingMenu (com.jeremyfeinstein.slidingmenu), written for this project from its callers.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Holds the screen content above a menu on the left and (in LEFT_RIGHT mode) a secondary menu on
 * the right. Opening a menu slides the content aside so that behindOffset pixels of it stay
 * visible; the shadow drawable is drawn along the content's edge and, while dragging, the menu is
 * dimmed by fadeDegree and moved by behindScrollScale. A horizontal drag starting within a margin
 * of the screen edge opens a menu; tapping or dragging the visible strip of content closes it.
 * Listeners: OnOpenListener (primary menu) / secondary OnOpenListener when a menu starts to open,
 * OnOpenedListener once it is open, OnClosedListener once the content is back.
 */
public class SlidingMenu extends ViewGroup {
    public static final int SLIDING_WINDOW = 0;
    public static final int SLIDING_CONTENT = 1;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int LEFT = 0;
    public static final int LEFT_RIGHT = 2;

    public interface OnOpenListener {
        void onOpen();
    }

    public interface OnOpenedListener {
        void onOpened();
    }

    public interface OnClosedListener {
        void onClosed();
    }

    private final FrameLayout menuFrame;
    private final FrameLayout secondaryFrame;
    private final FrameLayout contentFrame;
    private final Paint fadePaint = new Paint();
    private final int touchSlop;
    private final int edgeMargin;
    private final int shadowWidth;
    private int mode = LEFT;
    private int behindOffset;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private float fadeDegree;
    private boolean fadeEnabled;
    private float behindScrollScale;
    private Drawable shadow;
    private OnOpenListener openListener;
    private OnOpenListener secondaryOpenListener;
    private OnOpenedListener openedListener;
    private OnClosedListener closedListener;
    private int showing; // 0 = content, 1 = menu, 2 = secondary menu
    private float offset; // translation of the content
    private boolean tracking;
    private boolean dragging;
    private float downX;
    private float downY;
    private float startOffset;

    public SlidingMenu(Context context) {
        super(context);
        menuFrame = new FrameLayout(context);
        secondaryFrame = new FrameLayout(context);
        contentFrame = new FrameLayout(context);
        addView(menuFrame);
        addView(secondaryFrame);
        addView(contentFrame);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        edgeMargin = dp(48);
        // The shadow width is fixed at 8dp in this stub, while the library draws it at the width
        // given through setShadowWidth.
        shadowWidth = dp(8);
        fadePaint.setColor(Color.BLACK);
        applyOffset(0);
    }

    private int dp(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    // ---------------------------------------------------------------- setup

    /**
     * Puts this menu into the activity: SLIDING_WINDOW moves the whole window content (decor
     * child) above the menus, SLIDING_CONTENT only the views of android.R.id.content.
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        TypedArray a = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
        int background = a.getResourceId(0, 0);
        a.recycle();
        ViewGroup host;
        if (slideStyle == SLIDING_WINDOW) {
            host = (ViewGroup) activity.getWindow().getDecorView();
            View above = host.getChildAt(0);
            host.removeView(above);
            contentFrame.addView(above);
        } else {
            host = (ViewGroup) activity.findViewById(android.R.id.content);
            while (host.getChildCount() > 0) {
                View above = host.getChildAt(0);
                host.removeView(above);
                contentFrame.addView(above);
            }
        }
        if (background != 0) {
            contentFrame.setBackgroundResource(background);
        }
        host.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutResId) {
        setMenu(LayoutInflater.from(getContext()).inflate(layoutResId, menuFrame, false));
    }

    public void setMenu(View view) {
        menuFrame.removeAllViews();
        menuFrame.addView(view);
    }

    public void setSecondaryMenu(int layoutResId) {
        secondaryFrame.removeAllViews();
        secondaryFrame.addView(LayoutInflater.from(getContext()).inflate(layoutResId, secondaryFrame, false));
    }

    /** LEFT: one menu on the left; LEFT_RIGHT: also the secondary menu on the right. */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /** Width in pixels of the content strip left visible beside an open menu. */
    public void setBehindOffset(int behindOffset) {
        this.behindOffset = behindOffset;
        requestLayout();
    }

    /** TOUCHMODE_MARGIN: a drag opens a menu only when it starts near the screen edge. */
    public void setTouchModeAbove(int touchMode) {
        this.touchModeAbove = touchMode;
    }

    public void setShadowDrawable(int resId) {
        shadow = getResources().getDrawable(resId, getContext().getTheme());
        invalidate();
    }

    public void setFadeEnabled(boolean fadeEnabled) {
        this.fadeEnabled = fadeEnabled;
    }

    /** How dark a closed menu is (0..1); it brightens as it opens. */
    public void setFadeDegree(float fadeDegree) {
        this.fadeDegree = fadeDegree;
    }

    /** How far the menu moves along with the content while opening (0 = not at all, 1 = fully). */
    public void setBehindScrollScale(float behindScrollScale) {
        this.behindScrollScale = behindScrollScale;
    }

    public void setOnOpenListener(OnOpenListener listener) {
        openListener = listener;
    }

    public void setSecondaryOnOpenListner(OnOpenListener listener) {
        secondaryOpenListener = listener;
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        openedListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        closedListener = listener;
    }

    // ---------------------------------------------------------------- showing

    public void showMenu() {
        open(1);
    }

    public void showSecondaryMenu() {
        if (mode == LEFT_RIGHT) {
            open(2);
        }
    }

    public void showContent() {
        boolean changed = showing != 0;
        showing = 0;
        // The content jumps back at once and onClosed fires immediately. The library scrolls the
        // content back with an animation and calls onClosed only when that scroll completes.
        applyOffset(0);
        if (changed && closedListener != null) {
            closedListener.onClosed();
        }
    }

    public void toggle() {
        if (showing != 0) {
            showContent();
        } else {
            showMenu();
        }
    }

    public boolean isMenuShowing() {
        return showing != 0;
    }

    public boolean isSecondaryMenuShowing() {
        return showing == 2;
    }

    private void open(int which) {
        boolean changed = showing != which;
        if (changed) {
            OnOpenListener l = which == 1 ? openListener : secondaryOpenListener;
            if (l != null) {
                l.onOpen();
            }
            showing = which;
        }
        // The content jumps straight to its open position and onOpened fires immediately. The
        // library's showMenu scrolls there with an animation and reports onOpened once the scroll
        // completes.
        applyOffset(targetOffset());
        if (changed && openedListener != null) {
            openedListener.onOpened();
        }
    }

    private int menuWidth() {
        return Math.max(0, getWidth() - behindOffset);
    }

    private float targetOffset() {
        return showing == 1 ? menuWidth() : showing == 2 ? -menuWidth() : 0;
    }

    private void applyOffset(float x) {
        offset = x;
        int menuWidth = menuWidth();
        contentFrame.setTranslationX(x);
        menuFrame.setVisibility(x > 0 ? VISIBLE : INVISIBLE);
        secondaryFrame.setVisibility(x < 0 ? VISIBLE : INVISIBLE);
        menuFrame.setTranslationX(x > 0 ? -(menuWidth - x) * behindScrollScale : 0);
        secondaryFrame.setTranslationX(x < 0 ? (menuWidth + x) * behindScrollScale : 0);
        invalidate();
    }

    // ---------------------------------------------------------------- layout and drawing

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        int menuSpec = MeasureSpec.makeMeasureSpec(Math.max(0, w - behindOffset), MeasureSpec.EXACTLY);
        int hSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
        menuFrame.measure(menuSpec, hSpec);
        secondaryFrame.measure(menuSpec, hSpec);
        contentFrame.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), hSpec);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l;
        int h = b - t;
        int menuWidth = Math.max(0, w - behindOffset);
        menuFrame.layout(0, 0, menuWidth, h);
        secondaryFrame.layout(w - menuWidth, 0, w, h);
        contentFrame.layout(0, 0, w, h);
        if (!dragging) {
            applyOffset(targetOffset());
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        int menuWidth = menuWidth();
        if (offset == 0 || menuWidth == 0) {
            return;
        }
        if (fadeEnabled) {
            fadePaint.setAlpha((int) (255 * fadeDegree * (1 - Math.abs(offset) / menuWidth)));
            if (offset > 0) {
                canvas.drawRect(0, 0, offset, h, fadePaint);
            } else {
                canvas.drawRect(w + offset, 0, w, h, fadePaint);
            }
        }
        if (shadow != null) {
            int edge = offset > 0 ? (int) offset - shadowWidth : w + (int) offset;
            shadow.setBounds(edge, 0, edge + shadowWidth, h);
            shadow.draw(canvas);
        }
    }

    // ---------------------------------------------------------------- touch

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                startOffset = offset;
                dragging = false;
                int w = getWidth();
                if (showing == 1) {
                    tracking = downX >= menuWidth();
                    return tracking;
                }
                if (showing == 2) {
                    tracking = downX <= w - menuWidth();
                    return tracking;
                }
                tracking = touchModeAbove != TOUCHMODE_MARGIN || downX <= edgeMargin
                        || (mode == LEFT_RIGHT && downX >= w - edgeMargin);
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                if (tracking && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    dragging = true;
                }
                return dragging;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!tracking) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                if (!dragging && Math.abs(dx) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    int menuWidth = menuWidth();
                    float min = mode == LEFT_RIGHT ? -menuWidth : 0;
                    applyOffset(Math.max(min, Math.min(menuWidth, startOffset + dx)));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                if (dragging) {
                    dragging = false;
                    int half = menuWidth() / 2;
                    if (offset > half) {
                        open(1);
                    } else if (offset < -half) {
                        open(2);
                    } else {
                        showContent();
                    }
                } else if (showing != 0) {
                    showContent();
                }
                return true;
            default:
                return true;
        }
    }
}
