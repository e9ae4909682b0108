// Stand-in for the app's chat server, written for this project (test code, not part of the app):
// topics and expert Q\&A.
package chatserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Topics (TopicBean keys plus content_mobile, rewardtime, rewardendtime, rewardforusername) and Q&A
 * records (TopicQuestBean keys). Replies of both are Messages channels keyed by the topic or Q&A guid.
 * Each user's read mark per guid (the last queueid seen) gives the unread counts and the taqms cursor.
 */
public class TopicActs {

    public static class TopicArea {
        final List<JSONObject> topics = new CopyOnWriteArrayList<>();
        final List<JSONObject> questions = new CopyOnWriteArrayList<>();
        /** uid → guid → last queueid seen; an entry means the user takes part in that topic */
        final Map<String, Map<String, Long>> seen = new ConcurrentHashMap<>();
        private int nextSid = 1;

        /** A Q&A record between the asker and the expert (from the ask/agree flow), for both their lists. */
        public JSONObject addQuestion(State.User asker, State.User expert, String title, int score) {
            return addQuestion(asker, expert, title, score, UUID.randomUUID().toString());
        }

        /** A Q&A record under the guid the asker's question already has (PrivateActs' agreeaskcmd). */
        public synchronized JSONObject addQuestion(State.User asker, State.User expert, String title, int score,
                                                   String guid) {
            JSONObject q = new JSONObject(true);
            q.put("sid", String.valueOf(nextSid++));
            q.put("experts_sid", expert.uid);
            q.put("questioner_sid", asker.uid);
            q.put("question_title", title);
            q.put("question_guid", guid);
            q.put("create_date", ChatServer.now("yyyy-MM-dd HH:mm:ss"));
            q.put("experts_name", expert.nickname);
            q.put("questioner_name", asker.nickname);
            q.put("score", String.valueOf(score));
            questions.add(q);
            mark(asker.uid, q.getString("question_guid"), 0);
            mark(expert.uid, q.getString("question_guid"), 0);
            return q;
        }

        void mark(String uid, String guid, long qid) {
            seen.computeIfAbsent(uid, k -> new ConcurrentHashMap<>()).merge(guid, qid, Math::max);
        }

        static JSONObject find(List<JSONObject> list, String key, String value) {
            for (JSONObject o : list) {
                if (o.getString(key).equals(value)) {
                    return o;
                }
            }
            return null;
        }

        public List<JSONObject> topics() {
            return new ArrayList<>(topics);
        }

        JSONObject topic(String guidOrSid) {
            JSONObject t = find(topics, "topic_guid", guidOrSid);
            return t != null ? t : find(topics, "sid", guidOrSid);
        }
    }

    static void install(Acts acts) {
        acts.register("gettopiclist", c -> topicList(c, false));
        acts.register("getunreadtopiclist", c -> topicList(c, true));
        acts.register("getexpertanswerrecordlist", TopicActs::questionList);
        acts.register("gettopicmsg", TopicActs::topicMsg);
        acts.register("gettopichistorymsg", c -> {
            long before = ChatServer.toInt(c.get("maxmorminqueueid"));
            List<JSONObject> older = new ArrayList<>();
            for (JSONObject m : c.state.area(Messages.class).in(c.get("guid"))) {
                if (m.getLongValue("queueid") < before) {
                    older.add(m);
                }
            }
            int count = Math.max(1, ChatServer.toInt(c.get("count")));
            return JSON.toJSONString(older.subList(Math.max(0, older.size() - count), older.size()));
        });
        acts.register("addtopicmsg", TopicActs::addTopicMsg);
        acts.register("gettopicinfo", c -> {
            JSONObject t = area(c).topic(c.get("sid"));
            if (t == null) {
                return "{}";
            }
            JSONObject o = new JSONObject(true);
            for (String k : new String[]{"sid", "create_uid", "topic_name", "content_mobile", "type"}) {
                o.put(k, t.getString(k));
            }
            o.put("rewardscore", String.valueOf(t.getFloatValue("score")));
            o.put("rewardtime", t.getString("rewardtime"));
            o.put("isupdatescore", t.getString("rewardstatus").equals("2.0") || t.getIntValue("msgcount") > 0 ? "0" : "1");
            return o.toJSONString();
        });
        acts.register("addtopic", c -> saveTopic(c, null));
        acts.register("updatetopic", c -> {
            JSONObject t = area(c).topic(c.get("sid"));
            if (t == null || !mayChange(c, t)) {
                return r("false", "failure", t == null ? "话题已删除" : "无权修改此话题");
            }
            return saveTopic(c, t);
        });
        acts.register("deletetopic", TopicActs::deleteTopic);
        acts.register("deletequestion", c -> {
            JSONObject q = TopicArea.find(area(c).questions, "sid", c.get("sid"));
            if (q == null || !party(c, q)) {
                return "0";
            }
            area(c).questions.remove(q);
            return "1";
        });
        acts.register("updatequestion", c -> {
            JSONObject q = TopicArea.find(area(c).questions, "question_guid", c.get("question_guid"));
            if (q == null || c.user == null || !q.getString("questioner_sid").equals(c.user.uid) || c.get("question").isEmpty()) {
                return "0";
            }
            q.put("question_title", c.get("question"));
            return "1";
        });
        // leaving a topic or Q&A page: everything in it counts as read
        acts.register("remveselecttopic", c -> {
            List<JSONObject> msgs = c.state.area(Messages.class).in(c.get("guid"));
            if (c.user != null && !msgs.isEmpty()) {
                area(c).mark(c.user.uid, c.get("guid"), msgs.get(msgs.size() - 1).getLongValue("queueid"));
            }
            return "1";
        });
        acts.register("payrewardscoretotopic", TopicActs::payReward);
        acts.addStatusPart((c, r) -> {
            if (c.user != null && !c.get("tqg").isEmpty()) {
                r.put("taqms", taqms(c, c.get("tqg")));
            }
        });
    }

    static TopicArea area(Acts.Call c) {
        return c.state.area(TopicArea.class);
    }

    static String r(String status, String data, String msg) {
        JSONObject o = new JSONObject(true);
        o.put("status", status);
        o.put("data", data);
        o.put("msg", msg);
        return o.toJSONString();
    }

    /** The client's nested JSON (topicObject, questionObject) arrives as a string. */
    static JSONObject nested(Acts.Call c, String key) {
        JSONObject o = c.req.get(key) instanceof JSONObject ? c.req.getJSONObject(key) : JSON.parseObject(c.get(key));
        return o == null ? new JSONObject() : o;
    }

    static boolean mayChange(Acts.Call c, JSONObject t) {
        return c.user != null && (t.getString("create_uid").equals(c.user.uid) || "admin".equals(c.user.role));
    }

    static boolean party(Acts.Call c, JSONObject q) {
        return c.user != null && (q.getString("questioner_sid").equals(c.user.uid) || q.getString("experts_sid").equals(c.user.uid));
    }

    /** Messages of others in the channel after the user's read mark. */
    static List<JSONObject> unread(Acts.Call c, String guid) {
        Long mark = area(c).seen.getOrDefault(c.user.uid, Map.of()).get(guid);
        List<JSONObject> list = new ArrayList<>();
        if (mark != null) {
            for (JSONObject m : c.state.area(Messages.class).in(guid)) {
                if (m.getLongValue("queueid") > mark && !m.getString("senderid").equals(c.user.uid)) {
                    list.add(m);
                }
            }
        }
        return list;
    }

    static <T> List<T> page(List<T> all, JSONObject q) {
        int size = Math.max(1, ChatServer.toInt(q.getString("pagesize")));
        int from = Math.min(all.size(), ChatServer.toInt(q.getString("pageindex")) * size);
        return all.subList(from, Math.min(all.size(), from + size));
    }

    static String topicList(Acts.Call c, boolean unreadOnly) {
        JSONObject q = nested(c, "topicObject");
        String key = q.getString("topic_key") == null ? "" : q.getString("topic_key");
        String type = q.getString("topic_type");
        List<JSONObject> all = new ArrayList<>();
        for (JSONObject t : area(c).topics) {
            int unread = c.user == null ? 0 : unread(c, t.getString("topic_guid")).size();
            if ((unreadOnly && unread == 0)
                    || !Frame.unescape(t.getString("topic_name")).contains(key)
                    || (type != null && !type.equals("0") && !type.equals(t.getString("type")))
                    || ("1".equals(q.getString("isowntopic")) && (c.user == null || !t.getString("create_uid").equals(c.user.uid)))
                    || ("1".equals(q.getString("isreword_topic")) && t.getFloatValue("score") <= 0)) {
                continue;
            }
            JSONObject o = t.clone();
            o.put("unreadmessagecount", String.valueOf(unread));
            o.put("iscandelete", mayChange(c, t) ? "1" : "0");
            all.add(o);
        }
        all.sort((a, b) -> a.getString("lastspeaktime").equals(b.getString("lastspeaktime"))
                ? b.getIntValue("sid") - a.getIntValue("sid") : b.getString("lastspeaktime").compareTo(a.getString("lastspeaktime")));
        List<JSONObject> page = page(all, q);
        JSONObject o = new JSONObject(true);
        o.put("topiccount", String.valueOf(all.size()));
        o.put("isfirst", "0".equals(q.getString("pageindex")) ? "1" : "0");
        o.put("islast", page.isEmpty() || page.get(page.size() - 1) == all.get(all.size() - 1) ? "1" : "0");
        o.put("topiclistmaxsid", String.valueOf(area(c).nextSid - 1));
        o.put("msgmaxqueueid", "0");
        o.put("topicList", page);
        return o.toJSONString();
    }

    static String questionList(Acts.Call c) {
        JSONObject q = nested(c, "questionObject");
        String key = q.getString("search_key") == null ? "" : q.getString("search_key");
        List<JSONObject> all = new ArrayList<>();
        for (JSONObject e : area(c).questions) {
            if (party(c, e) && Frame.unescape(e.getString("question_title")).contains(key)) {
                JSONObject o = e.clone();
                o.put("isquestioner", e.getString("questioner_sid").equals(c.user.uid) ? "1" : "2");
                o.put("unreadmsgcount", String.valueOf(unread(c, e.getString("question_guid")).size()));
                all.add(0, o);
            }
        }
        List<JSONObject> page = page(all, q);
        JSONObject o = new JSONObject(true);
        o.put("questioncount", String.valueOf(all.size()));
        o.put("isfirst", "0".equals(q.getString("pageindex")) ? "1" : "0");
        o.put("islast", page.isEmpty() || page.get(page.size() - 1) == all.get(all.size() - 1) ? "1" : "0");
        o.put("maxqueueid", "0");
        o.put("questionlist", page);
        return o.toJSONString();
    }

    /** type 4 = a topic (its head and the latest replies), 5 = a Q&A record; opening it marks it read. */
    static String topicMsg(Acts.Call c) {
        String guid = c.get("guid");
        JSONObject head;
        if ("5".equals(c.get("type"))) {
            JSONObject q = TopicArea.find(area(c).questions, "question_guid", guid);
            if (q == null) {
                return r("false", "", "此问答已删除");
            }
            head = new JSONObject(true);
            head.put("sid", q.getString("sid"));
            head.put("topic_guid", guid);
            head.put("topic_name", q.getString("question_title"));
            head.put("create_uid", q.getString("questioner_sid"));
            head.put("create_date", q.getString("create_date"));
        } else {
            JSONObject t = area(c).topic(guid);
            if (t == null) {
                return r("false", "", "此话题已删除");
            }
            head = new JSONObject(true);
            for (String k : new String[]{"sid", "topic_guid", "topic_name", "create_uid", "create_date", "user_count",
                    "msgcount", "rewardscore", "rewardendtime", "rewardforusername", "content_mobile"}) {
                head.put(k, t.getString(k));
            }
            head.put("rewardstarttime", t.getString("create_date"));
        }
        List<JSONObject> msgs = c.state.area(Messages.class).in(guid);
        if (c.user != null) {
            area(c).mark(c.user.uid, guid, msgs.isEmpty() ? 0 : msgs.get(msgs.size() - 1).getLongValue("queueid"));
        }
        JSONObject data = new JSONObject(true);
        data.put("topicInfoForMobile", head);
        data.put("msgVMListForMobile", msgs.subList(Math.max(0, msgs.size() - 15), msgs.size()));
        JSONObject o = new JSONObject(true);
        o.put("status", "true");
        o.put("data", data);
        o.put("msg", "");
        return o.toJSONString();
    }

    static String addTopicMsg(Acts.Call c) {
        String guid = c.get("chatroomguid");
        JSONObject t = area(c).topic(guid);
        if (c.user == null || (t == null && TopicArea.find(area(c).questions, "question_guid", guid) == null)) {
            return "";
        }
        JSONObject m = c.state.area(Messages.class).add(c.state, guid, c.user, c.get("type"), c.get("receiverid"),
                c.get("receivername"), Messages.markup(c.get("content")), null);
        m.put("style", "");
        area(c).mark(c.user.uid, guid, 0);
        if (t != null) {
            t.put("msgcount", String.valueOf(t.getIntValue("msgcount") + 1));
            t.put("lastspeakuser", c.user.nickname);
            t.put("lastspeaktime", m.getString("createdate"));
        }
        return m.toJSONString();
    }

    /** addtopic (t null) or updatetopic: a reward is taken from the creator's score when set. */
    static String saveTopic(Acts.Call c, JSONObject t) {
        if (c.user == null || c.user.tourist) {
            return r("false", "failure", "游客不能发布话题");
        }
        float score = c.get("rewardscore").isEmpty() ? 0 : Float.parseFloat(c.get("rewardscore"));
        float old = t == null ? 0 : t.getFloatValue("score");
        boolean rewardFixed = t != null && (t.getString("rewardstatus").equals("2.0") || t.getIntValue("msgcount") > 0);
        synchronized (c.state) {
            if (!rewardFixed && score - old > c.user.score) {
                return r("false", "score_not_enough", "");
            }
            if (!rewardFixed) {
                c.user.score += Math.round(old - score);
            }
        }
        if (t == null) {
            t = new JSONObject(true);
            synchronized (area(c)) {
                t.put("sid", String.valueOf(area(c).nextSid++));
            }
            t.put("topic_guid", UUID.randomUUID().toString());
            t.put("create_uid", c.user.uid);
            t.put("create_name", c.user.nickname);
            t.put("headicon", c.user.headicon);
            t.put("create_date", ChatServer.now("yyyy-MM-dd HH:mm:ss"));
            t.put("lastspeaktime", t.getString("create_date"));
            t.put("lastspeakuser", c.user.nickname);
            t.put("user_count", "1");
            t.put("msgcount", "0");
            t.put("rewardforusername", "");
            area(c).topics.add(t);
            area(c).mark(c.user.uid, t.getString("topic_guid"), 0);
        }
        t.put("topic_name", c.get("topicname"));
        t.put("type", c.get("type"));
        t.put("type_guid", c.get("type"));
        t.put("content_mobile", Messages.markup(c.get("content")));
        if (!rewardFixed) {
            int hours = ChatServer.toInt(c.get("rewardtime"));
            t.put("score", score);
            t.put("rewardscore", String.format("%.2f", score));
            t.put("rewardstatus", score > 0 ? "1.0" : "0.0");
            t.put("rewardtime", score > 0 ? hours + ".0" : "0.0");
            t.put("rewardendtime", score > 0 ? LocalDateTime.now().plusHours(hours).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")) : "");
        }
        return r("true", "success", "");
    }

    /** Creator or admin; an unpaid reward goes back to the creator; readers get civml 6. */
    static String deleteTopic(Acts.Call c) {
        JSONObject t = area(c).topic(c.get("sid"));
        if (t == null || !mayChange(c, t)) {
            return r("false", "failure", t == null ? "话题已删除" : "无权删除此话题");
        }
        area(c).topics.remove(t);
        if (t.getString("rewardstatus").equals("1.0")) {
            c.state.user(t.getString("create_uid")).score += Math.round(t.getFloatValue("score"));
        }
        for (Map.Entry<String, Map<String, Long>> e : area(c).seen.entrySet()) {
            if (!e.getKey().equals(c.user.uid) && e.getValue().remove(t.getString("topic_guid")) != null) {
                c.state.area(Notices.class).send(c.user, e.getKey(), "6", t.getString("topic_guid"), "");
            }
        }
        return r("true", "success", "");
    }

    /** The creator pays the topic's reward to a replier once: score to the receiver, civml 10. */
    static String payReward(Acts.Call c) {
        JSONObject t = area(c).topic(c.get("topic_guid"));
        State.User to = c.state.user(c.get("checkuid"));
        if (t == null || to == null || c.user == null) {
            return r("false", "failure", "话题已删除");
        }
        if (!t.getString("create_uid").equals(c.user.uid)) {
            return r("false", "failure", "只有话题创建者才能支付悬赏");
        }
        if (to == c.user) {
            return r("false", "failure", "不能自己给自分数！");
        }
        synchronized (t) {
            if (!t.getString("rewardstatus").equals("1.0")) {
                return r("false", "failure", t.getString("rewardstatus").equals("2.0") ? "话题已悬赏！" : "此话题没有悬赏分");
            }
            t.put("rewardstatus", "2.0");
        }
        to.score += Math.round(t.getFloatValue("score"));
        t.put("rewardforusername", to.nickname);
        c.state.area(Notices.class).send(c.user, to.uid, "10", t.getString("topic_guid"),
                Frame.unescape(t.getString("topic_name")));
        return r("true", "success", "悬赏支付成功！");
    }

    /** taqms for the page of topic or Q&A guid: replies of others after the user's mark, which then moves on. */
    static JSONObject taqms(Acts.Call c, String guid) {
        List<JSONObject> news = unread(c, guid);
        if (!news.isEmpty()) {
            area(c).mark(c.user.uid, guid, news.get(news.size() - 1).getLongValue("queueid"));
        }
        boolean question = area(c).topic(guid) == null;
        String max = news.isEmpty() ? "0" : news.get(news.size() - 1).getString("queueid");
        JSONObject o = new JSONObject(true);
        o.put("topicmsgs", news);
        o.put("topicmsgmaxtopicguid", question ? "" : guid);
        o.put("topicmsgmaxqueueid", question ? "0" : max);
        o.put("Questionmsgmaxguid", question ? guid : "");
        o.put("questionmsgmaxqueueid", question ? max : "0");
        return o;
    }
}
