/*
 * The single entry point the app uses for local data. Device-wide records (server list, cities,
 * launch state, login record) go to AppCommonDb. Per-user records go to a LocalDataStore bound to
 * one account at a time through bindUser, which getInstance with an account, initForUser and
 * saveUserId all call. Nearly every user-data method is a one-line delegation. The chat-screen
 * methods first reduce ids with peerOf, and the group methods load a GroupItem, change it and save
 * it whole.
 */
package com.solronix.business.cache.db;

import android.content.Context;
import android.database.DatabaseUtils;

import com.solronix.business.domain.ServerInfo;
import com.solronix.business.domain.User;
import com.solronix.business.domain.http.contacts.Dep;
import com.solronix.business.domain.http.contacts.Permission;
import com.solronix.business.domain.http.contacts.StaffContact;
import com.solronix.business.domain.http.contacts.Structure;
import com.solronix.business.domain.http.HttpGetMsgRespParamDomain;
import com.solronix.business.domain.msg.MsgSummaryItemDomain;
import com.solronix.business.im.domain.MessageItem;
import com.solronix.business.im.domain.ConversationBean;
import com.solronix.business.im.domain.GroupItem;
import com.solronix.business.im.domain.GroupMember;
import com.solronix.business.im.domain.MessageBean;
import com.solronix.business.tools.JidUtils;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 数据访问入口: AppCommonDb for what all users of the device share (server list, cities, launch
 * state), and the signed-in user's LocalDataStore (users, messages, contacts, permissions).
 */
public class AppVersionStore {
    /**
     * Created lazily under the class lock by getInstance; there is one per process.
     */
    private static AppVersionStore instance;
    private final Context context;
    private final AppCommonDb commonDb;
    /**
     * null until a user is bound.
     */
    private LocalDataStore userStore;

    private AppVersionStore(Context context) {
        // The application context is kept so that the process-long singleton holds no activity.
        this.context = context.getApplicationContext();
        this.commonDb = AppCommonDb.getInstance(this.context);
    }

    /**
     * Only the first call's context is used; later calls return the existing instance unchanged.
     */
    public static synchronized AppVersionStore getInstance(Context context) {
        if (instance == null) {
            instance = new AppVersionStore(context);
        }
        return instance;
    }

    /**
     * The store, bound to the database of the given account.
     */
    public static synchronized AppVersionStore getInstance(Context context, String accounts) {
        // Both overloads lock the class, and the nested call re-enters that lock, so other callers
        // see getting the store and rebinding it as one step.
        AppVersionStore store = getInstance(context);
        store.bindUser(accounts);
        return store;
    }

    public static void initDefault(Context context) {
        getInstance(context);
    }

    public static void initForUser(Context context, String userId) {
        getInstance(context, userId);
    }

    /**
     * For example, with "u1" bound, binding "u1" again returns at once, while "u2" clears the u1
     * store's instance and then fetches the store for u2. A null account never matches the prefix,
     * so it always rebinds.
     */
    private void bindUser(String accounts) {
        if (userStore != null) {
            if (userStore.getDbPrefix().equals(accounts)) {
                return;
            }
            userStore.clearInstance();
        }
        userStore = LocalDataStore.getInstance(context, accounts);
    }

    /**
     * Stores the default server list (assets/server_list.json) while no server list is stored.
     */
    public void initData() {
        // Any stored row skips the whole load, so a changed asset never replaces a list that is
        // already stored.
        if (DatabaseUtils.queryNumEntries(AppCommonDb.database, "server_list") > 0) {
            return;
        }
        // try-with-resources closes the asset stream on every path, including failures.
        try (InputStream in = context.getAssets().open("server_list.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            // Reads in 1024-byte chunks until read returns -1; for example, a 2,500-byte file
            // arrives as 1024, 1024 and 452 bytes.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // The whole file is decoded as UTF-8 at once, so a multi-byte character split across
            // chunks comes out whole.
            JSONArray servers = new JSONArray(out.toString("UTF-8"));
            for (int i = 0; i < servers.length(); i++) {
                // Entries are saved one at a time. If entry i fails to parse, the entries before
                // it stay stored, and the non-empty table then skips loading on later calls.
                commonDb.saveServer(new ServerInfo(servers.getJSONObject(i), 0));
            }
        } catch (IOException | JSONException e) {
            // Failures are only printed; the caller isn't told, and the stored list stays as far
            // as it got.
            e.printStackTrace();
        }
    }

    /**
     * Loads the stored server list into ServerEndpoints.
     */
    public void loadCache() {
        commonDb.loadServers();
    }

    /**
     * The app version code stored with the launch state; empty when none is stored.
     */
    public String getLastVersionCode() {
        return commonDb.getAppVersion();
    }

    /**
     * 0 while the launch page is still due (first install or upgrade), 1 once it was shown.
     */
    public int getLaunchState() {
        return commonDb.getFirstLaunch();
    }

    /**
     * Writes the version code and the launch state together; getLastVersionCode and getLaunchState
     * read them back.
     */
    public void saveVersionAndState(String appVersionCode, int launchState) {
        commonDb.saveLaunchStatus(appVersionCode, launchState);
    }

    /**
     * Keeps the one login record: login "1" signed in, "0" signed out.
     */
    public void updateLoginState(String login, String binding, String uid) {
        commonDb.saveAccount(login, binding, uid);
    }

    public String queryCityName(String cityCode) {
        return commonDb.getCityName(cityCode);
    }

    /**
     * From here on, every call goes straight to userStore. Before a user is bound it is null, and
     * these calls throw NullPointerException.
     */
    public void saveUser(User user) {
        userStore.insertUser(user);
    }

    public void updateUser(User user) {
        userStore.updateUser(user);
    }

    public User getUserById(String userId) {
        return userStore.getUser(userId);
    }

    /**
     * queryOldTime, saveNewTime and queryData share one web-cache entry per cacheType: its saved
     * time and its JSON.
     */
    public long queryOldTime(int cacheType) {
        return userStore.getWebCacheTime(cacheType);
    }

    public void saveNewTime(int cacheType, long updateTime, String json) {
        userStore.saveWebCache(cacheType, updateTime, json);
    }

    public String queryData(int cacheType) {
        return userStore.getWebCacheData(cacheType);
    }

    // ---------------------------------------------------------------- messages (the messages tab)

    /**
     * "1" while the user is signed in.
     */
    public String getLoginStatus(String uid) {
        return commonDb.getLogin(uid);
    }

    /**
     * "1" once the push client id is bound to the user, "0" before.
     */
    public String getBindingStatus(String uid) {
        return commonDb.getBinding(uid);
    }

    /**
     * Binds the store to the user's database (as at login).
     */
    public void saveUserId(String userId) {
        bindUser(userId);
    }

    /**
     * Stores fetched messages with their annexes and summaries; how many were stored.
     */
    public long saveMessages(List<HttpGetMsgRespParamDomain> msgs) {
        return userStore.insertMsgs(msgs);
    }

    public List<MsgSummaryItemDomain> getMsgSummaryList() {
        return userStore.getSummaryList();
    }

    public void deleteByMsgType(Context context, String msgType) {
        userStore.deleteMsgsByType(context, msgType);
    }

    public void setReadState(Context context, String msgType, int isRead) {
        userStore.markRead(context, msgType, isRead);
    }

    public List<HttpGetMsgRespParamDomain> getMsgList(String msgType) {
        return userStore.getMsgsByType(msgType);
    }

    public HttpGetMsgRespParamDomain getMsgById(String msgId) {
        return userStore.getMsgById(msgId);
    }

    public void setSticky(String msgId, boolean sticky) {
        userStore.updateSticky(msgId, sticky);
    }

    public void deleteMsg(String msgId) {
        userStore.deleteMsgById(msgId);
    }

    /**
     * The type's summary after its list changed: its last message and count, or (count 0) gone.
     */
    public void updateLastMsg(String msgType, HttpGetMsgRespParamDomain lastMsg, int count) {
        userStore.refreshSummary(msgType, lastMsg, count);
    }

    public int getTotalUnreadCount() {
        return userStore.getTotalUnreadCount();
    }

    public List<StaffContact> getUsualContacts(String userId) {
        return userStore.getUsualContacts(userId);
    }

    /**
     * Removes the user's stored colleagues (work contacts of all structures).
     */
    public void clearStructure(String userId) {
        userStore.deleteWorkContacts(userId);
    }

    public void clearPermissions(String userId) {
        userStore.deletePermissions(userId);
    }

    /**
     * Removes the user's stored usual contacts.
     */
    public void clearContacts(String userId) {
        userStore.deleteUsualContacts(userId);
    }

    /**
     * Replaces the stored business departments.
     */
    public void saveBusinessDeps(List<Dep> deps) {
        userStore.saveDepartments(deps);
    }

    /**
     * Hands the structure, permissions and usual contacts to the store in a single call.
     */
    public void saveContactsData(String userId, Structure structure, List<Permission> permissions,
                                 List<StaffContact> usualContacts) {
        userStore.saveStructure(userId, structure, permissions, usualContacts);
    }

    /**
     * The stored business departments of one structure (superDepList, currentDepList,
     * subordinateDepList).
     */
    public ArrayList<Dep> getDepList(String structure) {
        return userStore.getDepartments(structure);
    }

    /**
     * The stored colleagues of one structure (superDepList, currentDepList, subordinateDepList).
     */
    public Structure getStructure(String userId, String structure) {
        return userStore.getStructure(userId, structure);
    }

    public void savePermissions(String userId, List<Permission> permissions) {
        userStore.savePermissions(userId, permissions);
    }

    /**
     * The user's stored permissions; null while no user is bound (none stored).
     */
    public List<Permission> getPermissions(String userId) {
        return userStore == null ? null : userStore.getPermissions(userId);
    }

    public void saveUsualContacts(String userId, List<StaffContact> usualContacts) {
        userStore.saveUsualContacts(userId, usualContacts);
    }

    public long addUsualContact(String userId, StaffContact contact) {
        return userStore.insertUsualContact(userId, contact);
    }

    public int deleteUsualContact(String userId, String staffNo) {
        return userStore.deleteUsualContact(userId, staffNo);
    }

    public void updateUsualContact(String userId, StaffContact contact) {
        userStore.updateUsualContact(userId, contact);
    }

    /**
     * Stores a colleague's fetched card over his stored work-contact row.
     */
    public void saveContact(String userId, StaffContact contact) {
        userStore.updateWorkContact(userId, contact);
    }

    // ---------------------------------------------------------------- chat store

    public byte getPresence() {
        return userStore.getChatPresence();
    }

    /**
     * Stores a received chat message; its row id, or -100 when it is the user's own group message.
     */
    public long saveMessage(MessageItem item, boolean fromMe) {
        return userStore.saveChatMessage(item, fromMe);
    }

    /**
     * How many stored chat messages carry the packet id; 0 means none.
     */
    public int countByPacketId(String packetId) {
        return userStore.countChatMessages(packetId);
    }

    public void updatePacketId(long id, String packetId) {
        userStore.updateChatPacketId(id, packetId);
    }

    public boolean updateMessageState(String packetId, byte state) {
        return userStore.updateChatMessageState(packetId, state);
    }

    public void markDisplayed(String packetId, byte messageType) {
        userStore.markChatDisplayed(packetId);
    }

    /**
     * Writes state 25 for the peer's message with this packet id; markRevoking writes 26 and
     * revokeSentMessage writes 27, the revoke codes of chat_message.
     */
    public void revokeReceivedMessage(String peer, String packetId) {
        userStore.setChatMessageState(peer, packetId, 25);
    }

    public void markRevoking(String peer, String packetId) {
        userStore.setChatMessageState(peer, packetId, 26);
    }

    public void revokeSentMessage(String peer, String packetId) {
        userStore.setChatMessageState(peer, packetId, 27);
    }

    public int getDestructDuration(String packetId) {
        return userStore.getChatDestructDuration(packetId);
    }

    public void updateDestructTime(String peer, int duration) {
        userStore.updateChatDestructTime(peer, duration);
    }

    public void deleteChatMessages(long[] ids) {
        userStore.deleteChatMessages(ids);
    }

    // ---------------------------------------------------------------- chat screens

    /**
     * A conversation's key: the user name of a JID, or the user or group id as it is.
     */
    private static String peerOf(String id) {
        // An id containing @ goes through JidUtils.parseUserName; an id without one, or null, is
        // returned as it is. Every chat-screen method passes ids through here, so rows are matched
        // by the reduced id in whichever form the caller passes it.
        return id != null && id.contains("@") ? JidUtils.parseUserName(id) : id;
    }

    /**
     * Stores a message the chat screens show; its row id.
     */
    public long saveMessage(MessageBean message) {
        return userStore.saveChatBean(message);
    }

    /**
     * Rewrites the stored message; the number of rows changed (0 once it was deleted).
     */
    public int updateMessage(MessageBean message) {
        return userStore.updateChatBean(message);
    }

    public void updateSendFlag(long id, byte flag) {
        userStore.updateChatSendFlag(id, flag);
    }

    /**
     * A page of 15 of the peer's messages older than beforeId (0 or less: from the newest), in
     * row-id order ("desc": newest first).
     */
    public List<MessageBean> queryMessages(String peer, long beforeId, String order) {
        peer = peerOf(peer);
        // A beforeId of 0 or less becomes Long.MAX_VALUE, so "_id < ?" admits every row and the
        // page starts from the newest.
        long before = beforeId <= 0 ? Long.MAX_VALUE : beforeId;
        // Rows are always fetched newest first with a limit of 15, so the page is the 15 rows just
        // below the bound. For example, rows 1 to 40 with beforeId 30 give 29 down to 15.
        List<MessageBean> list = userStore.queryChatBeans("peer = ? AND _id < ?",
                new String[]{peer, String.valueOf(before)}, "_id DESC", "15");
        // Any order other than "desc" (case ignored), null included, reverses the page, so the
        // example above comes back as 15 up to 29.
        if (!"desc".equalsIgnoreCase(order)) {
            Collections.reverse(list);
        }
        return list;
    }

    public MessageBean getMessage(long id) {
        // Looks up by row id alone, whatever the peer.
        List<MessageBean> list = userStore.queryChatBeans("_id = ?", new String[]{String.valueOf(id)}, null, null);
        return list.isEmpty() ? null : list.get(0);
    }

    public MessageBean getMessageByPacketId(String packetId) {
        // With no ORDER BY, this code doesn't decide which of several rows sharing a packet id
        // comes first.
        List<MessageBean> list = userStore.queryChatBeans("packetId = ?", new String[]{packetId}, null, null);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * The row id of the message with the packet id; -1 when there is none.
     */
    public int getMessageIdByPacketId(String packetId) {
        MessageBean message = getMessageByPacketId(packetId);
        return message == null ? -1 : (int) message.getId();
    }

    /**
     * The peer's received messages not yet read (state 4), oldest first.
     */
    public List<MessageBean> getUnreadMessages(String peer) {
        return userStore.queryChatBeans("peer = ? AND fromMe = 0 AND state = 4",
                new String[]{peerOf(peer)}, "_id", null);
    }

    /**
     * The user's messages to the peer that have not gone out (sending, failed or kept offline).
     */
    public List<MessageBean> getUnsentMessages(String peer) {
        // state < 1 takes state 0 and any negative state, so every value below sent counts as not
        // yet gone out.
        return userStore.queryChatBeans("peer = ? AND fromMe = 1 AND state < 1",
                new String[]{peerOf(peer)}, "_id", null);
    }

    public void deleteMessageByPacketId(String packetId) {
        userStore.deleteChatByPacketId(packetId);
    }

    public void deleteMessages(String peer) {
        userStore.deleteChatPeerMessages(peerOf(peer));
    }

    public void deleteConversation(String peer) {
        userStore.deleteChatConversation(peerOf(peer));
    }

    /**
     * clearUnreadCount, getDraft, saveDraft and setConversationTop all work on the
     * chat_conversation row of the reduced peer.
     */
    public void clearUnreadCount(String peer) {
        userStore.clearChatUnread(peerOf(peer));
    }

    /**
     * Unread chat messages of all conversations.
     */
    public int getUnreadCount() {
        return userStore.getChatUnreadTotal();
    }

    public String getDraft(String peer) {
        return userStore.getChatConversationText(peerOf(peer), "draft");
    }

    public void saveDraft(String peer, String draft) {
        userStore.setChatConversationValue(peerOf(peer), "draft", draft);
    }

    /**
     * Stored as 1 or 0 in the top column; the boolean returned is the store's answer.
     */
    public boolean setConversationTop(String peer, boolean top) {
        return userStore.setChatConversationValue(peerOf(peer), "top", top ? 1 : 0);
    }

    /**
     * Group conversations (contact type 500).
     */
    public List<ConversationBean> queryConversations(int limit) {
        return userStore.queryChatConversations(true, limit);
    }

    /**
     * One-to-one conversations with members (contact type 200).
     */
    public List<ConversationBean> queryContactConversations(int limit) {
        return userStore.queryChatConversations(false, limit);
    }

    /**
     * The member's name as the contacts know it, else the user id.
     */
    public String queryContactName(String userId) {
        StaffContact contact = userStore.getStaffContact(userId);
        // Falls back to the id both when no contact is stored and when the stored contact has no
        // name.
        return contact == null || contact.getStaffName() == null ? userId : contact.getStaffName();
    }

    public StaffContact getStaffContact(String userId) {
        return userStore.getStaffContact(userId);
    }

    public void saveGroup(GroupItem group) {
        userStore.saveChatGroup(group);
    }

    public GroupItem getGroup(String groupId) {
        // Passing the reduced id limits the result to that group, while getGroupItems passes null
        // for all groups; only the first match is returned.
        List<GroupItem> groups = userStore.getChatGroups(peerOf(groupId));
        return groups.isEmpty() ? null : groups.get(0);
    }

    public List<GroupItem> getGroupItems() {
        return userStore.getChatGroups(null);
    }

    public List<GroupMember> getGroupMembers(String groupId) {
        return userStore.getChatGroupMembers(peerOf(groupId));
    }

    public void deleteGroup(GroupItem group) {
        // deleteGroup passes the group's id as it is, with false; deleteGroupMembers reduces the
        // id through peerOf and passes true.
        userStore.deleteChatGroup(group.getGroupId(), false);
    }

    public void deleteGroupMembers(String groupId) {
        userStore.deleteChatGroup(peerOf(groupId), true);
    }

    public void updateNotifyFlag(String groupId, boolean notify) {
        // Read, change, save: the whole group, members included, is written back through
        // saveGroup, and a group that isn't stored is left alone without notice.
        GroupItem group = getGroup(groupId);
        if (group != null) {
            group.setNoti_flag(notify);
            saveGroup(group);
        }
    }

    public void updateGroupName(String groupId, String name) {
        GroupItem group = getGroup(groupId);
        if (group != null) {
            group.setName(name);
            saveGroup(group);
        }
    }

    public void addGroupMembers(String groupId, List<GroupMember> members) {
        GroupItem group = getGroup(groupId);
        if (group != null) {
            // Members are appended as given, with no check, so adding a uid that is already in the
            // group stores it twice.
            group.getGroupMembers().addAll(members);
            saveGroup(group);
        }
    }

    /**
     * Removes each member from its group (GroupMember.gid).
     */
    public void removeGroupMembers(List<GroupMember> members) {
        for (GroupMember member : members) {
            // Each member reloads and saves its group, so three members of one group cost three
            // loads and three saves, each one seeing the previous removal.
            GroupItem group = getGroup(member.gid);
            if (group != null) {
                // Walking backwards keeps the indices of unvisited entries stable after remove,
                // and every entry with the same uid is removed, not just the first.
                for (int i = group.getGroupMembers().size() - 1; i >= 0; i--) {
                    if (group.getGroupMembers().get(i).uid.equals(member.uid)) {
                        group.getGroupMembers().remove(i);
                    }
                }
                saveGroup(group);
            }
        }
    }
}
