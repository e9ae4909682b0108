/*
 * Acts as a second chat client that talks to the test ChatServer over its own socket. The
 * constructor first writes this user's verifyPass into the server state. It then opens the socket,
 * starts a daemon reader thread, sends a mode-3 login, and throws unless a reply with loginResult
 * 1 arrives within ten seconds. The reader splits the incoming bytes into frames and routes them:
 * type-4 frames with no signParent go to pushes, and every other frame goes to the replies queue.
 * act matches a reply to its request by the request's sign, and awaitPush polls pushes for a text.
 */
package com.calnolia.zzchatroom;

import com.alibaba.fastjson.JSONObject;
import com.calnolia.zzchatroom.bean.RequestLogin;
import com.calnolia.zzchatroom.util.EncryptUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import chatserver.ChatServer;
import chatserver.Frame;

/**
 * A second client for the job tests: another user logged in on the stand-in server over its own
 * socket, framed as the app frames its commands. It sends acts and keeps what the server pushes.
 */
public class Peer implements AutoCloseable {
    public final String uid;
    private final Socket socket;
    private final OutputStream out;
    /**
     * Filled by the reader thread and drained by the constructor and act. A frame that act takes
     * off the queue but does not match is dropped for good.
     */
    private final LinkedBlockingQueue<Frame> replies = new LinkedBlockingQueue<>();
    /** type-4 pushes outside a request (signParent ""), as msgStr texts */
    public final List<String> pushes = new CopyOnWriteArrayList<>();

    /** Logs the seeded user uid in (mode 3, with a verifyPass the test gives the server). */
    public Peer(ChatServer server, String uid) throws IOException, InterruptedException {
        this.uid = uid;
        // The server's copy is set before the login frame is sent, because the login below carries
        // the same verifyPass.
        server.getState().user(uid).verifyPass = "peer-" + uid;
        socket = new Socket(ChatServer.HOST, server.getSocketPort());
        out = socket.getOutputStream();
        // The reader starts before the login is written, so the login reply is queued as soon as
        // it arrives. It is a daemon thread, so a peer left open does not keep the JVM running.
        Thread t = new Thread(this::readLoop, "peer-" + uid);
        t.setDaemon(true);
        t.start();
        RequestLogin req = new RequestLogin();
        req.setType("7");
        req.setVersion("150508");
        req.setSignCurrent(Frame.newSign());
        req.setSignParent("");
        req.setMarkCurrent("ZZLOGIN001");
        req.setLoginMode("3");
        req.setDeviceType("3");
        req.setProcessMark("peer-" + uid);
        req.setUserMark("peer-" + uid);
        req.setUserEternalId(uid);
        req.setVerifyPass("peer-" + uid);
        req.setMachineKey("");
        req.setLoginName("");
        req.setPassword("");
        req.setCheckCode("");
        req.setProductSign("21");
        req.setProductVersion("1.0");
        req.setProductBuild("1");
        write(7, "ZZLOGIN001", RequestLogin.writeXmlStr(req));
        Frame f = replies.poll(10, TimeUnit.SECONDS);
        if (f == null || !"1".equals(Frame.child(f.body, "loginResult"))) {
            throw new IOException("peer login failed for " + uid);
        }
    }

    /** Sends an act (the other keys as pairs) and returns the reply's msgStr. */
    public String act(String act, String... pairs) throws IOException, InterruptedException {
        JSONObject d0 = new JSONObject(true);
        d0.put("pageid", "peer-" + uid);
        d0.put("fuid", uid);
        d0.put("act", act);
        d0.put("devicetype", "3");
        // Pairs are read two at a time, and a trailing key without a value is ignored: ("a", "1",
        // "b") puts only a=1.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            d0.put(pairs[i], pairs[i + 1]);
        }
        String sign = Frame.newSign();
        write(3, "ZZCHAT0001", "<?xml version='1.0' encoding='utf-8' ?><zzSscmd type=\"3\" version=\"150508\" signCurrent=\""
                + sign + "\" signParent=\"\" markCurrent=\"ZZCHAT0001\"><d0><![CDATA[" + d0.toJSONString()
                + "]]></d0></zzSscmd>");
        // One deadline covers every poll: each poll waits only for the time left, so unrelated
        // replies cannot stretch the total wait past ten seconds. A null from poll ends the loop
        // and leads to the IOException.
        long end = System.currentTimeMillis() + 10000;
        for (Frame f; (f = replies.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            if (sign.equals(Frame.attr(f.body, "signParent"))) {
                return Frame.child(f.body, "d0");
            }
        }
        throw new IOException("no reply to " + act);
    }

    /** Waits for a push whose msgStr contains the text, and returns it. */
    public String awaitPush(String text, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            for (String p : pushes) {
                if (p.contains(text)) {
                    return p;
                }
            }
            Thread.sleep(20);
        }
        return null;
    }

    /**
     * synchronized, so frames written by the constructor and by act on different threads are not
     * interleaved on the stream.
     */
    private synchronized void write(int cmd, String mode, String xml) throws IOException {
        out.write(EncryptUtil.getEncryptMsgString(cmd, mode, xml).getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private void readLoop() {
        Frame.Reader reader = new Frame.Reader();
        byte[] b = new byte[8192];
        try (InputStream in = socket.getInputStream()) {
            // The loop ends when read returns -1 after the server closes. close() makes read
            // throw, and the catch below absorbs that.
            for (int n; (n = in.read(b)) > 0; ) {
                // The reader keeps partial frames across reads, so next may return several frames,
                // or none, for one chunk.
                reader.feed(b, n);
                for (Frame f; (f = reader.next()) != null; ) {
                    String parent = Frame.attr(f.body, "signParent");
                    if (f.cmd == 4 && (parent == null || parent.isEmpty())) {
                        pushes.add(Frame.child(f.body, "d0"));
                    } else {
                        replies.add(f);
                    }
                }
            }
        } catch (IOException ignored) {
            // closed
        }
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
