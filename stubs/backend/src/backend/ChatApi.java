/*
 * The backend stand-in's chat calls (the app's api/HttpClient and the XMPP server stubs/prosody):
 *
 *   /im/c/xmpp/auth      (from Prosody's mod_auth_backend, plain JSON {username, token}) whether the
 *                        token part of an XMPP password is the one the member's login session makes
 *                        (RegistrationInfo.generateXmppToken(0, "")): 200 with a new session key (the
 *                        SASL success data, MessagerService's privateKey), else 617 (no session of
 *                        the member makes it) or the code its ended session got (671 logged in
 *                        elsewhere, 674 logged out)
 *   /im/c/group/create, join, remove, leave, rename, dissolve, list   the member's chat groups, kept
 *                        here and told to Prosody's multi-user chat (mod_backend_bridge)
 *   /im/c/offline/get    hands the member a batch of the offline messages Prosody keeps; data.num =
 *                        how many are still waiting
 *
 * The app seals these calls with the session key it got at its XMPP login, and their token is
 * generateXmppToken(reqTimestamp, session key). Tokens are worked out as the native stand-in does
 * (stubs/native/encryption.c) from what the member's login sent; lastHttpTime is one of the answer
 * times this backend gave the member (or none yet).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ChatApi {
    static final String BRIDGE = "http://127.0.0.1:" + System.getProperty("prosody.http", "5280") + "/backend_bridge";

    /** A chat group: gid, name, owner (phone) and members (phones, owner included). */
    static final class Group {
        String gid, gname, master;
        long createTime;
        Set<String> members = new LinkedHashSet<>();
    }

    /** A login session: its tmsi, phone and the first 14 fields of its tokens. */
    record Login(String tmsi, String phone, String[] fields) {
    }

    private final BackendServer server;
    private final Map<String, Login> logins = new HashMap<>();            // tmsi -> what the login sent
    private final Map<String, String> keys = new HashMap<>();             // session key -> tmsi
    private final Map<String, Deque<String>> answerTimes = new HashMap<>(); // phone -> last answer times
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private int nextGroup = 1;

    ChatApi(BackendServer server, Map<String, BackendServer.Endpoint> endpoints) {
        this.server = server;
        endpoints.put("/im/c/xmpp/auth", new BackendServer.Endpoint(false, false, this::xmppAuth));
        endpoints.put("/im/c/group/create", keyed(this::create));
        endpoints.put("/im/c/group/join", keyed((r, phone) -> members(r, phone, "join")));
        endpoints.put("/im/c/group/remove", keyed((r, phone) -> members(r, phone, "remove")));
        endpoints.put("/im/c/group/leave", keyed((r, phone) -> members(r, phone, "leave")));
        endpoints.put("/im/c/group/rename", keyed(this::rename));
        endpoints.put("/im/c/group/dissolve", keyed(this::dissolve));
        endpoints.put("/im/c/group/list", keyed(this::list));
        endpoints.put("/im/c/offline/get", keyed(this::offline));
    }

    void reset() {
        logins.clear();
        keys.clear();
        answerTimes.clear();
        groups.clear();
    }

    /** Called at each password or SMS-code login with the request that made the session. */
    void loggedIn(String tmsi, BackendServer.Account a, BackendServer.Req r) {
        boolean sms = r.path().endsWith("dynamicLogin");
        logins.put(tmsi, new Login(tmsi, a.phone, new String[]{a.phone, r.s("pushId"), sms ? "sms_login" : r.s("pwd"),
                r.s("uuid"), tmsi, r.s("longitude"), r.s("osversion"), a.departmentId, r.s("subversion"),
                r.s("phoneType"), r.s("version"), r.s("platformType"), sms ? "2" : "1", r.s("netType")}));
    }

    /** Called with every answer: the app keeps the time of its last 200 answer (lastHttpTime). */
    void answered(String phone, JsonObject out) {
        if (phone == null || out.get("code").getAsInt() != 200) return;
        Deque<String> times = answerTimes.computeIfAbsent(phone, p -> new ArrayDeque<>());
        times.addFirst(out.get("responeTime").getAsString());
        while (times.size() > 50) times.removeLast();
    }

    /** The session keys handed out at XMPP logins, for BackendServer.decode. */
    Set<String> keys() {
        return keys.keySet();
    }

    String phoneOf(String key) {
        Login l = key == null ? null : logins.get(keys.getOrDefault(key, key));
        return l == null ? null : l.phone;
    }

    // ---------------------------------------------------------------- XMPP login

    JsonObject xmppAuth(BackendServer.Req r) {
        String user = r.s("username");
        String phone = user.startsWith("yuanmeng_") ? user.substring(9) : user;
        Login login = null;
        String ended = null;
        for (Login l : logins.values()) {
            if (!l.phone.equals(phone) || !tokenMatches(l, r.s("token"), 0, Cipher.DEFAULT_KEY)) continue;
            if (server.liveSession(l.tmsi)) login = l;
            else ended = server.retiredCode(l.tmsi);
        }
        if (login == null) {
            BackendServer.log("xmpp auth %s refused (%s)", user, ended != null ? "session ended: " + ended : "wrong token");
            return BackendServer.reply(ended != null ? BackendServer.parseInt(ended) : 617, "授权失败");
        }
        String key = BackendServer.randomText(16);
        keys.put(key, login.tmsi);
        BackendServer.log("xmpp auth %s -> session key %s", user, key);
        JsonObject o = BackendServer.reply(200, "成功");
        o.addProperty("key", key);
        return o;
    }

    private boolean tokenMatches(Login l, String token, long ts, String key) {
        for (String[] f : tokenFields(l, ts, key)) {
            if (xmppToken(f, ts).equals(token)) return true;
        }
        return false;
    }

    /** The login's fields with each last answer time it may have seen (or none), the time and the key. */
    private List<String[]> tokenFields(Login l, long ts, String key) {
        List<String> times = new ArrayList<>(answerTimes.getOrDefault(l.phone, new ArrayDeque<>()));
        times.add("");
        List<String[]> candidates = new ArrayList<>();
        for (String lastHttpTime : times) {
            String[] f = java.util.Arrays.copyOf(l.fields, 17);
            f[14] = lastHttpTime;
            f[15] = Long.toString(ts);
            f[16] = key;
            candidates.add(f);
        }
        return candidates;
    }

    /** encryption.c's token(): FNV-1a over each field and '|', the length, the time; 20 bytes. */
    static String xmppToken(String[] fields, long time) {
        int length = 0;
        for (int i = 0; i < fields.length - 1; i++) length += fields[i].length();
        return token(fields, length, time, 20);
    }

    /**
     * The member whose login session makes this token (RegistrationInfo.generateToken: the login's
     * fields, a last answer time, the time and the built-in key, its length in UTF-8 bytes, 16
     * bytes), or null.
     */
    String tokenOwner(String token, long ts) {
        for (Login l : logins.values()) {
            if (!server.liveSession(l.tmsi)) continue;
            for (String[] f : tokenFields(l, ts, Cipher.DEFAULT_KEY)) {
                int length = 0;
                for (String x : f) length += x.getBytes(StandardCharsets.UTF_8).length;
                if (token(f, length, ts, 16).equals(token)) return l.phone;
            }
        }
        return null;
    }

    private static String token(String[] fields, int length, long time, int size) {
        long h = 0xcbf29ce484222325L;
        for (String field : fields) h = fnv(fnv(h, field.getBytes(StandardCharsets.UTF_8)), new byte[]{'|'});
        h = fnv(fnv(h, Integer.toString(length).getBytes(StandardCharsets.US_ASCII)), Long.toString(time).getBytes(StandardCharsets.US_ASCII));
        byte[] out = new byte[size];
        for (int i = 0; i < out.length; i++) {
            h = h * 6364136223846793005L + 1442695040888963407L;
            out[i] = (byte) (h >>> 56);
        }
        return Base64.getEncoder().encodeToString(out);
    }

    private static long fnv(long h, byte[] bytes) {
        for (byte b : bytes) {
            h ^= (b & 0xff);
            h *= 1099511628211L;
        }
        return h;
    }

    // ---------------------------------------------------------------- calls sealed with a session key

    /** A call that needs the sender's XMPP session key and its token; the handler gets the phone. */
    private BackendServer.Endpoint keyed(KeyedHandler h) {
        return new BackendServer.Endpoint(false, false, r -> {
            String tmsi = r.key() == null ? null : keys.get(r.key());
            Login l = tmsi == null ? null : logins.get(tmsi);
            if (l == null || !server.liveSession(tmsi)) {
                return BackendServer.reply(l != null && "671".equals(server.retiredCode(tmsi)) ? 671 : 674, "登录信息已失效，请重新登录！");
            }
            if (!tokenMatches(l, r.s("token"), r.time(), r.key())) return BackendServer.reply(617, "授权失败");
            return h.handle(r, l.phone);
        });
    }

    interface KeyedHandler {
        JsonObject handle(BackendServer.Req r, String phone) throws Exception;
    }

    JsonObject create(BackendServer.Req r, String phone) throws IOException {
        Group g = new Group();
        g.gid = "g" + (nextGroup++) + "_" + BackendServer.randomText(4).toLowerCase();
        g.gname = r.s("gname");
        g.master = phone;
        g.createTime = System.currentTimeMillis();
        g.members.add(phone);
        g.members.addAll(phones(r.json().get("uidList")));
        bridge("room", room("create", g, g.members));
        groups.put(g.gid, g);
        BackendServer.log("group %s '%s' created by %s: %s", g.gid, g.gname, phone, g.members);
        JsonObject o = BackendServer.reply(200, "成功");
        o.add("data", groupJson(g));
        return o;
    }

    private JsonObject members(BackendServer.Req r, String phone, String op) throws IOException {
        Group g = groups.get(r.s("gid"));
        if (g == null || !g.members.contains(phone)) return BackendServer.reply(404, "群组不存在");
        List<String> who = phones(r.json().get("uidList"));
        if (op.equals("remove") && !g.master.equals(phone)) return BackendServer.reply(403, "只有群主可以移除成员");
        if (op.equals("leave") && !who.equals(List.of(phone))) return BackendServer.reply(403, "只能退出自己");
        if (op.equals("join")) g.members.addAll(who);
        else who.forEach(g.members::remove);
        bridge("room", room(op.equals("join") ? "add" : "remove", g, who));
        BackendServer.log("group %s %s %s: %s", g.gid, op, who, g.members);
        JsonObject o = BackendServer.reply(200, "成功");
        o.add("data", groupJson(g));
        return o;
    }

    JsonObject rename(BackendServer.Req r, String phone) throws IOException {
        Group g = groups.get(r.s("gid"));
        if (g == null || !g.members.contains(phone)) return BackendServer.reply(404, "群组不存在");
        g.gname = r.s("gname");
        bridge("room", room("rename", g, List.of()));
        return BackendServer.reply(200, "成功");
    }

    JsonObject dissolve(BackendServer.Req r, String phone) throws IOException {
        for (String gid : strings(r.json().get("gids"))) {
            Group g = groups.get(gid);
            if (g == null) return BackendServer.reply(404, "群组不存在");
            if (!g.master.equals(phone)) return BackendServer.reply(403, "只有群主可以解散群组");
        }
        for (String gid : strings(r.json().get("gids"))) {
            bridge("room", room("destroy", groups.remove(gid), List.of()));
            BackendServer.log("group %s dissolved by %s", gid, phone);
        }
        return BackendServer.reply(200, "成功");
    }

    JsonObject list(BackendServer.Req r, String phone) {
        JsonArray data = new JsonArray();
        for (Group g : groups.values()) if (g.members.contains(phone)) data.add(groupJson(g));
        JsonObject o = BackendServer.reply(200, "成功");
        o.add("data", data);
        return o;
    }

    JsonObject offline(BackendServer.Req r, String phone) throws IOException {
        JsonObject answer = offline(phone, 20);
        JsonObject data = new JsonObject();
        data.addProperty("num", String.valueOf(answer.get("remaining").getAsInt()));
        data.addProperty("delivered", String.valueOf(answer.get("delivered").getAsInt()));
        JsonObject o = BackendServer.reply(200, "成功");
        o.add("data", data);
        return o;
    }

    // ---------------------------------------------------------------- helpers

    /** Prosody's offline call: at most max of the member's waiting chat messages handed over; {delivered, remaining}. */
    static JsonObject offline(String phone, int max) throws IOException {
        JsonObject q = new JsonObject();
        q.addProperty("user", "yuanmeng_" + phone);
        q.addProperty("max", max);
        return bridge("offline", q);
    }

    /** Group members as the app names them (staff numbers or phones), as phones. */
    private List<String> phones(JsonElement uids) {
        List<String> out = new ArrayList<>();
        for (String uid : strings(uids)) {
            BackendServer.Account a = server.account(uid);
            if (a != null && !out.contains(a.phone)) out.add(a.phone);
        }
        return out;
    }

    private static List<String> strings(JsonElement e) {
        List<String> out = new ArrayList<>();
        if (e != null && e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) out.add(x.getAsString());
        return out;
    }

    private static JsonObject room(String op, Group g, java.util.Collection<String> members) {
        JsonObject o = new JsonObject();
        o.addProperty("op", op);
        o.addProperty("gid", g.gid);
        o.addProperty("name", g.gname);
        o.addProperty("owner", g.master);
        o.add("members", BackendServer.GSON.toJsonTree(members));
        return o;
    }

    private static JsonObject groupJson(Group g) {
        JsonObject o = new JsonObject();
        o.addProperty("gid", g.gid);
        o.addProperty("gname", g.gname);
        o.addProperty("master", g.master);
        o.addProperty("createTime", g.createTime);
        o.add("uidList", BackendServer.GSON.toJsonTree(g.members));
        return o;
    }

    /** A call to Prosody's mod_backend_bridge; its JSON answer. */
    private static JsonObject bridge(String call, JsonObject body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(BRIDGE + "/" + call).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.getOutputStream().write(BackendServer.GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
        int status = c.getResponseCode();
        String text = new String((status < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8);
        if (status != 200) throw new IOException("prosody " + call + " -> " + status + " " + text);
        return BackendServer.parseObject(text);
    }
}
