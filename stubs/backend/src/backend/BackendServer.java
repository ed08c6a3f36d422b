/*
 * Stand-in for the app's own backend (which can't be had): a small HTTP server that speaks the
 * app's protocol (api/HttpHelper + api/HttpApi) for login, SMS codes, password reset, logout,
 * member info, organisation structure, agreement signing, spec version and the help page;
 * MoreApi adds the calls of the "more" tab's screens.
 *
 * Protocol as the app sends it: POST body = Cipher.encrypt(json, key, timestamp) where the key is
 * the username (postEncryptedWithFallback) or, once logged in, the tmsi issued at login
 * (postEncrypted; "" -> "KEY_HERE" when not registered); headers uid = Base64(user id or uid),
 * timestamp = the time argument, boryaAuth (not checked). A response is plain JSON
 * {"code","msg","model","responeTime",...}; for the calls whose client decrypts (login,
 * dynamicLogin, smsCode, signAgeeement, getspecVersion) a 200 answer is encrypted with the request's
 * key and timestamp, error answers stay plain (the app only decrypts bodies without "code":).
 *
 * All answers are computed from in-memory state seeded from seed.json. Test hooks (not part of the
 * app's protocol): GET /test/smsCode?phone=..., GET /test/state (with the card orders), POST /test/reset,
 * POST /test/expire?phone=... (its sessions answer 401 from then on).
 *
 * Usage: java -cp backend.jar:gson.jar backend.BackendServer [port=18080] [seed=stubs/backend/seed.json]
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

public final class BackendServer {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final long CODE_TTL_MS = 5 * 60 * 1000;
    static final long SESSION_TTL_MS = 12 * 60 * 60 * 1000;
    static final SecureRandom RANDOM = new SecureRandom();

    // ---- seed / state model (field names = seed.json keys) ----
    static final class Account {
        String phone, staffNo, staffName, gender, post, photoUrl, departmentId, cityCode, credit, role;
        String pwdHash, balancePwdHash, state, tabs, moreFunctions;
        boolean initialPassword, agreementSigned;
        List<String> permissions = new ArrayList<>();
    }

    static final class Dept {
        String departmentId, departmentName, parentDepartmentId;
    }

    static final class Perm {
        String roleId, parentRoleId, authName;
    }

    static final class Seed {
        int minSubversion;
        JsonObject specVersion = new JsonObject();
        List<Dept> departments = new ArrayList<>();
        List<Perm> permissions = new ArrayList<>();
        List<Account> accounts = new ArrayList<>();
    }

    record SmsCode(String code, int type, long expires) {
    }

    record Session(String phone, String tmsi, String uuid, long since) {
    }

    /** A decoded request: key/time used by the client, the JSON body and the session (if any). */
    record Req(String path, String key, long time, JsonObject json, Session session, String retiredCode) {
        String s(String name) {
            JsonElement e = json.get(name);
            return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
        }
    }

    /** One API call: whether the client decrypts the answer, whether it needs a logged-in session. */
    record Endpoint(boolean encryptedReply, boolean needsSession, Handler handler) {
    }

    interface Handler {
        JsonObject handle(Req r) throws Exception;
    }

    /** A page or file the server answers GET with. */
    interface Page {
        void serve(HttpExchange ex) throws IOException;
    }

    final Path seedPath;
    private Seed seed;
    final Map<String, Account> byPhone = new LinkedHashMap<>();
    final Map<String, SmsCode> codes = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();   // tmsi -> session
    private final Map<String, String[]> retired = new HashMap<>();   // tmsi -> {phone, code 671/674}
    final Map<String, Endpoint> endpoints = new LinkedHashMap<>();
    /** GET path (or path prefix ending in "/") -> page. */
    final Map<String, Page> pages = new LinkedHashMap<>();
    /** POST path -> handler of a body that is no sealed JSON (multipart uploads). */
    final Map<String, Page> uploads = new LinkedHashMap<>();
    /** The Host header of the request being answered: this server as the app reaches it. */
    String requestHost;
    private final MoreApi more;
    private final CardApi card = new CardApi();
    private final MoneyApi money = new MoneyApi(this);
    private final ChatApi chat;
    private final LogApi logs;
    private final MsgApi msg;

    BackendServer(Path seedPath) throws IOException {
        this.seedPath = seedPath;
        reset();
        endpoints.put("/ems/c/member/login", new Endpoint(true, false, this::login));
        endpoints.put("/ems/c/member/dynamicLogin", new Endpoint(true, false, this::dynamicLogin));
        endpoints.put("/ems/c/member/smsCode", new Endpoint(true, false, this::smsCode));
        endpoints.put("/ems/c/member/forgetPwd", new Endpoint(false, false, this::forgetPwd));
        endpoints.put("/ems/c/member/logout", new Endpoint(false, false, this::logout));
        endpoints.put("/ems/c/member/get", new Endpoint(false, true, this::memberGet));
        endpoints.put("/ems/c/member/structure", new Endpoint(false, true, this::structure));
        endpoints.put("/ems/c/member/signAgeeement", new Endpoint(true, true, this::signAgreement));
        endpoints.put("/ems/c/member/getspecVersion", new Endpoint(true, true, this::specVersion));
        money.register(endpoints);
        card.register(endpoints);
        more = new MoreApi(this);
        chat = new ChatApi(this, endpoints);
        logs = new LogApi(this);
        msg = new MsgApi(this, endpoints);
        msg.reset(parseObject(Files.readString(seedPath, StandardCharsets.UTF_8)));
    }

    synchronized void reset() throws IOException {
        seed = GSON.fromJson(Files.readString(seedPath, StandardCharsets.UTF_8), Seed.class);
        byPhone.clear();
        codes.clear();
        sessions.clear();
        retired.clear();
        if (chat != null) chat.reset();
        for (Account a : seed.accounts) {
            for (var f : Account.class.getDeclaredFields()) {   // no nulls in answers
                try {
                    if (f.getType() == String.class && f.get(a) == null) f.set(a, "");
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
            a.pwdHash = a.pwdHash.toUpperCase();
            byPhone.put(a.phone, a);
        }
        money.reset(seedPath);
        card.reset(seedPath);
        if (more != null) more.reset();
        if (logs != null) logs.reset();
        if (msg != null) msg.reset(parseObject(Files.readString(seedPath, StandardCharsets.UTF_8)));
        log("seeded %d accounts, %d departments from %s", byPhone.size(), seed.departments.size(), seedPath);
    }

    // ---------------------------------------------------------------- API calls

    JsonObject login(Req r) {
        Account a = byPhone.get(r.s("username"));
        if (a == null) return reply(907, "该手机号码未注册");
        if (seed.minSubversion > 0 && parseInt(r.s("subversion")) < seed.minSubversion)
            return reply(601, "版本过低，请升级到最新版本");
        if ("2".equals(a.state)) return reply(904, "您的用户资料正在审核中，审核通过之后才可以登录");
        if (!a.pwdHash.equalsIgnoreCase(r.s("pwd"))) return reply(614, "密码错误，请重新输入");
        if (a.initialPassword) return reply(906, "为了您的账户安全，初始密码不允许登录，请重置密码");
        return loginSuccess(a, r);
    }

    JsonObject dynamicLogin(Req r) {
        Account a = byPhone.get(r.s("username"));
        if (a == null) return reply(907, "该手机号码未注册");
        if ("2".equals(a.state)) return reply(904, "您的用户资料正在审核中，审核通过之后才可以登录");
        if (!takeCode(a.phone, 1, r.s("authCode"))) return reply(608, "验证码错误或已失效");
        return loginSuccess(a, r);
    }

    /** Issues a tmsi (the key of every later call); the old session of this phone gets 671. */
    private JsonObject loginSuccess(Account a, Req r) {
        endSessions(a.phone, "671");
        String tmsi = String.valueOf(100_000_000_000L + (RANDOM.nextLong() >>> 1) % 900_000_000_000L);
        sessions.put(tmsi, new Session(a.phone, tmsi, r.s("uuid"), System.currentTimeMillis()));
        chat.loggedIn(tmsi, a, r);
        JsonObject inner = new JsonObject();   // LoginActivity decrypts b with the last 8 chars of a, time 0
        inner.addProperty("tmsi", tmsi);
        inner.addProperty("departmentId", a.departmentId);
        inner.addProperty("isSignAgreement", a.agreementSigned ? "1" : "0");
        inner.addProperty("state", a.state);
        inner.addProperty("cityCode", a.cityCode);
        String aText = randomText(16);
        JsonObject o = reply(200, "登录成功");
        o.addProperty("state", a.state);
        o.addProperty("cityCode", a.cityCode);
        o.addProperty("a", aText);
        o.addProperty("b", Cipher.encrypt(GSON.toJson(inner), aText.substring(aText.length() - 8), 0));
        o.add("specVersion", seed.specVersion.deepCopy());
        log("login %s (%s) -> tmsi %s, agreement %s", a.phone, r.path, tmsi, a.agreementSigned);
        return o;
    }

    JsonObject smsCode(Req r) {
        Account a = byPhone.get(r.s("username"));
        if (a == null) return reply(907, "手机号码不存在，请重新输入");
        if ("2".equals(a.state)) return reply(904, "您的用户资料正在审核中，审核通过之后才可以获取验证码");
        int type = parseInt(r.s("type"));
        if (type != 1 && type != 2) return reply(607, "参数错误");
        String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        codes.put(a.phone, new SmsCode(code, type, System.currentTimeMillis() + CODE_TTL_MS));
        // The code is only written to the console log and held in codes, where takeCode and
        // /test/smsCode read it. No text message goes to the phone, yet the reply tells the app
        // that the code was sent.
        log("SMS code for %s (type %d = %s): %s", a.phone, type, type == 1 ? "login" : "reset", code);
        return reply(200, "验证码已发送");
    }

    JsonObject forgetPwd(Req r) {
        Account a = byPhone.get(r.s("username"));
        if (a == null) return reply(907, "手机号码不存在，请重新输入");
        String pwd = r.s("newPwd");
        if (!pwd.matches("[0-9a-fA-F]{32}")) return reply(607, "参数错误");
        if (!takeCode(a.phone, 2, r.s("authCode"))) return reply(608, "验证码错误或已失效");
        if ("1".equals(r.s("passwordType"))) {
            a.balancePwdHash = pwd.toUpperCase();
            log("settlement password of %s reset", a.phone);
            return reply(200, "重置结算密码成功");
        }
        a.pwdHash = pwd.toUpperCase();
        a.initialPassword = false;
        endSessions(a.phone, "674");
        log("login password of %s reset", a.phone);
        return reply(200, "重置登录密码成功");
    }

    JsonObject logout(Req r) {
        if (r.session != null) {
            endSessions(r.session.phone, "674");
            log("logout %s", r.session.phone);
        }
        return reply(200, "退出成功");
    }

    JsonObject memberGet(Req r) {
        String who = r.s("username");
        Account a = byPhone.get(who);
        if (a == null) a = seed.accounts.stream().filter(x -> x.staffNo.equals(who)).findFirst().orElse(null);
        if (a == null) return reply(612, "用户不存在");
        JsonObject staff = staffJson(a);
        staff.addProperty("departmentId", a.departmentId);
        staff.addProperty("credit", a.credit);
        JsonObject o = reply(200, "成功");
        o.add("staff", staff);
        return o;
    }

    /** As tools/ContactsJsonParser reads it; 304 when the client already holds this sign. */
    JsonObject structure(Req r) throws Exception {
        Account me = byPhone.get(r.session.phone);
        Dept cur = dept(me.departmentId);
        Dept sup = cur == null ? null : dept(cur.parentDepartmentId);
        List<Dept> subs = new ArrayList<>();
        for (Dept d : seed.departments) if (cur != null && cur.departmentId.equals(d.parentDepartmentId)) subs.add(d);

        JsonObject structure = new JsonObject(), business = new JsonObject();
        if (sup != null) {
            structure.add("superDepList", depWithStaff(sup));
            business.add("superDepList", depJson(sup));
        }
        if (cur != null) {
            structure.add("currentDepList", depWithStaff(cur));
            business.add("currentDepList", depJson(cur));
        }
        JsonArray subList = new JsonArray(), subBusiness = new JsonArray();
        for (Dept d : subs) {
            subList.add(depWithStaff(d));
            subBusiness.add(depJson(d));
        }
        structure.add("subordinateDepList", subList);
        business.add("subordinateDepList", subBusiness);

        JsonArray perms = new JsonArray();
        for (Perm p : seed.permissions) if (me.permissions.contains(p.roleId)) perms.add(GSON.toJsonTree(p));
        for (Perm p : money.roles(me.phone)) perms.add(GSON.toJsonTree(p));
        JsonArray contacts = msg.contacts(me.phone);

        JsonObject data = new JsonObject();
        data.addProperty("role", me.role);
        data.add("structure", structure);
        data.add("permission", perms);
        data.add("contacts", contacts);
        data.addProperty("tabs", me.tabs);
        data.addProperty("moreFunctions", me.moreFunctions);
        data.add("business_structure", business);
        String sign = hash(GSON.toJson(data));
        if (sign.equals(r.s("sign"))) return reply(304, "数据无更改");
        data.addProperty("sign", sign);
        data.addProperty("flag", money.userType(me.phone));
        JsonObject o = reply(200, "成功");
        o.add("data", data);
        return o;
    }

    JsonObject signAgreement(Req r) {
        Account a = byPhone.get(r.session.phone);
        a.agreementSigned = true;
        log("agreement signed by %s", a.phone);
        return reply(200, "协议签署成功");
    }

    JsonObject specVersion(Req r) {
        JsonObject o = reply(200, "成功");
        o.add("data", seed.specVersion.deepCopy());
        return o;
    }

    // ---------------------------------------------------------------- helpers

    static JsonObject reply(int code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        o.addProperty("model", 0);
        o.addProperty("responeTime", String.valueOf(System.currentTimeMillis()));
        return o;
    }

    boolean takeCode(String phone, int type, String code) {
        SmsCode c = codes.get(phone);
        if (c == null || c.type != type || !c.code.equals(code) || c.expires < System.currentTimeMillis()) return false;
        codes.remove(phone);
        return true;
    }

    boolean hasSession(String phone) {
        return sessions.values().stream().anyMatch(s -> s.phone.equals(phone));
    }

    void endSessions(String phone, String code) {
        sessions.values().removeIf(s -> {
            if (!s.phone.equals(phone)) return false;
            retired.put(s.tmsi, new String[]{phone, code});
            return true;
        });
    }

    boolean liveSession(String tmsi) {
        return sessions.containsKey(tmsi);
    }

    /** 671 (login elsewhere) or 674 (logout) when the session was ended, else null. */
    String retiredCode(String tmsi) {
        String[] r = retired.get(tmsi);
        return r == null ? null : r[1];
    }

    /** The account with this phone or staff number. */
    Account account(String uid) {
        Account a = byPhone.get(uid);
        return a != null ? a : seed.accounts.stream().filter(x -> x.staffNo.equals(uid)).findFirst().orElse(null);
    }

    List<Dept> departments() {
        return seed.departments;
    }

    Dept dept(String id) {
        for (Dept d : seed.departments) if (d.departmentId.equals(id)) return d;
        return null;
    }

    private JsonObject depJson(Dept d) {
        Dept p = dept(d.parentDepartmentId);
        JsonObject o = new JsonObject();
        o.addProperty("departmentId", d.departmentId);
        o.addProperty("departmentName", d.departmentName);
        o.addProperty("parentDepartmentId", d.parentDepartmentId);
        o.addProperty("parentDepartmentName", p == null ? "" : p.departmentName);
        return o;
    }

    private JsonObject depWithStaff(Dept d) {
        JsonArray staff = new JsonArray();
        for (Account a : seed.accounts) if (a.departmentId.equals(d.departmentId)) staff.add(staffJson(a));
        JsonObject o = new JsonObject();
        o.add("dep", depJson(d));
        o.add("staffList", staff);
        return o;
    }

    /** Whether the member (phone) has a live session. */
    boolean loggedIn(String phone) {
        return sessions.values().stream().anyMatch(x -> x.phone.equals(phone));
    }

    /** The members of a department and of the departments under it. */
    List<Account> departmentMembers(String departmentId) {
        Set<String> deps = new LinkedHashSet<>(List.of(departmentId));
        for (boolean grew = true; grew; ) {
            grew = false;
            for (Dept d : seed.departments) if (deps.contains(d.parentDepartmentId)) grew |= deps.add(d.departmentId);
        }
        List<Account> out = new ArrayList<>();
        for (Account a : seed.accounts) if (deps.contains(a.departmentId)) out.add(a);
        return out;
    }

    /** Notes an answer the member (phone) got by a route other than api(): a 200's time may make its next token. */
    void answered(String phone, JsonObject out) {
        chat.answered(phone, out);
    }

    /** The member whose session makes this token at this time (see ChatApi.tokenOwner), or null. */
    String tokenOwner(String token, long time) {
        return chat.tokenOwner(token, time);
    }

    JsonObject staffJson(Account a) {
        Dept d = dept(a.departmentId);
        JsonObject o = new JsonObject();
        o.addProperty("staffNo", a.staffNo);
        o.addProperty("staffName", a.staffName);
        o.addProperty("gender", a.gender);
        o.addProperty("phoneNumber", a.phone);
        o.addProperty("photoUrl", a.photoUrl);
        o.addProperty("post", a.post);
        o.addProperty("departmentName", d == null ? "" : d.departmentName);
        return o;
    }

    static String hash(String s) throws Exception {
        byte[] h = MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8));
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 8; i++) b.append(String.format("%02x", h[i]));
        return b.toString();
    }

    static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static String randomText(int n) {
        String abc = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(abc.charAt(RANDOM.nextInt(abc.length())));
        return b.toString();
    }

    static void log(String fmt, Object... args) {
        System.out.println(LocalTime.now().withNano(0) + " " + String.format(fmt, args));
        System.out.flush();
    }

    // ---------------------------------------------------------------- HTTP plumbing

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        try {
            synchronized (this) {
                if (method.equals("GET") && path.equals("/omc/info/help.html")) {
                    send(ex, 200, "text/html; charset=UTF-8", helpPage());
                } else if (method.equals("GET") && money.page(ex, path)) {
                    log("GET %s", path);
                } else if (method.equals("GET") && card.hasPage(path)) {
                    send(ex, 200, "text/html; charset=UTF-8", card.page(path, query(ex.getRequestURI().getRawQuery())));
                } else if (method.equals("GET") && page(path) != null) {
                    requestHost = ex.getRequestHeaders().getFirst("Host");
                    page(path).serve(ex);
                } else if (path.startsWith("/test/msg/")) {
                    requestHost = ex.getRequestHeaders().getFirst("Host");
                    send(ex, 200, "application/json; charset=UTF-8", GSON.toJson(msg.testHook(path,
                            parseObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)))));
                } else if (msg.handles(method, path)) {
                    requestHost = ex.getRequestHeaders().getFirst("Host");
                    msg.handle(ex, method, path);
                } else if (path.startsWith("/test/")) {
                    testHook(ex, method, path);
                } else if (method.equals("POST") && uploads.containsKey(path)) {
                    uploads.get(path).serve(ex);
                } else if (method.equals("POST") && endpoints.containsKey(path)) {
                    api(ex, path, endpoints.get(path));
                } else {
                    log("%s %s -> 404 (not implemented by the stand-in)", method, path);
                    send(ex, 404, "application/json; charset=UTF-8", GSON.toJson(reply(404, "接口未实现")));
                }
            }
        } catch (Exception e) {
            log("%s %s -> 500 %s", method, path, e);
            e.printStackTrace(System.out);
            send(ex, 500, "application/json; charset=UTF-8", GSON.toJson(reply(600, "服务器异常")));
        }
    }

    private Page page(String path) {
        for (Map.Entry<String, Page> e : pages.entrySet()) {
            if (path.equals(e.getKey()) || (e.getKey().endsWith("/") && path.startsWith(e.getKey()))) return e.getValue();
        }
        return null;
    }

    private void api(HttpExchange ex, String path, Endpoint ep) throws Exception {
        requestHost = ex.getRequestHeaders().getFirst("Host");
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        String uid = decodeUid(ex.getRequestHeaders().getFirst("uid"));
        long time = Cipher.time(ex.getRequestHeaders().getFirst("timestamp"));
        Req r = decode(path, body, uid, time);
        JsonObject out;
        if (r == null) {
            out = reply(617, "授权失败：请求无法解密");
        } else if (ep.needsSession && r.session == null) {
            out = "671".equals(r.retiredCode) ? reply(671, "您的帐号在别处登录，请重新登录！")
                    : reply(674, "登录信息已失效，请重新登录！");
        } else if (ep.needsSession && System.currentTimeMillis() - r.session.since > SESSION_TTL_MS) {
            out = reply(401, "登录已过期");   // the app logs in again with its stored password (ReLoginTask)
        } else if (ep.needsSession && (r.s("token").isEmpty() || r.s("token").equals("error"))) {
            out = reply(617, "授权失败");
        } else {
            out = ep.handler.handle(r);
        }
        if (r != null) chat.answered(r.session != null ? r.session.phone : byPhone.containsKey(r.key) ? r.key : chat.phoneOf(r.key), out);
        int code = out.get("code").getAsInt();
        String json = GSON.toJson(out);
        boolean encrypt = ep.encryptedReply && code == 200 && r != null;
        log("POST %s uid=%s key=%s -> %d%s %s", path, uid, r == null ? "?" : r.key,
                code, encrypt ? " (encrypted)" : "", json.length() > 300 ? json.substring(0, 300) + "..." : json);
        send(ex, 200, encrypt ? "text/plain; charset=UTF-8" : "application/json; charset=UTF-8",
                encrypt ? Cipher.encrypt(json, r.key, r.time) : json);
    }

    /** Finds the key the client used: its session tmsi, the uid itself, the default key, any other. */
    private Req decode(String path, String body, String uid, long time) {
        if (body.startsWith("{")) return withSession(path, null, time, parseObject(body));   // sent unencrypted
        Set<String> keys = new LinkedHashSet<>();
        for (Session s : sessions.values()) if (s.phone.equals(uid)) keys.add(s.tmsi);
        if (uid != null && !uid.isEmpty()) keys.add(uid);
        keys.add(Cipher.DEFAULT_KEY);
        keys.addAll(sessions.keySet());
        keys.addAll(retired.keySet());
        keys.addAll(byPhone.keySet());
        keys.addAll(chat.keys());
        for (String k : keys) {
            String plain = Cipher.decrypt(body, k, time);
            JsonObject json = plain == null ? null : parseObject(plain);
            if (json != null) return withSession(path, k, time, json);
        }
        log("POST %s uid=%s time=%d: body does not decrypt with any known key", path, uid, time);
        return null;
    }

    private Req withSession(String path, String key, long time, JsonObject json) {
        String[] gone = key == null ? null : retired.get(key);
        return new Req(path, key, time, json, key == null ? null : sessions.get(key), gone == null ? null : gone[1]);
    }

    static JsonObject parseObject(String s) {
        try {
            JsonElement e = JsonParser.parseString(s);
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    static String decodeUid(String header) {
        if (header == null) return null;
        try {
            return new String(Base64.getMimeDecoder().decode(header.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private void testHook(HttpExchange ex, String method, String path) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        JsonObject o = new JsonObject();
        int status = 200;
        if (path.equals("/test/smsCode")) {
            SmsCode c = codes.get(q.getOrDefault("phone", ""));
            if (c == null) {
                status = 404;
                o.addProperty("error", "no code issued for this phone");
            } else {
                o.addProperty("phone", q.get("phone"));
                o.addProperty("code", c.code);
                o.addProperty("type", c.type);
                o.addProperty("expires", c.expires);
            }
        } else if (path.equals("/test/state")) {
            o.add("accounts", GSON.toJsonTree(seed.accounts));
            o.add("sessions", GSON.toJsonTree(sessions.values()));
            o.add("smsCodes", GSON.toJsonTree(codes));
            o.add("orders", GSON.toJsonTree(card.orders.values()));
        } else if (path.equals("/test/expire") && method.equals("POST")) {   // ages the phone's sessions
            sessions.replaceAll((k, v) -> v.phone.equals(q.get("phone")) ? new Session(v.phone, k, v.uuid, 0) : v);
        } else if (path.equals("/test/reset") && method.equals("POST")) {
            reset();
            o.addProperty("reset", true);
        } else {
            status = 404;
            o.addProperty("error", "unknown test hook");
        }
        send(ex, status, "application/json; charset=UTF-8", GSON.toJson(o));
    }

    static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    /** HelpActivity loads this page and then calls javascript:action(); resetToken(...) may follow. */
    private String helpPage() {
        String brand = seed.specVersion.has("buddyName") ? seed.specVersion.get("buddyName").getAsString() : "";
        return """
                <!DOCTYPE html>
                <html lang="zh-CN"><head><meta charset="UTF-8">
                <meta name="viewport" content="width=device-width,initial-scale=1">
                <title>帮助中心</title>
                <style>body{font-family:sans-serif;margin:16px;color:#333}h2{font-size:18px}h3{font-size:15px;margin:14px 0 4px}p{margin:0 0 8px;font-size:14px}</style>
                </head><body>
                <h2>帮助中心 %s</h2>
                <h3>如何登录？</h3><p>使用手机号码和登录密码登录，或选择“验证码登录”获取短信验证码后登录。</p>
                <h3>忘记密码怎么办？</h3><p>在登录页点击“忘记密码”，输入手机号码获取验证码，设置新密码即可。</p>
                <h3>提示“初始密码不允许登录”？</h3><p>首次登录须先重置登录密码。</p>
                <h3>提示“资料正在审核中”？</h3><p>帐号资料审核通过后才能登录和获取验证码。</p>
                <p>客服电话：<a href="tel:5550100">5550100</a></p>
                <p id="token" style="display:none"></p>
                <script>
                function action(){ }
                function resetToken(sign, timeStamp, usid){ document.getElementById('token').textContent = timeStamp; }
                </script>
                </body></html>
                """.formatted(brand);
    }

    static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        Path seed = Path.of(args.length > 1 ? args[1] : "stubs/backend/seed.json");
        BackendServer backend = new BackendServer(seed);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", backend::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        log("backend stand-in listening on http://127.0.0.1:%d (%d endpoints)", port, backend.endpoints.size());
    }
}
