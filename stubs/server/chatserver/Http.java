// Stand-in for the app's chat server, written for this project (test code, not part of the app):
// the HTTP side (hostUrl): update check, statistics, register page, chunked upload and file serving.
package chatserver;

import com.alibaba.fastjson.JSONObject;
import com.calnolia.zzchatroom.encrypt.AES;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

/**
 * Serves HTTP requests on one context and routes them by the lower-cased request path. The web
 * service path answers the update check and the statistics counter as JSON, and returns the
 * package bytes for a download. The register path returns the form page, or checks a posted form.
 * Any path ending in /filehandle.aspx handles uploads and file reads. Uploads are assembled in
 * memory in the pending map under "name|length", one block at a time, inside the synchronized
 * upload method, and are stored once the last byte arrives. Thumbnails are scaled to PNG and
 * cached on each stored file. A RuntimeException in a handler becomes a 500 reply carrying the
 * exception text.
 */
class Http {
    private static final int BLOCK = 0x10000;

    /** An upload in progress, keyed by file name and length. */
    private static final class Pending {
        final String name;
        final byte[] data;
        int received;

        Pending(String name, int length) {
            this.name = name;
            this.data = new byte[length];
        }
    }

    private final ChatServer server;
    private final State state;
    private final Map<String, Pending> pending = new HashMap<>();
    private HttpServer http;
    private ExecutorService pool;

    Http(ChatServer server) {
        this.server = server;
        this.state = server.getState();
    }

    void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(ChatServer.HOST, port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "chatserver-http");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::serve);
        http.start();
    }

    void stop() {
        if (http != null) {
            http.stop(0);
            pool.shutdownNow();
        }
    }

    int port() {
        return http.getAddress().getPort();
    }

    private String host() {
        return ChatServer.HOST + ":" + port();
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().toLowerCase();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            String act = q.getOrDefault("act", "");
            if (path.equals("/webservice/zzchatandroid.ashx")) {
                webservice(ex, act);
            } else if (path.equals("/zzmobile/register.aspx")) {
                if ("regist".equals(act)) {
                    register(ex, query(new String(body, StandardCharsets.UTF_8)));
                } else {
                    send(ex, 200, "text/html; charset=utf-8", registerPage().getBytes(StandardCharsets.UTF_8));
                }
            } else if (path.endsWith("/filehandle.aspx")) {
                files(ex, act, q, body);
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            ChatServer.log("http " + ex.getRequestURI() + " failed: " + e);
            send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private void webservice(HttpExchange ex, String act) throws IOException {
        JSONObject r = new JSONObject(true);
        switch (act) {
            case "getupdate": {
                String v = server.updateVersion();
                r.put("version", v == null ? "0" : v);
                r.put("name", v == null ? "" : "ZZChatroom " + v);
                r.put("url", v == null ? "" : "http://" + host() + "/webservice/zzchatandroid.ashx?act=download");
                r.put("update_type", v != null && server.updateForced() ? "2" : "1");
                r.put("content", v == null ? "" : server.updateContent());
                break;
            }
            case "statistics":
                synchronized (state) {
                    state.statistics++;
                }
                r.put("result", "success");
                break;
            case "download":
                send(ex, 200, "application/vnd.android.package-archive", server.updatePackage());
                return;
            default:
                r.put("result", "failure");
        }
        json(ex, r.toJSONString());
    }

    /** The register form. It talks to the app through the bridge RegisterActivity adds as "client". */
    private static String registerPage() {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>注册帐号</title></head><body>"
                + "<form id=\"f\" onsubmit=\"return regist();\">"
                + "<p><label>用户名 <input id=\"loginname\" maxlength=\"20\"></label></p>"
                + "<p><label>密码 <input id=\"pwd\" type=\"password\" maxlength=\"20\"></label></p>"
                + "<p><label>确认密码 <input id=\"pwd2\" type=\"password\" maxlength=\"20\"></label></p>"
                + "<p><button id=\"submit\" type=\"submit\">注册</button> <a href=\"javascript:reload()\">刷新</a></p></form>"
                + "<script>\n"
                + "var mkey = '';\n"
                + "function call(o) { if (window.client) { client.call(JSON.stringify(o)); } else if (o.act == 'alert') { alert(o.msg); } }\n"
                + "function clientSetMachineKey(k) { mkey = k; }\n"
                + "function reload() { if (window.client) { client.refresh(); } else { location.reload(); } }\n"
                + "function regist() {\n"
                + "  var n = document.getElementById('loginname').value, p = document.getElementById('pwd').value;\n"
                + "  if (!n || !p) { call({act: 'alert', msg: '请填写用户名和密码'}); return false; }\n"
                + "  if (p != document.getElementById('pwd2').value) { call({act: 'alert', msg: '两次输入的密码不一致'}); return false; }\n"
                + "  if (!mkey) { call({act: 'getmkey'}); call({act: 'alert', msg: '正在读取设备信息，请再点一次注册'}); return false; }\n"
                + "  var x = new XMLHttpRequest();\n"
                + "  x.open('POST', 'Register.aspx?act=regist', true);\n"
                + "  x.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');\n"
                + "  x.onreadystatechange = function() {\n"
                + "    if (x.readyState != 4) return;\n"
                + "    var r; try { r = JSON.parse(x.responseText); } catch (e) { r = {result: '0', msg: '服务器错误'}; }\n"
                + "    if (r.result == '1') { call({act: 'registsuc', loginname: n, pwd: p}); } else { call({act: 'alert', msg: r.msg}); }\n"
                + "  };\n"
                + "  x.send('loginname=' + encodeURIComponent(n) + '&pwd=' + encodeURIComponent(p) + '&mkey=' + encodeURIComponent(mkey));\n"
                + "  return false;\n"
                + "}\n"
                + "call({act: 'getmkey'});\n"
                + "</script></body></html>";
    }

    /**
     * Form fields loginname, pwd, mkey. mkey is the machine key RegisterActivity hands the page:
     * hex(AES("deviceId~release~proxyDate~appVersion~model")).
     */
    private void register(HttpExchange ex, Map<String, String> form) throws IOException {
        String name = form.getOrDefault("loginname", "").trim();
        String pwd = form.getOrDefault("pwd", "");
        String msg = null;
        if (!name.matches("[A-Za-z0-9_\\u4e00-\\u9fa5]{2,20}")) {
            msg = "用户名须为2到20个字母、数字、下划线或汉字";
        } else if (pwd.length() < 6 || pwd.length() > 20) {
            msg = "密码须为6到20个字符";
        } else if (!validMachineKey(form.getOrDefault("mkey", ""))) {
            msg = "设备信息无效，请刷新后重试";
        } else if (state.register(name, pwd) == null) {
            msg = "用户名已存在";
        }
        JSONObject r = new JSONObject(true);
        r.put("result", msg == null ? "1" : "0");
        r.put("msg", msg == null ? "注册成功" : msg);
        json(ex, r.toJSONString());
    }

    private static boolean validMachineKey(String hex) {
        try {
            String plain = new String(new AES().decryptNoPwd(HexFormat.of().parseHex(hex)), StandardCharsets.UTF_8);
            return plain.split("~", -1).length == 5;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private void files(HttpExchange ex, String act, Map<String, String> q, byte[] body) throws IOException {
        if (act.equals("upload")) {
            text(ex, upload(q, body));
            return;
        }
        State.StoredFile f = state.file(q.get("sid"));
        if (f == null) {
            send(ex, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
            return;
        }
        switch (act) {
            case "getimg":
                send(ex, 200, type(f), f.data);
                break;
            case "getsmallimg": {
                int w = ChatServer.toInt(q.getOrDefault("width", "200"));
                int h = ChatServer.toInt(q.getOrDefault("height", "0"));
                byte[] small = scale(f.data, w > 0 ? w : 200, h);
                send(ex, 200, small == null ? type(f) : "image/png", small == null ? f.data : small);
                break;
            }
            case "down":
                ex.getResponseHeaders().set("Content-Disposition",
                        "attachment; filename*=UTF-8''" + URLEncoder.encode(f.name, StandardCharsets.UTF_8).replace("+", "%20"));
                send(ex, 200, type(f), f.data);
                break;
            case "getimgsizeandthumbimg": {
                JSONObject r = new JSONObject(true);
                r.put("thumbimg", thumb(f, 90));
                r.put("thumbimg200", thumb(f, 200));
                BufferedImage img = read(f.data);
                r.put("width", img == null ? "0" : String.valueOf(img.getWidth()));
                r.put("height", img == null ? "0" : String.valueOf(img.getHeight()));
                text(ex, "(" + r.toJSONString() + ")");
                break;
            }
            default:
                send(ex, 400, "text/plain", ("unknown act " + act).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * type=1 probe: bytes already held for this name+length (or UploadSuccess for an empty file);
     * type=2 new / type=3 resume: the block goes at offset + subTimes*64KiB, which must be where
     * the held bytes end; the last byte completes the file.
     */
    private synchronized String upload(Map<String, String> q, byte[] body) {
        String name = q.getOrDefault("fileName", "");
        int length = ChatServer.toInt(q.getOrDefault("fileLen", "-1"));
        String key = name + "|" + length;
        if (name.isEmpty() || length < 0) {
            return "UploadFailure?参数错误";
        }
        String type = q.getOrDefault("type", "");
        if (type.equals("1")) {
            if (length == 0) {
                return "UploadSuccess?" + state.addFile(name, new byte[0]).sid;
            }
            Pending p = pending.get(key);
            return String.valueOf(p == null ? 0 : p.received);
        }
        if (!type.equals("2") && !type.equals("3")) {
            return "UploadFailure?未知的上传类型";
        }
        Pending p = pending.get(key);
        long at = (long) ChatServer.toInt(q.getOrDefault("offset", "0"))
                + (long) ChatServer.toInt(q.getOrDefault("subTimes", "0")) * BLOCK;
        if (type.equals("2") && at == 0) {
            p = new Pending(name, length);
            pending.put(key, p);
        }
        if (p == null || at != p.received || at + body.length > length || body.length == 0) {
            return "UploadFailure?数据块位置不正确";
        }
        System.arraycopy(body, 0, p.data, p.received, body.length);
        p.received += body.length;
        if (p.received < length) {
            return "Uploading";
        }
        pending.remove(key);
        return "UploadSuccess?" + state.addFile(name, p.data).sid;
    }

    /** sid of a stored thumbnail at most size px wide and high; the original's sid if not an image. */
    private String thumb(State.StoredFile f, int size) {
        synchronized (f.thumbs) {
            String sid = f.thumbs.get(size);
            if (sid == null) {
                byte[] small = scale(f.data, size, size);
                sid = small == null ? f.sid : state.addFile("thumb" + size + "_" + f.name + ".png", small).sid;
                f.thumbs.put(size, sid);
            }
            return sid;
        }
    }

    private static BufferedImage read(byte[] data) {
        try {
            return ImageIO.read(new ByteArrayInputStream(data));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** A PNG no larger than maxW x maxH (maxH 0 = free), or null when data is no image. */
    private static byte[] scale(byte[] data, int maxW, int maxH) {
        BufferedImage src = read(data);
        if (src == null) {
            return null;
        }
        double k = Math.min(1.0, (double) maxW / src.getWidth());
        if (maxH > 0) {
            k = Math.min(k, (double) maxH / src.getHeight());
        }
        int w = Math.max(1, (int) Math.round(src.getWidth() * k));
        int h = Math.max(1, (int) Math.round(src.getHeight() * k));
        BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = dst.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(dst, "png", out);
        } catch (IOException e) {
            return null;
        }
        return out.toByteArray();
    }

    private static String type(State.StoredFile f) {
        String t = URLConnection.guessContentTypeFromName(f.name);
        if (t == null) {
            try {
                t = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(f.data));
            } catch (IOException ignored) {
            }
        }
        return t == null ? "application/octet-stream" : t;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                String k = i < 0 ? pair : pair.substring(0, i);
                String v = i < 0 ? "" : pair.substring(i + 1);
                try {
                    m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
                } catch (IllegalArgumentException e) {
                    m.put(k, v);
                }
            }
        }
        return m;
    }

    private static void json(HttpExchange ex, String s) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    private static void text(HttpExchange ex, String s) throws IOException {
        send(ex, 200, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
