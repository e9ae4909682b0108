// Stand-in for the app's chat server, written for this project (test code, not part of the app).
// Listens on 127.0.0.1 only: one TCP port for the proxy (cmd 5), login (cmd 7) and business
// commands (cmd 3), and one HTTP port (see Http). Run on its own:
//   java -cp <test classes>:<fastjson> chatserver.ChatServer [socketPort] [httpPort] [flags]
package chatserver;

import com.calnolia.zzchatroom.encrypt.AES;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ChatServer {
    public static final String HOST = "127.0.0.1";
    static volatile boolean quiet;

    private final int wantSocketPort;
    private final int wantHttpPort;
    private final State state;
    private final Acts acts;
    private final Http http;
    private int httpPortWhileDown;
    private ServerSocket listener;
    private final Set<Conn> conns = ConcurrentHashMap.newKeySet();
    /** uid → the connection it is logged in on */
    private final Map<String, Conn> sessions = new ConcurrentHashMap<>();

    private volatile String updateVersion;
    private volatile boolean updateForced;
    private volatile String updateContent = "";
    private volatile byte[] updatePackage = new byte[0];
    private volatile int minBuild;

    /** Ports 0 = any free port. State seeded by State.loadDefault(). */
    public ChatServer(int socketPort, int httpPort) throws IOException {
        this(socketPort, httpPort, State.loadDefault());
    }

    public ChatServer(int socketPort, int httpPort, State state) {
        this.wantSocketPort = socketPort;
        this.wantHttpPort = httpPort;
        this.state = state;
        this.acts = new Acts(this);
        this.http = new Http(this);
    }

    public synchronized ChatServer start() throws IOException {
        listener = new ServerSocket();
        listener.setReuseAddress(true);
        listener.bind(new InetSocketAddress(InetAddress.getByName(HOST), wantSocketPort));
        http.start(wantHttpPort);
        Thread t = new Thread(this::acceptLoop, "chatserver-accept");
        t.setDaemon(true);
        t.start();
        return this;
    }

    public synchronized void stop() {
        try {
            if (listener != null) {
                listener.close();
            }
        } catch (IOException ignored) {
        }
        http.stop();
        for (Conn c : new ArrayList<>(conns)) {
            c.close();
        }
    }

    /** Takes the HTTP side down (uploads and downloads fail) or brings it back on the same port. */
    public synchronized void setHttpUp(boolean up) throws IOException {
        if (up) {
            http.start(httpPortWhileDown);
        } else {
            httpPortWhileDown = http.port();
            http.stop();
        }
    }

    public int getSocketPort() {
        return listener.getLocalPort();
    }

    public int getHttpPort() {
        return http.port();
    }

    public State getState() {
        return state;
    }

    public Acts getActs() {
        return acts;
    }

    /** From now on the update check offers this version; forced = update_type 2. null clears it. */
    public void setUpdate(String version, boolean forced, String content) {
        updateVersion = version;
        updateForced = forced;
        updateContent = content == null ? "" : content;
    }

    /** The bytes served at the update's download url. */
    public void setUpdatePackage(byte[] data) {
        updatePackage = data;
    }

    /** Logins whose productBuild is below this get loginResult 3 (forced update). 0 = off. */
    public void setMinBuild(int build) {
        minBuild = build;
    }

    String updateVersion() {
        return updateVersion;
    }

    boolean updateForced() {
        return updateForced;
    }

    String updateContent() {
        return updateContent;
    }

    byte[] updatePackage() {
        return updatePackage;
    }

    /** The connection a user is logged in on, or null. */
    public Conn session(String uid) {
        return uid == null ? null : sessions.get(uid);
    }

    public List<Conn> sessions() {
        return new ArrayList<>(sessions.values());
    }

    /** Logged-in users whose last heartbeat named this room. */
    public int countInRoom(String guid) {
        int n = 0;
        for (Conn c : sessions.values()) {
            if (guid.equals(c.room)) {
                n++;
            }
        }
        return n;
    }

    /** Silences the server's stderr notes (dropped frames, unknown acts, failures). */
    public static void setQuiet(boolean value) {
        quiet = value;
    }

    static void log(String s) {
        if (!quiet) {
            System.err.println("[chatserver] " + s);
        }
    }

    static String now(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    private void acceptLoop() {
        while (!listener.isClosed()) {
            try {
                Socket s = listener.accept();
                Conn c = new Conn(s);
                conns.add(c);
                c.start();
            } catch (IOException e) {
                if (!listener.isClosed()) {
                    log("accept failed: " + e);
                }
            }
        }
    }

    private void handle(Conn c, Frame f) {
        String sign = Frame.attr(f.body, "signCurrent");
        switch (f.cmd) {
            case 5:
                c.send(6, "ZRESOURCES", proxyReply(sign));
                break;
            case 7:
                c.send(8, "ZZLOGIN001", login(c, f.body, sign));
                break;
            case 3:
                if (c.expired) {
                    c.push("<zzError><state>2</state><error>会话已过期</error></zzError>");
                    break;
                }
                c.send(4, "ZZCHAT0001", Frame.reply4(sign, acts.handle(c, f.body, sign)));
                break;
            default:
                log("unknown command " + f.cmd + " ignored");
        }
    }

    /** Advertises this server: the chat address, the HTTP host and the server list. */
    private String proxyReply(String sign) {
        String port = String.valueOf(getSocketPort());
        return Frame.root("6", sign, "ZRESOURCES")
                + "<ipPortList><ipPortInfo ip=\"" + HOST + "\" port=\"" + port + "\"/></ipPortList>"
                + "<hostPortList><hostPortInfo host=\"" + HOST + "\" port=\"" + getHttpPort() + "\"/></hostPortList>"
                + "<serverDateTime>" + now("yyyy-MM-dd HH:mm:ss.SSS") + "</serverDateTime>"
                + "<loadBalanceList><loadBalanceItem zid=\"11\" type=\"1\" show=\"本机\" host=\"" + HOST
                + "\" isp=\"\" ports=\"" + port + "\"/></loadBalanceList></zzSscmd>";
    }

    private String login(Conn c, String xml, String sign) {
        String mode = text(xml, "loginMode");
        String pageId = text(xml, "processMark");
        String result = "0";
        String msg;
        State.User user = null;
        if (minBuild > 0 && toInt(text(xml, "productBuild")) < minBuild) {
            result = "3";
            msg = "当前版本过低，请升级后登录";
        } else if ("1".equals(mode)) {
            user = state.newTourist();
            msg = "";
        } else if ("2".equals(mode)) {
            State.User u = state.userByName(text(xml, "loginName"));
            if (u != null && passwordMatches(u, text(xml, "password"))) {
                user = u;
            }
            msg = "用户名或密码错误";
        } else if ("3".equals(mode)) {
            State.User u = state.user(text(xml, "userEternalId"));
            String vp = text(xml, "verifyPass");
            if (u != null && !vp.isEmpty() && vp.equals(u.verifyPass)) {
                user = u;
            }
            msg = "登录信息已失效，请重新登录";
        } else {
            msg = "未知的登录方式";
        }
        if (user != null) {
            result = "1";
            msg = "登录成功";
            user.verifyPass = Frame.newSign();
            bind(c, user, pageId);
        }
        return Frame.root("8", sign, "ZZLOGIN001")
                + el("loginMode", mode) + el("deviceType", text(xml, "deviceType")) + el("loginResult", result)
                + el("userEternalId", user == null ? "" : user.uid)
                + el("userSessionId", user == null ? "" : Frame.newSign())
                + el("userShowName", user == null ? "" : user.nickname)
                + el("verifyPass", user == null ? "" : user.verifyPass)
                + el("serverDateTime", now("yyyy-MM-dd HH:mm:ss.SSS")) + el("loginMsg", msg) + "</zzSscmd>";
    }

    /** password = hex(AES("yyyyMMddHHmmss~md5(password)~random")), as LoginActivity builds it. */
    private static boolean passwordMatches(State.User u, String hex) {
        try {
            String plain = new String(new AES().decryptNoPwd(HexFormat.of().parseHex(hex)), StandardCharsets.UTF_8);
            String[] parts = plain.split("~");
            return parts.length == 3 && parts[1].equalsIgnoreCase(u.pwdMd5);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Binds the user to this connection. An older session of the same uid from another client
     * (another pageId) gets the "logged in elsewhere" push; the same client reconnecting does not.
     */
    private synchronized void bind(Conn c, State.User user, String pageId) {
        if (c.uid != null && !c.uid.equals(user.uid)) {
            sessions.remove(c.uid, c);
        }
        c.uid = user.uid;
        c.pageId = pageId;
        c.expired = false;
        Conn old = sessions.put(user.uid, c);
        if (old != null && old != c) {
            old.uid = null;
            old.room = null;
            if (pageId.isEmpty() || !pageId.equals(old.pageId)) {
                old.push("<zzError><state>1</state><error>您的账号于" + now("yyyy-MM-dd HH:mm:ss")
                        + "在其他设备登录</error></zzError>");
            }
        }
    }

    /** The server forgets the uid's session (as when it times out): its next command gets "您掉线了". */
    public synchronized void expire(String uid) {
        Conn c = sessions.remove(uid);
        if (c != null) {
            c.uid = null;
            c.expired = true;
        }
    }

    private static String text(String xml, String tag) {
        String s = Frame.child(xml, tag);
        return s == null ? "" : s.trim();
    }

    private static String el(String tag, String value) {
        return "<" + tag + ">" + Frame.escape(value) + "</" + tag + ">";
    }

    static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** One client connection. */
    public final class Conn {
        private final Socket socket;
        private final OutputStream out;
        /** logged-in uid, null before login or after another login took the uid over */
        public volatile String uid;
        public volatile String pageId = "";
        volatile boolean expired;
        /** room guid of the last in-room heartbeat (cg), null in the room list */
        public volatile String room;
        /** signCurrent of the last heartbeat, for pushes that chat-room screens must accept */
        public volatile String lastSign = "";
        /** getserverstatuformobile requests (login data and heartbeats) answered on this connection */
        public volatile int statusRequests;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            socket.setTcpNoDelay(true);
            this.out = socket.getOutputStream();
        }

        void start() {
            Thread t = new Thread(this::readLoop, "chatserver-conn-" + socket.getPort());
            t.setDaemon(true);
            t.start();
        }

        private void readLoop() {
            Frame.Reader reader = new Frame.Reader();
            byte[] b = new byte[8192];
            try {
                InputStream in = socket.getInputStream();
                int n;
                while ((n = in.read(b)) > 0) {
                    reader.feed(b, n);
                    Frame f;
                    while ((f = reader.next()) != null) {
                        try {
                            handle(this, f);
                        } catch (RuntimeException e) {
                            log("command " + f.cmd + " failed: " + e);
                        }
                    }
                }
            } catch (IOException e) {
                // connection gone
            } finally {
                close();
            }
        }

        public synchronized void send(int cmd, String mode, String body) {
            try {
                out.write(Frame.encode(cmd, mode, body));
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        /** A type-4 push outside any request (signParent ""). */
        public void push(String msgStr) {
            push("", msgStr);
        }

        public void push(String signParent, String msgStr) {
            send(4, "ZZCHAT0001", Frame.reply4(signParent, msgStr));
        }

        public boolean isOpen() {
            return !socket.isClosed();
        }

        /** Drops the connection from the server side. */
        public void close() {
            conns.remove(this);
            String u = uid;
            if (u != null) {
                sessions.remove(u, this);
            }
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * args: [socketPort (default 61101)] [httpPort (default 8080)] then flags:
     * --update=VERSION, --forced-update=VERSION, --min-build=N, --seed=PATH, --quiet
     */
    public static void main(String[] args) throws Exception {
        int socketPort = 61101;
        int httpPort = 8080;
        String seed = null;
        String update = null;
        boolean forced = false;
        int build = 0;
        int positional = 0;
        for (String a : args) {
            if (a.startsWith("--update=")) {
                update = a.substring(9);
            } else if (a.startsWith("--forced-update=")) {
                update = a.substring(16);
                forced = true;
            } else if (a.startsWith("--min-build=")) {
                build = Integer.parseInt(a.substring(12));
            } else if (a.startsWith("--seed=")) {
                seed = a.substring(7);
            } else if (a.equals("--quiet")) {
                quiet = true;
            } else if (positional++ == 0) {
                socketPort = Integer.parseInt(a);
            } else {
                httpPort = Integer.parseInt(a);
            }
        }
        ChatServer server = new ChatServer(socketPort, httpPort,
                seed == null ? State.loadDefault() : State.load(new File(seed)));
        if (update != null) {
            server.setUpdate(update, forced, "版本 " + update);
        }
        server.setMinBuild(build);
        server.start();
        System.out.println("chatserver: socket " + HOST + ":" + server.getSocketPort()
                + ", http " + HOST + ":" + server.getHttpPort());
        Thread.currentThread().join();
    }
}
