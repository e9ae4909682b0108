/*
 * Drives the app under Robolectric through an AppHost whose ChatServer runs inside the test,
 * covering a session taken over by a second login, recovery after a dropped socket or expired
 * session, heartbeat polling, a send after a long silence, and the update dialogs. setUp builds a
 * fresh AppHost for each test and tearDown stops it, along with any raw socket a test opened.
 * Server-side settings such as the heartbeat interval, the offered update or the minimum build are
 * written to host.server before the app is launched or the action is taken. Waits use
 * host.waitUntil with timeouts, and most tests start with logIn, which fills the login form and
 * returns the MainActivity that the login opens.
 */
package com.calnolia.zzchatroom.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calnolia.zzchatroom.AppContext;
import com.calnolia.zzchatroom.AppHost;
import com.calnolia.zzchatroom.R;
import com.calnolia.zzchatroom.bean.RequestLogin;
import com.calnolia.zzchatroom.client.ClientOutputThread;
import com.calnolia.zzchatroom.model.ChatActivityModel;
import com.calnolia.zzchatroom.util.EncryptUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import chatserver.ChatServer;

/** Re-login, the update check and the heartbeat, through the app against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ReloginAndUpdateTest {
    /**
     * Eternal id of the "alice" account; server sessions are looked up by it and it is compared
     * with AppContext.loginUser.
     */
    private static final String ALICE = "100003";
    private AppHost host;
    /**
     * Raw socket of the second client in loggedInElsewhereThenLogsInAgain; it stays null in the
     * other tests, and tearDown closes it so the server connection does not outlive the test.
     */
    private Socket other;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() throws Exception {
        if (other != null) {
            other.close();
        }
        host.stop();
    }

    /**
     * Records the newest MainActivity before the click so a freshly started one can be told apart
     * from one left by an earlier login; if none appears within 15 s, assertNotSame fails here
     * rather than later.
     */
    private MainActivity logIn(LoginActivity login, String name, String password) {
        MainActivity before = host.newest(MainActivity.class);
        ((EditText) login.findViewById(R.id.login_username)).setText(name);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
        // The result of waitUntil is ignored; the assertNotSame below turns a timeout into a
        // failure.
        host.waitUntil(() -> host.newest(MainActivity.class) != before, 15000);
        assertNotSame(before, host.newest(MainActivity.class));
        return host.newest(MainActivity.class);
    }

    /** Another device logs in with the account → 此账号已在其他设备登录 → 重新登录 → login screen → logged in again. */
    @Test
    public void loggedInElsewhereThenLogsInAgain() throws Exception {
        logIn(host.launchConnected(), "alice", "alice123");
        // Kept so the final checks can prove that the second login produced a different server
        // connection.
        ChatServer.Conn first = host.server.session(ALICE);
        assertNotNull(first);

        // a second client logs in with the same account (mode 3), framed as the app frames it
        RequestLogin req = new RequestLogin();
        // Type "7" and mark ZZLOGIN001 match the values passed to getEncryptMsgString below. Login
        // name and password stay empty, so the account is named only by its eternal id and the
        // verifyPass read from server state.
        req.setType("7");
        req.setVersion("150508");
        req.setSignCurrent(EncryptUtil.get32MD5Str("other").toUpperCase());
        req.setSignParent("");
        req.setMarkCurrent("ZZLOGIN001");
        req.setLoginMode("3");
        req.setDeviceType("3");
        req.setProcessMark("other-device");
        req.setUserMark("other-device");
        req.setUserEternalId(ALICE);
        req.setVerifyPass(host.server.getState().user(ALICE).verifyPass);
        req.setMachineKey("");
        req.setLoginName("");
        req.setPassword("");
        req.setCheckCode("");
        req.setProductSign("21");
        req.setProductVersion("1.0");
        req.setProductBuild("1");
        // Connects straight to the server's socket port, so the app's own connection is not used.
        other = new Socket(ChatServer.HOST, host.server.getSocketPort());
        OutputStream out = other.getOutputStream();
        // The XML request is framed and encrypted for command 7 with the same mark, then sent as
        // UTF-8 bytes.
        out.write(EncryptUtil.getEncryptMsgString(7, "ZZLOGIN001", RequestLogin.writeXmlStr(req))
                .getBytes(StandardCharsets.UTF_8));
        out.flush();

        host.waitUntil(() -> host.newest(PopUpDialogActivity.class) != null, 10000);
        PopUpDialogActivity pop = host.newest(PopUpDialogActivity.class);
        assertNotNull(pop);
        // The popup receives state "1" for a login from another device.
        assertEquals("1", pop.getIntent().getStringExtra("state"));
        assertTrue(((TextView) pop.findViewById(R.id.tv_msg)).getText().toString().startsWith("此账号已在其他设备登录"));

        // Captured before clicking 重新登录 so the wait below can detect the new LoginActivity.
        LoginActivity firstLogin = host.newest(LoginActivity.class);
        pop.findViewById(R.id.tv_button3).performClick();
        host.waitUntil(() -> host.newest(LoginActivity.class) != firstLogin, 5000);
        LoginActivity again = host.newest(LoginActivity.class);
        assertNotSame(firstLogin, again);
        assertTrue(pop.isFinishing());

        logIn(again, "alice", "alice123");
        ChatServer.Conn now = host.server.session(ALICE);
        assertNotNull(now);
        // A new session object shows a fresh connection, and the app's pageId matching the one
        // recorded for that session shows the app adopted it.
        assertNotSame(first, now);
        assertEquals(AppContext.pageId, now.pageId);
        assertEquals(ALICE, AppContext.loginUser.getUserEternalId());
    }

    /** The server drops the connection → the app re-proxies and logs in again (mode 3). */
    @Test
    public void droppedConnectionReconnectsAndLogsIn() {
        // Set before login so the app receives this interval with its login data.
        host.server.getState().intervals.put("serverIntervel", "300");
        logIn(host.launchConnected(), "alice", "alice123");
        ChatServer.Conn first = host.server.session(ALICE);
        assertNotNull(first);

        // Closes only the server side; the wait then needs a different session for ALICE that has
        // already made a status request, meaning the app reconnected and logged in on its own.
        first.close();
        assertTrue(host.waitUntil(() -> {
            ChatServer.Conn c = host.server.session(ALICE);
            return c != null && c != first && c.statusRequests > 0;
        }, 15000));
        assertEquals(ALICE, AppContext.loginUser.getUserEternalId());
        // The reconnect happens without any popup.
        assertEquals(null, host.newest(PopUpDialogActivity.class));
    }

    /** The server has dropped the session → 您掉线了 → 重新登录 logs in again on a new connection. */
    @Test
    public void droppedSessionReloginFromPopup() {
        host.server.getState().intervals.put("serverIntervel", "300");
        logIn(host.launchConnected(), "alice", "alice123");
        ChatServer.Conn first = host.server.session(ALICE);
        // Ends the session on the server; the app must then show 您掉线了 within 10 s.
        host.server.expire(ALICE);
        assertTrue(host.waitUntil(() -> host.newest(PopUpDialogActivity.class) != null, 10000));
        PopUpDialogActivity popup = host.newest(PopUpDialogActivity.class);
        assertTrue(((TextView) popup.findViewById(R.id.tv_msg)).getText().toString().startsWith("您掉线了"));
        popup.findViewById(R.id.tv_button3).performClick();
        // This test waits for the popup to be destroyed, not for a new LoginActivity, then expects
        // a new session.
        assertTrue(host.waitUntil(() -> popup.isDestroyed(), 10000));
        ChatServer.Conn again = host.server.session(ALICE);
        assertNotSame(first, again);
        assertEquals(AppContext.pageId, again.pageId);
    }

    /** Heartbeats at the server's interval; their replies update the room list. */
    @Test
    public void heartbeatsAreSentAndAnswered() {
        // The visitor login below needs no account; its eternal id is read from AppContext
        // afterwards.
        host.server.getState().intervals.put("serverIntervel", "400");
        host.launchConnected().findViewById(R.id.visitor_login_btn).performClick();
        assertNotNull(host.waitFor(MainActivity.class, 15000));
        ChatServer.Conn conn = host.server.session(AppContext.loginUser.getUserEternalId());
        // The room version starts at "1", so the change to "2" below can be seen.
        assertEquals("1", AppContext.cvMajor);

        // login data request + at least three heartbeats
        assertTrue(host.waitUntil(() -> conn.statusRequests >= 4, 5000));
        // After the server's version for key "2" is raised, a later heartbeat reply must carry it
        // into AppContext.cvMajor.
        host.server.getState().roomVersions.put("2", "2");
        assertTrue(host.waitUntil(() -> "2".equals(AppContext.cvMajor), 5000));
        // Same open connection and same session: the heartbeats ran without a reconnect.
        assertTrue(conn.isOpen());
        assertEquals(conn, host.server.session(AppContext.loginUser.getUserEternalId()));
    }

    /** A request queued when the server has been silent past the allowed interval is still sent, and no thread is left in ClientOutputThread.handle. */
    @Test
    public void requestAfterLongSilenceIsStillSent() {
        // With a 60000 interval, three intervals plus 3 s comes to 183 s, so moving systemTime 200
        // s back puts the last receipt past the silence limit.
        host.server.getState().intervals.put("serverIntervel", "60000");
        logIn(host.launchConnected(), "alice", "alice123");
        ChatServer.Conn first = host.server.session(ALICE);
        // Waits for at least one status request so that before is a baseline taken after login.
        assertTrue(host.waitUntil(() -> first.statusRequests > 0, 5000));
        int before = first.statusRequests;

        // nothing received for longer than three intervals plus 3 s
        AppContext.systemTime = System.currentTimeMillis() - 200 * 1000;
        // Queues a request through the client output path; the count of status requests must then
        // rise above the baseline.
        new ChatActivityModel(AppContext.appContext).getChatRooms();
        assertTrue(host.waitUntil(() -> first.statusRequests > before, 5000));

        // Gives threads up to 3 s to leave handle; the result is ignored and the list is rebuilt
        // so the failure message names the threads.
        host.waitUntil(() -> threadsInHandle().isEmpty(), 3000);
        List<String> stuck = threadsInHandle();
        assertTrue("threads still in ClientOutputThread.handle: " + stuck, stuck.isEmpty());
    }

    /**
     * Scans the stack of every live thread for a frame in ClientOutputThread.handle; the break
     * counts each thread at most once, and an empty list means no thread is inside it.
     */
    private static List<String> threadsInHandle() {
        List<String> names = new ArrayList<>();
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : e.getValue()) {
                if (ClientOutputThread.class.getName().equals(frame.getClassName())
                        && "handle".equals(frame.getMethodName())) {
                    names.add(e.getKey().getName());
                    break;
                }
            }
        }
        return names;
    }

    /** Waits for an update dialog (layout updata_dialog) other than the given one. */
    private Dialog updateDialog(Dialog notThis) {
        // An update dialog is recognised by having layout_must_ok; notThis lets a second call skip
        // the dialog returned by the first.
        host.waitUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d != notThis && d.findViewById(R.id.layout_must_ok) != null;
        }, 10000);
        // Read again after the wait, so a timeout fails on the assertions below.
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotSame(notThis, d);
        assertTrue(d.isShowing());
        return d;
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** At the proxy step UpdateUtil offers an update (with cancel) or forces it (download only). */
    @Test
    public void updateOfferedOrForcedAtStart() {
        // The arguments are the version, whether the update is forced, and the notes.
        host.server.setUpdate("9.0", false, "新功能");
        host.launchConnected();
        Dialog offered = updateDialog(null);
        assertEquals("最新版本：9.0", text(offered, R.id.title));
        assertTrue(text(offered, R.id.message).contains("新功能"));
        assertEquals(View.VISIBLE, offered.findViewById(R.id.layout_okcancel).getVisibility());
        assertEquals(View.GONE, offered.findViewById(R.id.layout_must_ok).getVisibility());

        host.server.setUpdate("9.1", true, "必须更新");
        // Clearing hostUrl makes the second launch repeat the proxy step, where the update check
        // runs.
        AppContext.hostUrl = null;
        host.launchConnected();
        Dialog forced = updateDialog(offered);
        assertEquals("最新版本：9.1", text(forced, R.id.title));
        assertEquals(View.GONE, forced.findViewById(R.id.layout_okcancel).getVisibility());
        assertEquals(View.VISIBLE, forced.findViewById(R.id.layout_must_ok).getVisibility());
    }

    /** A three-part version newer than the app's 1.0 is offered as an update. */
    @Test
    public void threePartVersionOffered() {
        // 1.0.1 is newer than 1.0 only because of its third part, which is what this case checks.
        host.server.setUpdate("1.0.1", false, "小修复");
        host.launchConnected();
        Dialog offered = updateDialog(null);
        assertEquals("最新版本：1.0.1", text(offered, R.id.title));
    }

    /** A login refused for an old build (result 3) → UpdateMust; its button checks for the update. */
    @Test
    public void oldBuildLoginShowsUpdateMust() {
        // Makes the server refuse this login with result 3.
        host.server.setMinBuild(2);
        host.launchConnected().findViewById(R.id.visitor_login_btn).performClick();
        Dialog must = updateDialog(null);
        assertEquals("已有新版本可以使用，请更新安装后重新登录！", text(must, R.id.message));
        assertEquals(View.VISIBLE, must.findViewById(R.id.layout_must_ok).getVisibility());
        // No MainActivity: the refused login never finished.
        assertEquals(null, host.newest(MainActivity.class));

        // no update on offer: the check reports it cannot update online
        must.findViewById(R.id.must_ok).performClick();
        // Matched by prefix, since only the start of the toast is fixed.
        assertTrue(host.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith("请求失败"), 10000));

        // The notes carry HTML, so the message is checked with contains rather than equals.
        host.server.setUpdate("9.0", true, "<p>修复</p>");
        must.findViewById(R.id.must_ok).performClick();
        Dialog offered = updateDialog(must);
        assertEquals("最新版本：9.0", text(offered, R.id.title));
        assertTrue(text(offered, R.id.message).contains("修复"));
    }
}
