/*
 * The backend stand-in's message calls (the app's messages tab, push service and contacts):
 *
 *   /mnc/c/user/pull     how many undelivered messages the member has, by pull type (initSeq: the
 *                        app's type; 1 system, 7 business, 8 card, 9 notice, 500 recharge, 600
 *                        commission = msgType 100, 200, 300, 400, 500, 600; 3 chat = the offline
 *                        chat messages Prosody keeps for the member, ChatApi.offline)
 *   /mnc/c/user/get      the next page (PAGE) of undelivered messages of a pull type (cid) after
 *                        the message id uid ("0": from the first); count = how many are still
 *                        waiting after the page. Delivered messages are not handed out again.
 *   /mnc/c/user/bind     binds the push client id (cid) to the member
 *   /ems/c/control/controlGet (GET, ?token=)  the oldest control command sent to the member whose
 *                        token it is; /ems/c/control/controlResult  the answer to it
 *   /ems/c/contact/list, add, del   the member's usual contacts (304 when the client holds the sign)
 *   /ems/c/member/relation          the member's superiors and subordinates (as the structure call)
 *   /drcs/c/annmsg/upload (multipart) an annex for the member's next notice;
 *   /eas/ann_index.html  the notice page; its form posts /eas/c/ann/publish, which sends the notice
 *                        (msgType 400, with the annexes uploaded for it) to every member of the
 *                        publisher's department and the departments under it
 *   /drcs/mediaupload (multipart)   a chat picture, voice or file; /drcs/files/<id>/<name> serves it
 *
 * Messages come from the seed ("messages": {to, msgType, title, content, sender, redirectUrl,
 * annex}), from notices, and from the test hook POST /test/msg/send (what the business systems would
 * send; an annex given as {fileName, text} is stored on the file server and sent as its entry).
 * POST /test/msg/move {phone, departmentId} moves a member to another department (the
 * organisation's own system). POST /test/msg/control queues a control command for a member;
 * GET /test/msg/state shows messages, bindings, commands and their results.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class MsgApi {
    static final int PAGE = 10;
    static final String[][] TYPES = {{"1", "100"}, {"7", "200"}, {"8", "300"}, {"9", "400"}, {"500", "500"}, {"600", "600"}, {"3", null}};

    /** A message to one member; seq orders a member's messages (the msgId). */
    static final class Msg {
        long seq;
        String to, msgType, sender;
        long createTime;
        JsonObject body;
        boolean delivered;
    }

    /** A stored upload: its bytes, name and the member that sent it. */
    record Upload(String id, String name, String phone, byte[] data) {
    }

    private final BackendServer server;
    private final List<Msg> messages = new ArrayList<>();
    private final Map<String, String> bindings = new HashMap<>();              // phone -> push cid
    private final List<JsonObject> commands = new ArrayList<>();               // control commands
    private final Map<String, Set<String>> usual = new HashMap<>();            // phone -> staffNos
    private final Map<String, Upload> uploads = new LinkedHashMap<>();
    private final Map<String, List<Upload>> noticeAnnexes = new HashMap<>();   // phone -> for the next notice
    // Not reset: as the real backend's, a message id is never given twice (the app's store keeps annexes by it).
    private long nextSeq = 1;

    MsgApi(BackendServer server, Map<String, BackendServer.Endpoint> endpoints) {
        this.server = server;
        endpoints.put("/mnc/c/user/pull", new BackendServer.Endpoint(false, true, this::pull));
        endpoints.put("/mnc/c/user/get", new BackendServer.Endpoint(false, true, this::get));
        endpoints.put("/mnc/c/user/bind", new BackendServer.Endpoint(false, true, this::bind));
        // sent unsealed, its token in the URL: the command is known by its msgId
        endpoints.put("/ems/c/control/controlResult", new BackendServer.Endpoint(false, false, this::controlResult));
        endpoints.put("/ems/c/contact/list", new BackendServer.Endpoint(false, true, this::contactList));
        endpoints.put("/ems/c/contact/add", new BackendServer.Endpoint(false, true, this::contactAdd));
        endpoints.put("/ems/c/contact/del", new BackendServer.Endpoint(false, true, this::contactDel));
        endpoints.put("/ems/c/member/relation", new BackendServer.Endpoint(false, true, server::structure));
    }

    /** Called with the whole seed at each (re)load. */
    void reset(JsonObject seed) {
        messages.clear();
        bindings.clear();
        commands.clear();
        usual.clear();
        uploads.clear();
        noticeAnnexes.clear();
        JsonObject contacts = seed.has("usualContacts") ? seed.getAsJsonObject("usualContacts") : new JsonObject();
        for (String phone : contacts.keySet()) {
            Set<String> staff = new LinkedHashSet<>();
            for (JsonElement e : contacts.getAsJsonArray(phone)) staff.add(e.getAsString());
            usual.put(phone, staff);
        }
        if (seed.has("messages")) {
            for (JsonElement e : seed.getAsJsonArray("messages")) send(e.getAsJsonObject());
        }
    }

    // ---------------------------------------------------------------- messages

    /** Stores a message {to, msgType, title, content, sender, redirectUrl, category, annex}. */
    Msg send(JsonObject m) {
        Msg msg = new Msg();
        msg.seq = nextSeq++;
        msg.to = str(m, "to");
        msg.msgType = str(m, "msgType");
        msg.sender = m.has("sender") ? str(m, "sender") : "system";
        msg.createTime = System.currentTimeMillis();
        JsonObject body = new JsonObject();
        body.addProperty("type", "1");
        body.addProperty("category", m.has("category") ? str(m, "category") : "0");
        body.addProperty("title", str(m, "title"));
        body.addProperty("content", str(m, "content"));
        body.addProperty("redirectUrl", str(m, "redirectUrl"));
        JsonArray annex = new JsonArray();
        for (JsonElement e : m.has("annex") ? m.getAsJsonArray("annex") : new JsonArray()) {
            JsonObject a = e.getAsJsonObject();   // one given with its text is put on the file server first
            annex.add(a.has("text") ? annex(store(str(a, "fileName"), msg.sender,
                    str(a, "text").getBytes(StandardCharsets.UTF_8))) : a.deepCopy());
        }
        body.add("annex", annex);
        if ("400".equals(msg.msgType)) {
            body.addProperty("noticeSender", msg.sender);
            body.addProperty("noticeCreateTime", String.valueOf(msg.createTime));
        }
        msg.body = body;
        messages.add(msg);
        BackendServer.log("message %d (%s) to %s: %s", msg.seq, msg.msgType, msg.to, str(m, "content"));
        return msg;
    }

    private static String msgType(String pullType) {
        for (String[] t : TYPES) if (t[0].equals(pullType)) return t[1];
        return null;
    }

    private List<Msg> waiting(String phone, String msgType, long after) {
        List<Msg> list = new ArrayList<>();
        for (Msg m : messages) {
            if (m.to.equals(phone) && m.msgType.equals(msgType) && !m.delivered && m.seq > after) list.add(m);
        }
        return list;
    }

    JsonObject pull(BackendServer.Req r) throws IOException {
        JsonArray data = new JsonArray();
        for (String[] t : TYPES) {
            int n = t[1] == null ? ChatApi.offline(r.session().phone(), 0).get("remaining").getAsInt() : waiting(r.session().phone(), t[1], 0).size();
            if (n == 0) continue;
            JsonObject o = new JsonObject();
            o.addProperty("type", t[0]);
            o.addProperty("hasCount", String.valueOf(n));
            data.add(o);
        }
        JsonObject o = BackendServer.reply(200, "成功");
        o.add("data", data);
        o.addProperty("uid", r.session().phone());
        return o;
    }

    JsonObject get(BackendServer.Req r) {
        String type = msgType(r.s("cid"));
        if (type == null) return BackendServer.reply(607, "参数错误");
        long after = Math.max(0, BackendServer.parseInt(r.s("uid")));
        List<Msg> list = waiting(r.session().phone(), type, after);
        JsonArray data = new JsonArray();
        for (Msg m : list.subList(0, Math.min(PAGE, list.size()))) {
            m.delivered = true;
            JsonObject o = new JsonObject();
            o.addProperty("msgId", String.valueOf(m.seq));
            o.addProperty("msgType", m.msgType);
            o.addProperty("sender", m.sender);
            o.addProperty("recipient", m.to);
            o.addProperty("createTime", m.createTime);
            o.addProperty("expTime", "");
            o.add("body", m.body.deepCopy());
            o.addProperty("sticky", false);
            o.addProperty("forwardable", true);
            o.addProperty("unread", "0");   // "0": not read yet (SystemMsgAdapter)
            data.add(o);
        }
        JsonObject o = BackendServer.reply(200, "成功");
        o.addProperty("count", Math.max(0, list.size() - PAGE));
        o.add("data", data);
        return o;
    }

    JsonObject bind(BackendServer.Req r) {
        if (r.s("cid").isEmpty()) return BackendServer.reply(607, "参数错误");
        bindings.put(r.session().phone(), r.s("cid"));
        BackendServer.log("push client %s bound to %s", r.s("cid"), r.session().phone());
        return BackendServer.reply(200, "绑定成功");
    }

    // ---------------------------------------------------------------- control commands

    /** GET controlGet: the oldest unsent command of the token's member (no time comes with it: the last 10 s are tried). */
    JsonObject controlGet(String token) {
        if (token == null || token.isEmpty()) return BackendServer.reply(617, "授权失败");
        String phone = null;
        long now = System.currentTimeMillis();
        for (long t = now; phone == null && t > now - 10000; t--) phone = server.tokenOwner(token, t);
        for (JsonObject c : commands) {
            if (!c.has("sent") && str(c, "phone").equals(phone)) {
                c.addProperty("sent", true);
                JsonObject o = BackendServer.reply(200, "成功");
                for (String k : new String[]{"op", "data", "msgId", "operator", "target"}) o.addProperty(k, str(c, k));
                server.answered(phone, o);
                return o;
            }
        }
        return BackendServer.reply(204, "没有指令");
    }

    JsonObject controlResult(BackendServer.Req r) {
        for (JsonObject c : commands) {
            if (str(c, "msgId").equals(r.s("msgId")) && c.has("sent")) {
                c.add("result", r.json().deepCopy());
                JsonObject o = BackendServer.reply(200, "成功");
                server.answered(str(c, "phone"), o);   // it comes unsealed: the member is the command's
                return o;
            }
        }
        return BackendServer.reply(612, "指令不存在");
    }

    // ---------------------------------------------------------------- usual contacts

    JsonObject contactList(BackendServer.Req r) throws Exception {
        JsonArray contacts = contacts(r.session().phone());
        String sign = BackendServer.hash(contacts.toString());
        if (sign.equals(r.s("sign"))) return BackendServer.reply(304, "数据无更改");
        JsonObject data = new JsonObject();
        data.addProperty("sign", sign);
        data.add("contacts", contacts);
        JsonObject o = BackendServer.reply(200, "成功");
        o.add("data", data);
        return o;
    }

    /** The member's usual contacts, as the contact list and the structure answer carry them. */
    JsonArray contacts(String phone) {
        JsonArray contacts = new JsonArray();
        for (String staffNo : usual.getOrDefault(phone, Set.of())) {
            BackendServer.Account a = server.account(staffNo);
            if (a != null) contacts.add(server.staffJson(a));
        }
        return contacts;
    }

    JsonObject contactAdd(BackendServer.Req r) {
        Set<String> staff = usual.computeIfAbsent(r.session().phone(), p -> new LinkedHashSet<>());
        JsonElement list = r.json().get("contacts");
        if (list == null || !list.isJsonArray()) return BackendServer.reply(607, "参数错误");
        for (JsonElement e : list.getAsJsonArray()) {
            BackendServer.Account a = server.account(str(e.getAsJsonObject(), "staffNo"));
            if (a == null) return BackendServer.reply(612, "用户不存在");
            staff.add(a.staffNo);
        }
        return BackendServer.reply(200, "添加成功");
    }

    JsonObject contactDel(BackendServer.Req r) {
        Set<String> staff = usual.getOrDefault(r.session().phone(), new LinkedHashSet<>());
        JsonElement list = r.json().get("userIds");
        if (list == null || !list.isJsonArray()) return BackendServer.reply(607, "参数错误");
        for (JsonElement e : list.getAsJsonArray()) {
            BackendServer.Account a = server.account(e.getAsString());
            if (a != null) staff.remove(a.staffNo);
        }
        return BackendServer.reply(200, "删除成功");
    }

    // ---------------------------------------------------------------- raw calls (GET, multipart, page)

    boolean handles(String method, String path) {
        return (method.equals("GET") && (path.equals("/ems/c/control/controlGet") || path.equals("/eas/ann_index.html")
                || path.startsWith("/drcs/files/")))
                || (method.equals("POST") && (path.equals("/drcs/c/annmsg/upload") || path.equals("/drcs/mediaupload")
                || path.equals("/eas/c/ann/publish")));
    }

    void handle(HttpExchange ex, String method, String path) throws Exception {
        Map<String, String> q = BackendServer.query(ex.getRequestURI().getRawQuery());
        switch (path) {
            case "/ems/c/control/controlGet" -> json(ex, controlGet(q.get("token")));
            case "/eas/ann_index.html" -> BackendServer.send(ex, 200, "text/html; charset=UTF-8", noticePage());
            case "/drcs/c/annmsg/upload", "/drcs/mediaupload" -> json(ex, upload(ex, path));
            case "/eas/c/ann/publish" -> json(ex, publish(BackendServer.parseObject(
                    new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))));
            default -> download(ex, path);
        }
    }

    /** A multipart upload: its fields and its one file; the member is named by the token. */
    private JsonObject upload(HttpExchange ex, String path) throws Exception {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) return BackendServer.reply(607, "参数错误");
        Map<String, String> fields = new HashMap<>();
        String[] file = new String[1];
        byte[][] data = new byte[1][];
        parseMultipart(ex.getRequestBody().readAllBytes(), type.substring(b + 9).trim(), fields, file, data);
        long time = parseLong(ex.getRequestHeaders().getFirst("timestamp"));
        String phone = server.tokenOwner(fields.getOrDefault("token", ""), time);
        if (phone == null) return BackendServer.reply(617, "授权失败");
        if (data[0] == null) return BackendServer.reply(607, "没有文件");
        String name = file[0].substring(file[0].lastIndexOf('/') + 1);
        Upload u = store(name, phone, data[0]);
        String url = "http://127.0.0.1:" + ex.getLocalAddress().getPort() + "/drcs/files/" + u.id() + "/" + name;
        BackendServer.log("upload %s (%d bytes) by %s to %s", name, data[0].length, phone, path);
        JsonObject o = BackendServer.reply(200, "上传成功");
        server.answered(phone, o);
        if (path.equals("/drcs/c/annmsg/upload")) {
            noticeAnnexes.computeIfAbsent(phone, p -> new ArrayList<>()).add(u);
            return o;
        }
        JsonObject d = new JsonObject();   // im.http.domain.HttpUploadFileRespDomain: code as text
        d.addProperty("fileUrl", url);
        d.addProperty("fileName", name);
        d.addProperty("fileSize", data[0].length);
        o.addProperty("code", "200");
        o.add("data", d);
        return o;
    }

    private Upload store(String name, String phone, byte[] data) {
        Upload u = new Upload(String.valueOf(uploads.size() + 1), name, phone, data);
        uploads.put(u.id(), u);
        return u;
    }

    /** A stored file as a message's annex: type 1 a picture, 4 any other file. */
    private JsonObject annex(Upload u) {
        JsonObject a = new JsonObject();
        // The app shows the name part before the last "_" Base64-decoded (URL-encoded text).
        String base = u.name().contains(".") ? u.name().substring(0, u.name().lastIndexOf('.')) : u.name();
        String ext = u.name().contains(".") ? u.name().substring(u.name().lastIndexOf('.')) : "";
        a.addProperty("fileName", Base64.getEncoder().encodeToString(
                java.net.URLEncoder.encode(base, StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8)) + "_" + u.id() + ext);
        a.addProperty("fileSize", String.valueOf(u.data().length));
        a.addProperty("fileUrl", "http://" + server.requestHost + "/drcs/files/" + u.id() + "/"
                + java.net.URLEncoder.encode(u.name(), StandardCharsets.UTF_8).replace("+", "%20"));
        a.addProperty("type", ext.matches("(?i)\\.(jpg|jpeg|png|gif)") ? "1" : "4");
        return a;
    }

    private void download(HttpExchange ex, String path) throws IOException {
        String[] parts = path.split("/");
        Upload u = parts.length > 3 ? uploads.get(parts[3]) : null;
        if (u == null) {
            BackendServer.send(ex, 404, "text/plain", "not found");
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, u.data().length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(u.data());
        }
    }

    /** The notice page's form: the publisher (Base64 user id), title, content. */
    JsonObject publish(JsonObject form) {
        if (form == null) return BackendServer.reply(607, "参数错误");
        String phone = new String(Base64.getMimeDecoder().decode(str(form, "usid")), StandardCharsets.UTF_8);
        BackendServer.Account me = server.account(phone);
        if (me == null || !server.loggedIn(me.phone)) return BackendServer.reply(674, "登录信息已失效");
        if (str(form, "title").isEmpty() || str(form, "content").isEmpty()) return BackendServer.reply(607, "标题和内容不能为空");
        JsonArray annex = new JsonArray();
        for (Upload u : noticeAnnexes.getOrDefault(me.phone, List.of())) annex.add(annex(u));
        noticeAnnexes.remove(me.phone);
        int sent = 0;
        for (BackendServer.Account a : server.departmentMembers(me.departmentId)) {
            JsonObject m = new JsonObject();
            m.addProperty("to", a.phone);
            m.addProperty("msgType", "400");
            m.addProperty("sender", me.staffName);
            m.addProperty("title", str(form, "title"));
            m.addProperty("content", str(form, "content"));
            m.add("annex", annex);
            send(m);
            sent++;
        }
        JsonObject o = BackendServer.reply(200, "公告已发布");
        o.addProperty("count", sent);
        return o;
    }

    private String noticePage() {
        return """
                <!DOCTYPE html>
                <html lang="zh-CN"><head><meta charset="UTF-8">
                <meta name="viewport" content="width=device-width,initial-scale=1">
                <title>发布公告</title>
                <style>body{font-family:sans-serif;margin:16px;color:#333}input,textarea{width:100%;margin:6px 0}</style>
                </head><body>
                <h2>发布公告</h2>
                <input id="title" placeholder="标题">
                <textarea id="content" rows="6" placeholder="内容"></textarea>
                <p><button onclick="Android.pickAnnex()">添加附件</button> <span id="annex"></span></p>
                <p><button onclick="publish()">发布</button> <span id="result"></span></p>
                <script>
                var auth = {};
                function action(){ Android.resetToken(); }
                function resetToken(sign, timeStamp, usid){ auth = {token: sign, timestamp: timeStamp, usid: usid}; }
                function pickAnnexCallback(json){ document.getElementById('annex').textContent = JSON.parse(json).fileName; Android.uploadAnnex(); }
                function uploadAnnexCallback(json){ document.getElementById('annex').textContent += ' (' + JSON.parse(json).msg + ')'; }
                function publish(){
                  var x = new XMLHttpRequest();
                  x.open('POST', '/eas/c/ann/publish');
                  x.onload = function(){ document.getElementById('result').textContent = JSON.parse(x.responseText).msg; };
                  x.send(JSON.stringify({token: auth.token, timestamp: auth.timestamp, usid: auth.usid,
                    title: document.getElementById('title').value, content: document.getElementById('content').value}));
                }
                </script>
                </body></html>
                """;
    }

    // ---------------------------------------------------------------- test hooks

    JsonObject testHook(String path, JsonObject body) {
        JsonObject o = new JsonObject();
        switch (path) {
            case "/test/msg/send" -> o.addProperty("msgId", send(body).seq);
            case "/test/msg/move" -> server.byPhone.get(str(body, "phone")).departmentId = str(body, "departmentId");
            case "/test/msg/control" -> {
                JsonObject c = body.deepCopy();
                c.addProperty("msgId", "C" + (commands.size() + 1));
                commands.add(c);
                o.addProperty("msgId", str(c, "msgId"));
            }
            default -> {
                o.add("messages", BackendServer.GSON.toJsonTree(messages));
                o.add("bindings", BackendServer.GSON.toJsonTree(bindings));
                o.add("commands", BackendServer.GSON.toJsonTree(commands));
                o.add("usualContacts", BackendServer.GSON.toJsonTree(usual));
            }
        }
        return o;
    }

    // ---------------------------------------------------------------- helpers

    private static void json(HttpExchange ex, JsonObject o) throws IOException {
        BackendServer.send(ex, 200, "application/json; charset=UTF-8", BackendServer.GSON.toJson(o));
    }

    static String str(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** Splits a multipart body into its text fields and its (one) file's name and bytes. */
    static void parseMultipart(byte[] body, String boundary, Map<String, String> fields, String[] fileName, byte[][] fileData) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, headersEnd < 0 ? start : headersEnd);
            if (headersEnd < 0 || next < 0) break;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            int end = next - 2;   // the CRLF before the next delimiter
            byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, end));
            String name = attribute(headers, "name");
            String file = attribute(headers, "filename");
            if (file != null) {
                fileName[0] = file;
                fileData[0] = content;
            } else if (name != null) {
                fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String attribute(String headers, String name) {
        int i = headers.indexOf(" " + name + "=\"");
        if (i < 0) i = headers.indexOf(";" + name + "=\"");
        if (i < 0) return null;
        int s = i + name.length() + 3;
        int e = headers.indexOf('"', s);
        return e < 0 ? null : headers.substring(s, e);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }
}
