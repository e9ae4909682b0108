// Stand-in for the app's chat server, written for this project (test code, not part of the app):
// the server's state, kept in memory and seeded from seed.json.
package chatserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Users, rooms and files. Mutations go through the synchronized methods. */
public class State {
    public static final String SEED_PROPERTY = "chatserver.seed";
    static final String SEED_FILE = "stubs/server/chatserver/seed.json";

    public static final class User {
        public final String uid;
        public final boolean tourist;
        public volatile String loginName;
        public volatile String pwdMd5;
        public volatile String nickname;
        /** "admin", "expert", "user" or "tourist". */
        public volatile String role;
        public volatile String headicon;
        public volatile int score;
        public volatile String verifyPass = "";
        public volatile int groupVersion = 1;
        public final List<Group> groups = new CopyOnWriteArrayList<>();

        User(String uid, boolean tourist) {
            this.uid = uid;
            this.tourist = tourist;
        }
    }

    /** A friend group; type "1" is the strangers' group, deletable groups can be renamed. */
    public static final class Group {
        public final String sid;
        public final String type;
        public final boolean deletable;
        public volatile String name;
        public final List<String> members = new CopyOnWriteArrayList<>();

        public Group(String sid, String name, String type, boolean deletable) {
            this.sid = sid;
            this.name = name;
            this.type = type;
            this.deletable = deletable;
        }
    }

    /** A chat room; type "2" 专业 (professional), "3" 制图 (drawing review). */
    public static final class Room {
        public final String guid;
        public final String type;
        public volatile String name;
        public volatile String roomid;
        public volatile String maxcount;
        public volatile String orderSid;
        public volatile String cityName;
        public volatile String provinceSid;
        public volatile String closed;
        public volatile String lastOperatorDate;
        public volatile long maxQueueId;

        Room(String guid, String type) {
            this.guid = guid;
            this.type = type;
        }
    }

    public static final class StoredFile {
        public final String sid;
        public final String name;
        public final byte[] data;
        /** thumbnail size → sid of the stored thumbnail */
        final Map<Integer, String> thumbs = new LinkedHashMap<>();

        StoredFile(String sid, String name, byte[] data) {
            this.sid = sid;
            this.name = name;
            this.data = data;
        }
    }

    /** Each area's own state (messages, topics, friendships ...), one object per class. */
    private final Map<Class<?>, Object> areas = new LinkedHashMap<>();
    public final Map<String, User> users = new LinkedHashMap<>();
    public final List<Room> rooms = new CopyOnWriteArrayList<>();
    public final Map<String, StoredFile> files = new LinkedHashMap<>();
    /** Room list version for each room type, and the overall one (cqv). */
    public final Map<String, String> roomVersions = new LinkedHashMap<>();
    public volatile String cqv;
    /** Permission version (ov). */
    public volatile String ov;
    public final JSONObject intervals;
    public volatile int statistics;
    private long nextUid = 100001;
    private int nextTourist = 1;
    private int nextFileSid = 1;
    private int nextGroupSid = 1;

    State(JSONObject seed) {
        cqv = seed.getString("cqv");
        ov = seed.getString("ov");
        intervals = seed.getJSONObject("intervals");
        JSONObject versions = seed.getJSONObject("roomVersions");
        for (String k : versions.keySet()) {
            roomVersions.put(k, versions.getString(k));
        }
        for (Object o : seed.getJSONArray("rooms")) {
            JSONObject r = (JSONObject) o;
            Room room = new Room(r.getString("guid"), r.getString("type"));
            room.name = r.getString("name");
            room.roomid = r.getString("roomid");
            room.maxcount = r.getString("maxcount");
            room.orderSid = r.getString("order_sid");
            room.cityName = r.getString("city_name");
            room.provinceSid = r.getString("province_sid");
            room.closed = r.getString("closed");
            room.lastOperatorDate = r.getString("lastoperatordate");
            rooms.add(room);
        }
        for (Object o : seed.getJSONArray("users")) {
            JSONObject u = (JSONObject) o;
            User user = new User(u.getString("uid"), false);
            user.loginName = u.getString("loginname");
            user.pwdMd5 = Frame.md5(u.getString("password"));
            user.nickname = u.getString("nickname");
            user.role = u.getString("role");
            user.headicon = u.getString("headicon");
            user.score = u.getIntValue("score");
            addDefaultGroups(user);
            users.put(user.uid, user);
            nextUid = Math.max(nextUid, Long.parseLong(user.uid) + 1);
        }
    }

    /** Seed from -Dchatserver.seed=PATH, else chatserver/seed.json on the classpath, else the source file. */
    public static State loadDefault() throws IOException {
        String path = System.getProperty(SEED_PROPERTY);
        if (path != null) {
            return load(new File(path));
        }
        InputStream in = State.class.getResourceAsStream("seed.json");
        if (in != null) {
            try (InputStream is = in) {
                return load(is);
            }
        }
        return load(new File(SEED_FILE));
    }

    public static State load(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return load(in);
        }
    }

    public static State load(InputStream in) throws IOException {
        return new State(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
    }

    private void addDefaultGroups(User user) {
        user.groups.add(new Group(String.valueOf(nextGroupSid++), "我的好友", "0", false));
        user.groups.add(new Group(String.valueOf(nextGroupSid++), "陌生人", "1", false));
    }

    /** A new friend group sid, unique over all users. */
    public synchronized String nextGroupSid() {
        return String.valueOf(nextGroupSid++);
    }

    /** The area state of this class, made by its no-argument constructor on first use. */
    public synchronized <T> T area(Class<T> cls) {
        Object o = areas.get(cls);
        if (o == null) {
            try {
                o = cls.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            areas.put(cls, o);
        }
        return cls.cast(o);
    }

    public synchronized User user(String uid) {
        return uid == null ? null : users.get(uid);
    }

    public synchronized User userByName(String loginName) {
        for (User u : users.values()) {
            if (!u.tourist && u.loginName.equalsIgnoreCase(loginName)) {
                return u;
            }
        }
        return null;
    }

    /** A new registered account (uid starts with a digit), or null when the name is taken. */
    public synchronized User register(String loginName, String password) {
        if (userByName(loginName) != null) {
            return null;
        }
        User u = new User(String.valueOf(nextUid++), false);
        u.loginName = loginName;
        u.pwdMd5 = Frame.md5(password);
        u.nickname = loginName;
        u.role = "user";
        u.headicon = "72";
        u.score = 100;
        addDefaultGroups(u);
        users.put(u.uid, u);
        return u;
    }

    /** A new tourist; its uid starts with a letter, which is how the client tells tourists apart. */
    public synchronized User newTourist() {
        int n = nextTourist++;
        User u = new User("v" + (1000 + n), true);
        u.loginName = "";
        u.nickname = "游客" + (1000 + n);
        u.role = "tourist";
        u.headicon = "72";
        users.put(u.uid, u);
        return u;
    }

    public Room room(String guid) {
        for (Room r : rooms) {
            if (r.guid.equals(guid)) {
                return r;
            }
        }
        return null;
    }

    public List<Room> rooms(String type) {
        List<Room> out = new ArrayList<>();
        for (Room r : rooms) {
            if (r.type.equals(type)) {
                out.add(r);
            }
        }
        return out;
    }

    public synchronized StoredFile addFile(String name, byte[] data) {
        StoredFile f = new StoredFile(String.valueOf(nextFileSid++), name, data);
        files.put(f.sid, f);
        return f;
    }

    public synchronized StoredFile file(String sid) {
        return sid == null ? null : files.get(sid);
    }
}
