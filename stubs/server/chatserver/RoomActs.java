// Stand-in for the app's chat server, written for this project (test code, not part of the app):
// chat rooms: messages, history, members, mutes and bans.
package chatserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Acts sendmsg, getchatroomhistorymsg, menushowtype, settimeinterval; the in-room heartbeat keys
 * crms (cg + qi) and ul (ul=1 + cg). Room messages live in the shared Messages store.
 */
class RoomActs {
    /** Mutes and bans (uid → room guid → until, ms) and each session's crms cursor (uid/room → queueid). */
    static class Rooms {
        final Map<String, Map<String, Long>> mutes = new ConcurrentHashMap<>();
        final Map<String, Map<String, Long>> bans = new ConcurrentHashMap<>();
        final Map<String, Long> cursors = new ConcurrentHashMap<>();
    }

    static void install(Acts acts) {
        acts.register("sendmsg", c -> {
            Acts.Act other = c.server.getActs().handler(
                    c.req.containsKey("cur_question_guid") ? "sendmsg.question" : "sendmsg.private");
            if (c.state.room(c.get("chatroomguid")) == null || c.req.containsKey("cur_question_guid")) {
                return other == null ? "" : other.handle(c);
            }
            JSONObject m = c.state.area(Messages.class).add(c.state, c.get("chatroomguid"), c.user, c.get("type"),
                    c.get("receiverid"), c.get("receivername"), Messages.markup(c.get("content")), null);
            if ("1".equals(c.get("isquestion"))) {
                m.put("isQue", "1");
            }
            return m.toJSONString();
        });
        acts.register("getchatroomhistorymsg", c -> {
            List<JSONObject> all = mine(c, c.state.area(Messages.class).in(c.get("guid")), c.get("isshieldmessage"));
            int end = all.size();
            for (int i = 0; i < all.size(); i++) {
                if (all.get(i).getString("guid").equals(c.get("lastmsgguid"))) {
                    end = i;
                }
            }
            int count = Math.max(1, ChatServer.toInt(c.get("gainmsgcount")));
            return JSON.toJSONString(all.subList(Math.max(0, end - count), end));
        });
        // "1": the message can be hung as a pending question by its sender or an admin of the room.
        acts.register("menushowtype", c -> {
            JSONObject m = c.state.area(Messages.class).byGuid(c.get("msg_guid"));
            boolean may = c.user != null && ("admin".equals(c.user.role) || m != null && c.user.uid.equals(m.getString("senderid")));
            return m != null && may && m.getJSONArray("questionmodellist").isEmpty() ? "1" : "0";
        });
        // type 1 mute, 2 ban, for time minutes; -1 lifts it. Only admins may.
        acts.register("settimeinterval", c -> {
            State.User target = c.state.user(c.get("checkuid"));
            String room = c.get("chatroomguid");
            JSONObject r = new JSONObject(true);
            boolean ban = "2".equals(c.get("type"));
            long minutes = ChatServer.toInt(c.get("time"));
            if (c.user == null || !"admin".equals(c.user.role) || target == null || c.state.room(room) == null) {
                r.put("status", "false");
                r.put("msg", "您没有权限");
                return r.toJSONString();
            }
            Rooms rooms = c.state.area(Rooms.class);
            Map<String, Long> set = (ban ? rooms.bans : rooms.mutes).computeIfAbsent(target.uid, k -> new ConcurrentHashMap<>());
            if (minutes < 0) {
                set.remove(room);
            } else {
                set.put(room, System.currentTimeMillis() + minutes * 60000);
            }
            synchronized (c.state) {
                c.state.ov = String.valueOf(ChatServer.toInt(c.state.ov) + 1);
            }
            r.put("status", "true");
            r.put("msg", ban ? "禁入成功" : minutes < 0 ? "解除禁言成功" : "禁言成功");
            return r.toJSONString();
        });
        acts.addStatusPart((c, r) -> {
            String room = c.get("cg");
            if (c.user == null || room.isEmpty()) {
                return;
            }
            if (c.req.containsKey("qi")) {
                r.put("crms", newer(c, room));
            }
            if ("1".equals(c.get("ul"))) {
                r.put("ul", members(c, room));
            }
        });
    }

    /** isfirst=1: the last 15 messages; else the others' messages after this session's cursor. */
    private static JSONArray newer(Acts.Call c, String room) {
        List<JSONObject> all = mine(c, c.state.area(Messages.class).in(room), c.get("ih"));
        Map<String, Long> cursors = c.state.area(Rooms.class).cursors;
        String key = c.user.uid + "/" + room;
        long seen = cursors.getOrDefault(key, 0L);
        JSONArray list = new JSONArray();
        boolean first = "1".equals(c.get("isfirst"));
        for (JSONObject m : first ? all.subList(Math.max(0, all.size() - 15), all.size()) : all) {
            if (first || m.getLongValue("queueid") > seen && !c.user.uid.equals(m.getString("senderid"))) {
                list.add(m);
            }
        }
        if (!all.isEmpty()) {
            cursors.put(key, all.get(all.size() - 1).getLongValue("queueid"));
        }
        return list;
    }

    /** 屏蔽他人 (shield = "1"): only the messages the user sent or that name the user among their receivers. */
    private static List<JSONObject> mine(Acts.Call c, List<JSONObject> all, String shield) {
        if (!"1".equals(shield) || c.user == null) {
            return all;
        }
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject m : all) {
            if (c.user.uid.equals(m.getString("senderid"))
                    || Arrays.asList(m.getString("receiverid").split(",")).contains(c.user.uid)) {
                list.add(m);
            }
        }
        return list;
    }

    /** Sessions whose last heartbeat named the room, in the one-letter keys ChatAndTopicFragmentActivity reads. */
    private static JSONArray members(Acts.Call c, String room) {
        JSONArray list = new JSONArray();
        for (ChatServer.Conn s : c.server.sessions()) {
            State.User u = c.state.user(s.uid);
            if (u == null || !room.equals(s.room)) {
                continue;
            }
            JSONObject o = new JSONObject(true);
            o.put("a", u.uid);
            o.put("b", u.nickname);
            o.put("c", "1");
            o.put("d", "admin".equals(u.role) ? "2" : "expert".equals(u.role) ? "3" : "1");
            o.put("e", u.headicon);
            o.put("f", active(c.state.area(Rooms.class).bans, u.uid, room) ? "3"
                    : active(c.state.area(Rooms.class).mutes, u.uid, room) ? "2" : "1");
            JSONObject scores = c.state.area(MeActs.Me.class).scores(u);
            o.put("g", scores.getString("sys_score"));
            o.put("h", scores.getString("merits_score"));
            o.put("i", scores.getString("professional_score"));
            o.put("j", String.valueOf(u.score));
            o.put("k", scores.getString("respect_work_score"));
            o.put("l", "1");
            list.add(o);
        }
        return list;
    }

    private static boolean active(Map<String, Map<String, Long>> set, String uid, String room) {
        Long until = set.getOrDefault(uid, Map.of()).get(room);
        return until != null && until > System.currentTimeMillis();
    }

    /** Rooms where the user is muted (disablesendmsg) or banned (limitedaccess), as [{guid}] for os. */
    static JSONArray limits(Acts.Call c, boolean bans) {
        JSONArray list = new JSONArray();
        if (c.user != null) {
            Rooms rooms = c.state.area(Rooms.class);
            for (State.Room room : c.state.rooms) {
                if (active(bans ? rooms.bans : rooms.mutes, c.user.uid, room.guid)) {
                    JSONObject g = new JSONObject();
                    g.put("guid", room.guid);
                    list.add(g);
                }
            }
        }
        return list;
    }
}
