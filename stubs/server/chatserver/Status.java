// Stand-in for the app's chat server, written for this project (test code, not part of the app):
// act getserverstatuformobile, the login data request and the heartbeat.
package chatserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers from the request's flags: ct (echo) + cqv always; cl=1 with a cv other than the server's
 * room-list version of ct ⇒ cv + cl (the rooms of that type) + coc; coc=1 ⇒ coc (online counts of
 * all rooms); fg=1 ⇒ fg (friend groups) + gv; always ov + os (permissions) and ii (intervals).
 */
class Status implements Acts.Act {

    @Override
    public String handle(Acts.Call c) throws Exception {
        JSONObject req = c.req;
        c.conn.statusRequests++;
        // The in-room heartbeat names its room (cg); the room-list heartbeat asks for cl instead.
        if (!c.get("cg").isEmpty()) {
            c.conn.room = c.get("cg");
            c.conn.lastSign = c.sign;
        } else if ("1".equals(c.get("cl"))) {
            c.conn.room = null;
            c.conn.lastSign = c.sign;
        }
        JSONObject r = new JSONObject(true);
        String ct = c.get("ct");
        if (!ct.isEmpty()) {
            r.put("ct", ct);
        }
        r.put("cqv", c.state.cqv);
        boolean listed = false;
        if ("1".equals(c.get("cl")) && !ct.isEmpty()) {
            String version = c.state.roomVersions.getOrDefault(ct, "1");
            if (!version.equals(c.get("cv"))) {
                r.put("cv", version);
                r.put("cl", rooms(c, c.state.rooms(ct)));
                listed = true;
            } else {
                r.put("cv", "");
            }
        }
        if (listed || "1".equals(c.get("coc"))) {
            r.put("coc", counts(c));
        }
        r.put("ov", c.state.ov);
        r.put("os", permissions(c));
        if ("1".equals(c.get("fg"))) {
            r.put("fg", groups(c));
            r.put("gv", c.user == null ? "0" : String.valueOf(c.user.groupVersion));
        }
        r.put("ii", c.state.intervals);
        for (Acts.StatusPart part : c.server.getActs().statusParts) {
            part.add(c, r);
        }
        return r.toJSONString();
    }

    private static JSONArray rooms(Acts.Call c, List<State.Room> rooms) {
        JSONArray list = new JSONArray();
        for (State.Room room : rooms) {
            JSONObject o = new JSONObject(true);
            o.put("name", room.name);
            o.put("guid", room.guid);
            o.put("roomid", room.roomid);
            o.put("maxcount", room.maxcount);
            o.put("order_sid", room.orderSid);
            o.put("lastoperatordate", room.lastOperatorDate);
            o.put("closed", room.closed);
            o.put("city_name", room.cityName);
            o.put("province_sid", room.provinceSid);
            o.put("type", room.type);
            o.putAll(count(c, room, null));
            list.add(o);
        }
        return list;
    }

    /** coc for every room; unread counts against the client's last seen queue ids (cum). */
    private static JSONArray counts(Acts.Call c) {
        Map<String, String> seen = new HashMap<>();
        try {
            JSONArray cum = JSON.parseArray(c.get("cum"));
            if (cum != null) {
                for (Object o : cum) {
                    JSONObject e = (JSONObject) o;
                    seen.put(e.getString("guid"), e.getString("qid"));
                }
            }
        } catch (RuntimeException ignored) {
        }
        JSONArray list = new JSONArray();
        for (State.Room room : c.state.rooms) {
            JSONObject o = new JSONObject(true);
            o.put("guid", room.guid);
            o.putAll(count(c, room, seen.get(room.guid)));
            list.add(o);
        }
        return list;
    }

    private static JSONObject count(Acts.Call c, State.Room room, String seenQid) {
        long unread = seenQid == null ? 0 : Math.max(0, room.maxQueueId - ChatServer.toInt(seenQid));
        JSONObject o = new JSONObject(true);
        o.put("count", String.valueOf(c.server.countInRoom(room.guid)));
        QuestionActs.count(c, room, o);
        o.put("unreadmsgcount", String.valueOf(unread));
        o.put("maxqid", String.valueOf(room.maxQueueId));
        return o;
    }

    /** OsUserInfo: rooms where the user is admin (admin role) or expert (expert role). */
    private static JSONObject permissions(Acts.Call c) {
        String role = c.user == null ? "" : c.user.role;
        JSONObject o = new JSONObject(true);
        o.put("admin", guids(c, "admin".equals(role)));
        o.put("pro", guids(c, "expert".equals(role)));
        o.put("superpro", new JSONArray());
        o.put("limitedaccess", RoomActs.limits(c, true));
        o.put("disablesendmsg", RoomActs.limits(c, false));
        return o;
    }

    private static JSONArray guids(Acts.Call c, boolean all) {
        JSONArray list = new JSONArray();
        if (all) {
            for (State.Room room : c.state.rooms) {
                JSONObject g = new JSONObject();
                g.put("guid", room.guid);
                list.add(g);
            }
        }
        return list;
    }

    private static JSONArray groups(Acts.Call c) {
        JSONArray list = new JSONArray();
        if (c.user == null) {
            return list;
        }
        for (State.Group g : c.user.groups) {
            int online = 0;
            for (String uid : g.members) {
                if (c.server.session(uid) != null) {
                    online++;
                }
            }
            JSONObject o = new JSONObject(true);
            o.put("sid", g.sid);
            o.put("name", g.name);
            o.put("count", String.valueOf(g.members.size()));
            o.put("online_count", String.valueOf(online));
            o.put("isdelete", String.valueOf(g.deletable));
            o.put("type", g.type);
            list.add(o);
        }
        return list;
    }
}
