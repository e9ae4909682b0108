// Stand-in for the app's chat server, written for this project (test code, not part of the app):
// the messages of rooms, pending questions and private sessions, each channel with rising queueids.
package chatserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Messages as CMI objects (protocol 4.8: the MSG keys plus isQue and questionmodellist), kept per channel:
 * a room guid, or a private session guid. A room's maxQueueId follows its messages.
 */
public class Messages {
    private final Map<String, List<JSONObject>> channels = new ConcurrentHashMap<>();
    private final Map<String, Long> queueIds = new ConcurrentHashMap<>();

    /** Stores a message from the sender in the channel and returns it with its guid, queueid and time. */
    public synchronized JSONObject add(State state, String channel, State.User sender, String type, String receiverid,
                                       String receivername, String contentMobile, JSONArray questions) {
        long qid = queueIds.merge(channel, 1L, Long::sum);
        JSONObject m = new JSONObject(true);
        m.put("guid", UUID.randomUUID().toString());
        m.put("content_mobile", contentMobile);
        m.put("type", type);
        m.put("headicon", sender.headicon);
        m.put("senderid", sender.uid);
        m.put("sendername", sender.nickname);
        m.put("queueid", String.valueOf(qid));
        m.put("createdate", ChatServer.now("yyyy-MM-dd HH:mm:ss"));
        m.put("receivername", receivername);
        m.put("receiverid", receiverid);
        m.put("chatroomguid", channel);
        m.put("isQue", questions != null && !questions.isEmpty() ? "1" : "0");
        m.put("questionmodellist", questions == null ? new JSONArray() : questions);
        channels.computeIfAbsent(channel, k -> new CopyOnWriteArrayList<>()).add(m);
        State.Room room = state.room(channel);
        if (room != null) {
            room.maxQueueId = qid;
        }
        return m;
    }

    /**
     * The client's message text as content_mobile keeps it: real elements with bare ampersands (the client
     * escapes the ampersands itself before it parses). The client sends the nodes inside zzChatMessage
     * entity-escaped, once or twice: they are unescaped until elements appear.
     */
    public static String markup(String content) {
        boolean wrapped = content.startsWith("<zzChatMessage");
        int open = wrapped ? content.indexOf('>') + 1 : 0;
        int close = wrapped ? content.lastIndexOf('<') : content.length();
        if (close < open) {
            return content;
        }
        String inner = content.substring(open, close);
        for (String u; !inner.contains("<") && !(u = Frame.unescape(inner)).equals(inner); ) {
            inner = u;
        }
        return content.substring(0, open) + inner.replace("&amp;", "&") + content.substring(close);
    }

    /** All messages of the channel, oldest first. */
    public List<JSONObject> in(String channel) {
        return new ArrayList<>(channels.getOrDefault(channel, new ArrayList<>()));
    }

    /** The message with this guid in any channel, or null. */
    public JSONObject byGuid(String guid) {
        for (List<JSONObject> list : channels.values()) {
            for (JSONObject m : list) {
                if (m.getString("guid").equals(guid)) {
                    return m;
                }
            }
        }
        return null;
    }
}
