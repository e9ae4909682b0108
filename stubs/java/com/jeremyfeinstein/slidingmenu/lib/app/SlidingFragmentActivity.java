// Stand-in for SlidingMenu (com.jeremyfeinstein.slidingmenu), written for this project from its callers.
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * A FragmentActivity with a SlidingMenu around its window. setBehindContentView sets the menu and
 * puts the SlidingMenu into the window at once, so the menu's views (and fragment containers in
 * them) can be found through the activity from then on.
 */
public class SlidingFragmentActivity extends FragmentActivity {
    private SlidingMenu slidingMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        slidingMenu = new SlidingMenu(this);
    }

    public void setBehindContentView(int layoutResId) {
        slidingMenu.setMenu(layoutResId);
        if (slidingMenu.getParent() == null) {
            // Attaches at once here, while the library attaches in onPostCreate.
            slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
        }
    }

    public SlidingMenu getSlidingMenu() {
        return slidingMenu;
    }
}
