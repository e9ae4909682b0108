/*
 * Replaces TabHost, TabSpec and LocalActivityManager under Robolectric so that MainActivity's tabs
 * host real child activities. Host and Spec add no implementation, so the framework's own code
 * runs for those classes. Tabs keeps one ActivityController per tab id, builds it on the first
 * startActivity with the parent activity set, and tracks which tab is current and whether it is
 * resumed. Switching tabs pauses the old current tab before resuming the new one, and
 * dispatchDestroy tears down every tab that was built.
 */
package com.calnolia.zzchatroom;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.HashMap;
import java.util.Map;

/**
 * Host side of MainActivity's tabs under Robolectric. Robolectric's own TabHost shadow only records
 * tabs, and the real LocalActivityManager needs a running ActivityThread; these shadows let the real
 * TabHost run and start each tab's activity inside its parent, as the system does on a device.
 */
public class TabHostShadows {
    @Implements(TabHost.class)
    public static class Host extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }

    @Implements(LocalActivityManager.class)
    public static class Tabs {
        private Activity parent;
        private final Map<String, ActivityController<? extends Activity>> started = new HashMap<>();
        private ActivityController<? extends Activity> current;
        /**
         * True only between a dispatchResume that resumed current and the next dispatchPause, so
         * neither call is repeated on the same controller.
         */
        private boolean resumed;

        @Implementation
        protected void __constructor__(Activity parent, boolean singleMode) {
            this.parent = parent;
        }

        @Implementation
        protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
            ActivityController<? extends Activity> tab = started.get(id);
            if (tab == null) {
                // A tab is built, created, started and post-created once per id. Later calls with
                // the same id reuse it and ignore the new intent.
                tab = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
                shadowOf(tab.get()).setParent(parent);
                tab.create().start().postCreate(null);
                started.put(id, tab);
            }
            // Selecting the tab that is already current leaves its lifecycle alone.
            if (tab != current) {
                dispatchPause(false);
                current = tab;
                dispatchResume();
            }
            return tab.get().getWindow();
        }

        @Implementation
        protected Activity getCurrentActivity() {
            return current == null ? null : current.get();
        }

        @Implementation
        protected Activity getActivity(String id) {
            ActivityController<? extends Activity> tab = started.get(id);
            return tab == null ? null : tab.get();
        }

        @Implementation
        protected void dispatchCreate(Bundle state) {
        }

        @Implementation
        protected void dispatchResume() {
            // A resume is skipped while the parent has no window. resumed then stays false, so a
            // later dispatchResume can still resume the tab.
            if (current != null && !resumed && parent.getWindow() != null) {
                current.resume();
                resumed = true;
            }
        }

        @Implementation
        protected void dispatchPause(boolean finishing) {
            if (current != null && resumed) {
                current.pause();
                resumed = false;
            }
        }

        @Implementation
        protected void dispatchStop() {
        }

        @Implementation
        protected void dispatchDestroy(boolean finishing) {
            for (ActivityController<? extends Activity> tab : started.values()) {
                // Every built tab is paused, stopped and destroyed whatever resumed says. The map
                // is then cleared, so a later startActivity builds fresh tabs.
                tab.pause().stop().destroy();
            }
            started.clear();
        }
    }
}
