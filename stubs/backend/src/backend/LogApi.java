/*
 * Stand-in for the app's own backend (which can't be had): the log server, which keeps the log
 * files the app's upload services send (tools/log/LogFileManager over HttpApi.uploadFile):
 *   POST /lcs/c/log/upload   multipart form: userId, deviceCode, type (log: the app's log, behavior:
 *                            the usage log), fileName and the file as fileData; kept in memory
 *   GET  /test/logs          test hook: what it has kept, oldest first (emptied by /test/reset)
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

final class LogApi {
    private final JsonArray received = new JsonArray();
    private final BackendServer server;

    LogApi(BackendServer server) {
        this.server = server;
        server.uploads.put("/lcs/c/log/upload", this::upload);
        server.pages.put("/test/logs", ex -> BackendServer.send(ex, 200, "application/json; charset=UTF-8",
                BackendServer.GSON.toJson(received)));
    }

    void reset() {
        received.asList().clear();
    }

    private void upload(HttpExchange ex) throws IOException {
        JsonObject log = new JsonObject();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = type == null || !type.contains("boundary=") ? "" : type.substring(type.indexOf("boundary=") + 9).trim();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String part : boundary.isEmpty() ? new String[0] : body.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (split < 0 || name < 0 || name > split) continue;
            String field = part.substring(name + 6, part.indexOf('"', name + 6));
            String value = part.substring(split + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            value = new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            log.addProperty(part.substring(0, split).contains("filename=") ? "content" : field, value);
        }
        JsonObject out;
        if (!log.has("content") || !log.has("type")) {
            out = BackendServer.reply(607, "参数错误");
        } else {
            received.add(log);
            out = BackendServer.reply(200, "上传成功");
            server.answered(log.has("userId") ? log.get("userId").getAsString() : null, out);   // the member's user id: its phone
        }
        BackendServer.log("POST /lcs/c/log/upload %s %s -> %s", log.has("type") ? log.get("type").getAsString() : "?",
                log.has("fileName") ? log.get("fileName").getAsString() : "?", out.get("code"));
        BackendServer.send(ex, 200, "application/json; charset=UTF-8", BackendServer.GSON.toJson(out));
    }
}
