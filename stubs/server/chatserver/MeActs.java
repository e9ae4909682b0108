// Stand-in for the app's chat server, written for this project (test code, not part of the app):
// my profile, push settings, area and keyword lists.
package chatserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registers the profile, list and push acts on the act table. All per-user data lives in one Me
 * object obtained through c.state.area(Me.class), in concurrent maps. Profiles and scores are
 * keyed by uid, and push settings by the fuid parameter. Profiles and scores are created on first
 * use, with empty fields, shown flags and zero scores, so later reads find every key. The area and
 * resource lists are read from asset files once, when Me is built, and fall back to an empty JSON
 * array if a file cannot be read. getowninfo builds its reply from the profile, the scores and the
 * user, and renames merits_score to metris_score.
 */
public class MeActs {
    /** The area and keyword lists: the app's own asset files (the same format the server sends). */
    static final String AREA_FILE = "src/main/assets/area.json";
    static final String RSRC_FILE = "src/main/assets/recr_release.json";
    static final String[] MEMBER_KEYS = {"sid", "realname", "province_sid", "city_sid", "area_sid", "birthday",
            "post_code", "adress", "idcard", "create_date", "update_date", "sex", "field3", "unit_name", "unit_adress",
            "fax", "qq", "tel", "majorin", "invoice_title", "confidential_level", "school", "school_sid", "unit_nature",
            "unit_qualification", "professional", "education", "qualification", "work_year"};
    static final String[] PARAM_KEYS = {"login_sid", "is_show_qq", "is_show_email", "is_show_realname",
            "is_show_unitname", "is_show_phone", "is_show_address", "signutre", "is_show_school", "is_show_school_sid",
            "is_show_unit_nature", "is_show_unit_qualification", "is_show_professional", "is_show_work_year",
            "is_show_majorin", "is_show_education", "is_show_qualification"};
    /** Each user's scores, under getuserinfo's names: likes and evaluated payments add to them, the rest stay 0. */
    static final String[] SCORE_KEYS = {"sys_score", "merits_score", "professional_score", "respect_work_score",
            "business_score", "resource_score", "evaluation_score", "evaluation_count"};

    /** Each user's profile fields (memberinfo, userparam, email), scores and push settings. */
    public static class Me {
        public final Map<String, JSONObject> profiles = new ConcurrentHashMap<>();
        public final Map<String, JSONObject> scores = new ConcurrentHashMap<>();
        public final Map<String, Push> push = new ConcurrentHashMap<>();
        final String areas = read(AREA_FILE);
        final String rsrc = read(RSRC_FILE);

        /** The user's profile: every field empty at first, fields shown ("2"), sex "0". */
        public JSONObject profile(State.User u) {
            return profiles.computeIfAbsent(u.uid, k -> {
                JSONObject p = new JSONObject(true);
                for (String key : MEMBER_KEYS) {
                    p.put(key, "");
                }
                for (String key : PARAM_KEYS) {
                    p.put(key, key.startsWith("is_show_") ? "2" : "");
                }
                p.put("sid", u.uid);
                p.put("login_sid", u.uid);
                p.put("sex", "0");
                p.put("email", "");
                return p;
            });
        }

        /** The user's scores by SCORE_KEYS, each 0 at first. */
        public JSONObject scores(State.User u) {
            return scores.computeIfAbsent(u.uid, k -> {
                JSONObject s = new JSONObject(true);
                for (String key : SCORE_KEYS) {
                    s.put(key, BigDecimal.ZERO);
                }
                return s;
            });
        }

        /** Adds a number ("1", "-1", "4.5") to one of the user's scores. */
        public void add(State.User u, String key, String value) {
            JSONObject s = scores(u);
            synchronized (s) {
                s.put(key, s.getBigDecimal(key).add(new BigDecimal(value)));
            }
        }
    }

    /** The level that getowninfo and getuserinfo give: one more for every 200 of the score. */
    static String level(State.User u) {
        return "LV" + (1 + u.score / 200);
    }

    /** A device's push registration: the token, and whether friend and channel pushes are wanted. */
    public static class Push {
        public volatile String token = "";
        public volatile String friend = "1";
        public volatile String chat = "1";
    }

    private static String read(String file) {
        try {
            return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            ChatServer.log("no " + file + ": empty list");
            return "[]";
        }
    }

    static void install(Acts acts) {
        acts.register("getowninfo", c -> {
            State.User u = c.get("checkuid").isEmpty() ? c.user : c.state.user(c.get("checkuid"));
            Me me = c.state.area(Me.class);
            return u == null ? "{}" : ownInfo(me.profile(u), me.scores(u), u).toJSONString();
        });
        acts.register("getarea", c -> c.state.area(Me.class).areas);
        acts.register("getrsrc", c -> c.state.area(Me.class).rsrc);
        acts.register("modifyuserparam", c -> {
            JSONObject m = JSON.parseObject(c.get("model"));
            String nickname = m == null ? "" : m.getString("nickname");
            if (c.user == null || nickname == null || !nickname.matches("[\\w\\u4e00-\\u9fa5]{2,16}")) {
                return "-1";
            }
            for (State.User other : c.state.users.values()) {
                if (other != c.user && nickname.equals(other.nickname)) {
                    return "0";
                }
            }
            c.user.nickname = nickname;
            JSONObject p = c.state.area(Me.class).profile(c.user);
            for (String key : m.keySet()) {
                if (p.containsKey(key)) {
                    p.put(key, m.getString(key));
                }
            }
            return "1";
        });
        // "4" no email, "3" my email already, "0" not an email, "2" another user's, "1" activation mail sent
        acts.register("checkemail", c -> {
            String email = c.get("email").trim();
            Me me = c.state.area(Me.class);
            if (email.isEmpty()) {
                return "4";
            }
            if (c.user != null && email.equalsIgnoreCase(me.profile(c.user).getString("email"))) {
                return "3";
            }
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                return "0";
            }
            for (Map.Entry<String, JSONObject> e : me.profiles.entrySet()) {
                if (email.equalsIgnoreCase(e.getValue().getString("email"))) {
                    return "2";
                }
            }
            return "1";
        });
        acts.register("modifyheadimg", c -> {
            if (c.user == null || !c.get("imgindex").matches("\\d+")) {
                return "0";
            }
            c.user.headicon = c.get("imgindex");
            return "1";
        });
        acts.register("updatepushuserinfo", c -> {
            push(c).token = c.get("token");
            return "1";
        });
        acts.register("setreceivepushmsg", c -> {
            Push p = push(c);
            if ("friend".equals(c.get("pushmsgtype"))) {
                p.friend = c.get("isgetpushmsg");
            } else if ("chat".equals(c.get("pushmsgtype"))) {
                p.chat = c.get("isgetpushmsg");
            }
            return "1";
        });
        acts.register("deletepushuserinfo", c -> {
            push(c).token = "";
            return "1";
        });
    }

    private static Push push(Acts.Call c) {
        return c.state.area(Me.class).push.computeIfAbsent(c.get("fuid"), k -> new Push());
    }

    /** OwnInfo as OwnInfo.praser reads it; the type follows the role (1 user, 2 admin, 3 expert). */
    private static JSONObject ownInfo(JSONObject p, JSONObject scores, State.User u) {
        JSONObject o = new JSONObject(true);
        o.put("uid", u.uid);
        o.put("username", u.nickname);
        o.put("type", "admin".equals(u.role) ? "2" : "expert".equals(u.role) ? "3" : "1");
        o.put("state", "1");
        o.put("usertype", u.tourist ? "0" : "1");
        o.put("head_icon", u.headicon);
        o.put("score", String.valueOf(u.score));
        for (String key : SCORE_KEYS) {
            o.put("merits_score".equals(key) ? "metris_score" : key, scores.getString(key));
        }
        o.put("email", p.getString("email"));
        o.put("userlevel", level(u));
        JSONObject member = new JSONObject(true);
        for (String key : MEMBER_KEYS) {
            member.put(key, p.getString(key));
        }
        JSONObject param = new JSONObject(true);
        for (String key : PARAM_KEYS) {
            param.put(key, p.getString(key));
        }
        o.put("memberinfo", member);
        o.put("userparam", param);
        return o;
    }
}
