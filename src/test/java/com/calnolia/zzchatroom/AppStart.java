/*
 * Runs the app once from launch to its main screen under Robolectric with native graphics, and
 * records what it shows. An AppHost starts the chat server and launches the login screen connected
 * to it. The test then logs in with the account and password system properties, or through the
 * visitor button when no account is given, and waits for MainActivity. After each screen it calls
 * show, which walks the view tree for visible text, prints it on one line and draws the window
 * into a numbered PNG under target/screens. The host is stopped in a finally block, so the server
 * and the connection end even when an assertion fails.
 */
package com.calnolia.zzchatroom;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.calnolia.zzchatroom.activity.LoginActivity;
import com.calnolia.zzchatroom.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start runner: `mvn -q test -Dtest=AppStart [-Daccount=alice -Dpassword=alice123]`.
 * Starts the stand-in server on loopback, launches the app's launcher as the system does, logs in
 * (as a tourist, or with the account given) and prints and saves each screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /**
     * Counter for the PNG file names. show pre-increments it, so files are numbered 1, 2, … in the
     * order the screens are shown.
     */
    private int shown;

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        try {
            LoginActivity login = host.launchConnected();
            show(login);
            // An empty account property counts as absent, so -Daccount= alone still logs in as a
            // visitor; a missing password property becomes the empty string.
            String account = System.getProperty("account");
            if (account != null && !account.isEmpty()) {
                ((EditText) login.findViewById(R.id.login_username)).setText(account);
                ((EditText) login.findViewById(R.id.login_password)).setText(System.getProperty("password", ""));
                login.findViewById(R.id.login_btn).performClick();
            } else {
                login.findViewById(R.id.visitor_login_btn).performClick();
            }
            MainActivity main = host.waitFor(MainActivity.class, 20000);
            assertNotNull("MainActivity did not show", main);
            // A condition that never holds makes waitUntil just pump the looper and the started
            // services for about a second, so the main screen can fill before it is captured.
            host.waitUntil(() -> false, 1000);
            show(main);
        } finally {
            host.stop();
        }
    }

    private void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        System.out.println("SCREEN " + activity.getClass().getSimpleName() + ": " + String.join(" | ", texts));
        // createBitmap rejects a zero width or height, so a root that has not been laid out yields
        // a 1×1 image instead of an exception.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File png = new File(dir, (++shown) + "-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + png.getPath());
    }

    private static void collect(View view, List<String> texts) {
        // An invisible or gone view is skipped together with its whole subtree, so the printout
        // holds only what is on screen.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // An empty TextView falls back to its hint, so a blank input field is still listed by
            // its prompt; getHint may return null, hence the null check below.
            if (text.length() == 0) {
                text = ((TextView) view).getHint();
            }
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
