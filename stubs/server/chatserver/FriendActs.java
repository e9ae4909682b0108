// Stand-in for the app's chat server, written for this project (test code, not part of the app):
// friends, friend groups and friend messages.
package chatserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Friendships are the members of each user's groups (State.User.groups); a user who adds or writes
 * to someone not yet in any of that someone's groups lands in that someone's strangers' group
 * (type "1"). Friend messages are P2P objects with rising sids, delivered as "fm" in the heartbeat replies
 * while their sid is above fs (the highest sid the client holds; none yet: 0).
 */
public class FriendActs {
    static final int MAX_GROUPS = 20;

    /** Friend messages, remarks (owner/friend → remark) and who rated whom today. */
    public static final class Friends {
        public final List<JSONObject> messages = new CopyOnWriteArrayList<>();
        final Map<String, String> remarks = new ConcurrentHashMap<>();
        final Set<String> ratedToday = ConcurrentHashMap.newKeySet();
        long nextSid = 1;
    }

    static void install(Acts acts) {
        acts.register("creategroup", c -> {
            String name = c.get("name").trim();
            if (c.user == null || name.isEmpty()) {
                return "0";
            }
            if (c.user.groups.size() >= MAX_GROUPS) {
                return "-1";
            }
            State.Group g = new State.Group(c.state.nextGroupSid(), name, "0", true);
            c.user.groups.add(g);
            c.user.groupVersion++;
            return g.sid;
        });
        acts.register("savegroupname", c -> {
            State.Group g = group(c.user, c.get("groupsid"));
            if (g == null || !g.deletable || c.get("groupname").trim().isEmpty()) {
                return "0";
            }
            g.name = c.get("groupname").trim();
            c.user.groupVersion++;
            return "1";
        });
        acts.register("deletegroup", c -> {
            State.Group g = group(c.user, c.get("groupsid"));
            if (g == null || !g.deletable) {
                return "0";
            }
            c.user.groups.remove(g);
            defaultGroup(c.user).members.addAll(g.members);
            c.user.groupVersion++;
            return "1";
        });
        acts.register("movefriend", c -> {
            State.Group from = group(c.user, c.get("oldgroupsid"));
            State.Group to = group(c.user, c.get("newgroupsid"));
            String uid = c.get("checkuid");
            if (from == null || to == null || !from.members.contains(uid)) {
                return "0";
            }
            if (to.members.contains(uid)) {
                return "-1";
            }
            from.members.remove(uid);
            to.members.add(uid);
            return "1";
        });
        acts.register("deleteuser", c -> {
            State.Group g = group(c.user, c.get("group_sid"));
            return g != null && g.members.remove(c.get("checkuid")) ? "1" : "0";
        });
        acts.register("editremarkname", c -> {
            if (groupOf(c.user, c.get("checkuid")) == null) {
                return "0";
            }
            c.state.area(Friends.class).remarks.put(c.user.uid + "/" + c.get("checkuid"), c.get("remarkname"));
            return "1";
        });
        acts.register("addfriend", c -> {
            State.User friend = c.state.user(c.get("checkuid"));
            State.Group g = group(c.user, c.get("groupsid"));
            String msg;
            if (friend == null || friend.tourist || g == null) {
                msg = "添加失败，用户或分组不存在";
            } else if (friend == c.user) {
                msg = "不能添加自己为好友";
            } else if (groupOf(c.user, friend.uid) != null && "0".equals(groupOf(c.user, friend.uid).type)) {
                msg = "对方已是您的好友";
            } else {
                for (State.Group other : c.user.groups) {
                    other.members.remove(friend.uid);
                }
                g.members.add(friend.uid);
                meet(friend, c.user);
                JSONObject r = new JSONObject(true);
                r.put("status", true);
                r.put("msg", "添加好友成功");
                return r.toJSONString();
            }
            JSONObject r = new JSONObject(true);
            r.put("status", false);
            r.put("msg", msg);
            return r.toJSONString();
        });
        acts.register("getuserinfo", c -> {
            State.User u = c.state.user(c.get("checkuid"));
            if (u == null) {
                return "<r></r>";
            }
            MeActs.Me me = c.state.area(MeActs.Me.class);
            JSONObject p = me.profile(u);
            JSONObject scores = me.scores(u);
            State.Group mine = groupOf(c.user, u.uid);
            String remark = c.user == null ? null : c.state.area(Friends.class).remarks.get(c.user.uid + "/" + u.uid);
            StringBuilder node = new StringBuilder("<r><node");
            String[] values = {"sid", u.uid, "level", MeActs.level(u), "headicon", u.headicon, "nickname", u.nickname,
                    "sex", p.getString("sex"), "zz_score", String.valueOf(u.score), "group_sid", mine == null ? "" : mine.sid,
                    "myfriendgroupname", mine == null ? "" : mine.name, "province_sid", p.getString("province_sid"),
                    "city_sid", p.getString("city_sid"), "area_sid", p.getString("area_sid"),
                    "signature", p.getString("signutre"), "remark", remark == null ? "" : remark};
            for (int i = 0; i < values.length; i += 2) {
                node.append(' ').append(values[i]).append("=\"").append(Frame.escape(values[i + 1])).append('"');
            }
            for (String key : MeActs.SCORE_KEYS) {
                if (!key.startsWith("evaluation")) {
                    node.append(' ').append(key).append("=\"").append(scores.getString(key)).append('"');
                }
            }
            // each profile text as getuserinfo names it, the field modifyuserparam saved, and its is_show flag
            String[] texts = {"qq", "qq", "is_show_qq", "realname", "realname", "is_show_realname", "email", "email",
                    "is_show_email", "unitname", "unit_name", "is_show_unitname", "tel", "tel", "is_show_phone",
                    "address", "adress", "is_show_address", "school", "school", "is_show_school", "majorin", "majorin",
                    "is_show_majorin", "education", "education", "is_show_education", "qualification", "qualification",
                    "is_show_qualification", "unit_nature", "unit_nature", "is_show_unit_nature", "unit_qualification",
                    "unit_qualification", "is_show_unit_qualification", "professional", "professional",
                    "is_show_professional", "work_year", "work_year", "is_show_work_year"};
            for (int i = 0; i < texts.length; i += 3) {
                node.append(' ').append(texts[i]).append("=\"").append(Frame.escape(p.getString(texts[i + 1])))
                        .append("\" is_show_").append(texts[i]).append("=\"").append(p.getString(texts[i + 2])).append('"');
            }
            return node.append("/></r>").toString();
        });
        acts.register("setuserproperty", c -> {
            String target = c.get("checkuid");
            State.User rated = c.state.user(target);
            if (c.user == null || c.user.uid.equals(target) || rated == null) {
                return "0";
            }
            Friends f = c.state.area(Friends.class);
            if (!f.ratedToday.add(c.user.uid + "/" + target + "/" + c.get("type") + "/" + ChatServer.now("yyyyMMdd"))) {
                return "-1";
            }
            c.state.area(MeActs.Me.class).add(rated, "2".equals(c.get("type")) ? "merits_score"
                    : "professional_score", String.valueOf(ChatServer.toInt(c.get("score"))));
            return "1";
        });
        acts.register("sendp2pmsg", c -> {
            State.User to = c.state.user(c.get("receiverid"));
            if (c.user == null || to == null) {
                return "";
            }
            Friends f = c.state.area(Friends.class);
            JSONObject m = new JSONObject(true);
            synchronized (f) {
                m.put("sid", String.valueOf(f.nextSid++));
            }
            m.put("senderid", c.user.uid);
            m.put("sendername", c.user.nickname);
            m.put("receiverid", to.uid);
            m.put("receivename", to.nickname);
            m.put("type", c.get("type").isEmpty() ? "1" : c.get("type"));
            m.put("status", "0");
            m.put("createdate", ChatServer.now("yyyy-MM-dd HH:mm:ss"));
            State.Group g = groupOf(to, c.user.uid);
            m.put("groupsid", g == null ? "" : g.sid);
            m.put("headicon", c.user.headicon);
            m.put("content_mobile", Messages.markup(c.get("content")));
            f.messages.add(m);
            meet(to, c.user);
            return m.toJSONString();
        });
        acts.register("gethistorymsgforfriend", c -> {
            String other = c.get("checkuid");
            long before = ChatServer.toInt(c.get("maxmorminsid"));
            List<JSONObject> talk = new ArrayList<>();
            for (JSONObject m : c.state.area(Friends.class).messages) {
                if (c.user != null && between(m, c.user.uid, other) && (before == 0 || m.getLongValue("sid") < before)) {
                    talk.add(m);
                }
            }
            int count = Math.max(1, ChatServer.toInt(c.get("count")));
            return new JSONArray(new ArrayList<>(talk.subList(Math.max(0, talk.size() - count), talk.size()))).toJSONString();
        });
        acts.register("updatemsgstate", c -> {
            for (JSONObject m : c.state.area(Friends.class).messages) {
                if (c.user != null && m.getString("receiverid").equals(c.user.uid)
                        && m.getString("senderid").equals(c.get("senderid"))
                        && m.getLongValue("sid") <= ChatServer.toInt(c.get("msgid"))) {
                    m.put("status", "1");
                }
            }
            return "1";
        });
        acts.register("search", c -> {
            String key = c.get("key").trim().toLowerCase();
            JSONArray list = new JSONArray();
            for (State.User u : new ArrayList<>(c.state.users.values())) {
                if (!key.isEmpty() && !u.tourist && u != c.user
                        && (u.loginName.toLowerCase().contains(key) || u.nickname.toLowerCase().contains(key))) {
                    list.add(friend(c, u.uid));
                }
            }
            return list.toJSONString();
        });
        acts.addStatusPart((c, r) -> {
            if (c.user == null) {
                return;
            }
            if ("1".equals(c.get("goc"))) {
                JSONArray goc = new JSONArray();
                for (State.Group g : c.user.groups) {
                    int online = 0;
                    for (String uid : g.members) {
                        online += c.server.session(uid) != null ? 1 : 0;
                    }
                    JSONObject o = new JSONObject(true);
                    o.put("sid", g.sid);
                    o.put("count", String.valueOf(g.members.size()));
                    o.put("online_count", String.valueOf(online));
                    goc.add(o);
                }
                r.put("goc", goc);
            }
            State.Group g = group(c.user, c.get("gs"));
            if ("1".equals(c.get("gu")) && g != null) {
                JSONArray gu = new JSONArray();
                for (String uid : g.members) {
                    gu.add(friend(c, uid));
                }
                r.put("gu", gu);
            }
            JSONObject fm = new JSONObject(true);
            for (JSONObject m : c.state.area(Friends.class).messages) {
                if (m.getString("receiverid").equals(c.user.uid) && m.getLongValue("sid") > ChatServer.toInt(c.get("fs"))) {
                    ((JSONArray) fm.computeIfAbsent(m.getString("senderid"), k -> new JSONArray())).add(m);
                }
            }
            if (!fm.isEmpty()) {
                r.put("fm", fm);
            }
        });
    }

    /** Friend {uid,username (the remark, else the nickname),nickname,headicon,isonline,isonpc,isonmobile,state}. */
    private static JSONObject friend(Acts.Call c, String uid) {
        State.User u = c.state.user(uid);
        String online = c.server.session(uid) != null ? "1" : "0";
        String remark = c.state.area(Friends.class).remarks.get(c.user.uid + "/" + uid);
        JSONObject o = new JSONObject(true);
        o.put("uid", uid);
        o.put("username", remark == null || remark.isEmpty() ? u.nickname : remark);
        o.put("nickname", u.nickname);
        o.put("headicon", u.headicon);
        o.put("isonline", online);
        o.put("isonpc", "0");
        o.put("isonmobile", online);
        o.put("state", online);
        return o;
    }

    private static boolean between(JSONObject m, String a, String b) {
        String s = m.getString("senderid");
        String r = m.getString("receiverid");
        return s.equals(a) && r.equals(b) || s.equals(b) && r.equals(a);
    }

    /** The user's group with this sid, or null. */
    static State.Group group(State.User user, String sid) {
        if (user != null) {
            for (State.Group g : user.groups) {
                if (g.sid.equals(sid)) {
                    return g;
                }
            }
        }
        return null;
    }

    /** The user's group holding this uid, or null. */
    static State.Group groupOf(State.User user, String uid) {
        if (user != null) {
            for (State.Group g : user.groups) {
                if (g.members.contains(uid)) {
                    return g;
                }
            }
        }
        return null;
    }

    private static State.Group defaultGroup(State.User user) {
        for (State.Group g : user.groups) {
            if (!g.deletable && "0".equals(g.type)) {
                return g;
            }
        }
        return user.groups.get(0);
    }

    /** Someone not yet in any of the owner's groups lands in the owner's strangers' group. */
    private static void meet(State.User owner, State.User other) {
        if (!owner.tourist && groupOf(owner, other.uid) == null) {
            for (State.Group g : owner.groups) {
                if ("1".equals(g.type)) {
                    g.members.add(other.uid);
                    return;
                }
            }
        }
    }
}
