/*
 * Owns its own EmojiDBHelper and takes a class-wide lock only while opening the database; queries
 * and inserts then run on the returned database. A set is stored as one row in the set table plus
 * one row per emoji, linked by the set's name, and both are read back in _id order. Both read
 * methods turn an empty result into null, and cleanup closes this DAO's helper.
 */
package com.solronix.business.im.widget.keyboard.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solronix.business.im.widget.keyboard.entity.EmojiEntity;
import com.solronix.business.im.widget.keyboard.entity.EmojiSetEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Reads and writes the emoji database (EmojiDBHelper). The queries answer null while the database
 * holds no emojis, so that EmojisCache asks again once the import has run.
 */
public class EmojiDBDao {

    private final EmojiDBHelper helper;

    public EmojiDBDao(Context context) {
        helper = new EmojiDBHelper(context);
    }

    /**
     * The database, opened one at a time: each DAO has its own helper, and two helpers creating
     * the file at once (the import thread and the keyboard's first read) would both create the
     * tables.
     */
    private SQLiteDatabase open() {
        // Only the open is guarded; queries and writes on the returned database run outside the
        // lock.
        synchronized (EmojiDBDao.class) {
            return helper.getWritableDatabase();
        }
    }

    /**
     * Stores a set and its emojis in one transaction.
     */
    public void insertEmoticonSet(EmojiSetEntity set) {
        SQLiteDatabase db = open();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("name", set.getName());
            values.put("line", set.getLine());
            values.put("row", set.getRow());
            values.put("iconuri", set.getIconUri());
            values.put("iconname", set.getIconName());
            values.put("isshowdelbtn", set.isShowDelBtn() ? 1 : 0);
            values.put("itempadding", set.getItemPadding());
            values.put("horizontalspacing", set.getHorizontalSpacing());
            values.put("verticalspacing", set.getVerticalSpacing());
            // insertOrThrow throws when an insert fails, which skips setTransactionSuccessful;
            // endTransaction then rolls back the set and any emojis already inserted.
            db.insertOrThrow(EmojiDBHelper.TABLE_NAME_EMOJISET, null, values);
            for (EmojiEntity emoji : set.getEmojiList()) {
                ContentValues e = new ContentValues();
                e.put("eventtype", emoji.getEventType());
                e.put("content", emoji.getDesc());
                e.put("iconuri", emoji.getFileName());
                // Emojis point to their set by name, so two sets sharing a name would also share
                // their emojis when read back.
                e.put("emoticonset_name", set.getName());
                db.insertOrThrow(EmojiDBHelper.TABLE_NAME_EMOJIS, null, e);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Every emoji by its code ("[微笑]").
     */
    public HashMap<String, EmojiEntity> queryAllEmojiEntityInMap() {
        HashMap<String, EmojiEntity> map = new HashMap<>();
        for (EmojiEntity e : queryEmojis(null)) {
            // Codes are the map keys, so when two emojis share a code, the one with the larger _id
            // wins, because rows arrive in _id order.
            map.put(e.getDesc(), e);
        }
        return map.isEmpty() ? null : map;
    }

    public ArrayList<EmojiSetEntity> queryAllEmoticonSet() {
        ArrayList<EmojiSetEntity> sets = new ArrayList<>();
        Cursor c = open().query(EmojiDBHelper.TABLE_NAME_EMOJISET, null, null, null, null, null, "_id");
        try {
            while (c.moveToNext()) {
                EmojiSetEntity set = new EmojiSetEntity();
                set.setName(c.getString(c.getColumnIndexOrThrow("name")));
                set.setLine(c.getInt(c.getColumnIndexOrThrow("line")));
                set.setRow(c.getInt(c.getColumnIndexOrThrow("row")));
                set.setIconUri(c.getString(c.getColumnIndexOrThrow("iconuri")));
                set.setIconName(c.getString(c.getColumnIndexOrThrow("iconname")));
                set.setShowDelBtn(c.getInt(c.getColumnIndexOrThrow("isshowdelbtn")) != 0);
                set.setItemPadding(c.getInt(c.getColumnIndexOrThrow("itempadding")));
                set.setVerticalSpacing(c.getInt(c.getColumnIndexOrThrow("verticalspacing")));
                // Runs a second query for each set while this cursor is still open; each emoji
                // list holds only the rows tagged with this set's name.
                set.setEmojiList(queryEmojis(set.getName()));
                sets.add(set);
            }
        } finally {
            c.close();
        }
        return sets.isEmpty() ? null : sets;
    }

    private List<EmojiEntity> queryEmojis(String setName) {
        List<EmojiEntity> list = new ArrayList<>();
        // A null setName means no WHERE clause, which returns all emojis from all sets; the map
        // query relies on this.
        Cursor c = open().query(EmojiDBHelper.TABLE_NAME_EMOJIS, null,
                setName == null ? null : "emoticonset_name = ?", setName == null ? null : new String[]{setName},
                null, null, "_id");
        try {
            while (c.moveToNext()) {
                // The constructor takes the event type, the icon column and the content column, in
                // that order; content holds the code that was stored from getDesc.
                list.add(new EmojiEntity(c.getLong(c.getColumnIndexOrThrow("eventtype")),
                        c.getString(c.getColumnIndexOrThrow("iconuri")), c.getString(c.getColumnIndexOrThrow("content"))));
            }
        } finally {
            c.close();
        }
        return list;
    }

    public void cleanup() {
        helper.close();
    }
}
