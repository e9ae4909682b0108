/*
 * Logs in as a tourist through an AppHost, then clicks each of MainActivity's five tab indicators
 * in turn. After each click it checks that the matching screen activity is current in the tab
 * host's LocalActivityManager, is not finishing and has content in its root view. setUp creates a
 * new AppHost for each test, and tearDown stops it.
 */
package com.calnolia.zzchatroom.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.view.ViewGroup;
import android.widget.TabHost;

import com.calnolia.zzchatroom.AppHost;
import com.calnolia.zzchatroom.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Tourist login, then a click on each of the five tab indicators shows that tab's screen. */
    @Test
    public void touristOpensEveryTab() throws Exception {
        LoginActivity login = host.launchConnected();
        login.findViewById(R.id.visitor_login_btn).performClick();
        MainActivity main = host.waitFor(MainActivity.class, 15000);
        assertNotNull(main);
        TabHost tabHost = (TabHost) main.findViewById(R.id.tabhost);
        // The LocalActivityManager that runs the tab screens is a private field of MainActivity,
        // so it is read by reflection. If that field is renamed, getDeclaredField throws
        // NoSuchFieldException.
        Field group = MainActivity.class.getDeclaredField("activityGroup");
        group.setAccessible(true);
        LocalActivityManager tabs = (LocalActivityManager) group.get(main);
        // Array index equals the tab indicator index: 0 is ChatActivity and 4 is MyActivity.
        Class<?>[] screens = {ChatActivity.class, MainMsgActivity.class, FriendActivity.class,
                JumpActivity.class, MyActivity.class};
        // Counts down, so the clicks hit indicators 4, 3, 2, 1, 0 in that order.
        for (int i = screens.length - 1; i >= 0; i--) {
            tabHost.getTabWidget().getChildAt(i).performClick();
            host.pump();
            assertEquals(i, tabHost.getCurrentTab());
            Activity tab = tabs.getCurrentActivity();
            assertEquals(screens[i], tab.getClass());
            assertFalse(tab.isFinishing());
            // A non-empty content root shows that the tab activity set its layout, not only that
            // it was created.
            assertTrue(((ViewGroup) tab.findViewById(android.R.id.content)).getChildCount() > 0);
            assertNotNull(tabHost.getCurrentView());
        }
    }
}
