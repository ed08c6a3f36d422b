/*
 * Keeps one account's local SQLite data: profile rows, pushed system messages with their
 * attachments and a per-type summary, cached web responses, colleagues, frequent contacts,
 * departments and permissions, and instant-messaging messages, conversations and groups.
 * getInstance builds one shared object, and its constructor opens the static database handle that
 * every method then reads and writes. The way to switch accounts is clearInstance followed by
 * getInstance with the new prefix, and close releases the handle. Most inserts first check for a
 * row with the same key, delete it, then insert, so a second save replaces the first. Several bulk
 * saves wrap their writes in one transaction, and writes to colleague rows also reset the contact
 * cache and rebuild the search units.
 */
package com.solronix.business.cache.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.text.TextUtils;

import com.solronix.business.cache.CoreDataOpenHelper;
import com.solronix.business.cache.msg.MsgGroup;
import com.solronix.business.config.AppConfigManager;
import com.solronix.business.config.ContactCache;
import com.solronix.business.domain.User;
import com.solronix.business.domain.http.HttpGetMsgRespParamDomain;
import com.solronix.business.domain.http.contacts.CurrentDepList;
import com.solronix.business.domain.http.contacts.Dep;
import com.solronix.business.domain.http.contacts.Permission;
import com.solronix.business.domain.http.contacts.StaffContact;
import com.solronix.business.domain.http.contacts.Structure;
import com.solronix.business.domain.http.contacts.SubordinateDepList;
import com.solronix.business.domain.http.contacts.SuperDepList;
import com.solronix.business.domain.msg.MsgBodyDomain;
import com.solronix.business.domain.msg.MsgSummaryItemDomain;
import com.solronix.business.domain.msg.MultimediaDomain;
import com.solronix.business.im.domain.ConversationBean;
import com.solronix.business.im.domain.GroupItem;
import com.solronix.business.im.domain.GroupMember;
import com.solronix.business.im.domain.MessageBean;
import com.solronix.business.im.domain.MessageItem;
import com.solronix.business.tools.GsonProvider;
import com.solronix.business.tools.JidUtils;

import org.jivesoftware.smack.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * function:数据库操作类
 */

@SuppressWarnings({"WeakerAccess", "unused"})
public class LocalDataStore {

    // The one shared object handed out by getInstance; it stays set until clearInstance is called.
    private static LocalDataStore instance = null;
    // Process-wide handle used by every method here; the constructor assigns it and close sets it
    // back to null, so no method may run between close and the next construction.
    public static SQLiteDatabase database = null;
    // Opens or creates the file named from the prefix; only its writable database is used.
    public CoreDataOpenHelper coreDataHelper;
    // Application context, so the long-lived singleton holds no Activity; used for
    // AppConfigManager and as the base for the fallback database path.
    private Context context;
    /**
     * 数据库文件名前缀
     */
    private String dbPrefix;

    // Opens the database through the helper first; if that throws SQLiteException, it opens the
    // same file directly by path, and if that also fails it only prints the trace, so database
    // keeps whatever value it had before.
    public LocalDataStore(Context context, String dbPrefix) {
        this.context = context.getApplicationContext();
        this.dbPrefix = dbPrefix;
        // Example: prefix "u1" gives the file name "u1_CoreData.db", so each account gets its own
        // database file.
        this.coreDataHelper = new CoreDataOpenHelper(this.context, dbPrefix + "_CoreData.db");
        try {
            database = coreDataHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            // Fallback path: the databases folder under the app's data directory, the same folder
            // where an open helper keeps its files by default.
            String dbpath;
            if (Build.VERSION.SDK_INT >= 4.2) {
                dbpath = this.context.getApplicationInfo().dataDir + "/databases/";
            } else {
                dbpath = "/data/data/" + this.context.getPackageName() + "/databases/";
            }
            try {
                // Flags hold NO_LOCALIZED_COLLATORS and not OPEN_READONLY, so the file opens
                // read-write without the localized collator setup.
                database = SQLiteDatabase.openDatabase(dbpath + dbPrefix + "_CoreData.db", null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            } catch (SQLiteException e1) {
                e1.printStackTrace();
                instance = null;
            }
        }
    }

    // The prefix also acts as the account's own chat id: saveChatMessage and saveChatBean write it
    // as the sender of the user's messages, and group copies from this id are compared against it.
    public String getDbPrefix() {
        return dbPrefix;
    }

    /**
     * function: 获取本地数据库单例
     *
     * @param context:上下文
     * @param dbPrefix:数据库文件名前缀，为空时返回null
     * @return
     */
    public static LocalDataStore getInstance(Context context, String dbPrefix) {
        // A null or empty prefix gives null instead of an instance, so callers must check the
        // result before use.
        if (TextUtils.isEmpty(dbPrefix)) {
            return null;
        }
        // Once an instance exists, later calls return it even when a different prefix is passed;
        // that prefix is ignored.
        if (instance == null) {
            instance = new LocalDataStore(context, dbPrefix);
        }
        return instance;
    }

    // Only the reference is dropped; the static handle stays open until close, and the next
    // getInstance builds a new helper and replaces the handle.
    public void clearInstance() {
        instance = null;
    }

    /**
     * function:数据库实例做写操作
     *
     * @param user
     * @return
     */
    public long insertUser(User user) {

        // Writes every profile field, nulls included, as one new row keyed by userId; updateTime
        // is not written here.
        ContentValues contentValues = new ContentValues();
        // A null user writes nothing and returns -1, the same value insert gives on failure.
        if (user == null) {
            return -1;
        }

        // Delete then insert, so saving a user twice leaves one row with the newest values.
        if (hasUser(user.getUserId())) {
            deleteUser(user);
        }
        contentValues.put("userId", user.getUserId());
        contentValues.put("cityCode", user.getCityCode());
        contentValues.put("curMonthFee", user.getCurMonthFee());
        contentValues.put("remainFee", user.getRemainFee());
        contentValues.put("custName", user.getCustName());
        contentValues.put("customerType", user.getCustomerType());
        contentValues.put("customerTypeName", user.getCustomerTypeName());
        contentValues.put("brandIndName", user.getBrandIndName());
        contentValues.put("custServiceGrade", user.getCustServiceGrade());
        contentValues.put("serviceStartDate", user.getServiceStartDate());
        contentValues.put("serviceStartDate", user.getServiceStartDate());
        contentValues.put("documentsType", user.getDocumentsType());
        contentValues.put("documentsId", user.getDocumentsId());
        contentValues.put("custManager", user.getCustManager());
        contentValues.put("managerPhone", user.getManagerPhone());
        contentValues.put("hcustKindName", user.getHcustKindName());
        contentValues.put("hcustPropsName", user.getHcustPropsName());
        contentValues.put("email", user.getEmail());
        long row = 0;
        // The map always holds the puts above, so the insert always runs; the result is the new
        // row id, or -1 when the insert fails.
        if (contentValues.size() > 0) {
            row = database.insert("pocket_user_info", null, contentValues);
        }
        return row;
    }

    /**
     * function:删除 用户信息
     *
     * @param user:用户信息实体
     * @return
     */
    public int deleteUser(User user) {
        // Returns how many rows were removed, 0 when no row had that id; user must not be null.
        return database.delete("pocket_user_info", "userId = ?", new String[]{user.getUserId()});
    }

    /**
     * function:更新用户信息
     *
     * @param user
     * @return
     */
    public int updateUser(User user) {

        // Partial update: only non-empty fields overwrite their columns, so an empty or null field
        // leaves the stored value as it is, and no row is created when none matches.
        ContentValues contentValues = new ContentValues();
        if (user == null) {
            return 0;
        }
        // The where key is the incoming id, and since userId is also put when non-empty, the id
        // column is set to the same value it already holds.
        String oldId = user.getUserId();

        if (!TextUtils.isEmpty(user.getUserId())) {
            contentValues.put("userId", user.getUserId());
        }
        if (!TextUtils.isEmpty(user.getCityCode())) {
            contentValues.put("cityCode", user.getCityCode());
        }
        if (!TextUtils.isEmpty(user.getCurMonthFee())) {
            contentValues.put("curMonthFee", user.getCurMonthFee());
        }
        if (!TextUtils.isEmpty(user.getRemainFee())) {
            contentValues.put("remainFee", user.getRemainFee());
        }
        if (!TextUtils.isEmpty(user.getCustName())) {
            contentValues.put("custName", user.getCustName());
        }
        if (!TextUtils.isEmpty(user.getCustomerType())) {
            contentValues.put("customerType", user.getCustomerType());
        }
        if (!TextUtils.isEmpty(user.getCustomerTypeName())) {
            contentValues.put("customerTypeName", user.getCustomerTypeName());
        }
        if (!TextUtils.isEmpty(user.getBrandIndName())) {
            contentValues.put("brandIndName", user.getBrandIndName());
        }
        if (!TextUtils.isEmpty(user.getCustServiceGrade())) {
            contentValues.put("custServiceGrade", user.getCustServiceGrade());
        }
        if (!TextUtils.isEmpty(user.getServiceStartDate())) {
            contentValues.put("serviceStartDate", user.getServiceStartDate());
        }
        if (!TextUtils.isEmpty(user.getDocumentsType())) {
            contentValues.put("documentsType", user.getDocumentsType());
        }
        if (!TextUtils.isEmpty(user.getDocumentsId())) {
            contentValues.put("documentsId", user.getDocumentsId());
        }
        if (!TextUtils.isEmpty(user.getCustManager())) {
            contentValues.put("custManager", user.getCustManager());
        }
        if (!TextUtils.isEmpty(user.getHcustKindName())) {
            contentValues.put("hcustKindName", user.getHcustKindName());
        }
        if (!TextUtils.isEmpty(user.getManagerPhone())) {
            contentValues.put("managerPhone", user.getManagerPhone());
        }
        if (!TextUtils.isEmpty(user.getHcustPropsName())) {
            contentValues.put("hcustPropsName", user.getHcustPropsName());
        }
        if (!TextUtils.isEmpty(user.getEmail())) {
            contentValues.put("email", user.getEmail());
        }
        // updateTime is always put, so the size check below always passes. Example: a user
        // carrying only an email sets email and updateTime and nothing else.
        contentValues.put("updateTime", user.getUpdateTime());
        int row = 0;
        if (contentValues.size() > 0) {
            row = database.update("pocket_user_info", contentValues, "userId = ?", new String[]{oldId});
        }
        return row;

    }

    /**
     * 是否有用户信息
     *
     * @param userId
     * @return
     */
    private boolean hasUser(String userId) {
        // True when at least one row has the id; a null cursor counts as none.
        Cursor cursor = database
                .query("pocket_user_info", null,
                        "userId = ?",
                        new String[]{userId}, null, null, null);
        if (cursor == null) {
            return false;
        } else if (cursor.getCount() > 0) {
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }

    /**
     * 获取本地用户消息
     *
     * @return
     */
    public User getUser(String userId) {
        // Returns null when no row matches; otherwise a User holding only the columns read below,
        // with every other field left unset.
        User user = null;
        Cursor cursor = database.query("pocket_user_info", null,
                "userId = ?",
                new String[]{userId}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // The object exists before the setters run, so an exception part way through
                    // returns a partly filled user instead of null.
                    user = new User();
                    user.setUserId(userId);
                    user.setCurMonthFee(cursor.getString(cursor.getColumnIndex("curMonthFee")));
                    user.setManagerPhone(cursor.getString(cursor.getColumnIndex("managerPhone")));
                    user.setCityCode(cursor.getString(cursor.getColumnIndex("cityCode")));
                    user.setCurMonthFee(cursor.getString(cursor.getColumnIndex("curMonthFee")));
                    user.setRemainFee(cursor.getString(cursor.getColumnIndex("remainFee")));
                    user.setUpdateTime(cursor.getLong(cursor.getColumnIndex("updateTime")));
                    user.setCustomerTypeName(cursor.getString(cursor.getColumnIndex("customerTypeName")));
                    user.setCustName(cursor.getString(cursor.getColumnIndex("custName")));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        return user;
    }

    /**
     * 新增消息（下行）
     *
     * @param msgs
     * @return 返回成功插入的消息条数
     */
    public long insertMsgs(List<HttpGetMsgRespParamDomain> msgs) {
        // Per message type, the last stored message of this batch and how many of the batch's
        // messages were stored, used to build the summaries after the loop.
        Map<String, MsgGroup> groups = new HashMap<>();
        // Starts at the batch size and goes down by one for each listed-type message whose insert
        // fails.
        long amount = msgs.size();
        // One transaction covers messages, attachments and summaries; an exception skips
        // setTransactionSuccessful and rolls all of them back.
        database.beginTransaction();
        try {
        for (HttpGetMsgRespParamDomain domain : msgs) {
            //只保存特定类型的消息
            if (domain != null && (TextUtils.equals("200", domain.getMsgType())
                    || TextUtils.equals("100", domain.getMsgType())
                    || TextUtils.equals("300", domain.getMsgType())
                    || TextUtils.equals("400", domain.getMsgType())
                    || TextUtils.equals("500", domain.getMsgType())
                    || TextUtils.equals("600", domain.getMsgType()))) {
                // insertMsg gives 0 for null and -1 on failure, so below 1 means nothing was
                // stored; such a message adds nothing to the group counts and its attachments are
                // not saved.
                if (insertMsg(domain) < 1) {
                    amount--;
                    continue;
                }
                // The group's last message is the last one in list order, not the one with the
                // latest createTime. Example: three stored messages of one type give count 3 with
                // the third as last.
                if (groups.containsKey(domain.getMsgType())) {
                    MsgGroup group = groups.get(domain.getMsgType());
                    group.setLastMsg(domain);
                    group.setCount(group.getCount() + 1);
                    groups.put(domain.getMsgType(), group);
                } else {
                    groups.put(domain.getMsgType(), new MsgGroup(domain, 1));
                }
                //保存附件信息
                List<MultimediaDomain> multimediaDomains = domain.getBody().getAnnex();
                if (multimediaDomains != null && multimediaDomains.size() > 0) {
                    for (MultimediaDomain multimediaDomain : multimediaDomains) {
                        multimediaDomain.setMid(domain.getMsgId());
                        insertMultimedia(multimediaDomain);
                    }
                }
            }
        }
        // A summary of -100 means the type has no row yet, so a new row is created with the batch
        // count; otherwise the batch count is added to the stored unread. Example: stored 2, batch
        // 3, result 5.
        Set<String> keys = groups.keySet();
        for (String key : keys) {
            int currUnread = getUnreadCount(key);
            if (currUnread == -100) {
                insertSummary(groups.get(key).getLastMsg(), groups.get(key).getCount());
            } else {
                updateSummary(groups.get(key).getLastMsg(), groups.get(key).getCount() + currUnread);
            }

        }
        database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return amount;
    }

    /**
     * 更新消息置顶
     *
     * @param msgId
     * @param isSticky
     * @return 更新的条数
     */
    public long updateSticky(String msgId, boolean isSticky) {
        // Stored as the text "1" or "0", which cursorToMsg compares against; the summary table's
        // sticky column is left unchanged.
        ContentValues values = new ContentValues();
        values.put("sticky", isSticky ? "1" : "0");
        return database.update("pocket_msg_info", values,
                "msgId = ?", new String[]{msgId});
    }

    /**
     * 更新一条消息摘要
     *
     * @param lastMsg
     * @param unreadCount
     */
    public void updateSummary(HttpGetMsgRespParamDomain lastMsg, int unreadCount) {
        // Sets unreadCount to the value passed, not an increment; sticky is not touched, and
        // nothing happens when the type has no summary row.
        ContentValues values = new ContentValues();
        values.put("msgType", lastMsg.getMsgType());
        values.put("body", lastMsg.getBody().getContent());
        values.put("createTime", lastMsg.getCreateTime());
        // The whole message is kept as Gson JSON so getSummaryList can rebuild it with the same
        // Gson.
        values.put("lastMsg", GsonProvider.getInstance().getGson().toJson(lastMsg));
        values.put("unreadCount", unreadCount);
        database.update("msg_session_summary",
                values,
                "msgType = ?",
                new String[]{String.valueOf(lastMsg.getMsgType())});
    }

    /**
     * 插入一条新的消息类型摘要
     *
     * @param domain
     * @param unreadCount
     */
    public void insertSummary(HttpGetMsgRespParamDomain domain, int unreadCount) {
        // A new summary always starts unpinned.
        ContentValues values = new ContentValues();
        values.put("msgType", domain.getMsgType());
        values.put("body", domain.getBody().getContent());
        values.put("sticky", "0");
        values.put("createTime", domain.getCreateTime());
        values.put("lastMsg", GsonProvider.getInstance().getGson().toJson(domain));
        values.put("unreadCount", unreadCount);
        database.insert("msg_session_summary", null, values);
    }

    /**
     * 刷新消息摘要信息（最后一条消息缓存，最后消息时间，未读数量清零）
     *
     * @param msgType
     * @param lastMsg
     * @param unreadCount 为0时删除该类型的全部消息和摘要
     */
    public void refreshSummary(String msgType, HttpGetMsgRespParamDomain lastMsg, int unreadCount) {
        // With 0, lastMsg is not read: the type's messages and summary are deleted, and since no
        // context is passed, no broadcast is sent.
        if (unreadCount == 0) {
            deleteMsgsByType(null, msgType);
        } else {
            ContentValues values = new ContentValues();
            values.put("msgType", lastMsg.getMsgType());
            values.put("body", lastMsg.getBody().getContent());
            values.put("createTime", lastMsg.getCreateTime());
            values.put("lastMsg", GsonProvider.getInstance().getGson().toJson(lastMsg));
            values.put("unreadCount", 0);
            // This branch always zeroes the unread count, whatever non-zero value was passed, and
            // it picks the row by lastMsg's type, not by the msgType argument.
            database.update("msg_session_summary", values,
                    "msgType = ?", new String[]{String.valueOf(lastMsg.getMsgType())});
        }
    }

    /**
     * 新增消息
     *
     * @param msg
     * @return
     */
    public long insertMsg(HttpGetMsgRespParamDomain msg) {
        // Returns the new row id, 0 for a null message, or -1 when the insert fails; the body must
        // not be null.
        ContentValues contentValues = new ContentValues();
        if (msg == null) {
            return 0;
        }

        // A message already stored under the same id loses its row and its attachments first, so
        // receiving it again replaces it instead of adding a copy.
        if (hasMsg(msg.getMsgId())) {
            deleteMsg(msg);
            deleteMultimedia(msg);
        }

        contentValues.put("msgId", msg.getMsgId());
        contentValues.put("msgType", msg.getMsgType());
        contentValues.put("sender", msg.getSender());
        contentValues.put("recipient", msg.getRecipient());
        contentValues.put("createTime", msg.getCreateTime());
        contentValues.put("expTime", msg.getExpTime());
        contentValues.put("type", msg.getBody().getType());
        contentValues.put("category", msg.getBody().getCategory());
        contentValues.put("title", msg.getBody().getTitle());
        // Every newly inserted message gets "0" here; markRead later overwrites this column for a
        // whole type at once.
        contentValues.put("unread", "0");
        // The flag is "1" whenever the list is non-null, even an empty one; cursorToMsg only
        // queries attachments when it reads "1".
        if (msg.getBody().getAnnex() == null) {
            contentValues.put("annex", "0");
        } else {
            contentValues.put("annex", "1");
        }
        contentValues.put("content", msg.getBody().getContent());
        contentValues.put("redirectUrl", msg.getBody().getRedirectUrl());
        contentValues.put("sticky", msg.isSticky() ? "1" : "0");
        contentValues.put("forward", msg.isForwardable() ? "1" : "0");

        long row = 0;
        if (contentValues.size() > 0) {
            row = database.insert("pocket_msg_info", null, contentValues);
        }
        return row;
    }

    /**
     * 函数：根据消息id删除消息
     *
     * @param msgId 消息id
     * @return 删除消息条数
     */
    public int deleteMsgById(String msgId) {
        // Removes only the message row; its attachments and its type's summary stay as they are.
        return database.delete("pocket_msg_info", "msgId = ?",
                new String[]{msgId});
    }

    /**
     * 删除一条消息
     *
     * @param msg
     * @return
     */
    public int deleteMsg(HttpGetMsgRespParamDomain msg) {
        // Same as deleteMsgById but takes the id from the message, which must not be null;
        // attachments are not removed.
        return database.delete("pocket_msg_info", "msgId = ?",
                new String[]{msg.getMsgId()});
    }

    /**
     * 根据消息类型删除消息
     *
     * @param context
     * @param msgType
     */
    public void deleteMsgsByType(Context context, String msgType) {
        // Both tables are cleared for the type inside one transaction; the broadcast is sent only
        // after the commit, and only when a context is given, so listeners re-read the unread
        // counts.
        database.beginTransaction();
        database.delete("pocket_msg_info", "msgType = ?",
                new String[]{msgType});
        database.delete("msg_session_summary", "msgType = ?",
                new String[]{msgType});
        database.setTransactionSuccessful();
        database.endTransaction();
        if (context != null) {
            context.sendBroadcast(new Intent("com.solronix.yuanmeng.action.refreshMsgUnReadCount"));
        }
    }

    /**
     * 是否有消息
     *
     * @param msgId
     * @return
     */
    private boolean hasMsg(String msgId) {
        // Only the id column is read, since just the row count matters.
        Cursor cursor = database
                .query("pocket_msg_info",
                        new String[]{"msgId"},
                        "msgId = ?",
                        new String[]{msgId}, null, null, null);
        if (cursor == null) {
            return false;
        } else if (cursor.getCount() > 0) {
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }

    /**
     * 获取某一特定类型的消息的当前未读消息数量
     *
     * @param msgType
     * @return 无记录时返回-100，其他返回未读数量
     */
    private int getUnreadCount(String msgType) {
        // -100 stands for "no summary row", kept apart from a real unread count of 0 so insertMsgs
        // can choose between insert and update.
        int count = -100;
        Cursor cursor = database
                .query("msg_session_summary",
                        new String[]{"msgType" + ","
                                + "unreadCount"},
                        "msgType = ?",
                        new String[]{msgType},
                        null, null, null);
        if (cursor == null) {
            return count;
        } else if (cursor.moveToFirst()) {
            count = cursor.getInt(1);
            cursor.close();
            return count;
        }
        cursor.close();
        return count;
    }

    /**
     * 获取消息类型摘要列表
     *
     * @return
     */
    public List<MsgSummaryItemDomain> getSummaryList() {
        // One entry per message type, newest createTime first; sticky is read into the result but
        // plays no part in the order.
        List<MsgSummaryItemDomain> summaries = new ArrayList<>();
        Cursor cursor = database
                .query("msg_session_summary",
                        null,
                        null,
                        null,
                        null, null, "createTime DESC");

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int msgTypeIndex = cursor.getColumnIndex("msgType");
                int bodyIndex = cursor.getColumnIndex("body");
                int stickyIndex = cursor.getColumnIndex("sticky");
                int timeIndex = cursor.getColumnIndex("createTime");
                int lastIndex = cursor.getColumnIndex("lastMsg");
                int unreadIndex = cursor.getColumnIndex("unreadCount");
                do {
                    MsgSummaryItemDomain summary = new MsgSummaryItemDomain();
                    summary.setMsgType(cursor.getString(msgTypeIndex));
                    summary.setBody(cursor.getString(bodyIndex));
                    summary.setCreateTime(cursor.getLong(timeIndex));
                    summary.setSticky(TextUtils.equals("1", cursor.getString(stickyIndex)));
                    summary.setUnread(cursor.getInt(unreadIndex));
                    summary.setLastMsg(GsonProvider.getInstance().getGson().fromJson(cursor.getString(lastIndex), HttpGetMsgRespParamDomain.class));
                    summaries.add(summary);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return summaries;
    }

    /**
     * 获取总的未读数量
     *
     * @return
     */
    public int getTotalUnreadCount() {
        int count = 0;
        // An aggregate without GROUP BY always yields one row, so moveToFirst has a row to land
        // on.
        String sql = "select sum(unreadCount) from msg_session_summary";
        Cursor cursor = database.rawQuery(sql, null);
        if (cursor != null) {
            cursor.moveToFirst();
            count = cursor.getInt(0);
            cursor.close();
        }
        return count;
    }

    /**
     * 按消息类型全部标记已读
     *
     * @param msgType
     * @param isRead
     */
    public void markRead(Context context, String msgType, int isRead) {
        // Writes isRead into the unread column of every message of the type and zeroes the type's
        // summary count in one transaction, then broadcasts if a context is given.
        database.beginTransaction();

        ContentValues values = new ContentValues();
        values.put("unread", isRead);
        database.update("pocket_msg_info", values,
                "msgType=?", new String[]{msgType});

        ContentValues values2 = new ContentValues();
        values2.put("unreadCount", 0);
        database.update("msg_session_summary", values2,
                "msgType=?", new String[]{msgType});
        database.setTransactionSuccessful();
        database.endTransaction();
        if (context != null) {
            context.sendBroadcast(new Intent("com.solronix.yuanmeng.action.refreshMsgUnReadCount"));
        }
    }

    /**
     * 函数:根据消息类型获取消息列表
     * 按时间倒序排列（最新的在最上方），置顶消息排在最前
     *
     * @param msgType 消息类型
     * @return List 消息列表
     */
    public List<HttpGetMsgRespParamDomain> getMsgsByType(String msgType) {
        // Rows come back newest first, then the sort below moves sticky messages to the front.
        List<HttpGetMsgRespParamDomain> msgs = new ArrayList<>();
        Cursor cursor = database
                .query("pocket_msg_info", null,
                        "msgType = ?",
                        new String[]{msgType},
                        null, null, "createTime DESC");

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    HttpGetMsgRespParamDomain msg = cursorToMsg(cursor);
                    msgs.add(msg);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        // Collections.sort is stable, so each part keeps its newest-first order. Example: [A new,
        // B sticky, C old] becomes [B, A, C].
        Collections.sort(msgs, this.stickyComparator);
        return msgs;
    }

    /**
     * 用户置顶消息排序
     */
    private Comparator<HttpGetMsgRespParamDomain> stickyComparator = new Comparator<HttpGetMsgRespParamDomain>() {
        // Only the sticky flag decides: -1 when just the first is sticky, 1 when just the second
        // is, 0 otherwise, so equal flags keep their input order.
        public int compareSticky(HttpGetMsgRespParamDomain obj1, HttpGetMsgRespParamDomain obj2) {
            int result = 0;
            if (obj1.isSticky() && !obj2.isSticky()) {
                result = -1;
            } else if (obj2.isSticky() && !obj1.isSticky()) {
                result = 1;
            }
            return result;

        }

        // Delegates to compareSticky; no other field is compared.
        @Override
        public int compare(HttpGetMsgRespParamDomain o1, HttpGetMsgRespParamDomain o2) {
            return compareSticky(o1, o2);
        }
    };

    /**
     * 函数：根据msgid返回消息
     *
     * @param msgId 消息id
     * @return
     */
    public HttpGetMsgRespParamDomain getMsgById(String msgId) {
        // Null when no row has the id.
        HttpGetMsgRespParamDomain msg = null;
        Cursor cursor = database
                .query("pocket_msg_info", null,
                        "msgId = ?",
                        new String[]{msgId},
                        null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                msg = cursorToMsg(cursor);
            }
            cursor.close();
        }
        return msg;
    }


    /**
     * 将Cursor转化为HttpGetMsgRespParamDomain
     *
     * @param cursor
     * @return
     */
    public HttpGetMsgRespParamDomain cursorToMsg(Cursor cursor) {
        // The cursor must sit on a pocket_msg_info row. sticky and forward must be non-null text,
        // since equals is called on what getString returns; insertMsg always writes both.
        HttpGetMsgRespParamDomain msg = new HttpGetMsgRespParamDomain();
        msg.setMsgId(cursor.getString(cursor
                .getColumnIndex("msgId")));
        msg.setMsgType(cursor.getString(cursor
                .getColumnIndex("msgType")));
        msg.setSender(cursor.getString(cursor
                .getColumnIndex("sender")));
        msg.setRecipient(cursor.getString(cursor
                .getColumnIndex("recipient")));
        msg.setCreateTime(cursor.getString(cursor
                .getColumnIndex("createTime")));
        msg.setExpTime(cursor.getString(cursor
                .getColumnIndex("expTime")));
        msg.setUnread(cursor.getString(cursor
                .getColumnIndex("unread")));
        msg.setSticky(cursor.getString(cursor
                .getColumnIndex("sticky"))
                .equals("1"));
        msg.setForwardable(cursor.getString(cursor
                .getColumnIndex("forward"))
                .equals("1"));
        // The fourth body argument is the attachment list, left null here and filled below only
        // when the row's annex flag says so.
        MsgBodyDomain body = new MsgBodyDomain(
                cursor.getString(cursor
                        .getColumnIndex("type")),
                cursor.getString(cursor
                        .getColumnIndex("category")),
                cursor.getString(cursor
                        .getColumnIndex("title")),
                null,
                cursor.getString(cursor
                        .getColumnIndex("content")),
                cursor.getString(cursor
                        .getColumnIndex("redirectUrl")));
        // Costs one extra query per message that carries attachments.
        if (TextUtils.equals("1", cursor.getString(cursor.getColumnIndex("annex")))) {
            body.setAnnex(getAnnexes(msg.getMsgId()));
        }
        msg.setBody(body);
        return msg;
    }

    /**
     * 删除一条消息的所有附件（多媒体）
     *
     * @param msg
     * @return
     */
    public int deleteMultimedia(HttpGetMsgRespParamDomain msg) {
        // Deletes every attachment whose mid is the message id; returns how many went.
        return database.delete("user_sys_multimedia", "mid = ?",
                new String[]{msg.getMsgId()});
    }

    /**
     * 获取某一消息的所有多媒体附件列表
     *
     * @param msgId
     * @return
     */
    public List<MultimediaDomain> getAnnexes(String msgId) {
        // An empty or null id gives an empty list without touching the database.
        List<MultimediaDomain> annexes = new ArrayList<>();
        if (TextUtils.isEmpty(msgId)) {
            return annexes;
        }
        Cursor cursor = database.query("user_sys_multimedia",
                null, "mid=?",
                new String[]{msgId}, null, null, null);
        if (cursor != null) {
            // An exception while reading is only printed, so the list may hold fewer attachments
            // than the table.
            try {
                if (cursor.moveToFirst()) {
                    int _idIndex = cursor.getColumnIndex("_id");
                    int fileNameIndex = cursor.getColumnIndex("fileName");
                    int filePathIndex = cursor.getColumnIndex("filePath");
                    int fileSizeIndex = cursor.getColumnIndex("fileSize");
                    int typeIndex = cursor.getColumnIndex("fileType");
                    int fileurlIndex = cursor.getColumnIndex("fileUrl");
                    int durationIndex = cursor.getColumnIndex("fileDuration");
                    do {
                        MultimediaDomain annex = new MultimediaDomain();
                        annex.setMid(msgId);
                        annex.set_id(cursor.getString(_idIndex));
                        annex.setFileName(cursor.getString(fileNameIndex));
                        annex.setFilePath(cursor.getString(filePathIndex));
                        annex.setFileSize(cursor.getString(fileSizeIndex));
                        annex.setType(cursor.getString(typeIndex));
                        annex.setFileUrl(cursor.getString(fileurlIndex));
                        annex.setFileDuration(cursor.getString(durationIndex));
                        annexes.add(annex);
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        return annexes;
    }

    /**
     * 添加一条消息中多媒体的数据到本地数据库
     *
     * @param multimediaDomain 多媒体信息实体
     * @return 返回添加多媒体数据的主键
     */
    public long insertMultimedia(MultimediaDomain multimediaDomain) {
        // A null argument returns -1 without writing; mid must already be set so the row can be
        // found by its message.
        long row = -1;
        if (multimediaDomain != null) {
            ContentValues values = new ContentValues();
            values.put("mid", multimediaDomain.getMid());
            values.put("fileUrl", multimediaDomain.getFileUrl());
            values.put("filePath", multimediaDomain.getFilePath());
            values.put("fileName", multimediaDomain.getFileName());
            // Converted to text by concatenation before storing.
            values.put("fileSize", "" + multimediaDomain.getFileSize());
            values.put("fileDuration", multimediaDomain.getFileDuration());
            values.put("fileType", multimediaDomain.getType());
            row = database.insert("user_sys_multimedia", null, values);
        }
        return row;
    }

    // Returns 0 when the type has no row; if several rows exist the loop leaves the last one's
    // time.
    public long getWebCacheTime(int cacheType) {
        Cursor cursor = database
                .query("web_cache_table", null,
                        "web_type= ?",
                        new String[]{cacheType + ""}, null, null, null);
        long time = 0;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    time = cursor.getLong(cursor
                            .getColumnIndex("old_time"));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return time;
    }

    // Delete then insert keeps one row per cache type; returns the new row id or -1.
    public long saveWebCache(int cacheType, long updateTime, String json) {
        database.delete("web_cache_table",
                "web_type= ?",
                new String[]{cacheType + ""});
        ContentValues values = new ContentValues();
        values.put("web_type", cacheType);
        values.put("old_time", updateTime);
        values.put("web_data", json);
        return database.insert("web_cache_table", null, values);
    }

    // Returns an empty string when no row exists, so callers cannot tell a missing entry from
    // stored empty text.
    public String getWebCacheData(int cacheType) {
        Cursor cursor = database
                .query("web_cache_table", null,
                        "web_type= ?",
                        new String[]{cacheType + ""}, null, null, null);
        String data = "";
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    data = cursor.getString(cursor
                            .getColumnIndex("web_data"));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return data;
    }

    /**
     * 更新常用联系人
     */
    public void updateUsualContact(String userId, StaffContact staffContact) {
        // Changes name, post, gender, photo and department on every row with this staffNo; the
        // phone number is not written.
        database.beginTransaction();
        ContentValues values = new ContentValues();
        values.put("staffName", staffContact.getStaffName());
        values.put("post", staffContact.getPost());
        values.put("gender", staffContact.getGender());
        values.put("photoUrl", staffContact.getPhotoUrl());
        values.put("departmentName", staffContact.getDepartmentName());
        database.update("usual_contacts_table", values,
                "staffNo =?",
                new String[]{staffContact.getStaffNo()});
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * 更新同事信息。
     */
    public void updateWorkContact(String userId, StaffContact staffContact) {
        // Same fields as updateUsualContact, but for colleague rows, matched by staffNo.
        ContentValues values = new ContentValues();
        values.put("staffName", staffContact.getStaffName());
        values.put("post", staffContact.getPost());
        values.put("gender", staffContact.getGender());
        values.put("photoUrl", staffContact.getPhotoUrl());
        values.put("departmentName", staffContact.getDepartmentName());
        database.update("work_contacts_table", values,
                "staffNo =?",
                new String[]{staffContact.getStaffNo()});
        // Clearing the cached map and rebuilding the search units makes later lookups see the
        // changed colleague.
        ContactCache.getInstance().setContactMap((Map) null);
        AppConfigManager.getInstance(context).refreshSearchUnits();
    }

    /**
     * 保存组织架构信息
     *
     * @param structure 组织架构实体
     */
    public void saveStructure(String userId, Structure structure, List<Permission> permissions,
                              List<StaffContact> usualContacts) {
        // currentDepList and superDepList must be non-null; each staff row is tagged with the
        // section name that getStructure later queries.
        Dep dep;
        List<StaffContact> staffList;
        //第一步，用户所在部门，currentDepList
        dep = structure.getCurrentDepList().getDep();
        staffList = structure.getCurrentDepList().getStaffList();
        // One transaction for all five steps; nothing already stored is deleted first, so staff
        // absent from the new structure keep their old rows.
        database.beginTransaction();
        if (staffList != null && staffList.size() > 0) {
            for (StaffContact staff : staffList) {
                // insertWorkContact replaces by (userId, staffNo), so a person listed in several
                // sections keeps only the last one. Example: in currentDepList and a subordinate
                // list, the row ends up tagged subordinateDepList.
                insertWorkContact(userId, "currentDepList", dep, staff);
            }
        }
        //第二步，上级部门，SuperDepList
        dep = structure.getSuperDepList().getDep();
        staffList = structure.getSuperDepList().getStaffList();
        if (staffList != null && staffList.size() > 0) {
            for (StaffContact staff : staffList) {
                insertWorkContact(userId, "superDepList", dep, staff);
            }
        }
        //第三步，下级部门，SubordinateDepList
        List<SubordinateDepList> subordinateDepList = structure.getSubordinateDepList();
        if (subordinateDepList != null && subordinateDepList.size() > 0) {
            for (SubordinateDepList depList : subordinateDepList) {
                dep = depList.getDep();
                staffList = depList.getStaffList();
                if (staffList != null && staffList.size() > 0) {
                    for (StaffContact staff : staffList) {
                        insertWorkContact(userId, "subordinateDepList", dep, staff);
                    }
                }
            }
        }
        //第四步，用户的特权
        if (permissions != null && permissions.size() > 0) {
            for (Permission legalRights : permissions) {
                insertPermission(userId, legalRights);
            }
        }
        //第五步，常用联系人
        if (usualContacts != null && usualContacts.size() > 0) {
            for (StaffContact usualContact : usualContacts) {
                insertUsualContact(userId, usualContact);
            }
        }
        database.setTransactionSuccessful();
        database.endTransaction();
        //重置通讯录缓存
        ContactCache.getInstance().setContactMap((Map) null);
        AppConfigManager.getInstance(context).refreshSearchUnits();
    }

    /**
     * 插入同事
     *
     * @param staff 同事信息映射类
     * @return 主键
     */
    public long insertWorkContact(String userId, String structure, Dep dep, StaffContact staff) {
        // A null section name returns -1 and writes nothing; staff and dep must not be null.
        long row = -1;
        ContentValues values = new ContentValues();
        if (structure == null) {
            return row;
        }

        // At most one row per (userId, staffNo) remains after this insert.
        if (hasWorkContact(userId, staff.getStaffNo())) {
            deleteWorkContact(userId, staff.getStaffNo());
        }

        // 组合将要插入的数据
        values.put("userId", userId);
        values.put("structure", structure);
        values.put("departmentId", dep.getDepartmentId());
        values.put("departmentName", dep.getDepartmentName());
        values.put("parentDepartmentId", dep.getParentDepartmentId());
        values.put("parentDepartmentName", dep.getParentDepartmentName());
        values.put("staffName", staff.getStaffName());
        values.put("staffNo", staff.getStaffNo());
        values.put("phoneNumber", staff.getPhoneNumber());
        values.put("post", staff.getPost());
        values.put("gender", staff.getGender());
        values.put("photoUrl", staff.getPhotoUrl());
        row = database.insert("work_contacts_table", null, values);
        return row;
    }

    /**
     * 保存常用联系人
     */
    public void saveUsualContacts(String userId, List<StaffContact> usualContacts) {
        // usualContacts must not be null; the whole list is written in one transaction.
        database.beginTransaction();
        for (StaffContact usualContact : usualContacts) {
            insertUsualContact(userId, usualContact);
        }
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * 插入常用联系人
     */
    public long insertUsualContact(String userId, StaffContact contact) {
        // Returns the new row id, or -1 if the insert fails; the map is never empty, so the insert
        // always runs.
        long row = 0;
        ContentValues values = new ContentValues();

        // Same replace pattern as colleagues: one row per (userId, staffNo).
        if (hasUsualContact(userId, contact.getStaffNo())) {
            deleteUsualContact(userId, contact.getStaffNo());
        }

        // 组合将要插入的数据
        values.put("userId", userId);
        values.put("staffName", contact.getStaffName());
        values.put("staffNo", contact.getStaffNo());
        values.put("phoneNumber", contact.getPhoneNumber());
        values.put("post", contact.getPost());
        values.put("gender", contact.getGender());
        values.put("photoUrl", contact.getPhotoUrl());
        values.put("departmentName", contact.getDepartmentName());

        if (values.size() > 0) {
            row = database.insert("usual_contacts_table", null, values);
        }
        return row;
    }

    /**
     * 函数：保存部门信息
     *
     * @param dep
     * @return row
     */
    public long insertDepartment(Dep dep) {
        // Replaces the row with the same departmentId; returns the new row id or -1.
        long row = -1;
        ContentValues values = new ContentValues();

        if (hasDepartment(dep.getDepartmentId())) {
            deleteDepartment(dep.getDepartmentId());
        }

        // 组合将要插入的数据
        values.put("structure", dep.getStructure());
        values.put("departmentId", dep.getDepartmentId());
        values.put("departmentName", dep.getDepartmentName());
        values.put("parentDepartmentId", dep.getParentDepartmentId());
        values.put("parentDepartmentName", dep.getParentDepartmentName());

        row = database.insert("department_table", null, values);
        return row;
    }

    /**
     * 清空部门表后保存部门信息
     *
     * @param departmentList
     */
    public void saveDepartments(List<Dep> departmentList) {
        database.beginTransaction();
        // The table is emptied first, so afterwards it holds exactly the given list; a
        // departmentId listed twice keeps the later entry.
        database.execSQL("delete from department_table");
        for (Dep department : departmentList) {
            insertDepartment(department);
        }
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * 保存权限信息到数据库
     *
     * @param permissions
     */
    public void savePermissions(String userId, List<Permission> permissions) {
        // Adds or replaces the listed permissions; rows for roles not in the list are kept.
        database.beginTransaction();
        for (Permission permission : permissions) {
            insertPermission(userId, permission);
        }
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * 插入一条权限信息
     *
     * @param permission
     * @return 新增一条权限信息的主键
     */
    public long insertPermission(String userId, Permission permission) {
        // A null permission returns -1; one row per (userId, roleId) is kept.
        long row = -1;
        ContentValues values = new ContentValues();
        if (permission == null) {
            return row;
        }

        if (hasPermission(userId, permission.getRoleId())) {
            deletePermission(userId, permission.getRoleId());
        }

        // 组合将要插入的数据
        values.put("userId", userId);
        values.put("roleId", permission.getRoleId());
        values.put("authName", permission.getAuthName());
        values.put("parentRoleId", permission.getParentRoleId());

        row = database.insert("user_permission_table", null, values);

        return row;
    }

    /**
     * 根据用户id和员工号删除同事 返回删除记录条数
     *
     * @param staffNo
     * @return
     */
    public int deleteWorkContact(String userId, String staffNo) {
        // Removes one colleague of one user; returns the count removed.
        return database.delete("work_contacts_table",
                "userId = ? and "
                        + "staffNo = ?", new String[]{userId, staffNo});
    }

    /**
     * 判断是否有同事信息
     *
     * @return true:有 false:没有
     */
    private boolean hasWorkContact(String userId, String staffNo) {
        Cursor cursor = database.query("work_contacts_table",
                null, "userId = ? and " + "staffNo = ?", new String[]{userId, staffNo}, null, null, null);
        if (cursor == null) {
            return false;
        } else if (cursor.getCount() > 0) {
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }

    /**
     * 清空常用联系人
     *
     * @return
     */
    public int deleteUsualContacts(String userId) {
        return database.delete("usual_contacts_table",
                "userId = ?", new String[]{userId});

    }

    /**
     * 清空同事信息
     *
     * @return
     */
    public int deleteWorkContacts(String userId) {
        // Clears every colleague of the user, then resets the contact cache and search units so
        // they stop showing removed people.
        int count = database.delete("work_contacts_table",
                "userId = ?", new String[]{userId});
        ContactCache.getInstance().setContactMap((Map) null);
        AppConfigManager.getInstance(context).refreshSearchUnits();
        return count;
    }

    /**
     * 清空权限信息
     */
    public int deletePermissions(String userId) {
        return database.delete("user_permission_table",
                "userId = ?", new String[]{userId});
    }

    /**
     * 删除常用联系人
     *
     * @param staffNo
     * @return
     */
    public int deleteUsualContact(String userId, String staffNo) {
        return database.delete("usual_contacts_table",
                "userId = ? and "
                        + "staffNo = ?", new String[]{userId, staffNo});

    }

    /**
     * 判断是否有常用联系人
     *
     * @return true:有 false:没有
     */
    private boolean hasUsualContact(String userId, String staffNo) {
        Cursor cursor = database.query("usual_contacts_table",
                null, "userId = ? and "
                        + "staffNo = ?",
                new String[]{userId, staffNo}, null, null,
                null);
        if (cursor == null) {
            return false;
        } else if (cursor.getCount() > 0) {
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }

    /**
     * 函数：判断是否有某一部门信息
     *
     * @param departmentId
     * @return true:有 false:没有
     */
    private boolean hasDepartment(String departmentId) {
        Cursor cursor = database.query("department_table",
                null, "departmentId = ?",
                new String[]{departmentId}, null, null,
                null);
        if (cursor == null) {
            return false;
        } else if (cursor.getCount() > 0) {
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }

    /**
     * 函数：删除某一部门信息
     *
     * @param departmentId
     * @return int 删除的条数
     */
    public int deleteDepartment(String departmentId) {
        return database.delete("department_table",
                "departmentId = ?", new String[]{departmentId});
    }

    /**
     * 删除某一条特权信息
     *
     * @param roleId
     * @return int 删除的条数
     */
    public int deletePermission(String userId, String roleId) {
        return database.delete("user_permission_table",
                "userId = ? and "
                        + "roleId"
                        + " = ?", new String[]{userId, roleId});
    }

    /**
     * 函数：判断是否存在某一条特权信息
     *
     * @param roleId
     * @return true:有 false:没有
     */
    private boolean hasPermission(String userId, String roleId) {
        Cursor cursor = database.query(
                "user_permission_table", null,
                "userId = ? and "
                        + "roleId"
                        + " = ?", new String[]{userId, roleId}, null,
                null, null);
        if (cursor == null) {
            return false;
        } else if (cursor.getCount() > 0) {
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }

    /**
     * 根据staffNo查询员工name，查不到时返回staffNo
     */
    public String getStaffName(String staffNo) {
        // Matches staffNo across all users' colleague rows and takes the first; with no match it
        // returns staffNo itself, and only a null cursor gives null.
        Cursor cursor = database.rawQuery("SELECT * FROM "
                        + "work_contacts_table" + " WHERE "
                        + "staffNo" + "= ?",
                new String[]{staffNo});
        String staffName = staffNo;
        if (cursor == null) {
            return null;
        } else {
            try {
                if (cursor.moveToNext()) {
                    staffName = cursor.getString(cursor.getColumnIndex("staffName"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        return staffName;
    }

    /**
     * 函数：获取组织架构信息
     *
     * @param structure
     * @return
     */
    public Structure getStructure(String userId, String structure) {
        // Returns null only when the cursor is null; otherwise a Structure holding all three
        // parts, of which only the part named by structure gets staff.
        Structure mStructure = null;
        Cursor cursor = database.query(
                "work_contacts_table", null,
                "userId = ? and "
                        + "structure = ?", new String[]{userId, structure},
                null, null, null);
        Structure newStructure = new Structure();
        CurrentDepList currentDepList = new CurrentDepList();
        SuperDepList superDepList = new SuperDepList();
        List<SubordinateDepList> subordinateDepList = new ArrayList<>();
        List<StaffContact> contacts = new ArrayList<>();
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    StaffContact contact = new StaffContact();
                    contact.setGender(cursor.getString(cursor
                            .getColumnIndex("gender")));
                    contact.setPhoneNumber(cursor.getString(cursor
                            .getColumnIndex("phoneNumber")));
                    contact.setPhotoUrl(cursor.getString(cursor
                            .getColumnIndex("photoUrl")));
                    contact.setPost(cursor.getString(cursor
                            .getColumnIndex("post")));
                    contact.setStaffName(cursor.getString(cursor
                            .getColumnIndex("staffName")));
                    contact.setStaffNo(cursor.getString(cursor
                            .getColumnIndex("staffNo")));
                    contact.setDepartmentName(cursor.getString(cursor
                            .getColumnIndex("departmentName")));
                    contact.setDepartmentId(cursor.getString(cursor
                            .getColumnIndex("departmentId")));
                    contacts.add(contact);
                }
                // Any value other than the two names is treated as the subordinate section.
                if (TextUtils.equals(structure, "currentDepList")) {
                    currentDepList.setStaffList(contacts);
                } else if (TextUtils.equals(structure, "superDepList")) {
                    superDepList.setStaffList(contacts);
                } else {
                    //下级部门
                    List<String> departmentNames = new ArrayList<>();
                    // Subordinate staff are grouped by department name in order of first
                    // appearance. Example: rows in X, Y, X give two groups, X with two staff and Y
                    // with one; no Dep is set on a group.
                    for (StaffContact contact : contacts) {
                        if (!departmentNames.contains(contact.getDepartmentName())) {
                            departmentNames.add(contact.getDepartmentName());
                        }
                    }
                    for (String departmentName : departmentNames) {
                        List<StaffContact> staffList = new ArrayList<>();
                        SubordinateDepList subordinateDep = new SubordinateDepList();
                        for (StaffContact contact : contacts) {
                            if (TextUtils.equals(departmentName, contact.getDepartmentName())) {
                                staffList.add(contact);
                            }
                        }
                        subordinateDep.setStaffList(staffList);
                        subordinateDepList.add(subordinateDep);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
            newStructure.setCurrentDepList(currentDepList);
            newStructure.setSuperDepList(superDepList);
            newStructure.setSubordinateDepList(subordinateDepList);
            mStructure = newStructure;
        }
        return mStructure;
    }

    /**
     * 获取常用联系人
     *
     * @return
     */
    public List<StaffContact> getUsualContacts(String userId) {
        // Null only when the cursor is null; otherwise a list, empty when there are no rows, and
        // an exception while reading is swallowed, leaving a partial list.
        List<StaffContact> contacts = null;
        Cursor cursor = database.query(
                "usual_contacts_table", null, "userId = ?", new String[]{userId},
                null, null, null);
        if (cursor != null) {
            contacts = new ArrayList<>();
            try {
                while (cursor.moveToNext()) {
                    StaffContact contact = new StaffContact();
                    contact.setGender(cursor.getString(cursor
                            .getColumnIndex("gender")));
                    contact.setPhoneNumber(cursor.getString(cursor
                            .getColumnIndex("phoneNumber")));
                    contact.setPhotoUrl(cursor.getString(cursor
                            .getColumnIndex("photoUrl")));
                    contact.setPost(cursor.getString(cursor
                            .getColumnIndex("post")));
                    contact.setStaffName(cursor.getString(cursor
                            .getColumnIndex("staffName")));
                    contact.setStaffNo(cursor.getString(cursor
                            .getColumnIndex("staffNo")));
                    contact.setDepartmentName(cursor.getString(cursor
                            .getColumnIndex("departmentName")));
                    contacts.add(contact);
                }
            } catch (Exception e) {

            } finally {
                cursor.close();
            }
        }

        return contacts;
    }

    /**
     * 函数：获取部门信息
     *
     * @param structure
     * @return List 集合
     */
    public ArrayList<Dep> getDepartments(String structure) {
        // Departments whose structure column equals the argument; null only for a null cursor, and
        // read errors are swallowed.
        ArrayList<Dep> departmentList = null;
        Cursor cursor = database
                .query("department_table", null,
                        "structure = ?",
                        new String[]{structure}, null,
                        null, null);
        if (cursor != null) {
            departmentList = new ArrayList<>();
            try {
                while (cursor.moveToNext()) {
                    Dep department = new Dep();
                    department.setDepartmentId(cursor.getString(cursor
                            .getColumnIndex("departmentId")));
                    department.setDepartmentName(cursor.getString(cursor
                            .getColumnIndex("departmentName")));
                    department.setParentDepartmentId(cursor.getString(cursor
                            .getColumnIndex("parentDepartmentId")));
                    department.setParentDepartmentName(cursor.getString(cursor
                            .getColumnIndex("parentDepartmentName")));
                    department.setStructure(cursor.getString(cursor
                            .getColumnIndex("structure")));
                    departmentList.add(department);
                }
            } catch (Exception e) {
            } finally {
                cursor.close();
            }
        }
        return departmentList;
    }

    /**
     * 获取权限信息列表
     *
     * @return 包装权限信息的列表
     */
    public List<Permission> getPermissions(String userId) {
        // Same contract as getUsualContacts: null for a null cursor, else the list of the user's
        // roles.
        List<Permission> permissions = null;
        Cursor cursor = database.query(
                "user_permission_table", null, "userId = ?", new String[]{userId}, null, null, null);
        if (cursor != null) {
            permissions = new ArrayList<>();
            try {
                if (cursor.moveToFirst()) {
                    int roleIdIndex = cursor.getColumnIndex("roleId");
                    int authNameIndex = cursor.getColumnIndex("authName");
                    int parentRoleIdIndex = cursor.getColumnIndex("parentRoleId");
                    do {
                        Permission permission = new Permission();
                        permission.setRoleId(cursor.getString(roleIdIndex));
                        permission.setAuthName(cursor.getString(authNameIndex));
                        permission.setParentRoleId(cursor.getString(parentRoleIdIndex));
                        permissions.add(permission);
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
            } finally {
                cursor.close();
            }

        }
        return permissions;
    }

    /**
     * 获取同事数据，以员工号为键
     */
    public Map<String, StaffContact> getWorkContactsMap() {
        // Reads colleague rows of all users; rows with an empty staffNo are skipped, and when a
        // staffNo repeats the later row replaces the earlier in the map.
        Map<String, StaffContact> workContacts = new HashMap<>();
        Cursor cursor = database.query("work_contacts_table", null, null, null, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int nameIndex = cursor.getColumnIndex("staffName");
                    int staffNoIndex = cursor.getColumnIndex("staffNo");
                    int phoneIndex = cursor.getColumnIndex("phoneNumber");
                    int postIndex = cursor.getColumnIndex("post");
                    int genderIndex = cursor.getColumnIndex("gender");
                    int photoIndex = cursor.getColumnIndex("photoUrl");
                    int departIndex = cursor.getColumnIndex("departmentName");
                    int departIdIndex = cursor.getColumnIndex("departmentId");
                    do {
                        String staffNo = cursor.getString(staffNoIndex);
                        if (!TextUtils.isEmpty(staffNo)) {
                            String name = cursor.getString(nameIndex);
                            String phone = cursor.getString(phoneIndex);
                            String post = cursor.getString(postIndex);
                            String gender = cursor.getString(genderIndex);
                            String photoUrl = cursor.getString(photoIndex);
                            String depart = cursor.getString(departIndex);
                            String departId = cursor.getString(departIdIndex);
                            StaffContact staffContact = new StaffContact(name, staffNo, phone, post, gender, photoUrl, depart, departId);
                            workContacts.put(staffNo, staffContact);
                        }
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        return workContacts;
    }

    /**
     * 获取通讯录员工信息
     *
     * @param staffNo 员工号
     * @return StaffContact
     */
    public StaffContact getStaffContact(String staffNo) {
        // First colleague row with the number, or null when none; the staffNo passed in is used in
        // the result.
        StaffContact staffContact = null;
        Cursor cursor = database.query("work_contacts_table", null,
                "staffNo = ?", new String[]{staffNo},
                null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int nameIndex = cursor.getColumnIndex("staffName");
                    int staffNoIndex = cursor.getColumnIndex("staffNo");
                    int phoneIndex = cursor.getColumnIndex("phoneNumber");
                    int postIndex = cursor.getColumnIndex("post");
                    int genderIndex = cursor.getColumnIndex("gender");
                    int photoIndex = cursor.getColumnIndex("photoUrl");
                    int departIndex = cursor.getColumnIndex("departmentName");
                    int departIdIndex = cursor.getColumnIndex("departmentId");
                    String name = cursor.getString(nameIndex);
                    String phone = cursor.getString(phoneIndex);
                    String post = cursor.getString(postIndex);
                    String gender = cursor.getString(genderIndex);
                    String photoUrl = cursor.getString(photoIndex);
                    String depart = cursor.getString(departIndex);
                    String departId = cursor.getString(departIdIndex);
                    staffContact = new StaffContact(name, staffNo, phone, post, gender, photoUrl, depart, departId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        return staffContact;
    }

    // ---------------------------------------------------------------- chat (im.service.MessagerService)

    /**
     * The chat presence the user chose (1 online, 0 offline, ...); 1 while none is stored.
     */
    public byte getChatPresence() {
        // The value column is parsed with Byte.parseByte, so stored text that is not a number from
        // -128 to 127 throws NumberFormatException.
        Cursor cursor = database.query("chat_settings", new String[]{"value"}, "name = ?", new String[]{"presence"}, null, null, null);
        try {
            return cursor.moveToFirst() ? Byte.parseByte(cursor.getString(0)) : (byte) 1;
        } finally {
            cursor.close();
        }
    }

    /**
     * Stores a chat message (one the user sends, before it goes out, or a received one counted
     * unread on its conversation). A group's copy of the user's own message is not stored again:
     * -100.
     */
    public long saveChatMessage(MessageItem item, boolean fromMe) {
        // chatType 1 marks a group. The peer comes from the recipient for the user's own messages
        // and from the sender for received ones.
        boolean group = item.getChatType() == 1;
        String peer = JidUtils.parseUserName(fromMe ? item.getTo() : item.getFrom());
        // Own messages carry the account id; received group messages carry the resource of the
        // sender address (the part after the slash); one-to-one messages carry the peer.
        String sender = fromMe ? dbPrefix : group ? StringUtils.parseResource(item.getFrom()) : peer;
        // Example: a group message whose resource equals the account id is the server's copy of a
        // message already stored when sent, so it returns -100 without writing.
        if (!fromMe && group && dbPrefix.equals(sender)) {
            return -100;
        }
        ContentValues values = new ContentValues();
        values.put("peer", peer);
        values.put("sender", sender);
        values.put("chatType", item.getChatType());
        values.put("packetId", item.getPacketId());
        values.put("subject", item.getType());
        values.put("body", item.getBody());
        values.put("sendTime", item.getDate().getTime());
        values.put("fromMe", fromMe ? 1 : 0);
        // 0 for an own message not yet sent; 4 for a received one, which markChatDisplayed later
        // moves to 3 while lowering the conversation's unread count.
        values.put("state", fromMe ? 0 : 4);
        long id = database.insert("chat_message", null, values);
        // Adds the peer's conversation row unless the insert hits a constraint; the UPDATE then
        // sets the last message and time and adds 1 to unread only for received messages. Example:
        // two received messages raise unread by 2.
        database.execSQL("INSERT OR IGNORE INTO chat_conversation (peer, chatType) VALUES (?, ?)",
                new Object[]{peer, item.getChatType()});
        database.execSQL("UPDATE chat_conversation SET lastBody = ?, lastTime = ?, unread = unread + ? WHERE peer = ?",
                new Object[]{item.getBody(), item.getDate().getTime(), fromMe ? 0 : 1, peer});
        return id;
    }

    // Counts message rows carrying this packet id.
    public int countChatMessages(String packetId) {
        return (int) DatabaseUtils.queryNumEntries(database, "chat_message", "packetId = ?", new String[]{packetId});
    }

    // Sets the packet id of one row found by its row id.
    public void updateChatPacketId(long id, String packetId) {
        ContentValues values = new ContentValues();
        values.put("packetId", packetId);
        database.update("chat_message", values, "_id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Moves a sent message on to a later state (1 sent, 2 delivered, 3 displayed); false when it is
     * not a sent message or already further.
     */
    public boolean updateChatMessageState(String packetId, byte state) {
        // Only the user's own messages whose state is lower move forward. Example: stored 2, asked
        // for 1 gives false; asked for 3 gives true.
        ContentValues values = new ContentValues();
        values.put("state", state);
        return database.update("chat_message", values, "packetId = ? AND fromMe = 1 AND state < ?",
                new String[]{packetId, String.valueOf(state)}) > 0;
    }

    /**
     * Sets the state of a message with the peer (a revoke: 25, 26 or 27).
     */
    public void setChatMessageState(String peer, String packetId, int state) {
        // Unlike updateChatMessageState, this sets the state whatever it was and for both
        // directions.
        ContentValues values = new ContentValues();
        values.put("state", state);
        database.update("chat_message", values, "peer = ? AND packetId = ?", new String[]{peer, packetId});
    }

    /**
     * A received message was shown: it is displayed and no longer counted unread.
     */
    public void markChatDisplayed(String packetId) {
        // Looks up the peer before updating, because afterwards the row is no longer in state 4;
        // only a message still in state 4 lowers unread, so a second call changes nothing.
        Cursor cursor = database.query("chat_message", new String[]{"peer"}, "packetId = ? AND fromMe = 0 AND state = 4",
                new String[]{packetId}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                // MAX keeps the count from going below 0.
                database.execSQL("UPDATE chat_conversation SET unread = MAX(unread - 1, 0) WHERE peer = ?",
                        new Object[]{cursor.getString(0)});
            }
        } finally {
            cursor.close();
        }
        ContentValues values = new ContentValues();
        values.put("state", 3);
        // Marks every received row with this packet id as displayed, whether or not the count was
        // lowered.
        database.update("chat_message", values, "packetId = ? AND fromMe = 0", new String[]{packetId});
    }

    // 0 when no message has the packet id.
    public int getChatDestructDuration(String packetId) {
        Cursor cursor = database.query("chat_message", new String[]{"destructDuration"}, "packetId = ?",
                new String[]{packetId}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * The conversation's self-destruct time: duration seconds from now.
     */
    public void updateChatDestructTime(String peer, int duration) {
        // The long literal keeps the multiplication from overflowing int. Example: 30 seconds
        // gives now plus 30000 ms.
        ContentValues values = new ContentValues();
        values.put("destructTime", System.currentTimeMillis() + duration * 1000L);
        database.update("chat_conversation", values, "peer = ?", new String[]{peer});
    }

    // One delete per id; the conversation's last message and unread count are not changed.
    public void deleteChatMessages(long[] ids) {
        for (long id : ids) {
            database.delete("chat_message", "_id = ?", new String[]{String.valueOf(id)});
        }
    }

    // ---------------------------------------------------------------- chat screens (im.ui)

    /**
     * Stores a message of the chat screens (the user's own before it goes out, or a forwarded one)
     * and moves its conversation's last message; its row id.
     */
    public long saveChatBean(MessageBean bean) {
        // An id containing "@" is treated as an address and reduced by JidUtils; any other id is
        // used as the peer as it stands.
        String peer = bean.getUserId().contains("@") ? JidUtils.parseUserName(bean.getUserId()) : bean.getUserId();
        ContentValues values = new ContentValues();
        values.put("peer", peer);
        values.put("sender", bean.isFromMe() ? dbPrefix : bean.getGroupIdent());
        values.put("chatType", bean.isGroupMsg() ? 1 : 0);
        values.put("packetId", bean.getPacketID());
        values.put("subject", bean.getSubject());
        // The body is stored as Gson JSON, the form queryChatBeans and queryChatConversations
        // parse back.
        String body = GsonProvider.getInstance().getGson().toJson(bean.getBody());
        values.put("body", body);
        values.put("sendTime", bean.getSendTime());
        values.put("fromMe", bean.isFromMe() ? 1 : 0);
        values.put("state", bean.getSendFlag());
        // Unlike saveChatMessage, the conversation's unread count is left as it is.
        long id = database.insert("chat_message", null, values);
        database.execSQL("INSERT OR IGNORE INTO chat_conversation (peer, chatType) VALUES (?, ?)",
                new Object[]{peer, bean.isGroupMsg() ? 1 : 0});
        database.execSQL("UPDATE chat_conversation SET lastBody = ?, lastTime = ? WHERE peer = ?",
                new Object[]{body, bean.getSendTime(), peer});
        return id;
    }

    // Finds the row by the bean's row id; peer, sender and time stay unchanged; returns the number
    // of rows updated.
    public int updateChatBean(MessageBean bean) {
        ContentValues values = new ContentValues();
        values.put("packetId", bean.getPacketID());
        values.put("subject", bean.getSubject());
        values.put("body", GsonProvider.getInstance().getGson().toJson(bean.getBody()));
        values.put("state", bean.getSendFlag());
        return database.update("chat_message", values, "_id = ?", new String[]{String.valueOf(bean.getId())});
    }

    // Sets the state of one row found by its row id.
    public void updateChatSendFlag(long id, byte flag) {
        ContentValues values = new ContentValues();
        values.put("state", flag);
        database.update("chat_message", values, "_id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * The peer's messages: a page of 15 older than beforeId (0: the newest), in the given order of
     * row id ("desc" newest first), or all rows matching where.
     */
    public List<MessageBean> queryChatBeans(String where, String[] args, String order, String limit) {
        // where, args, order and limit go to the query unchanged, so the caller builds the paging;
        // each body must be JSON that Gson can read as MsgBodyDomain.
        List<MessageBean> list = new ArrayList<>();
        Cursor cursor = database.query("chat_message", null, where, args, null, null, order, limit);
        try {
            while (cursor.moveToNext()) {
                MsgBodyDomain body = GsonProvider.getInstance().getGson().fromJson(
                        cursor.getString(cursor.getColumnIndex("body")), MsgBodyDomain.class);
                boolean fromMe = cursor.getInt(cursor.getColumnIndex("fromMe")) == 1;
                boolean group = cursor.getInt(cursor.getColumnIndex("chatType")) == 1;
                MessageBean bean = new MessageBean(cursor.getString(cursor.getColumnIndex("peer")), fromMe, group, body,
                        cursor.getLong(cursor.getColumnIndex("sendTime")), cursor.getInt(cursor.getColumnIndex("state")));
                bean.setId(cursor.getLong(cursor.getColumnIndex("_id")));
                // The subject column is read as an int.
                bean.setSubject(cursor.getInt(cursor.getColumnIndex("subject")));
                bean.setPacketID(cursor.getString(cursor.getColumnIndex("packetId")));
                bean.setGroupIdent(cursor.getString(cursor.getColumnIndex("sender")));
                list.add(bean);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    // Removes every message with the packet id; the conversation row is not touched.
    public void deleteChatByPacketId(String packetId) {
        database.delete("chat_message", "packetId = ?", new String[]{packetId});
    }

    // Removes all the peer's messages but keeps its conversation row; deleteChatConversation
    // removes that separately.
    public void deleteChatPeerMessages(String peer) {
        database.delete("chat_message", "peer = ?", new String[]{peer});
    }

    public void deleteChatConversation(String peer) {
        database.delete("chat_conversation", "peer = ?", new String[]{peer});
    }

    // Resets the peer's unread count; message states are not changed.
    public void clearChatUnread(String peer) {
        database.execSQL("UPDATE chat_conversation SET unread = 0 WHERE peer = ?", new Object[]{peer});
    }

    public int getChatUnreadTotal() {
        // TOTAL gives 0.0 on an empty table instead of NULL, and getInt truncates it to a whole
        // number.
        Cursor cursor = database.rawQuery("SELECT TOTAL(unread) FROM chat_conversation", null);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    // column must be a column of chat_conversation; null when the peer has no conversation row.
    public String getChatConversationText(String peer, String column) {
        Cursor cursor = database.query("chat_conversation", new String[]{column}, "peer = ?", new String[]{peer}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    // Ensures a row exists for the peer, then sets the column. column is written into the
    // statement text while value and peer are bound, so it must be a real column name. The result
    // is always true.
    public boolean setChatConversationValue(String peer, String column, Object value) {
        database.execSQL("INSERT OR IGNORE INTO chat_conversation (peer) VALUES (?)", new Object[]{peer});
        database.execSQL("UPDATE chat_conversation SET " + column + " = ? WHERE peer = ?", new Object[]{value, peer});
        return true;
    }

    /**
     * Stores the group and its members in place of what was kept of it.
     */
    public void saveChatGroup(GroupItem group) {
        // replace swaps the group row for the new one; the members are deleted and inserted again
        // in list order, which getChatGroupMembers reads back by _id. getGroupMembers must not be
        // null.
        ContentValues values = new ContentValues();
        values.put("groupId", group.getGroupId());
        values.put("name", group.getName());
        values.put("creator", group.getCreator());
        values.put("createTime", group.getCreateTime());
        values.put("notify", group.isNoti_flag() ? 1 : 0);
        values.put("dissolved", group.isGroup_dissolve() ? 1 : 0);
        database.replace("chat_group", null, values);
        database.delete("chat_group_member", "groupId = ?", new String[]{group.getGroupId()});
        for (GroupMember member : group.getGroupMembers()) {
            ContentValues row = new ContentValues();
            row.put("groupId", group.getGroupId());
            row.put("uid", member.uid);
            row.put("contactName", member.contactName);
            database.insert("chat_group_member", null, row);
        }
    }

    /**
     * The user's groups (one group with groupId, or all with null), each with its members.
     */
    public List<GroupItem> getChatGroups(String groupId) {
        // With null, every group in ascending createTime; with an id, at most that one group.
        List<GroupItem> groups = new ArrayList<>();
        Cursor cursor = groupId == null ? database.query("chat_group", null, null, null, null, null, "createTime")
                : database.query("chat_group", null, "groupId = ?", new String[]{groupId}, null, null, null);
        try {
            while (cursor.moveToNext()) {
                // Columns are read by position, so the table's column order must be groupId, name,
                // creator, createTime, notify, dissolved.
                GroupItem group = new GroupItem(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getLong(3));
                group.setNoti_flag(cursor.getInt(4) == 1);
                group.setGroup_dissolve(cursor.getInt(5) == 1);
                // One member query per group, and one colleague lookup per member.
                group.setGroupMembers(getChatGroupMembers(group.getGroupId()));
                groups.add(group);
            }
        } finally {
            cursor.close();
        }
        return groups;
    }

    // Members come back in insertion order, since they are sorted by _id.
    public List<GroupMember> getChatGroupMembers(String groupId) {
        List<GroupMember> members = new ArrayList<>();
        Cursor cursor = database.query("chat_group_member", new String[]{"uid", "contactName"}, "groupId = ?",
                new String[]{groupId}, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                GroupMember member = new GroupMember();
                member.gid = groupId;
                member.uid = cursor.getString(0);
                member.contactName = cursor.getString(1);
                // the member's colleague card, or one with just its number and name when not a known colleague
                member.staffContact = getStaffContact(member.uid);
                if (member.staffContact == null) {
                    member.staffContact = new StaffContact();
                    member.staffContact.setStaffNo(member.uid);
                    member.staffContact.setStaffName(member.contactName);
                }
                members.add(member);
            }
        } finally {
            cursor.close();
        }
        return members;
    }

    // With membersOnly, the group row stays and only its member list is cleared.
    public void deleteChatGroup(String groupId, boolean membersOnly) {
        database.delete("chat_group_member", "groupId = ?", new String[]{groupId});
        if (!membersOnly) {
            database.delete("chat_group", "groupId = ?", new String[]{groupId});
        }
    }

    /**
     * Conversations of one kind (group ones, chatType 1, as contact type 500; else one-to-one, 200),
     * pinned ones first, then the latest.
     */
    public List<ConversationBean> queryChatConversations(boolean groups, int limit) {
        // The LEFT JOIN fills the name for group conversations and leaves it null when no group
        // row matches the peer; pinned rows come first, then the latest.
        List<ConversationBean> list = new ArrayList<>();
        Cursor cursor = database.rawQuery("SELECT c.peer, g.name, c.lastBody, c.lastTime, c.unread, c.top, c.draft"
                + " FROM chat_conversation c LEFT JOIN chat_group g ON g.groupId = c.peer WHERE c.chatType "
                + (groups ? "= 1" : "<> 1") + " ORDER BY c.top DESC, c.lastTime DESC LIMIT ?",
                new String[]{String.valueOf(limit)});
        try {
            while (cursor.moveToNext()) {
                String last = "";
                // A NULL or unparsable-to-content body gives an empty last text; lastBody must
                // otherwise be MsgBodyDomain JSON.
                MsgBodyDomain body = cursor.isNull(2) ? null : GsonProvider.getInstance().getGson()
                        .fromJson(cursor.getString(2), MsgBodyDomain.class);
                if (body != null && body.getContent() != null) {
                    last = body.getContent();
                }
                list.add(new ConversationBean(cursor.getString(0), cursor.getString(1), groups ? 500 : 200, last,
                        cursor.getLong(3), cursor.getInt(4), cursor.getInt(5) == 1, cursor.getString(6)));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    // Closes the shared handle and clears it; the singleton reference stays, so clearInstance and
    // getInstance are needed before any further use.
    public void close() {
        if (this.database != null) {
            this.database.close();
            this.database = null;
        }
    }
}
