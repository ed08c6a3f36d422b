/*
 * Creates and versions one SQLite database for each name it is given. The database holds cached
 * account info, push messages and their summaries, attachments, web responses, contacts,
 * departments, permissions, and the chat's messages, conversations, settings and groups. onCreate
 * runs the fourteen CREATE statements. onUpgrade drops every table named in TABLES and calls
 * onCreate again, so any version change throws the cached data away. Every statement uses IF NOT
 * EXISTS, so running onCreate over tables that already exist leaves them untouched.
 */
package com.solronix.business.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Schema of the per-user cache database that LocalDataStore reads and writes. Every table has an
 * "_id" key plus the columns LocalDataStore names. Flags such as sticky, forward, annex and unread
 * are stored as the text "0" or "1"; times are stored as integers.
 */
public class CoreDataOpenHelper extends SQLiteOpenHelper {
    /**
     * Raising this drops every table and creates them again, since the whole database is a cache
     * of server data.
     */
    private static final int VERSION = 1;

    /**
     * Must name every table that onCreate creates. A table missing here would survive an upgrade
     * with its old columns, because IF NOT EXISTS in onCreate would then skip it.
     */
    private static final String[] TABLES = {
            "pocket_user_info",
            "pocket_msg_info",
            "msg_session_summary",
            "user_sys_multimedia",
            "web_cache_table",
            "usual_contacts_table",
            "work_contacts_table",
            "department_table",
            "user_permission_table",
            "chat_message",
            "chat_conversation",
            "chat_settings",
            "chat_group",
            "chat_group_member"
    };

    /**
     * Customer record fields are all text except updateTime, which is an integer time.
     */
    private static final String CREATE_USER_INFO = "CREATE TABLE IF NOT EXISTS pocket_user_info ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "userId TEXT, "
            + "cityCode TEXT, "
            + "curMonthFee TEXT, "
            + "remainFee TEXT, "
            + "custName TEXT, "
            + "customerType TEXT, "
            + "customerTypeName TEXT, "
            + "brandIndName TEXT, "
            + "custServiceGrade TEXT, "
            + "serviceStartDate TEXT, "
            + "documentsType TEXT, "
            + "documentsId TEXT, "
            + "custManager TEXT, "
            + "managerPhone TEXT, "
            + "hcustKindName TEXT, "
            + "hcustPropsName TEXT, "
            + "email TEXT, "
            + "updateTime INTEGER"
            + ");";

    /**
     * Push messages are looked up by the server's msgId text rather than by _id; createTime is an
     * integer while expTime is text.
     */
    private static final String CREATE_MSG_INFO = "CREATE TABLE IF NOT EXISTS pocket_msg_info ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "msgId TEXT, "
            + "msgType TEXT, "
            + "sender TEXT, "
            + "recipient TEXT, "
            + "createTime INTEGER, "
            + "expTime TEXT, "
            + "type TEXT, "
            + "category TEXT, "
            + "title TEXT, "
            + "unread TEXT, "
            + "annex TEXT, "
            + "content TEXT, "
            + "redirectUrl TEXT, "
            + "sticky TEXT, "
            + "forward TEXT"
            + ");";

    /**
     * Per-msgType summaries for the messages tab; unreadCount is an integer count, while unread in
     * pocket_msg_info is a text flag.
     */
    private static final String CREATE_MSG_SUMMARY = "CREATE TABLE IF NOT EXISTS msg_session_summary ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "msgType TEXT, "
            + "body TEXT, "
            + "sticky TEXT, "
            + "createTime INTEGER, "
            + "lastMsg TEXT, "
            + "unreadCount INTEGER"
            + ");";

    /**
     * Attachment rows with a mid column; file size and duration are stored as text, so sorting by
     * them would compare strings, not numbers.
     */
    private static final String CREATE_MULTIMEDIA = "CREATE TABLE IF NOT EXISTS user_sys_multimedia ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "mid TEXT, "
            + "fileUrl TEXT, "
            + "filePath TEXT, "
            + "fileName TEXT, "
            + "fileSize TEXT, "
            + "fileDuration TEXT, "
            + "fileType TEXT"
            + ");";

    /**
     * Raw web responses by web_type: old_time holds the time passed with the JSON in web_data,
     * matching queryOldTime, saveNewTime and queryData in AppVersionStore.
     */
    private static final String CREATE_WEB_CACHE = "CREATE TABLE IF NOT EXISTS web_cache_table ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "web_type INTEGER, "
            + "old_time INTEGER, "
            + "web_data TEXT"
            + ");";

    /**
     * Usual contacts: userId is the owner of the list and staffNo identifies the colleague, as
     * deleteUsualContact(userId, staffNo) uses them.
     */
    private static final String CREATE_USUAL_CONTACTS = "CREATE TABLE IF NOT EXISTS usual_contacts_table ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "userId TEXT, "
            + "staffName TEXT, "
            + "staffNo TEXT, "
            + "phoneNumber TEXT, "
            + "post TEXT, "
            + "gender TEXT, "
            + "photoUrl TEXT, "
            + "departmentName TEXT"
            + ");";

    /**
     * Colleagues of a user; structure tells which list a row belongs to (superDepList,
     * currentDepList or subordinateDepList), so one user's rows span three lists.
     */
    private static final String CREATE_WORK_CONTACTS = "CREATE TABLE IF NOT EXISTS work_contacts_table ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "userId TEXT, "
            + "structure TEXT, "
            + "departmentId TEXT, "
            + "departmentName TEXT, "
            + "parentDepartmentId TEXT, "
            + "parentDepartmentName TEXT, "
            + "staffName TEXT, "
            + "staffNo TEXT, "
            + "phoneNumber TEXT, "
            + "post TEXT, "
            + "gender TEXT, "
            + "photoUrl TEXT"
            + ");";

    /**
     * Business departments, also split by structure, with the parent's id and name copied into
     * each row rather than joined.
     */
    private static final String CREATE_DEPARTMENT = "CREATE TABLE IF NOT EXISTS department_table ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "structure TEXT, "
            + "departmentId TEXT, "
            + "departmentName TEXT, "
            + "parentDepartmentId TEXT, "
            + "parentDepartmentName TEXT"
            + ");";

    /**
     * A user's permissions as role id, name and parent role id; the tree is stored flat, one row
     * per permission.
     */
    private static final String CREATE_PERMISSION = "CREATE TABLE IF NOT EXISTS user_permission_table ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "userId TEXT, "
            + "roleId TEXT, "
            + "authName TEXT, "
            + "parentRoleId TEXT"
            + ");";

    /**
     * Chat messages: peer is the member's user id or the group id, sender the user id that wrote it;
     * state 0 sending, 1 sent, 2 delivered, 3 displayed, 4 received, 25 revoked here, 26 being
     * revoked, 27 revoked by the receiver.
     */
    private static final String CREATE_CHAT_MESSAGE = "CREATE TABLE IF NOT EXISTS chat_message ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "peer TEXT, "
            + "sender TEXT, "
            + "chatType INTEGER, "
            + "packetId TEXT, "
            + "subject INTEGER, "
            + "body TEXT, "
            + "sendTime INTEGER, "
            + "fromMe INTEGER, "
            + "state INTEGER, "
            + "destructDuration INTEGER DEFAULT 0"
            + ");";

    /**
     * One conversation per peer. Because peer is UNIQUE, a second plain insert for the same peer
     * fails, so an existing conversation has to be updated instead. unread starts at 0, top is 0
     * or 1, and draft holds unsent text.
     */
    private static final String CREATE_CHAT_CONVERSATION = "CREATE TABLE IF NOT EXISTS chat_conversation ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "peer TEXT UNIQUE, "
            + "chatType INTEGER, "
            + "lastBody TEXT, "
            + "lastTime INTEGER, "
            + "unread INTEGER DEFAULT 0, "
            + "destructTime INTEGER DEFAULT 0, "
            + "draft TEXT, "
            + "top INTEGER DEFAULT 0"
            + ");";

    /**
     * The chat groups the user belongs to, and their members.
     */
    private static final String CREATE_CHAT_GROUP = "CREATE TABLE IF NOT EXISTS chat_group ("
            + "groupId TEXT PRIMARY KEY, "
            + "name TEXT, "
            + "creator TEXT, "
            + "createTime INTEGER, "
            + "notify INTEGER DEFAULT 1, "
            + "dissolved INTEGER DEFAULT 0"
            + ");";

    /**
     * Members refer to chat_group only by groupId text, with no constraint, so nothing stops the
     * same uid from appearing twice in one group. chat_group itself is keyed by groupId with no
     * _id column; notify defaults to 1 and dissolved to 0.
     */
    private static final String CREATE_CHAT_GROUP_MEMBER = "CREATE TABLE IF NOT EXISTS chat_group_member ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "groupId TEXT, "
            + "uid TEXT, "
            + "contactName TEXT"
            + ");";

    /**
     * Chat key-value settings; name is UNIQUE, so each setting has one row.
     */
    private static final String CREATE_CHAT_SETTINGS = "CREATE TABLE IF NOT EXISTS chat_settings ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "name TEXT UNIQUE, "
            + "value TEXT"
            + ");";

    /**
     * Each distinct dbName opens a separate database file; no cursor factory is passed.
     */
    public CoreDataOpenHelper(Context context, String dbName) {
        super(context, dbName, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_USER_INFO);
        db.execSQL(CREATE_MSG_INFO);
        db.execSQL(CREATE_MSG_SUMMARY);
        db.execSQL(CREATE_MULTIMEDIA);
        db.execSQL(CREATE_WEB_CACHE);
        db.execSQL(CREATE_USUAL_CONTACTS);
        db.execSQL(CREATE_WORK_CONTACTS);
        db.execSQL(CREATE_DEPARTMENT);
        db.execSQL(CREATE_PERMISSION);
        db.execSQL(CREATE_CHAT_MESSAGE);
        db.execSQL(CREATE_CHAT_CONVERSATION);
        db.execSQL(CREATE_CHAT_SETTINGS);
        db.execSQL(CREATE_CHAT_GROUP);
        db.execSQL(CREATE_CHAT_GROUP_MEMBER);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each table is dropped by name; IF EXISTS keeps this from failing on a table that an
        // older schema never had.
        for (String table : TABLES) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        // The tables are recreated empty at the new schema; nothing is migrated.
        onCreate(db);
    }
}
