/*
 * Talks to a server over HTTP through HttpURLConnection, and over a raw socket for one upload. It
 * offers a GET with plain or encrypted parameters, three POSTs that send a text body optionally
 * encrypted by TokenCrypto, multipart uploads and a file download. getWithParams and postEncrypted
 * take the encryption key from the stored RegistrationInfo's tmsi when one exists; the other
 * encrypting POSTs take it from their argument. postEncrypted and postEncryptedWithFallback then
 * reuse the same key and timestamp to decrypt the reply. The connection-based methods report
 * failure as numeric strings instead of throwing: -2 for a non-200 status or a connect failure, -6
 * for an unsupported encoding, -7 for other I/O errors and -99 for anything else. downloadFile
 * reports failure as false.
 */
package com.solronix.business.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.solronix.business.YMengApp;
import com.solronix.business.domain.DeviceInfo;
import com.solronix.business.im.domain.upload.FilePart;
import com.solronix.business.tools.log.LogHelper;
import com.solronix.business.tools.registration.RegistrationInfo;
import com.solronix.business.tools.registration.RegistrationStore;
import com.solronix.business.tools.registration.TokenCrypto;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Static-only helper with no instance state; the two static fields are shared by every call.
 */
public class HttpHelper {
    /**
     * Sent as the AppId header by postBody; it is not final, so it is a shared mutable value.
     */
    private static String APP_ID = "your-app-id";
    /**
     * One shared generator for the random part of createAuthToken; SecureRandom may be used from
     * several threads at once.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Builds a query string from paramsMap and performs a GET with 40 s timeouts, returning the
     * body on 200. With encrypt, the pairs are joined raw as k=v&k=v and encrypted with the stored
     * tmsi, or with an empty key when nothing is registered, and an empty timestamp. The result is
     * sent as the single parameter key=<ciphertext>. Without encrypt, each value is URL-encoded in
     * UTF-8, so {a:"1 2"} becomes ?a=1+2. Pair order follows the map's iteration order. A null or
     * empty url throws IllegalArgumentException.
     */
    public static String getWithParams(String url, Map<String, String> paramsMap, boolean encrypt) {
        if (url == null || url.length() == 0) {
            throw new IllegalArgumentException("server url shouldn't be null!");
        }
        StringBuilder urlBuilder = new StringBuilder(url);
        if (paramsMap != null && paramsMap.size() > 0) {
            urlBuilder.append("?");
            Set<String> keySet = paramsMap.keySet();
            String key;
            if (encrypt) {
                // Values are not URL-encoded on this path; the whole joined string is encrypted
                // instead.
                StringBuilder builder = new StringBuilder();
                for (Iterator<String> iterator = keySet.iterator(); iterator.hasNext(); ) {
                    key = iterator.next();
                    builder.append(key).append("=").append(paramsMap.get(key)).append("&");
                }
                String token = "";
                RegistrationInfo info = RegistrationStore.getInfo(YMengApp.getAppContext());
                if (info != null) {
                    // substring drops the trailing '&' left by the loop, so {a:1,b:2} gives
                    // a=1&b=2; the tmsi becomes a string through the concatenation with "".
                    token = "key=" + TokenCrypto.encrypt(YMengApp.getAppContext(), builder.substring(0, builder.length() - 1), info.getTmsi() + "", "");
                } else {
                    token = "key=" + TokenCrypto.encrypt(YMengApp.getAppContext(), builder.substring(0, builder.length() - 1), "", "");
                }
                urlBuilder.append(token);
            } else {
                StringBuilder builder = new StringBuilder();
                for (Iterator<String> iterator = keySet.iterator(); iterator.hasNext(); ) {
                    key = iterator.next();
                    builder.append(key).append("=");
                    try {
                        // A null value makes URLEncoder.encode throw NullPointerException, which
                        // the generic catch below turns into a null return for the whole call.
                        builder.append(URLEncoder.encode(paramsMap.get(key), "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        // UTF-8 support is guaranteed by the platform, so appending the raw value
                        // here is not expected to happen.
                        builder.append(paramsMap.get(key));
                    } catch (Exception e) {
                        return null;
                    }
                    builder.append("&");
                }
                // Trims the final '&'; the map is non-empty here, so the builder holds at least
                // one pair.
                urlBuilder.append(builder.substring(0, builder.length() - 1));
            }
        }
        String result = "";
        HttpURLConnection connection = null;
        try {
            URL restURL = new URL(urlBuilder.toString());
            connection = (HttpURLConnection) restURL.openConnection();
            connection.setUseCaches(false);
            connection.setRequestMethod("GET");
            connection.setReadTimeout(40000);
            connection.setConnectTimeout(40000);
            // Any status other than 200 yields -2 without reading a body.
            if (HttpURLConnection.HTTP_OK == connection.getResponseCode()) {
                result = readStreamToString(connection.getInputStream());
            } else {
                result = String.valueOf(-2);
            }
        } catch (ConnectException e) {
            result = String.valueOf(-2);
            e.printStackTrace();
        } catch (ProtocolException e) {
            // A ProtocolException leaves result as the empty string rather than a code.
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            result = String.valueOf(-6);
            e.printStackTrace();
        } catch (IOException e) {
            result = String.valueOf(-7);
            e.printStackTrace();
        } catch (Exception e) {
            result = String.valueOf(-99);
            e.printStackTrace();
        } finally {
            // The connection is released on every path, including after a non-200 status or an
            // exception.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }

    /**
     * Collects the whole stream in 1 KB chunks and decodes it as UTF-8 once at the end, so a
     * multi-byte character split across two reads still decodes correctly; the input stream is
     * closed after a full read.
     */
    private static String readStreamToString(InputStream inputStream) throws IOException {
        ByteArrayOutputStream boutStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length;
        while ((length = inputStream.read(buffer)) != -1) {
            boutStream.write(buffer, 0, length);
        }
        inputStream.close();
        String result = boutStream.toString("UTF-8");
        boutStream.close();
        return result;
    }

    /**
     * POSTs params as a text body and returns the reply, optionally encrypting the request and
     * decrypting the reply with TokenCrypto. The key is the stored tmsi when a RegistrationInfo
     * exists, otherwise uid. timestamp is passed both to the cipher and as a header. The same key
     * is kept in token for decryption. A 200 reply with an empty body also gives -2.
     */
    public static String postEncrypted(String url, String params, boolean encrypt, String uid, boolean decrypt, String timestamp) {
        String token = "";
        HttpURLConnection connection = null;
        StringBuilder result = new StringBuilder();
        try {
            URL restURL = new URL(url);
            connection = (HttpURLConnection) restURL.openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setReadTimeout(40000);
            connection.setConnectTimeout(40000);

            // token starts empty, so without encrypt any decryption below runs with an empty key.
            if (encrypt) {
                token = uid;
                RegistrationInfo info = RegistrationStore.getInfo(YMengApp.getAppContext());
                if (info != null) {
                    token = "" + info.getTmsi();
                }
                params = TokenCrypto.encrypt(YMengApp.getAppContext(), params, token, timestamp);
            }
            // Content-length is the UTF-8 byte count, not the character count: "é" is one char but
            // two bytes.
            byte[] bytes = params.getBytes("UTF-8");
            connection.setRequestProperty("Content-length", "" + bytes.length);
            connection.setRequestProperty("Content-Type", "text/html");
            connection.setRequestProperty("Charset", "UTF-8");
            // The uid header prefers the registered user id, which getUserIdBase64 already
            // supplies encoded; otherwise uid is Base64-encoded with NO_WRAP so no line break
            // lands in the header. A null uid with no registration throws here and ends as -99.
            RegistrationInfo info = RegistrationStore.getInfo(YMengApp.getAppContext());
            if (info != null) {
                connection.setRequestProperty("uid", info.getUserIdBase64());
                Log.e("HTTP Header uid", info.getUserId());
            } else {
                connection.setRequestProperty("uid", Base64.encodeToString(uid.getBytes(), Base64.NO_WRAP));
                Log.e("HTTP Header uid", uid);
            }
            connection.setRequestProperty("timestamp", timestamp);
            connection.setRequestProperty("boryaAuth", createAuthToken());

            // All headers are set before getOutputStream, because HttpURLConnection rejects header
            // changes once it has connected.
            OutputStream out = connection.getOutputStream();
            out.write(bytes);
            out.close();

            int responseCode = connection.getResponseCode();
            String line;
            if (HttpURLConnection.HTTP_OK == responseCode) {
                // Each line is re-joined with "\n", so the result always ends in a newline even if
                // the server sent none: "abc" becomes "abc\n".
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                while ((line = reader.readLine()) != null) {
                    result.append(line).append("\n");
                }
                reader.close();
            } else {
                // On a non-200 status the error body is read only to log it; the caller gets -2.
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getErrorStream(), "UTF-8"));
                while ((line = reader.readLine()) != null) {
                    result.append(line).append("\n");
                }
                reader.close();
                Log.e("HTTP Response Code", String.valueOf(responseCode));
                Log.e("HTTP Error Body", result.toString());
                return String.valueOf(-2);
            }
        } catch (ConnectException e) {
            e.printStackTrace();
            return String.valueOf(-2);
        } catch (ProtocolException e) {
            // A ProtocolException falls through to the checks below with whatever result holds,
            // normally nothing, which gives -2.
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return String.valueOf(-6);
        } catch (IOException e) {
            e.printStackTrace();
            return String.valueOf(-7);
        } catch (Exception e) {
            return String.valueOf(-99);
        }
        if (TextUtils.isEmpty(result.toString())) {
            return String.valueOf(-2);
        } else {
            String httpResult = result.toString();
            Log.e("Received HTTP Result", httpResult);
            // if the decrypt token is false, we don't check the result is a error body or not
            // if the token is true, we must check the result, so we check the code field
            if (decrypt && !httpResult.contains("\"code\":")) {
                String decryptr = TokenCrypto.decrypt(YMengApp.getAppContext(), result.toString(), token, timestamp);
                return decryptr;
            }
            return httpResult;
        }
    }

    /**
     * Same request and reply handling as postEncrypted, but the stored registration is never
     * consulted. uid alone is the encryption and decryption key, and the uid header is always
     * Base64 of uid. A null uid throws while building the header and returns -99.
     */
    public static String postEncryptedWithFallback(String url, String params, boolean encrypt, String uid, boolean decrypt, String timestamp) {
        String token = "";
        HttpURLConnection connection = null;
        StringBuilder result = new StringBuilder();
        try {
            URL restURL = new URL(url);
            connection = (HttpURLConnection) restURL.openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setReadTimeout(40000);
            connection.setConnectTimeout(40000);

            if (encrypt) {
                // token must equal the encryption key so the reply can be decrypted with it below.
                token = uid;
                params = TokenCrypto.encrypt(YMengApp.getAppContext(), params, uid, timestamp);
            }
            byte[] bytes = params.getBytes("UTF-8");
            connection.setRequestProperty("Content-length", "" + bytes.length);
            connection.setRequestProperty("Content-Type", "text/html");
            connection.setRequestProperty("Charset", "UTF-8");
            connection.setRequestProperty("uid", Base64.encodeToString(uid.getBytes(), Base64.NO_WRAP));
            connection.setRequestProperty("timestamp", timestamp);
            connection.setRequestProperty("boryaAuth", createAuthToken());

            OutputStream out = connection.getOutputStream();
            out.write(bytes);
            out.close();

            int responseCode = connection.getResponseCode();
            String line;
            if (HttpURLConnection.HTTP_OK == responseCode) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                while ((line = reader.readLine()) != null) {
                    result.append(line).append("\n");
                }
                reader.close();
            } else {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getErrorStream(), "UTF-8"));
                while ((line = reader.readLine()) != null) {
                    result.append(line).append("\n");
                }
                reader.close();
                Log.e("HTTP Response Code", String.valueOf(responseCode));
                Log.e("HTTP Error Body", result.toString());
                return String.valueOf(-2);
            }
        } catch (ConnectException e) {
            e.printStackTrace();
            return String.valueOf(-2);
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return String.valueOf(-6);
        } catch (IOException e) {
            e.printStackTrace();
            return String.valueOf(-7);
        } catch (Exception e) {
            return String.valueOf(-99);
        }
        if (TextUtils.isEmpty(result.toString())) {
            return String.valueOf(-2);
        } else {
            String httpResult = result.toString();
            Log.e("Received HTTP Result", httpResult);
            // if the decrypt token is false, we don't check the result is a error body or not
            // if the token is true, we must check the result, so we check the code field
            if (decrypt && !httpResult.contains("\"code\":")) {
                String decryptr = TokenCrypto.decrypt(YMengApp.getAppContext(), result.toString(), token, timestamp);
                return decryptr;
            }
            return httpResult;
        }
    }

    /**
     * Third POST form: encrypts params with tmsi and timestamp only when tmsi is non-empty,
     * identifies the app through the AppId header instead of a uid header, and never decrypts the
     * reply. Unlike the other POSTs, a 200 reply with an empty body returns "" rather than -2,
     * since no emptiness check precedes the return.
     */
    public static String postBody(String url, String params, String tmsi, String timestamp) {
        HttpURLConnection connection = null;
        // params stays untouched; with an empty or null tmsi the body sent is params exactly as
        // given.
        String paramsEncoded = params;
        StringBuilder result = new StringBuilder();
        try {
            URL restURL = new URL(url);
            connection = (HttpURLConnection) restURL.openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setReadTimeout(40000);
            connection.setConnectTimeout(40000);

            if (!TextUtils.isEmpty(tmsi)) {
                paramsEncoded = TokenCrypto.encrypt(YMengApp.getAppContext(), params, tmsi, timestamp);
            }

            byte[] bytes = paramsEncoded.getBytes("UTF-8");
            connection.setRequestProperty("Content-length", "" + bytes.length);
            connection.setRequestProperty("Content-Type", "text/html");
            connection.setRequestProperty("Charset", "UTF-8");
            connection.setRequestProperty("AppId", APP_ID);
            connection.setRequestProperty("timestamp", timestamp);
            connection.setRequestProperty("boryaAuth", createAuthToken());

            OutputStream out = connection.getOutputStream();
            out.write(bytes);
            out.close();

            int responseCode = connection.getResponseCode();
            String line;
            if (HttpURLConnection.HTTP_OK == responseCode) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                while ((line = reader.readLine()) != null) {
                    result.append(line).append("\n");
                }
                reader.close();
            } else {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getErrorStream(), "UTF-8"));
                while ((line = reader.readLine()) != null) {
                    result.append(line).append("\n");
                }
                reader.close();
                Log.e("HTTP Response Code", String.valueOf(responseCode));
                Log.e("HTTP Error Body", result.toString());
                return String.valueOf(-2);
            }
        } catch (ConnectException e) {
            e.printStackTrace();
            return String.valueOf(-2);
        } catch (ProtocolException e) {
            // A ProtocolException returns whatever result holds, normally the empty string.
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return String.valueOf(-6);
        } catch (IOException e) {
            e.printStackTrace();
            return String.valueOf(-7);
        } catch (Exception e) {
            return String.valueOf(-99);
        }

        return result.toString();
    }

    /**
     * Sends a multipart/form-data POST with chunked streaming: each params entry becomes a text
     * part, then each FilePart becomes a file part, then the closing boundary. headerType -1 takes
     * the filename field from getFileName; any other value takes it from getPath. Returns the 200
     * body, or -2 for another status or an empty body. params and fileParts must be non-null,
     * since a NullPointerException ends as -99.
     */
    public static String uploadFiles(String url, int headerType, Map<String, String> params, FilePart[] fileParts, int category, String timestamp) {
        String BOUNDARY = "-------------------------7da2137580612";
        StringBuilder result = null;

        try {
            URL uri = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) uri.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setConnectTimeout(40000);
            conn.setReadTimeout(40000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Charset", "UTF-8");
            // In the body this boundary is prefixed with "--" on every delimiter line, as
            // multipart framing requires.
            conn.setRequestProperty("Content-Type", "multipart/form-data" + ";" + " boundary=" + BOUNDARY);
            conn.setRequestProperty("Transfer-Encoding", "chunked");
            // Chunked mode streams the body in 1 KB chunks without a known total length, so no
            // Content-Length is needed for large files.
            conn.setChunkedStreamingMode(1024);
            conn.setRequestProperty("timestamp", timestamp);
            StringBuilder normalParams = new StringBuilder();
            // Each text part is --BOUNDARY, CRLF, a Content-Disposition line, a blank line, the
            // raw value and CRLF; getBytes below uses the default charset.
            for (Map.Entry<String, String> p : params.entrySet()) {
                normalParams.append("--");
                normalParams.append(BOUNDARY);
                normalParams.append("\r\n");
                normalParams.append("Content-Disposition: form-data; " + "name=\"" + p.getKey()
                        + "\"\r\n\r\n");
                normalParams.append(p.getValue());
                normalParams.append("\r\n");
            }

            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            dos.write(normalParams.toString().getBytes());

            for (FilePart filePart : fileParts) {
                StringBuilder sb = new StringBuilder();

                sb.append("--");
                sb.append(BOUNDARY);
                sb.append("\r\n");

                if (headerType == -1)
                {
                    sb.append("Content-Disposition: form-data;" + "name=\"" + filePart.getName()
                            + "\";" + "filename=\"" + filePart.getFileName() + "\"\r\n");
                } else {
                    sb.append("Content-Disposition: form-data;" + "name=\"" + filePart.getName()
                            + "\";" + "filename=\"" + filePart.getPath() + "\"\r\n");
                }
                sb.append("Content-Type: " + filePart.getContentType() + "\r\n\r\n");
            }
            // The closing delimiter is the boundary followed by "--", written once after all
            // parts.
            byte[] endData = ("--" + BOUNDARY + "--\r\n").getBytes();
            for (FilePart filePart : fileParts) {
                StringBuilder sb = new StringBuilder();
                sb.append("--");
                sb.append(BOUNDARY);
                sb.append("\r\n");

                if (headerType == -1)
                {
                    sb.append("Content-Disposition: form-data;" + "name=\"" + filePart.getName()
                            + "\";" + "filename=\"" + filePart.getFileName() + "\"\r\n");
                } else {
                    sb.append("Content-Disposition: form-data;" + "name=\"" + filePart.getName()
                            + "\";" + "filename=\"" + filePart.getPath() + "\"\r\n");
                }

                sb.append("Content-Type: " + filePart.getContentType() + "\r\n\r\n");
                dos.write(sb.toString().getBytes());
                // Each read fills at most 1024 bytes of the 4 KB buffer; the stream is closed
                // after use, so a FilePart's stream can be sent only once.
                if (null != filePart.getStream()) {
                    byte[] buffer = new byte[4096];
                    int size = 0;
                    while ((size = filePart.getStream().read(buffer, 0, 1024)) != -1) {
                        dos.write(buffer, 0, size);
                    }
                    filePart.getStream().close();
                } else {
                    // Without a stream, getBytes must be non-null or the call ends as -99.
                    dos.write(filePart.getBytes(), 0, filePart.getBytes().length);
                }
                // CRLF ends this part's content before the next delimiter line.
                dos.write("\r\n".getBytes());
            }
            dos.write(endData);
            dos.flush();
            dos.close();

            // Closing dos above finishes the chunked body; getResponseCode then waits for the
            // server's reply.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return String.valueOf(-2);
            }
            result = new StringBuilder(readStreamToString(conn.getInputStream()));
            conn.disconnect();
            return result.length() != 0 ? result.toString() : String.valueOf(-2);
        } catch (ConnectException e) {
            e.printStackTrace();
            return String.valueOf(-2);
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return String.valueOf(-6);
        } catch (IOException e) {
            e.printStackTrace();
            return String.valueOf(-7);
        } catch (Exception e) {
            return String.valueOf(-99);
        }
        // a protocol error returns -2
        return result == null || result.length() == 0 ? String.valueOf(-2) : result.toString();
    }

    /**
     * Single-file form of uploadFiles; headerType 0 means the part's filename field comes from
     * getPath.
     */
    public static String uploadFile(String url, Map<String, String> params, FilePart filePart, int category, String timestamp) {
        return uploadFiles(url, 0, params, new FilePart[]{filePart}, category, timestamp);
    }

    /**
     * Writes an HTTP/1.1 multipart POST by hand onto a socket the caller has already connected,
     * reads the reply, then closes the socket. Unlike the other methods, it throws IOException
     * instead of returning a code. The text params are sent first; the file body follows, read
     * from getFilePath in 8 KB blocks.
     */
    public static String uploadFileOverSocket(String host, Map<String, String> params,
                                              FilePart filePart, Context context, long timeOut, Socket socket, String timestamp)
            throws IOException {
        long start = System.currentTimeMillis();
        String BOUNDARY = "---------------------------7da2137580612";
        String BASE_BOUNDARY = "-----------------------------7da2137580612";
        int length = 0;
        // The length is summed before anything is written, because the Content-Length header must
        // precede the body.
        if (filePart != null) {
            StringBuilder sb = new StringBuilder();
            sb.append("--");
            sb.append(BOUNDARY);
            sb.append("\r\n");
            String content1 = "Content-Disposition: form-data;" + "name=\"" + filePart.getName()
                    + "\";" + "filename=\"" + filePart.getPath() + "\"\r\n";
            String content2 = "Content-Type: " + filePart.getContentType() + "\r\n\r\n";
            sb.append(content1);
            sb.append(content2);
            sb.append("\r\n");
            length += sb.toString().length();
            length += filePart.getFilePath().length();
        }

        StringBuilder normalParams = new StringBuilder();
        for (Map.Entry<String, String> p : params.entrySet()) {
            normalParams.append("--");
            normalParams.append(BOUNDARY);
            normalParams.append("\r\n");
            normalParams.append("Content-Disposition: form-data; " + "name=\"" + p.getKey()
                    + "\"\r\n\r\n");
            normalParams.append(p.getValue());
            normalParams.append("\r\n");
        }

        length += normalParams.toString().getBytes().length;
        length += BASE_BOUNDARY.getBytes().length;
        length += "--\r\n".getBytes().length;

        // host is parsed only for its path, host name and port; all bytes go through the given
        // socket.
        URL url = new URL(host);

        int port = url.getPort() == -1 ? 80 : url.getPort();

        OutputStream requestOS = socket.getOutputStream();
        requestOS.write(("POST " + url.getPath() + " HTTP/1.1" + "\r\n").getBytes());
        requestOS
                .write(("Accept: image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*"
                        + "\r\n").getBytes());
        requestOS.write("Accept-Language: zh-CN\r\n".getBytes());
        requestOS.write(("Content-Type: multipart/form-data; boundary=" + BOUNDARY + "\r\n")
                .getBytes());
        requestOS.write(("Content-Length: " + length + "\r\n").getBytes());

        requestOS.write(("Connection: Keep-Alive" + "\r\n").getBytes());

        requestOS.write(("Host: " + url.getHost() + ":" + port + "\r\n").getBytes());
        requestOS.write(("timestamp: " + timestamp + "\r\n").getBytes());
        // The empty line ends the headers; everything written after it is body.
        requestOS.write("\r\n".getBytes());
        requestOS.write(normalParams.toString().getBytes());
        long middle = System.currentTimeMillis();
        // Logs the elapsed milliseconds for the header and params phase; the next log covers the
        // file phase.
        LogHelper.log("第一段时间" + (middle - start));
        if (filePart != null) {
            String content1 = "Content-Disposition: form-data;" + "name=\"" + filePart.getName()
                    + "\";" + "filename=\"" + filePart.getPath() + "\"\r\n";
            String content2 = "Content-Type: " + filePart.getContentType() + "\r\n\r\n";
            requestOS.write((BASE_BOUNDARY + "\r\n" + content1 + content2).getBytes());
            InputStream inputStream = null;

            // A part with no file path sends its part headers but no content.
            if (filePart.getFilePath() != null) {
                inputStream = new FileInputStream(filePart.getFilePath());
                byte[] buffer = new byte[8192];

                int count;
                while ((count = inputStream.read(buffer)) != -1) {
                    requestOS.write(buffer, 0, count);
                }
                inputStream.close();
            }

            requestOS.write("\r\n".getBytes());
        }
        long time2 = System.currentTimeMillis();
        LogHelper.log("第一段时间" + (time2 - middle));
        requestOS.write((BASE_BOUNDARY + "--" + "\r\n").getBytes());
        requestOS.flush();
        byte[] buffer = new byte[1024];
        InputStream mInStream = socket.getInputStream();
        StringBuilder sb = new StringBuilder();
        // only the first chunk of the response is read
        int c = mInStream.read(buffer);
        // c is the byte count of that single read, at most 1024; the bytes are decoded with the
        // default charset.
        sb.append(new String(buffer, 0, c));
        LogHelper.log(sb.toString());
        requestOS.flush();
        // Closing the socket's streams and the socket ends the connection, so the caller cannot
        // reuse the socket.
        requestOS.close();

        mInStream.close();
        socket.close();
        return sb.toString();
    }

    /**
     * Downloads url into path/fileName, creating missing directories and replacing any existing
     * file. Returns false on a non-200 status or any IOException, including a malformed URL since
     * MalformedURLException is one, and true once the body has been written. Only an 8 s connect
     * timeout is set; no read timeout is set.
     */
    public static boolean downloadFile(String url, String fileName, String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(path, fileName);
        // 如果文件存在则删除文件，重新下载
        if (file.exists())
        {
            file.delete();
        }

        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;

        HttpURLConnection connection = null;

        try {
            URL httpUrl = new URL(url);
            connection = (HttpURLConnection) httpUrl.openConnection();
            connection.setConnectTimeout(8 * 1000);
            connection.connect();

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }

            // getContentLength is -1 when the server sends no length or one beyond int range; here
            // it is only logged.
            int contentLength = connection.getContentLength(); // 根据响应获取文件大小

            inputStream = connection.getInputStream();

            fileOutputStream = new FileOutputStream(file);

            byte[] buffer = new byte[1024 * 16];
            int len = 0;
            int count = 0; // 记录当前下载的字节数
            // The loop stops at end of stream; count accumulates bytes written, so reads of 16384,
            // 16384 and 500 bytes give 33268.
            while ((len = inputStream.read(buffer)) > 0) {

                fileOutputStream.write(buffer, 0, len);

                count += len;
                Log.v("----Download File----", "current: " + count + " byte, total: " + contentLength + " byte");
            }

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // The streams are closed on every path, early returns included; a close failure is
            // only printed and does not change the result.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (fileOutputStream != null) {
                    fileOutputStream.flush();
                    fileOutputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Builds the auth header value as osType;1;appVersionCode;1;random; with a random number from
     * 0 to 9999. For example, osType 2, version 12 and random 345 give "2;1;12;1;345;". Returns
     * the empty string when no DeviceInfo is available.
     */
    public static String createAuthToken() {
        int randomInt = RANDOM.nextInt(10000);
        DeviceInfo deviceInfo = YMengApp.getDeviceInfo();
        return deviceInfo == null ? "" : deviceInfo.osType + ";1;" + deviceInfo.appVersionCode + ";1;" + randomInt + ";";
    }
}
