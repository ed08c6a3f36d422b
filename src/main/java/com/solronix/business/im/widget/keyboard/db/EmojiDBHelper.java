/*
 * Opens the SQLite database Emojis.db at version 1 and, when the file is first created, builds two
 * tables. The emojis table holds one row per emoji: event type, content, icon URI and the name of
 * its set. The emojiset table holds one row per set, with its layout settings such as line, row,
 * padding and spacing. The table names are public so data-access code can use them.
 */
package com.solronix.business.im.widget.keyboard.db;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class EmojiDBHelper extends SQLiteOpenHelper {
	private final static String DATABASE_NAME = "Emojis.db";
	private final static int VERSION = 1;
	public static final String TABLE_NAME_EMOJIS = "emojis";
	public static final String TABLE_NAME_EMOJISET = "emojiset";

	private static final String CREATE_EMOJIS_TABLE = "CREATE TABLE "
			+ TABLE_NAME_EMOJIS + " ( " + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, " + "eventtype"
			+ " INTEGER, " + "content" + " TEXT NOT NULL, " + "iconuri"
			+ " TEXT NOT NULL, " + "emoticonset_name" + " TEXT NOT NULL" + ");";

	/**
	 * The set name is UNIQUE, so inserting a second set with the same name fails. An emoji refers
	 * to its set only by this name, with no foreign key.
	 */
	private static final String CREATE_EMOJISET_TABLE = "CREATE TABLE "
			+ TABLE_NAME_EMOJISET + " ( " + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, " + "name"
			+ " TEXT NOT NULL UNIQUE, " + "line"
			+ " INTEGER, " + "row" + " INTEGER, " + "iconuri" + " TEXT, "
			+ "iconname" + " TEXT, " + "isshowdelbtn" + " BOOLEAN, "
			+ "itempadding" + " INTEGER, " + "horizontalspacing" + " INTEGER, "
			+ "verticalspacing" + " TEXT" + ");";

	public EmojiDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version, DatabaseErrorHandler errorHandler) {
		super(context, name, factory, version);
	}

	public EmojiDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		this(context, name, factory, version, null);
	}

	public EmojiDBHelper(Context context) {
		this(context, DATABASE_NAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQLiteOpenHelper calls onCreate only when the database does not exist yet, so both
		// tables are created together once.
		db.execSQL(CREATE_EMOJIS_TABLE);
		db.execSQL(CREATE_EMOJISET_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
