/*
 * Builds a left-side sliding drawer for an activity and attaches it to the activity's whole
 * window. The drawer's size comes from the screen width. initSlidingMenu keeps the menu in a field
 * and returns it. Opening the drawer hides the soft keyboard.
 */
package com.calnolia.zzchatroom.activity;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.calnolia.zzchatroom.R;

public class DrawerView {
    SlidingMenu slidingMenu;

    private final Activity activity;

    public DrawerView(Activity activity) {
        this.activity = activity;
    }

    public SlidingMenu initSlidingMenu() {
        slidingMenu = new SlidingMenu(activity);
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;// 获取分辨率宽度
        slidingMenu.setMode(SlidingMenu.LEFT);
        // Leaves a quarter of the screen width of content visible when the drawer is open; a 1080
        // px wide screen gives a 270 px offset.
        slidingMenu.setBehindOffset(screenWidth / 4);
        slidingMenu.setFadeDegree(0.35f);
        // Only a drag that starts in the edge margin opens the drawer.
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        slidingMenu.setShadowDrawable(R.drawable.shadow);
        slidingMenu.setFadeEnabled(true);
        slidingMenu.toggle();
        slidingMenu.setBehindScrollScale(0.333f);
        // 给左边添加滑动菜单
        slidingMenu.attachToActivity(activity, SlidingMenu.SLIDING_WINDOW);
        slidingMenu.setMenu(R.layout.fragment_person_slide);
        slidingMenu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {

            @Override
            public void onOpened() {
                InputMethodManager imm = (InputMethodManager) activity
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                // No view may hold focus, so the keyboard is hidden only when one does.
                View focus = activity.getCurrentFocus();
                if (focus != null) {
                    imm.hideSoftInputFromWindow(focus.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });
        // 添加关闭监听
        slidingMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {

            // Closing the drawer triggers no action.
            @Override
            public void onClosed() {

            }
        });
        return slidingMenu;
    }
}
