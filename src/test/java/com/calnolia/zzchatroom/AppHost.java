package com.calnolia.zzchatroom;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import com.calnolia.zzchatroom.activity.ChatActivity;
import com.calnolia.zzchatroom.activity.LoginActivity;
import com.calnolia.zzchatroom.activity.MainActivity;
import com.calnolia.zzchatroom.bean.ImageInfo;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import chatserver.ChatServer;
import de.greenrobot.event.EventBus;

/**
 * Plays the Android system for the app under Robolectric: points the app at the stand-in server
 * through its own custom-server setting, launches the activities and services the app starts, and
 * runs the main looper while the socket threads work.
 */
public class AppHost {
    public final ChatServer server;
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    public final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();

    public AppHost() throws Exception {
        this(new ChatServer(0, 0).start());
    }

    public AppHost(ChatServer server) {
        // what the last test's background work posted late runs now, while its login is still set
        pump();
        // the app's static state outlives each test's application in this JVM
        AppContext.hostUrl = null;
        AppContext.loginUser = null;
        AppContext.dialogIsShow = false;
        AppContext.disStart = false;
        AppContext.systemTime = 0;
        AppContext.isShield = "0";
        AppContext.islogout = true;
        AppContext.classify = 2;
        AppContext.cocChatBack = new java.util.ArrayList<>();
        AppContext.cocDwBack = new java.util.ArrayList<>();
        AppContext.cumMap.clear();
        this.server = server;
        useServer(server.getSocketPort());
    }

    /** The app's custom-server setting, as LoginActivity's server dialog saves it. */
    public static void useServer(int port) {
        app().getSharedPreferences("ipPort", Context.MODE_PRIVATE).edit()
                .putString("ip", ChatServer.HOST).putString("port", String.valueOf(port))
                .putString("zid", LoginActivity.CUSTOM_ZID).commit();
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    public LoginActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return start(LoginActivity.class, intent);
    }

    /** Launches the app and waits for this server's proxy reply (the HTTP host it advertises). */
    public LoginActivity launchConnected() {
        LoginActivity login = launch();
        String url = ChatServer.HOST + ":" + server.getHttpPort();
        Assert.assertTrue("no proxy reply", waitUntil(() -> url.equals(AppContext.hostUrl), 5000));
        return login;
    }

    /** Logs in with the account form and waits for MainActivity. */
    public MainActivity logIn(String name, String password) {
        LoginActivity login = launchConnected();
        ((EditText) login.findViewById(R.id.login_username)).setText(name);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
        MainActivity main = waitFor(MainActivity.class, 15000);
        Assert.assertNotNull("no MainActivity", main);
        return main;
    }

    /** The activity of MainActivity's current tab. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T currentTab(MainActivity main) {
        LocalActivityManager tabs = ReflectionHelpers.getField(main, "activityGroup");
        return (T) tabs.getCurrentActivity();
    }

    /** The activity of a MainActivity tab, after a click on its indicator. */
    public <T extends Activity> T tab(MainActivity main, int index) {
        ((TabHost) main.findViewById(R.id.tabhost)).getTabWidget().getChildAt(index).performClick();
        pump();
        return currentTab(main);
    }

    /** Logs in and waits for the 聊天室 tab's room list (row 0 is the search header, then the 专业 rooms). */
    public ListView roomList(String name, String password) {
        ChatActivity chat = currentTab(logIn(name, password));
        ListView rooms = chat.findViewById(R.id.lvMajorMain);
        Assert.assertTrue("room list", waitUntil(() -> rooms.getAdapter() != null && rooms.getAdapter().getCount() > 3, 10000));
        return rooms;
    }

    public <T extends Activity> T start(Class<T> cls, Intent intent) {
        intent.setClass(app(), cls);
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
        activities.add(controller);
        return controller.setup().get();
    }

    /** One pass of the system: main looper, started services, started activities. */
    @SuppressWarnings("unchecked")
    public void pump() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        for (ActivityController<? extends Activity> a : new ArrayList<>(activities)) {
            if (a.get().isFinishing() && !a.get().isDestroyed()) {
                a.close();
            }
        }
        ShadowApplication system = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = system.getNextStartedService()) != null) {
            try {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                ServiceController<? extends Service> controller = services.get(cls);
                if (controller == null) {
                    controller = Robolectric.buildService(cls, intent).create();
                    services.put(cls, controller);
                }
                controller.withIntent(intent).startCommand(0, services.size());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        while ((intent = system.getNextStartedActivity()) != null) {
            try {
                start((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public boolean waitUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            pump();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** The newest launched activity of this class, waiting for it up to millis. */
    @SuppressWarnings("unchecked")
    /** Waits until the latest toast shows this text. */
    /** Picks one new picture (a PNG this wide, 30 high) in a form's picker (popPhoto); returns its bytes. */
    public static byte[] pickPicture(Activity form, String name, int width) throws Exception {
        form.findViewById(R.id.popPhoto).performClick();
        Intent pickRequest = shadowOf(form).peekNextStartedActivityForResult().intent;
        File photo = new File(form.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(width, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ArrayList<ImageInfo> picks = new ArrayList<>(List.of(new ImageInfo(photo.getPath())));
        shadowOf(form).receiveResult(pickRequest, Activity.RESULT_OK, new Intent().putExtra("data", picks));
        return Files.readAllBytes(photo.toPath());
    }

    public boolean toasted(String text, long millis) {
        return waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), millis);
    }

    public <T extends Activity> T waitFor(Class<T> cls, long millis) {
        waitUntil(() -> newest(cls) != null, millis);
        return newest(cls);
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T newest(Class<T> cls) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity a = activities.get(i).get();
            if (cls.isInstance(a)) {
                return (T) a;
            }
        }
        return null;
    }

    /** Ends the app's connection first, so nothing reconnects, then the server. */
    public void stop() {
        pump(); // ButterKnife re-enables clicks (a static flag) from a posted runnable
        AppContext.isLoginSucceed = false;
        if (AppContext.sClient != null) {
            AppContext.sClient.stop();
            AppContext.sClient = null;
        }
        for (ServiceController<? extends Service> s : services.values()) {
            s.destroy();
        }
        server.stop();
        // replies still being handled on EventBus's background threads (e.g. the area list being
        // saved after getarea) must not post into the next test's looper
        java.util.concurrent.ThreadPoolExecutor async = ReflectionHelpers.getStaticField(
                de.greenrobot.event.EventBusBuilder.class, "DEFAULT_EXECUTOR_SERVICE");
        long idleSince = System.currentTimeMillis();
        for (long end = idleSince + 10000; System.currentTimeMillis() < end
                && System.currentTimeMillis() - idleSince < 300; ) {
            if (async.getActiveCount() > 0) {
                idleSince = System.currentTimeMillis();
            }
            pump(); // with no connection left, the handlers' follow-up requests are not sent
        }
        // EventBus's main-thread poster stays "active" when Robolectric resets the looper with its
        // message unrun, and then never posts again: the next application gets a new default bus.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
    }
}
