// Stand-in for the app's chat server, written for this project (test code, not part of the app):
// pending reward questions.
package chatserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Pending questions (挂单) hung in a room, with a reward held from the creator's score until it is
 * paid to a helper. Their discussion is the room's messages whose questionmodellist names them.
 */
public class QuestionActs {

    /** One pending question; strings as the client's EverythingWithoutInfo reads them. */
    public static final class Question {
        public final String guid = UUID.randomUUID().toString();
        public String sid, room, title, content, createUid, createName, createDate, updateDate = "", msgGuid = "";
        public int reward;
        /** "0" no reward, "1" offered, "2" paid */
        public String rewardStatus = "0", rewardFor = "";
        /** fixStatus "0" open, "1" closed by the creator, "2" by an admin; finishStatus the evaluation 1-3 */
        public String fixStatus = "0", fixUid = "", fixName = "", finishStatus = "0", repeat = "0";
        public boolean cleared;
    }

    /** The questions of all rooms, each user's collections and the recommendations to each user. */
    public static class Area {
        public final List<Question> questions = new CopyOnWriteArrayList<>();
        public final Map<String, Set<String>> collected = new ConcurrentHashMap<>();
        public final Map<String, Set<String>> recommended = new ConcurrentHashMap<>();

        /** A new question whose reward leaves the creator's score; null when the score is short of it. */
        public synchronized Question add(State.User creator, String room, String title, String content, int reward) {
            if (reward > creator.score) {
                return null;
            }
            creator.score -= reward;
            Question q = new Question();
            q.sid = String.valueOf(questions.size() + 1);
            q.room = room;
            q.title = title;
            q.content = content;
            q.createUid = creator.uid;
            q.createName = creator.nickname;
            q.createDate = ChatServer.now("yyyy-MM-dd HH:mm:ss");
            q.reward = reward;
            q.rewardStatus = reward > 0 ? "1" : "0";
            questions.add(0, q);
            return q;
        }

        public Question get(String guid) {
            for (Question q : questions) {
                if (q.guid.equals(guid) && !q.cleared) {
                    return q;
                }
            }
            return null;
        }

        Set<String> of(Map<String, Set<String>> map, String uid) {
            return map.computeIfAbsent(uid, k -> ConcurrentHashMap.newKeySet());
        }
    }

    static void install(Acts acts) {
        acts.register("getchatquestionlist", QuestionActs::list);
        acts.register("getchatquestioninfoandmsgs", c -> {
            Question q = area(c).get(c.get("guid"));
            if (q == null) {
                return "{}";
            }
            List<JSONObject> msgs = discussion(c, q);
            int n = Math.max(1, ChatServer.toInt(c.get("messagecount")));
            JSONObject r = new JSONObject(true);
            JSONObject info = info(c, q);
            info.put("status", "1");
            info.put("content_mobile", q.content);
            info.put("content_text", "");
            r.put("chatquestioninfo", info);
            r.put("msgs", msgs.subList(Math.max(0, msgs.size() - n), msgs.size()));
            r.put("isshowmore", msgs.size() > n ? "1" : "0");
            return r.toJSONString();
        });
        acts.register("getchatquestionhistorymsgs", c -> {
            Question q = area(c).get(c.get("guid"));
            JSONArray older = new JSONArray();
            if (q != null) {
                long before = ChatServer.toInt(c.get("maxmorminqueueid"));
                for (JSONObject m : discussion(c, q)) {
                    if (m.getLongValue("queueid") < before) {
                        older.add(m);
                    }
                }
            }
            int n = Math.max(1, ChatServer.toInt(c.get("count")));
            return new JSONArray(older.subList(Math.max(0, older.size() - n), older.size())).toJSONString();
        });
        acts.register("addquestion", c -> post(c, c.user, c.get("chatroomguid"), "", true));
        acts.register("setquestion", c -> {
            JSONObject m = c.state.area(Messages.class).byGuid(c.get("msg_guid"));
            State.User sender = m == null ? null : c.state.user(m.getString("senderid"));
            if (sender == null || !(c.user == sender || admin(c))) {
                return r(false, "failure", "消息不存在或无权设置");
            }
            for (Question q : area(c).questions) {
                if (q.msgGuid.equals(m.getString("guid")) && !q.cleared) {
                    return r(false, "repeat", "该消息已挂单");
                }
            }
            return post(c, sender, m.getString("chatroomguid"), m.getString("guid"), c.user == sender);
        });
        acts.register("fixchatquestionbyguid", c -> manage(c, q -> {
            if (!"0".equals(q.fixStatus)) {
                return "repeat";
            }
            q.finishStatus = c.get("finish_status");
            q.fixStatus = q.createUid.equals(c.user.uid) ? "1" : "2";
            q.fixUid = c.user.uid;
            q.fixName = c.user.nickname;
            return null;
        }));
        acts.register("repeathandupchatquestion", c -> manage(c, q -> {
            if ("0".equals(q.fixStatus) || "1".equals(q.repeat)) {
                return "repeat";
            }
            q.repeat = "1";
            q.fixStatus = "0";
            q.finishStatus = "0";
            return null;
        }));
        acts.register("closequestionbyguid", c -> manage(c, q -> {
            q.cleared = true;
            if ("1".equals(q.rewardStatus)) {
                q.rewardStatus = "0";
                State.User creator = c.state.user(q.createUid);
                creator.score += q.reward;
            }
            return null;
        }));
        acts.register("collectchatquestion", c -> {
            Question q = area(c).get(c.get("guid"));
            if (q == null || c.user == null) {
                return r(false, "failure", "挂单不存在");
            }
            Set<String> mine = area(c).of(area(c).collected, c.user.uid);
            boolean changed = "1".equals(c.get("type")) ? mine.remove(q.guid) : mine.add(q.guid);
            return changed ? r(true, "success", "") : r(false, "repeat", "");
        });
        acts.register("sendchatquestiontouser", c -> {
            Question q = area(c).get(c.get("guid"));
            String name = c.get("sendusername");
            State.User to = c.state.userByName(name);
            for (State.User u : c.state.users.values()) {
                if (to == null && name.equals(u.nickname)) {
                    to = u;
                }
            }
            if (q == null || c.user == null || to == null) {
                return r(false, "none", "");
            }
            if (to.uid.equals(q.createUid)) {
                return r(false, "create_uid", "");
            }
            if (to == c.user) {
                return r(false, "presenter_uid", "");
            }
            if (!area(c).of(area(c).recommended, to.uid).add(q.guid)) {
                return r(false, "repeat", "");
            }
            c.state.area(Notices.class).send(c.user, to.uid, "12", q.guid, q.title);
            return r(true, "success", "");
        });
        acts.register("removesendchatquestion", c -> c.user != null
                && area(c).of(area(c).recommended, c.user.uid).remove(c.get("guid"))
                ? r(true, "success", "") : r(false, "repeat", ""));
        acts.register("payrewardscoretoquestion", c -> {
            Question q = area(c).get(c.get("question_guid"));
            State.User to = c.state.user(c.get("userid"));
            if (q == null || to == null || c.user == null || !(q.createUid.equals(c.user.uid) || admin(c))) {
                return r(false, "failure", "");
            }
            synchronized (area(c)) {
                if (!"1".equals(q.rewardStatus)) {
                    return r(false, "repeat", "");
                }
                q.rewardStatus = "2";
            }
            to.score += q.reward;
            q.rewardFor = to.nickname;
            c.state.area(Notices.class).send(c.user, to.uid, "11", q.guid, q.title);
            return r(true, "success", "悬赏支付成功");
        });
        // sendmsg with cur_question_guid: a discussion message (type 6) in the question's room
        Acts.Act discuss = c -> c.state.area(Messages.class).add(c.state, c.get("chatroomguid"), c.user,
                c.get("type"), c.get("receiverid"), c.get("receivername"), Messages.markup(c.get("content")),
                models(c.state, c.get("cur_question_guid"))).toJSONString();
        acts.register("sendmsg.question", discuss);
    }

    /** The questionmodellist of a message sent about this question, or null when it names none. */
    public static JSONArray models(State state, String guid) {
        Question q = state.area(Area.class).get(guid);
        if (q == null) {
            return null;
        }
        JSONObject m = new JSONObject(true);
        m.put("guid", q.guid);
        m.put("title", q.title);
        m.put("create_uid", q.createUid);
        m.put("create_username", q.createName);
        m.put("rewardstatus", q.rewardStatus);
        m.put("rewardscore", score(q));
        m.put("finish_status", q.finishStatus);
        JSONArray list = new JSONArray();
        list.add(m);
        return list;
    }

    /** coc counts of a room: its open questions, and the user's own questions there. */
    static void count(Acts.Call c, State.Room room, JSONObject o) {
        int open = 0, own = 0;
        for (Question q : area(c).questions) {
            if (q.room.equals(room.guid) && !q.cleared) {
                open += "0".equals(q.fixStatus) ? 1 : 0;
                own += c.user != null && q.createUid.equals(c.user.uid) ? 1 : 0;
            }
        }
        o.put("chatquestioncount", String.valueOf(open));
        o.put("ownchatquestioncount", String.valueOf(own));
    }

    private static Area area(Acts.Call c) {
        return c.state.area(Area.class);
    }

    private static boolean admin(Acts.Call c) {
        return c.user != null && "admin".equals(c.user.role);
    }

    private static String r(boolean ok, String data, String msg) {
        JSONObject o = new JSONObject(true);
        o.put("status", String.valueOf(ok));
        o.put("data", data);
        o.put("msg", msg);
        return o.toJSONString();
    }

    private static String score(Question q) {
        return String.format("%.2f", (double) q.reward);
    }

    /** addquestion / setquestion: a reward (whole points) only when the creator posts. */
    private static String post(Acts.Call c, State.User creator, String room, String msgGuid, boolean rewarded) {
        String title = c.get("title");
        if (creator == null || c.state.room(room) == null || title.trim().isEmpty()) {
            return r(false, "failure", "");
        }
        int reward = 0;
        if (rewarded && !c.get("rewardscore").isEmpty()) {
            reward = (int) Math.round(Double.parseDouble(c.get("rewardscore")));
        }
        Question q = area(c).add(creator, room, title, Messages.markup(c.get("content")), reward);
        if (q == null) {
            return r(false, "failure", "score_not_enough");
        }
        q.msgGuid = msgGuid;
        JSONObject m = c.state.area(Messages.class).byGuid(msgGuid);
        if (m != null) {
            m.put("questionmodellist", models(c.state, q.guid)); // the message opens its question's discussion
        }
        return r(true, "success", "");
    }

    private interface Change {
        /** null when done, else the failure's data ("repeat") */
        String apply(Question q);
    }

    /** Evaluate, re-list and clear: the creator's or an admin's. */
    private static String manage(Acts.Call c, Change change) {
        Question q = area(c).get(c.get("guid"));
        if (q == null || c.user == null || !(q.createUid.equals(c.user.uid) || admin(c))) {
            return r(false, "failure", "无权操作");
        }
        String failure;
        synchronized (area(c)) {
            failure = change.apply(q);
        }
        if (failure != null) {
            return r(false, failure, "");
        }
        q.updateDate = ChatServer.now("yyyy-MM-dd HH:mm:ss");
        return r(true, "success", "");
    }

    private static List<JSONObject> discussion(Acts.Call c, Question q) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject m : c.state.area(Messages.class).in(q.room)) {
            JSONArray models = m.getJSONArray("questionmodellist");
            if (models != null && !models.isEmpty() && q.guid.equals(models.getJSONObject(0).getString("guid"))) {
                out.add(m);
            }
        }
        return out;
    }

    private static JSONObject info(Acts.Call c, Question q) {
        List<JSONObject> msgs = discussion(c, q);
        Set<String> users = ConcurrentHashMap.newKeySet();
        for (JSONObject m : msgs) {
            users.add(m.getString("senderid"));
        }
        JSONObject o = new JSONObject(true);
        o.put("sid", q.sid);
        o.put("chatroom_guid", q.room);
        o.put("guid", q.guid);
        o.put("title", q.title);
        o.put("msgcount", String.valueOf(msgs.size()));
        o.put("user_count", String.valueOf(users.size()));
        o.put("rewardscore", score(q));
        o.put("rewardstatus", q.rewardStatus);
        o.put("create_uid", q.createUid);
        o.put("update_date", q.updateDate);
        o.put("create_name", q.createName);
        o.put("create_date", q.createDate);
        o.put("fix_status", q.fixStatus);
        o.put("fix_uid", q.fixUid);
        o.put("fix_username", q.fixName);
        o.put("finish_status", q.finishStatus);
        o.put("is_repeathandup", q.repeat);
        o.put("rewardforusername", q.rewardFor);
        o.put("overtime", "0");
        o.put("overtimestr", "");
        return o;
    }

    /** seltabtype 0 open, 1 closed, 2 yesterday, 3 the day before, 5 search, 6 recommended to me, 7 my collection. */
    private static String list(Acts.Call c) {
        Area a = area(c);
        String tab = c.get("seltabtype");
        String uid = c.user == null ? "" : c.user.uid;
        String key = c.get("keywords");
        List<JSONObject> found = new ArrayList<>();
        for (Question q : a.questions) {
            boolean in = q.room.equals(c.get("chatroomguid")) && !q.cleared
                    && ("1".equals(c.get("isall")) || tab.equals("6") || tab.equals("7") || q.createUid.equals(uid));
            switch (tab) {
                case "1": in &= !"0".equals(q.fixStatus); break;
                case "2": in &= q.createDate.startsWith(LocalDate.now().minusDays(1).toString()); break;
                case "3": in &= q.createDate.startsWith(LocalDate.now().minusDays(2).toString()); break;
                case "5":
                    String field = "createname".equals(c.get("searchtype")) ? q.createName
                            : "content".equals(c.get("searchtype")) ? q.content : q.title;
                    in &= !key.isEmpty() && field.contains(key);
                    break;
                case "6": in &= a.of(a.recommended, uid).contains(q.guid); break;
                case "7": in &= a.of(a.collected, uid).contains(q.guid); break;
                default: in &= "0".equals(q.fixStatus);
            }
            if (in) {
                found.add(info(c, q));
            }
        }
        int size = Math.max(1, ChatServer.toInt(c.get("pagesize")));
        int from = Math.max(0, ChatServer.toInt(c.get("pageindex")) - 1) * size;
        JSONObject r = new JSONObject();
        r.put("list", found.subList(Math.min(from, found.size()), Math.min(from + size, found.size())));
        return r.toJSONString();
    }
}
