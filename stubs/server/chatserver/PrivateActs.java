// Stand-in for the app's chat server, written for this project (test code, not part of the app):
// private chat, paid questions, payments and notices.
package chatserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Private sessions (civml 1/2/3, pcs, prms for heartbeats that carry parivatemsgmaxid; their messages
 * are Messages channels named by the session guid), paid questions to a user (civml 7/8/9) and
 * payments (civml 4).
 */
class PrivateActs {

    /** A private session between inviter a and invitee b; open once b agreed. */
    static final class Session {
        final String guid = UUID.randomUUID().toString();
        final String a;
        final String b;
        volatile boolean open;

        Session(String a, String b) {
            this.a = a;
            this.b = b;
        }

        boolean has(String uid) {
            return a.equals(uid) || b.equals(uid);
        }
    }

    /** A question asked of a user for a score, paid when the user agrees; sid numbers it as the Q&A record. */
    public static final class Ask {
        public final String guid = UUID.randomUUID().toString();
        public final String sid;
        public final String asker;
        public final String answerer;
        /** as the client sent it (entity-escaped) */
        public final String question;
        public final String score;
        /** "0" asked, "1" agreed, "2" refused */
        public volatile String state = "0";

        Ask(String sid, String asker, String answerer, String question, String score) {
            this.sid = sid;
            this.asker = asker;
            this.answerer = answerer;
            this.question = question;
            this.score = score;
        }
    }

    public static final class Area {
        final Map<String, Session> sessions = new ConcurrentHashMap<>();
        public final Map<String, Ask> asks = new ConcurrentHashMap<>();
        /** uid|session guid → the last queueid delivered to that user in prms */
        final Map<String, Long> delivered = new ConcurrentHashMap<>();
        int nextAskSid = 1;
    }

    static void install(Acts acts) {
        acts.register("privatechatcmd", c -> {
            Session s = new Session(c.user.uid, c.get("checkuid"));
            area(c).sessions.put(s.guid, s);
            notices(c).send(c.user, s.b, "1", s.guid, "");
            return "1";
        });
        acts.register("agreeprivatechatcmd", c -> {
            Session s = area(c).sessions.get(c.get("guid"));
            if (s == null || !s.b.equals(c.user.uid)) {
                return "0";
            }
            s.open = true;
            listSession(c, s.a, s.b, s.guid);
            listSession(c, s.b, s.a, s.guid);
            notices(c).send(c.user, s.a, "2", s.guid, "");
            return "{\"guid\":\"" + s.guid + "\"}";
        });
        acts.register("cancelprivatechatcmd", c -> {
            Session s = area(c).sessions.get(c.get("guid"));
            if (s != null && s.has(c.user.uid)) {
                area(c).sessions.remove(s.guid);
                unlistSession(c, s.a, s.guid);
                unlistSession(c, s.b, s.guid);
            }
            notices(c).send(c.user, c.get("checkuid"), "3", c.get("guid"), "");
            return "1";
        });
        acts.register("getfirstprivatechatmsg", c -> {
            Session s = openSession(c, c.get("checkuid"));
            List<JSONObject> all = s == null ? List.of() : messages(c).in(s.guid);
            if (s != null && !all.isEmpty()) {
                area(c).delivered.put(c.user.uid + "|" + s.guid, all.get(all.size() - 1).getLongValue("queueid"));
            }
            return last(all, Long.MAX_VALUE);
        });
        acts.register("getmoreprivatechatmsg", c -> {
            Session s = openSession(c, c.get("checkuid"));
            return last(s == null ? List.of() : messages(c).in(s.guid), ChatServer.toInt(c.get("lastsid")));
        });
        acts.register("sendmsg.private", c -> {
            Session s = area(c).sessions.get(c.get("chatroomguid"));
            if (s == null || !s.open || !s.has(c.user.uid)) {
                return "";
            }
            return messages(c).add(c.state, s.guid, c.user, c.get("type"), c.get("receiverid"),
                    c.get("receivername"), Messages.markup(c.get("content")), null).toJSONString();
        });
        acts.addStatusPart((c, r) -> {
            if (c.user == null || !c.req.containsKey("parivatemsgmaxid")) {
                return;
            }
            JSONArray prms = new JSONArray();
            for (Session s : area(c).sessions.values()) {
                if (!s.open || !s.has(c.user.uid)) {
                    continue;
                }
                String key = c.user.uid + "|" + s.guid;
                long seen = area(c).delivered.getOrDefault(key, 0L);
                for (JSONObject m : messages(c).in(s.guid)) {
                    long q = m.getLongValue("queueid");
                    if (q > seen && !c.user.uid.equals(m.getString("senderid"))) {
                        prms.add(m);
                    }
                    seen = Math.max(seen, q);
                }
                area(c).delivered.put(key, seen);
            }
            if (!prms.isEmpty()) {
                r.put("prms", prms);
            }
        });

        acts.register("getuserevaluationscore", c -> {
            State.User u = c.state.user(c.get("checkuid"));
            return "{\"isPro\":\"" + (u != null && "expert".equals(u.role) ? "1" : "0") + "\"}";
        });
        acts.register("payscorewithevaluation", c -> {
            State.User to = c.state.user(c.get("checkuid"));
            int score = c.get("score").isEmpty() ? 0 : Math.round(Float.parseFloat(c.get("score")));
            JSONObject r = new JSONObject(true);
            if (to == null || to == c.user) {
                r.put("state", "0");
                r.put("errorMsg", "支付对象无效");
            } else if (score > c.user.score) {
                r.put("state", "0");
                r.put("errorMsg", "积分余额不足");
            } else {
                c.user.score -= score;
                to.score += score;
                JSONObject remark = new JSONObject(true);
                remark.put("score", String.valueOf(score));
                remark.put("comment", c.get("comment"));
                String evaluation = c.get("evaluation");
                boolean evaluated = !evaluation.isEmpty() && Float.parseFloat(evaluation) != 0;
                remark.put("cid", evaluated ? "1" : "0");
                if (evaluated) {
                    MeActs.Me me = c.state.area(MeActs.Me.class);
                    me.add(to, "evaluation_score", evaluation);
                    me.add(to, "evaluation_count", "1");
                }
                remark.put("evaluation", evaluation);
                notices(c).send(c.user, to.uid, "4", "", remark.toJSONString());
                r.put("state", "1");
            }
            return r.toJSONString();
        });

        acts.register("askquestion", c -> {
            String score = c.get("score").isEmpty() ? "0" : c.get("score");
            if (Float.parseFloat(score) > c.user.score) {
                return "score_not_enough";
            }
            Area a = area(c);
            Ask ask;
            synchronized (a) {
                ask = new Ask(String.valueOf(a.nextAskSid++), c.user.uid, c.get("touidlist"), c.get("question"), score);
            }
            a.asks.put(ask.guid, ask);
            return "[{\"uid\":\"" + ask.answerer + "\",\"guid\":\"" + ask.guid + "\"}]";
        });
        acts.register("requestaskcmd", c -> {
            Ask ask = area(c).asks.get(c.get("guid"));
            if (ask == null || !ask.asker.equals(c.user.uid)) {
                return "0";
            }
            notices(c).send(c.user, ask.answerer, "7", ask.guid, "");
            return "1";
        });
        acts.register("getquestion", c -> {
            Ask ask = area(c).asks.get(c.get("question_guid"));
            JSONObject r = new JSONObject(true);
            r.put("content", ask == null ? "" : ask.question);
            r.put("score", ask == null ? "0" : ask.score);
            return r.toJSONString();
        });
        acts.register("agreeaskcmd", c -> {
            Ask ask = area(c).asks.get(c.get("guid"));
            if (ask == null || !ask.answerer.equals(c.user.uid)) {
                return "{}";
            }
            ask.state = "1";
            int score = Math.round(Float.parseFloat(ask.score));
            State.User asker = c.state.user(ask.asker);
            asker.score -= score;
            c.user.score += score;
            c.state.area(TopicActs.TopicArea.class)
                    .addQuestion(asker, c.user, Frame.unescape(ask.question), score, ask.guid);
            notices(c).send(c.user, ask.asker, "8", ask.sid + "," + ask.guid, ask.question);
            JSONObject r = new JSONObject(true);
            r.put("sid", ask.sid);
            r.put("question_title", Frame.unescape(ask.question));
            return r.toJSONString();
        });
        acts.register("cancelaskcmd", c -> {
            Ask ask = area(c).asks.get(c.get("guid"));
            if (ask != null && ask.answerer.equals(c.user.uid)) {
                ask.state = "2";
                notices(c).send(c.user, ask.asker, "9", ask.guid, "");
            }
            return "{}";
        });
    }

    static Area area(Acts.Call c) {
        return c.state.area(Area.class);
    }

    private static Notices notices(Acts.Call c) {
        return c.state.area(Notices.class);
    }

    private static Messages messages(Acts.Call c) {
        return c.state.area(Messages.class);
    }

    /** The open session of the caller with that user, or null. */
    private static Session openSession(Acts.Call c, String peer) {
        for (Session s : area(c).sessions.values()) {
            if (s.open && s.has(c.user.uid) && s.has(peer)) {
                return s;
            }
        }
        return null;
    }

    /** The 10 newest messages with a queueid below the bound, oldest first. */
    private static String last(List<JSONObject> all, long below) {
        JSONArray list = new JSONArray();
        for (JSONObject m : all) {
            if (m.getLongValue("queueid") < below) {
                list.add(m);
            }
        }
        return new JSONArray(list.subList(Math.max(0, list.size() - 10), list.size())).toJSONString();
    }

    /** Adds the peer's entry to the user's pcs (protocol 4.5: userid, username, headicon, guid). */
    private static void listSession(Acts.Call c, String uid, String peer, String guid) {
        State.User p = c.state.user(peer);
        JSONObject o = new JSONObject(true);
        o.put("userid", peer);
        o.put("username", p == null ? "" : p.nickname);
        o.put("headicon", p == null ? "" : p.headicon);
        o.put("guid", guid);
        notices(c).privateSessions.merge(uid, new JSONArray(List.of(o)), (old, add) -> {
            JSONArray list = new JSONArray(new ArrayList<>(old));
            list.addAll(add);
            return list;
        });
    }

    /** Replaces the user's pcs by a copy without the session (the heartbeat may be reading the old one). */
    private static void unlistSession(Acts.Call c, String uid, String guid) {
        notices(c).privateSessions.computeIfPresent(uid, (k, old) -> {
            JSONArray list = new JSONArray(new ArrayList<>(old));
            list.removeIf(o -> guid.equals(((JSONObject) o).getString("guid")));
            return list;
        });
    }
}
