/*
 * Creates the device-wide AppCommon.db with its four tables: account, launch_status, city and
 * server_list.
 */
package com.solronix.business.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * AppCommon.db: the tables that AppCommonDb keeps for every user of the device (account, launch
 * status, cities, server list).
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    public static final String TABLE_ACCOUNT = "account";
    public static final String TABLE_CITY = "city";

    public DatabaseHelper(Context context) {
        super(context, "AppCommon.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // login and binding are text flags ("1" or "0"), not integers, and are looked up by uid.
        db.execSQL("CREATE TABLE " + TABLE_ACCOUNT + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, login TEXT, binding TEXT)");
        db.execSQL("CREATE TABLE launch_status (_id INTEGER PRIMARY KEY AUTOINCREMENT, appVersion TEXT, isFirstLaunch INTEGER)");
        db.execSQL("CREATE TABLE " + TABLE_CITY + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, city_code TEXT, city_name TEXT)");
        // Each server row has up to four ports, a type and a flag, all integers, beside its name,
        // domain and address.
        db.execSQL("CREATE TABLE server_list (_id INTEGER PRIMARY KEY AUTOINCREMENT, srv_name TEXT, srv_domain TEXT, srv_ip TEXT,"
                + " srv_port1 INTEGER, srv_port2 INTEGER, srv_port3 INTEGER, srv_port4 INTEGER, srv_type INTEGER, flag INTEGER)");
    }

    /**
     * The constructor passes version 1, so this is never reached for databases that this helper
     * created.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
