/*
 * Sends the chat's group and offline-message requests to the IM server as JSON and turns each
 * reply into a typed response. The public methods only pick the path and the response class. All
 * of them end in post, which serializes the request with the shared Gson, posts it through
 * HttpHelper with the session key, decodes the reply, and logs the URL and the raw reply. A reply
 * that can't be decoded still yields a response object, whose code carries the reply's number or
 * -99.
 */
package com.solronix.business.api;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.solronix.business.config.ServerEndpoints;
import com.solronix.business.domain.http.HttpBase;
import com.solronix.business.domain.http.HttpGetOfflineMsgRspDomain;
import com.solronix.business.domain.http.HttpGroupCreateReqDomain;
import com.solronix.business.domain.http.HttpGroupDissolveReqDomain;
import com.solronix.business.domain.http.HttpGroupInfoRspDomain;
import com.solronix.business.domain.http.HttpGroupJoinReqDomain;
import com.solronix.business.domain.http.HttpGroupLeaveReqDomain;
import com.solronix.business.domain.http.HttpGroupListReqDomain;
import com.solronix.business.domain.http.HttpGroupListRspDomain;
import com.solronix.business.domain.http.HttpGroupNameChangeReqDomain;
import com.solronix.business.domain.http.HttpGroupRemoveReqDomain;
import com.solronix.business.domain.http.HttpReqBase;
import com.solronix.business.tools.GsonProvider;
import com.solronix.business.tools.log.LogHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * The chat's calls to the IM server (server type 5): groups and offline messages. They are sealed
 * with the session key of the XMPP login (MessagerService.getPrivateKey) and carry
 * generateXmppToken(reqTimestamp, that key) as their token.
 */
public class HttpClient {
    /**
     * Maps a request class to its server path. The lookup uses the exact runtime class, so a class
     * not put here, a subclass included, gets a null path.
     */
    private static final Map<Class<?>, String> PATHS = new HashMap<Class<?>, String>();

    static {
        PATHS.put(HttpGroupCreateReqDomain.class, "/im/c/group/create");
        PATHS.put(HttpGroupJoinReqDomain.class, "/im/c/group/join");
        PATHS.put(HttpGroupRemoveReqDomain.class, "/im/c/group/remove");
        PATHS.put(HttpGroupLeaveReqDomain.class, "/im/c/group/leave");
        PATHS.put(HttpGroupNameChangeReqDomain.class, "/im/c/group/rename");
        PATHS.put(HttpGroupDissolveReqDomain.class, "/im/c/group/dissolve");
        PATHS.put(HttpGroupListReqDomain.class, "/im/c/group/list");
    }

    /**
     * A group call (join, remove, leave, rename, dissolve, list) by its request's class.
     */
    public static HttpBase request(HttpReqBase domain, String sessionKey) {
        // Only the list request decodes into HttpGroupListRspDomain; every other group call
        // expects the group's info back.
        Class<? extends HttpBase> type = domain instanceof HttpGroupListReqDomain ? HttpGroupListRspDomain.class
                : HttpGroupInfoRspDomain.class;
        return post(PATHS.get(domain.getClass()), domain, sessionKey, type);
    }

    public static HttpGroupInfoRspDomain createGroup(HttpGroupCreateReqDomain domain, String sessionKey) {
        return post(PATHS.get(HttpGroupCreateReqDomain.class), domain, sessionKey, HttpGroupInfoRspDomain.class);
    }

    /**
     * Has the server hand over a batch of the messages that waited while offline; data.num tells
     * how many still wait.
     */
    public static HttpGetOfflineMsgRspDomain getOfflineMessages(String authToken, String privateKey, String timestamp) {
        OfflineRequest domain = new OfflineRequest();
        domain.token = authToken;
        domain.reqTimestamp = timestamp;
        return post("/im/c/offline/get", domain, privateKey, HttpGetOfflineMsgRspDomain.class);
    }

    /**
     * Gson serializes the token field alongside the inherited fields, so the offline call carries
     * the login token in its JSON body.
     */
    private static class OfflineRequest extends HttpReqBase {
        String token;
    }

    private static <T extends HttpBase> T post(String path, HttpReqBase domain, String sessionKey, Class<T> type) {
        Gson gson = GsonProvider.getInstance().getGson();
        String paramStr = gson.toJson(domain);
        String urlStr = ServerEndpoints.buildUrl(path, 5, 1);
        // The request's own reqTimestamp travels with the body, so it must be set before posting;
        // getOfflineMessages copies it from its argument.
        String resultStr = HttpHelper.postBody(urlStr, paramStr, sessionKey, domain.reqTimestamp);
        T result = null;
        try {
            // Gson returns null for an empty body and throws on text that isn't a JSON object,
            // such as a bare number; both cases fall through to the fallback below.
            result = gson.fromJson(resultStr, type);
        } catch (JsonParseException e) {
            result = null;
        }
        if (result == null) {
            try {
                // The response class needs an accessible no-argument constructor; otherwise the
                // call ends in IllegalStateException.
                result = type.newInstance();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            try {
                // A bare numeric reply such as "401" becomes code 401; any other text, like an
                // HTML error page, becomes -99.
                result.code = Integer.parseInt(resultStr.trim());
            } catch (NumberFormatException ex) {
                result.code = -99;
            }
        }
        LogHelper.log("Http url:" + urlStr);
        LogHelper.log("Http result:" + resultStr);
        // Both decoded and fallback results pass through HttpApi.handleResponse, and its return is
        // what callers get.
        return HttpApi.handleResponse(result);
    }
}
