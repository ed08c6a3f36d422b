/*
 * Builds one multipart/form-data body in memory (the token field, the type field, then the file
 * part) and sends it by one of two paths: upload goes through HttpURLConnection, and
 * uploadWithSocket writes a hand-made HTTP/1.1 request on a socket the caller already opened. Both
 * read the whole response, accept only a 200 answer and turn its body into
 * HttpUploadFileRespDomain through the shared Gson. Any IOException or JSON error ends as null.
 * The body is built before anything is written, so an unreadable file fails before any bytes are
 * sent.
 */
package com.solronix.business.im.http;

import android.content.Context;
import android.os.Handler;

import com.google.gson.JsonParseException;
import com.solronix.business.config.ServerEndpoints;
import com.solronix.business.im.domain.upload.FilePart;
import com.solronix.business.im.http.domain.HttpUploadFileRespDomain;
import com.solronix.business.tools.GsonProvider;
import com.solronix.business.tools.log.LogHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends a chat picture, voice or file to the media server (/drcs/mediaupload) as a multipart
 * form (token, type and the file as FileData), over a new connection or over the socket the chat
 * screen opened for it when the message was made. null when nothing usable came back.
 */
public class HttpUploader {

    /**
     * Separates the parts; it must match the boundary named in the Content-Type header and must
     * not appear inside the file's bytes.
     */
    private static final String BOUNDARY = "----------------------------im7da2137580612";

    public static HttpUploadFileRespDomain upload(FilePart part, String token, int type, Handler handler,
                                                  int uploadFlag, String timestamp) {
        HttpURLConnection conn = null;
        try {
            byte[] body = multipart(part, token, type);
            conn = (HttpURLConnection) new URL(ServerEndpoints.buildUrl("/drcs/mediaupload", 5, 1)).openConnection();
            conn.setDoOutput(true);
            conn.setConnectTimeout(40000);
            conn.setReadTimeout(40000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            conn.setRequestProperty("timestamp", timestamp);
            // The exact body length is known, so the connection streams it with a Content-Length
            // header instead of buffering or chunking it.
            conn.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
            // Any status other than 200 returns null without reading the body; the finally block
            // still disconnects.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return parse(readAll(conn.getInputStream()));
        } catch (IOException e) {
            LogHelper.log("upload failed: " + e.getMessage());
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public static HttpUploadFileRespDomain uploadWithSocket(FilePart part, String token, int type, Context context,
                                                            long messageId, Socket socket, String timestamp) {
        try {
            URL url = new URL(ServerEndpoints.buildUrl("/drcs/mediaupload", 5, 1));
            byte[] body = multipart(part, token, type);
            // The request line uses url.getFile(), which is the path plus the query, and the Host
            // header takes the socket's remote port rather than the URL's. Connection: close makes
            // the server end the stream after its answer, and readAll depends on that to stop.
            String head = "POST " + url.getFile() + " HTTP/1.1\r\n"
                    + "Host: " + url.getHost() + ":" + socket.getPort() + "\r\n"
                    + "Content-Type: multipart/form-data; boundary=" + BOUNDARY + "\r\n"
                    + "timestamp: " + timestamp + "\r\n"
                    + "Content-Length: " + body.length + "\r\n"
                    + "Connection: close\r\n\r\n";
            OutputStream out = socket.getOutputStream();
            out.write(head.getBytes(StandardCharsets.UTF_8));
            out.write(body);
            out.flush();
            String response = new String(readAll(socket.getInputStream()), StandardCharsets.UTF_8);
            // The first blank line ends the headers, and the JSON body starts four characters
            // after it. Only a status line beginning with HTTP/1.1 200 is accepted.
            int split = response.indexOf("\r\n\r\n");
            if (!response.startsWith("HTTP/1.1 200") || split < 0) {
                return null;
            }
            return parse(response.substring(split + 4).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            LogHelper.log("upload over socket failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Lays out the body as two text fields, then the file part's headers, the raw file bytes, and
     * the closing boundary with its trailing two dashes.
     */
    private static byte[] multipart(FilePart part, String token, int type) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String fields = field("token", token) + field("type", String.valueOf(type))
                + "--" + BOUNDARY + "\r\n"
                + "Content-Disposition: form-data; name=\"" + part.getName() + "\"; filename=\"" + part.getFileName() + "\"\r\n"
                + "Content-Type: " + part.getContentType() + "\r\n\r\n";
        out.write(fields.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = part.getStream()) {
            // A null stream means the file could not be opened; it becomes an IOException, so the
            // public methods log it and return null.
            if (in == null) {
                throw new IOException("file stream unavailable: " + part.getFileName());
            }
            byte[] buffer = new byte[4096];
            int n;
            while (in != null && (n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
        // The CRLF before the closing boundary belongs to the delimiter, so it is not counted as
        // part of the file's content.
        out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }

    private static String field(String name, String value) {
        return "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n" + value + "\r\n";
    }

    /**
     * Reads until end of stream, so it returns only once the body is complete or the peer has
     * closed.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Malformed JSON is answered with null, like any other failure.
     */
    private static HttpUploadFileRespDomain parse(byte[] json) {
        try {
            return GsonProvider.getInstance().getGson().fromJson(new String(json, StandardCharsets.UTF_8), HttpUploadFileRespDomain.class);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
