/*
 * Stand-in for the app's own backend (which can't be had): the calls of the "more" tab and the
 * screens it opens, working on state seeded from seed.json's keys "clientPackage", "versionDocs",
 * "credits" and "adviceTopics":
 *   POST /ems/c/member/resetPwd, /ems/c/member/setPwd   change / set the login or settlement password
 *   POST /ems/c/member/logout                           (wraps the server's logout) also ends the PC login
 *   POST /omc/c/clientPackage/get                       the newest client package and the server list
 *   GET  /omc/apk/solronix_meng_<version>.apk           that package: apkSize bytes made here
 *   GET  /omc/versionDoc/android-v<version>.html, /omc/versionDoc/all_android.html   version notes
 *   GET  /eas/advice.html, POST /eas/c/advice/add       the feedback page and what it submits
 *   GET  /ems/pc/qrcode                                 the web version's login page asks for a QR code
 *   POST /ems/c/qrcode/scanns, login, kick, queryStatus PC login by scanning that code
 *   POST /eas/c/credit/get, /eas/c/credit/detailList   points and their records (type, paging)
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class MoreApi {
    /** A PC login: the code its page shows, who scanned it, and its state. */
    static final class PcLogin {
        final String uuid, qrcodeData;
        String phone = "";
        String status = "10";   // 10 waiting for a scan, 20 scanned, 30 logged in, 40 logged out

        PcLogin(String uuid) {
            this.uuid = uuid;
            this.qrcodeData = "solronix-pc-login:" + uuid;
        }
    }

    private final BackendServer server;
    private JsonObject seed;
    private final Map<String, PcLogin> pcLogins = new LinkedHashMap<>();   // uuid -> login
    private final List<JsonObject> advices = new ArrayList<>();

    MoreApi(BackendServer server) throws IOException {
        this.server = server;
        reset();
        Map<String, BackendServer.Endpoint> api = server.endpoints;
        api.put("/ems/c/member/resetPwd", new BackendServer.Endpoint(false, true, this::resetPwd));
        api.put("/ems/c/member/setPwd", new BackendServer.Endpoint(false, true, this::setPwd));
        BackendServer.Handler logout = api.get("/ems/c/member/logout").handler();
        api.put("/ems/c/member/logout", new BackendServer.Endpoint(false, false, r -> {
            if (r.session() != null) endPcLogins(r.session().phone());
            return logout.handle(r);
        }));
        api.put("/omc/c/clientPackage/get", new BackendServer.Endpoint(false, false, this::clientPackage));
        api.put("/eas/c/advice/add", new BackendServer.Endpoint(false, false, this::addAdvice));
        api.put("/ems/c/qrcode/scanns", new BackendServer.Endpoint(false, true, this::scan));
        api.put("/ems/c/qrcode/login", new BackendServer.Endpoint(false, true, this::pcLogin));
        api.put("/ems/c/qrcode/kick", new BackendServer.Endpoint(false, true, this::pcKick));
        api.put("/ems/c/qrcode/queryStatus", new BackendServer.Endpoint(false, true, this::pcStatus));
        api.put("/eas/c/credit/get", new BackendServer.Endpoint(true, true, this::credit));
        api.put("/eas/c/credit/detailList", new BackendServer.Endpoint(true, true, this::creditDetail));
        server.pages.put("/omc/apk/", this::apk);
        server.pages.put("/omc/versionDoc/", this::versionDoc);
        server.pages.put("/eas/advice.html", ex -> BackendServer.send(ex, 200, "text/html; charset=UTF-8", advicePage()));
        server.pages.put("/ems/pc/qrcode", this::newQrcode);
    }

    void reset() throws IOException {
        JsonObject all = BackendServer.parseObject(Files.readString(server.seedPath, StandardCharsets.UTF_8));
        seed = new JsonObject();
        for (String key : new String[]{"clientPackage", "versionDocs", "credits", "adviceTopics"}) seed.add(key, all.get(key));
        pcLogins.clear();
        advices.clear();
    }

    // ---------------------------------------------------------------- passwords

    /** passwordType "1" changes the settlement password, anything else the login password. */
    JsonObject resetPwd(BackendServer.Req r) {
        BackendServer.Account a = server.byPhone.get(r.session().phone());
        String newPwd = r.s("newPwd");
        if (!newPwd.matches("[0-9a-fA-F]{32}")) return BackendServer.reply(607, "参数错误");
        boolean settlement = "1".equals(r.s("passwordType"));
        String current = settlement ? a.balancePwdHash : a.pwdHash;
        if (!current.equalsIgnoreCase(r.s("oldPwd"))) {
            return BackendServer.reply(614, settlement ? "原结算密码错误，请重新输入" : "原登录密码错误，请重新输入");
        }
        if (settlement) {
            a.balancePwdHash = newPwd.toUpperCase();
            BackendServer.log("settlement password of %s changed", a.phone);
            return BackendServer.reply(200, "结算密码修改成功");
        }
        a.pwdHash = newPwd.toUpperCase();
        server.endSessions(a.phone, "674");
        BackendServer.log("login password of %s changed", a.phone);
        return BackendServer.reply(200, "登录密码修改成功");
    }

    JsonObject setPwd(BackendServer.Req r) {
        BackendServer.Account a = server.byPhone.get(r.session().phone());
        String newPwd = r.s("newPwd");
        if (!newPwd.matches("[0-9a-fA-F]{32}")) return BackendServer.reply(607, "参数错误");
        if (!newPwd.equalsIgnoreCase(r.s("confirm"))) return BackendServer.reply(607, "两次输入的密码不一致");
        a.pwdHash = newPwd.toUpperCase();
        a.initialPassword = false;
        server.endSessions(a.phone, "674");
        BackendServer.log("login password of %s set", a.phone);
        return BackendServer.reply(200, "设置登录密码成功");
    }

    // ---------------------------------------------------------------- updates and pages

    /** The package this server offers, its download address on the host the app reached. */
    JsonObject clientPackage(BackendServer.Req r) {
        JsonObject pkg = seed.getAsJsonObject("clientPackage").deepCopy();
        String version = pkg.get("showVersion").getAsString();
        pkg.addProperty("fileSize", String.valueOf(pkg.remove("apkSize").getAsInt()));
        pkg.addProperty("filepath", "http://" + server.requestHost + "/omc/apk/solronix_meng_" + version + ".apk");
        String[] hostPort = server.requestHost.split(":");
        JsonArray servers = new JsonArray();
        String[] names = {"api", "socket", "push", "file", "im", "upload", "stat", "log", "voice"};
        for (int i = 0; i < names.length; i++) {
            JsonObject s = new JsonObject();
            s.addProperty("name", names[i]);
            s.addProperty("domain", "");
            s.addProperty("ip", hostPort[0]);
            s.addProperty("port1", hostPort.length > 1 ? hostPort[1] : "80");
            s.addProperty("type", String.valueOf(i + 1));
            servers.add(s);
        }
        JsonObject o = BackendServer.reply(200, "成功");
        o.addProperty("serverTime", String.valueOf(System.currentTimeMillis()));
        o.addProperty("serverListTime", pkg.get("pubDate").getAsString());
        o.add("serverList", servers);
        o.add("packageInfo", pkg);
        return o;
    }

    /** The offered package's file: apkSize bytes of a fixed pattern; other versions are not here. */
    void apk(HttpExchange ex) throws IOException {
        JsonObject pkg = seed.getAsJsonObject("clientPackage");
        String name = "/omc/apk/solronix_meng_" + pkg.get("showVersion").getAsString() + ".apk";
        if (!ex.getRequestURI().getPath().equals(name)) {
            BackendServer.send(ex, 404, "text/plain; charset=UTF-8", "no such package");
            return;
        }
        byte[] bytes = new byte[pkg.get("apkSize").getAsInt()];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 31 + 7);
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
        BackendServer.log("GET %s -> %d bytes", name, bytes.length);
    }

    /** android-v<version>.html: that version's notes; all_android.html: every version's, newest first. */
    void versionDoc(HttpExchange ex) throws IOException {
        String file = ex.getRequestURI().getPath().substring("/omc/versionDoc/".length());
        JsonObject docs = seed.getAsJsonObject("versionDocs");
        StringBuilder body = new StringBuilder();
        if (file.equals("all_android.html")) {
            List<String> versions = new ArrayList<>(docs.keySet());
            for (int i = versions.size() - 1; i >= 0; i--) body.append(versionSection(versions.get(i), docs));
        } else if (file.startsWith("android-v") && file.endsWith(".html")
                && docs.has(file.substring("android-v".length(), file.length() - ".html".length()))) {
            body.append(versionSection(file.substring("android-v".length(), file.length() - ".html".length()), docs));
        } else {
            BackendServer.send(ex, 404, "text/html; charset=UTF-8", page("未找到", "<p>没有这个版本的介绍。</p>"));
            return;
        }
        BackendServer.send(ex, 200, "text/html; charset=UTF-8", page("版本介绍", body.toString())
                .replace("</body>", "<script>function action(type){ } function historyBack(){ history.back(); }</script></body>"));
    }

    private static String versionSection(String version, JsonObject docs) {
        StringBuilder b = new StringBuilder("<h3>V" + version + "</h3><ul>");
        for (JsonElement item : docs.getAsJsonArray(version)) b.append("<li>").append(item.getAsString()).append("</li>");
        return b.append("</ul>").toString();
    }

    /**
     * The feedback form. It asks the app for a token (Android.resetToken(), answered by calling
     * resetToken(token, time, uid)), posts the text to /eas/c/advice/add and shows the answer
     * through Android.showMsg(code, msg).
     */
    private String advicePage() {
        StringBuilder topics = new StringBuilder();
        for (JsonElement t : seed.getAsJsonArray("adviceTopics")) {
            topics.append("<option>").append(t.getAsString()).append("</option>");
        }
        return page("意见反馈", """
                <select id="topic">%s</select>
                <textarea id="content" rows="6" style="width:100%%" placeholder="请输入您的意见或建议"></textarea>
                <button onclick="Android.resetToken()">提交</button>
                <script>
                function action(){ }
                function resetToken(token, time, uid){
                  var x = new XMLHttpRequest();
                  x.open('POST', '/eas/c/advice/add');
                  x.onload = function(){ var o = JSON.parse(x.responseText); Android.showMsg(o.code, o.msg); };
                  x.send(JSON.stringify({token: token, timestamp: time, uid: uid,
                    topic: document.getElementById('topic').value, content: document.getElementById('content').value}));
                }
                </script>""".formatted(topics));
    }

    /** From the feedback page: the uid (Base64 phone) must have a session, the text must not be empty. */
    JsonObject addAdvice(BackendServer.Req r) {
        String phone = BackendServer.decodeUid(r.s("uid"));
        if (phone == null || !server.hasSession(phone) || r.s("token").isEmpty()) {
            return BackendServer.reply(674, "登录信息已失效，请重新登录！");
        }
        if (r.s("content").trim().isEmpty()) return BackendServer.reply(607, "请输入您的意见或建议");
        JsonObject advice = new JsonObject();
        advice.addProperty("phone", phone);
        advice.addProperty("topic", r.s("topic"));
        advice.addProperty("content", r.s("content").trim());
        advices.add(advice);
        BackendServer.log("advice %d from %s: %s", advices.size(), phone, r.s("content"));
        JsonObject o = BackendServer.reply(200, "提交成功，感谢您的反馈！");
        o.addProperty("adviceCount", advices.size());
        return o;
    }

    private static String page(String title, String body) {
        return """
                <!DOCTYPE html>
                <html lang="zh-CN"><head><meta charset="UTF-8">
                <meta name="viewport" content="width=device-width,initial-scale=1">
                <title>%s</title></head><body>
                <h2>%s</h2>
                %s
                </body></html>
                """.formatted(title, title, body);
    }

    // ---------------------------------------------------------------- PC login by QR code

    /** The web version's login page: a new code to show, {"uuid","qrcodeData"}. */
    void newQrcode(HttpExchange ex) throws IOException {
        PcLogin login = new PcLogin(UUID.randomUUID().toString().replace("-", ""));
        pcLogins.put(login.uuid, login);
        JsonObject o = new JsonObject();
        o.addProperty("uuid", login.uuid);
        o.addProperty("qrcodeData", login.qrcodeData);
        BackendServer.send(ex, 200, "application/json; charset=UTF-8", BackendServer.GSON.toJson(o));
    }

    /** A code the server handed out and nobody scanned yet; anything else gets 100500. */
    JsonObject scan(BackendServer.Req r) {
        for (PcLogin login : pcLogins.values()) {
            if (login.qrcodeData.equals(r.s("qrcodeData")) && login.status.equals("10")) {
                login.phone = r.session().phone();
                login.status = "20";
                JsonObject data = new JsonObject();
                data.addProperty("uuid", login.uuid);
                JsonObject o = BackendServer.reply(200, "扫码成功");
                o.add("data", data);
                return o;
            }
        }
        return BackendServer.reply(100500, "二维码无效或已过期");
    }

    /** Confirms the login that this member scanned. */
    JsonObject pcLogin(BackendServer.Req r) {
        PcLogin login = pcLogins.get(r.s("uuid"));
        if (login == null || !login.status.equals("20") || !login.phone.equals(r.session().phone())) {
            return BackendServer.reply(100500, "二维码已失效，请重新扫码");
        }
        login.status = "30";
        BackendServer.log("PC login %s by %s", login.uuid, login.phone);
        return BackendServer.reply(200, "网页版登录成功");
    }

    JsonObject pcKick(BackendServer.Req r) {
        PcLogin login = pcLogins.get(r.s("uuid"));
        if (login == null || !login.status.equals("30") || !login.phone.equals(r.session().phone())) {
            return BackendServer.reply(612, "网页版未登录");
        }
        login.status = "40";
        BackendServer.log("PC login %s ended by %s", login.uuid, login.phone);
        return BackendServer.reply(200, "已退出网页版");
    }

    /** data.status of the member's PC login under this uuid: "30" while logged in. */
    JsonObject pcStatus(BackendServer.Req r) {
        PcLogin login = pcLogins.get(r.s("uuid"));
        JsonObject data = new JsonObject();
        data.addProperty("status", login != null && login.phone.equals(r.session().phone()) ? login.status : "40");
        JsonObject o = BackendServer.reply(200, "成功");
        o.add("data", data);
        return o;
    }

    private void endPcLogins(String phone) {
        for (PcLogin login : pcLogins.values()) {
            if (login.phone.equals(phone) && login.status.equals("30")) login.status = "40";
        }
    }

    // ---------------------------------------------------------------- points

    /** Totals from the member's records: total, converted, frozen, and what is left to convert. */
    JsonObject credit(BackendServer.Req r) {
        JsonObject mine = credits(r.session().phone());
        int total = 0;
        for (JsonElement e : mine.getAsJsonArray("records")) total += e.getAsJsonObject().get("creditGive").getAsInt();
        int converted = mine.get("converted").getAsInt(), frozen = mine.get("frozen").getAsInt();
        JsonObject data = new JsonObject();
        data.addProperty("deadlineTime", mine.get("deadlineTime").getAsString());
        data.addProperty("creditTotal", String.valueOf(total));
        data.addProperty("creditAlready", String.valueOf(converted));
        data.addProperty("creditForzen", String.valueOf(frozen));
        data.addProperty("creditRemain", String.valueOf(total - converted - frozen));
        JsonObject o = BackendServer.reply(200, "成功");
        o.add("data", data);
        return o;
    }

    /** type "0" all, "1" card opening, "2" gifts; page from 1, pageSize rows a page, newest first. */
    JsonObject creditDetail(BackendServer.Req r) {
        String type = r.s("type");
        int page = BackendServer.parseInt(r.s("page")), size = BackendServer.parseInt(r.s("pageSize"));
        if (!type.matches("[012]") || page < 1 || size < 1) return BackendServer.reply(607, "参数错误");
        List<JsonObject> matching = new ArrayList<>();
        for (JsonElement e : credits(r.session().phone()).getAsJsonArray("records")) {
            JsonObject record = e.getAsJsonObject();
            if (type.equals("0") || record.get("type").getAsString().equals(type)) matching.add(record);
        }
        matching.sort((a, b) -> b.get("openCardTime").getAsString().compareTo(a.get("openCardTime").getAsString()));
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(matching.size(), page * size); i++) {
            JsonObject item = matching.get(i).deepCopy();
            item.addProperty("creditGive", item.get("creditGive").getAsString());
            item.remove("type");
            list.add(item);
        }
        JsonObject data = new JsonObject();
        data.add("list", list);
        JsonObject o = BackendServer.reply(200, "成功");
        o.add("data", data);
        return o;
    }

    /** The member's points; a member without any has none. */
    private JsonObject credits(String phone) {
        JsonObject all = seed.getAsJsonObject("credits");
        if (all.has(phone)) return all.getAsJsonObject(phone);
        JsonObject none = new JsonObject();
        none.addProperty("deadlineTime", "");
        none.addProperty("converted", 0);
        none.addProperty("frozen", 0);
        none.add("records", new JsonArray());
        return none;
    }
}
