// Stand-in for the app's chat server, written for this project (test code, not part of the app):
// the civml commands (protocol 4.7) queued for each user and delivered by the heartbeat.
package chatserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** One queue of civml commands for all users, with sids rising; and each user's open private sessions (pcs). */
public class Notices {
    private final List<JSONObject> commands = new CopyOnWriteArrayList<>();
    /** uid → [{userid,username,headicon,guid}], the user's open topic-private sessions */
    public final Map<String, JSONArray> privateSessions = new ConcurrentHashMap<>();
    private long nextSid = 1;

    /** Queues a civml command of this type from the sender (null: the system) to the receiver. */
    public synchronized JSONObject send(State.User from, String toUid, String type, String guid, String remark) {
        JSONObject o = new JSONObject(true);
        o.put("sid", String.valueOf(nextSid++));
        o.put("sendrid", from == null ? "0" : from.uid);
        o.put("sendername", from == null ? "" : from.nickname);
        o.put("receiverid", toUid);
        o.put("commandtype", type);
        o.put("createdate", ChatServer.now("yyyy-MM-dd'T'HH:mm:ss.SSS"));
        o.put("guid", guid);
        o.put("remark", remark);
        commands.add(o);
        return o;
    }

    /** The user's commands after the sid the client has seen. */
    public JSONArray after(String uid, long seen) {
        JSONArray list = new JSONArray();
        for (JSONObject o : commands) {
            if (o.getString("receiverid").equals(uid) && o.getLongValue("sid") > seen) {
                list.add(o);
            }
        }
        return list;
    }

    private long maxSid(String uid) {
        long max = 0;
        for (JSONObject o : commands) {
            if (o.getString("receiverid").equals(uid)) {
                max = Math.max(max, o.getLongValue("sid"));
            }
        }
        return max;
    }

    /** Heartbeats that carry mcs (the last civml sid the client holds) get civml, tmsid and pcs. */
    static void install(Acts acts) {
        acts.addStatusPart((c, r) -> {
            if (c.user == null || !c.req.containsKey("mcs")) {
                return;
            }
            Notices n = c.state.area(Notices.class);
            r.put("civml", n.after(c.user.uid, ChatServer.toInt(c.get("mcs"))));
            JSONObject tmsid = new JSONObject(true);
            tmsid.put("maxsid", String.valueOf(n.maxSid(c.user.uid)));
            tmsid.put("usersid", c.user.uid);
            r.put("tmsid", tmsid);
            r.put("pcs", n.privateSessions.getOrDefault(c.user.uid, new JSONArray()));
        });
    }
}
