// Stand-in for the app's chat server, written for this project (test code, not part of the app):
// the socket framing "<Z->B>" head body "<Z<-E>" and the small XML helpers of the zzSscmd envelopes.
package chatserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** One frame: head fields and the UTF-8 body. */
public final class Frame {
    static final byte[] START = "<Z->B>".getBytes(StandardCharsets.US_ASCII);
    static final byte[] END = "<Z<-E>".getBytes(StandardCharsets.US_ASCII);
    static final String HEAD_VERSION = "150512";
    /** ver 6 + headLen 4 + mode 10 + cmdId 8 + bodyLen 10 + verify 32. */
    static final int HEAD_MIN = 70;
    static final int MAX_BODY = 32 << 20;
    private static final SecureRandom RANDOM = new SecureRandom();

    public final int cmd;
    public final String mode;
    public final String extra;
    public final String body;

    Frame(int cmd, String mode, String extra, String body) {
        this.cmd = cmd;
        this.mode = mode;
        this.extra = extra;
        this.body = body;
    }

    /** Server frames carry no extra head field, so the head is always 70 ASCII characters. */
    public static byte[] encode(int cmd, String mode, String body) {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        String head = HEAD_VERSION + String.format("%04d", HEAD_MIN) + mode
                + String.format("%08d", cmd) + String.format("%010d", b.length) + verify(cmd, body, b.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream(b.length + 82);
        out.writeBytes(START);
        out.writeBytes(head.getBytes(StandardCharsets.US_ASCII));
        out.writeBytes(b);
        out.writeBytes(END);
        return out.toByteArray();
    }

    static String verify(int cmd, String body, int bodyLen) {
        return md5("CalnoLia%" + cmd * 12 + body + "ZZSscmd&" + bodyLen * 8).toUpperCase();
    }

    public static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte x : d) {
                sb.append(String.format("%02x", x & 0xFF));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A fresh signCurrent, made like the client makes its own. */
    public static String newSign() {
        return md5(String.valueOf(10000000 + RANDOM.nextInt(100000000))).toUpperCase();
    }

    /**
     * Cuts frames out of a byte stream: a frame may arrive split over several reads and several
     * frames may arrive in one read. Bytes before a start marker are dropped; a frame whose end
     * marker or verify code is wrong is dropped and the search resumes after its start marker.
     */
    public static final class Reader {
        private byte[] buf = new byte[8192];
        private int len;

        public void feed(byte[] data, int n) {
            if (len + n > buf.length) {
                byte[] bigger = new byte[Math.max(buf.length * 2, len + n)];
                System.arraycopy(buf, 0, bigger, 0, len);
                buf = bigger;
            }
            System.arraycopy(data, 0, buf, len, n);
            len += n;
        }

        /** The next complete frame, or null when more bytes are needed. */
        public Frame next() throws IOException {
            while (true) {
                int s = indexOf(START, 0);
                if (s < 0) {
                    // keep a possible partial start marker
                    drop(Math.max(0, len - (START.length - 1)));
                    return null;
                }
                drop(s);
                if (len < 16) {
                    return null;
                }
                int headLen = number(12, 4);
                if (headLen < HEAD_MIN) {
                    ChatServer.log("bad head length, frame dropped");
                    drop(1);
                    continue;
                }
                if (len < 6 + headLen) {
                    return null;
                }
                String head = new String(buf, 6, headLen, StandardCharsets.US_ASCII);
                String mode = head.substring(10, 20);
                int cmd = parse(head.substring(20, 28));
                int bodyLen = parse(head.substring(28, 38));
                if (cmd < 0 || bodyLen < 0) {
                    ChatServer.log("bad head fields, frame dropped: " + head);
                    drop(1);
                    continue;
                }
                if (bodyLen > MAX_BODY) {
                    throw new IOException("frame body too large: " + bodyLen);
                }
                int total = 6 + headLen + bodyLen + END.length;
                if (len < total) {
                    return null;
                }
                if (!matches(END, total - END.length)) {
                    ChatServer.log("end marker missing, frame dropped (cmd " + cmd + ")");
                    drop(1);
                    continue;
                }
                String body = new String(buf, 6 + headLen, bodyLen, StandardCharsets.UTF_8);
                String sent = head.substring(38, 70);
                drop(total);
                if (!sent.equals(verify(cmd, body, bodyLen))) {
                    ChatServer.log("verify code mismatch, frame dropped (cmd " + cmd + ")");
                    continue;
                }
                return new Frame(cmd, mode, head.substring(70), body);
            }
        }

        private int number(int off, int n) {
            return parse(new String(buf, off, n, StandardCharsets.US_ASCII));
        }

        private static int parse(String digits) {
            for (int i = 0; i < digits.length(); i++) {
                if (!Character.isDigit(digits.charAt(i))) {
                    return -1;
                }
            }
            return Integer.parseInt(digits);
        }

        private boolean matches(byte[] marker, int at) {
            for (int j = 0; j < marker.length; j++) {
                if (buf[at + j] != marker[j]) {
                    return false;
                }
            }
            return true;
        }

        private int indexOf(byte[] marker, int from) {
            for (int i = from; i + marker.length <= len; i++) {
                if (matches(marker, i)) {
                    return i;
                }
            }
            return -1;
        }

        private void drop(int n) {
            System.arraycopy(buf, n, buf, 0, len - n);
            len -= n;
        }
    }

    // ---- zzSscmd XML helpers (lenient: the client's documents are not always well-formed) ----

    private static final Pattern ROOT = Pattern.compile("<zzSscmd\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
    private static final Pattern CDATA = Pattern.compile("<!\\[CDATA\\[(.*?)]]>", Pattern.DOTALL);

    /** An attribute of the root zzSscmd element, or "" when absent. */
    public static String attr(String xml, String name) {
        Matcher root = ROOT.matcher(xml);
        if (!root.find()) {
            return "";
        }
        Matcher m = Pattern.compile("\\b" + name + "\\s*=\\s*[\"']([^\"']*)[\"']").matcher(root.group(1));
        return m.find() ? unescape(m.group(1)) : "";
    }

    /** The text of the first element with this name (CDATA kept as is, the rest unescaped), or null. */
    public static String child(String xml, String tag) {
        Matcher m = Pattern.compile("<" + tag + "(\\s[^>]*)?(/>|>(.*?)</" + tag + "\\s*>)",
                Pattern.DOTALL | Pattern.CASE_INSENSITIVE).matcher(xml);
        if (!m.find()) {
            return null;
        }
        String inner = m.group(3) == null ? "" : m.group(3);
        StringBuilder sb = new StringBuilder();
        Matcher c = CDATA.matcher(inner);
        int last = 0;
        while (c.find()) {
            sb.append(unescape(inner.substring(last, c.start()))).append(c.group(1));
            last = c.end();
        }
        sb.append(unescape(inner.substring(last)));
        return sb.toString();
    }

    public static String unescape(String s) {
        if (s.indexOf('&') < 0) {
            return s;
        }
        Matcher m = Pattern.compile("&(#x?[0-9a-fA-F]+|lt|gt|quot|apos|amp);").matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String e = m.group(1);
            String r;
            switch (e) {
                case "lt": r = "<"; break;
                case "gt": r = ">"; break;
                case "quot": r = "\""; break;
                case "apos": r = "'"; break;
                case "amp": r = "&"; break;
                default:
                    r = new String(Character.toChars(e.startsWith("#x")
                            ? Integer.parseInt(e.substring(2), 16) : Integer.parseInt(e.substring(1))));
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(r));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    public static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A zzSscmd root start tag with a fresh signCurrent. */
    static String root(String type, String signParent, String mark) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><zzSscmd type=\"" + type + "\" version=\"150508\" signCurrent=\""
                + newSign() + "\" signParent=\"" + escape(signParent) + "\" markCurrent=\"" + mark + "\">";
    }

    /**
     * A type-4 reply or push: msgStr in d0 as CDATA. The body may not contain the end marker, so
     * "<Z<-E>" is written with JSON escapes (the same text once a JSON string is parsed), and "]]>"
     * is split over two CDATA sections.
     */
    public static String reply4(String signParent, String msgStr) {
        String safe = msgStr.replace("<Z<-E>", "\\u003cZ\\u003c-E>").replace("]]>", "]]]]><![CDATA[>");
        return root("4", signParent, "ZZCHAT0001") + "<d0><![CDATA[" + safe + "]]></d0></zzSscmd>";
    }
}
