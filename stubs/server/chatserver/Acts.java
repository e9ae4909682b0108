// Stand-in for the app's chat server, written for this project (test code, not part of the app):
// dispatch of the business commands (cmd 3, JSON in d0 keyed by "act").
package chatserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Acts {

    public interface Act {
        /** The reply's msgStr (the d0 text of the type-4 reply). */
        String handle(Call call) throws Exception;
    }

    /** One request: who sent it and its d0 JSON. */
    public static final class Call {
        public final ChatServer server;
        public final State state;
        public final ChatServer.Conn conn;
        /** the logged-in user of the connection, or null */
        public final State.User user;
        public final JSONObject req;
        public final String sign;

        Call(ChatServer server, ChatServer.Conn conn, JSONObject req, String sign) {
            this.server = server;
            this.state = server.getState();
            this.conn = conn;
            this.user = state.user(conn.uid);
            this.req = req;
            this.sign = sign;
        }

        /** A request value as a string, "" when absent. */
        public String get(String key) {
            String v = req.getString(key);
            return v == null ? "" : v;
        }
    }

    /** Adds an area's keys to a getserverstatuformobile reply (the heartbeat and the login data). */
    public interface StatusPart {
        void add(Call call, JSONObject reply) throws Exception;
    }

    private final ChatServer server;
    private final Map<String, Act> handlers = new ConcurrentHashMap<>();
    final List<StatusPart> statusParts = new CopyOnWriteArrayList<>();

    Acts(ChatServer server) {
        this.server = server;
        register("getserverstatuformobile", new Status());
        Notices.install(this);
        MeActs.install(this);
        RoomActs.install(this);
        QuestionActs.install(this);
        TopicActs.install(this);
        PrivateActs.install(this);
        FriendActs.install(this);
    }

    /** Adds or replaces the handler of an act. */
    public void register(String act, Act handler) {
        handlers.put(act, handler);
    }

    /** The handler of an act, or null. */
    public Act handler(String act) {
        return handlers.get(act);
    }

    /** Adds keys to every getserverstatuformobile reply, after the room-list ones. */
    public void addStatusPart(StatusPart part) {
        statusParts.add(part);
    }

    String handle(ChatServer.Conn conn, String xml, String sign) {
        String d0 = Frame.child(xml, "d0");
        JSONObject req = parse(d0);
        String act = req.getString("act");
        Act handler = act == null ? null : handlers.get(act);
        if (handler == null) {
            ChatServer.log("unknown act " + act + " answered empty");
            return "";
        }
        try {
            return handler.handle(new Call(server, conn, req, sign));
        } catch (Exception e) {
            ChatServer.log("act " + act + " failed: " + e);
            return "";
        }
    }

    /**
     * The client's JSON may carry a stray "&amp;", and an apostrophe in a value arrives as '"' and
     * breaks the JSON: then only the act is read.
     */
    private static JSONObject parse(String d0) {
        if (d0 != null) {
            for (String s : new String[]{d0.trim(), d0.trim().replace("&amp;", "&")}) {
                try {
                    JSONObject o = JSON.parseObject(s);
                    if (o != null) {
                        return o;
                    }
                } catch (RuntimeException ignored) {
                }
            }
            Matcher m = Pattern.compile("\"act\"\\s*:\\s*\"([^\"]*)\"").matcher(d0);
            if (m.find()) {
                JSONObject o = new JSONObject();
                o.put("act", m.group(1));
                ChatServer.log("unreadable request JSON, act " + m.group(1) + " only: " + d0);
                return o;
            }
        }
        return new JSONObject();
    }
}
