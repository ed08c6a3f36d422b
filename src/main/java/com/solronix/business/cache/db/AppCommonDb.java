/*
 * Keeps the app's local SQLite data: one saved account, one launch-status row, a city code-to-name
 * table filled from a bundled JSON asset, and a list of servers. getInstance builds one object,
 * and its constructor opens the static database handle that every other method uses, so that
 * handle must be open before any other call. Server rows reach the static fields of
 * ServerEndpoints by two paths: saveServer stores a row and applies it at once, while loadServers
 * reads all stored rows back and applies them in flag order. Account and launch-status saves empty
 * their table first, so each save leaves at most one row.
 */
package com.solronix.business.cache.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.solronix.business.cache.DatabaseHelper;
import com.solronix.business.config.ServerEndpoints;
import com.solronix.business.domain.CityDomain;
import com.solronix.business.domain.ServerInfo;
import com.solronix.business.tools.GsonProvider;

import java.io.InputStream;
import java.util.List;

public class AppCommonDb {
	/**
	 * Holds the application context rather than the one passed in, so the long-lived instance does
	 * not keep a short-lived context alive; initCityTable uses it to reach the assets.
	 */
	private Context context;
	/**
	 * Static and shared by every instance: each construction overwrites it, and every method below
	 * reads it directly, so it stays null until a constructor has run.
	 */
	public static SQLiteDatabase database=null;
	public DatabaseHelper helper;
	
	private static AppCommonDb instance = null;
	/**
	 * Synchronized lazy creation: the first call builds the instance, and later calls return that
	 * same object whatever context they pass.
	 */
	public static synchronized AppCommonDb getInstance(Context context) {
		if (instance == null) {
			instance = new AppCommonDb(context);
		}
		return instance;
	}
	
	/**
	 * Tries the helper's writable database first; if that throws, it opens AppCommon.db in the
	 * app's databases folder directly, and if that also fails, the stack trace is printed and the
	 * handle keeps its earlier value.
	 */
	public AppCommonDb(Context context) {
		this.context=context.getApplicationContext();
		helper=new DatabaseHelper(this.context);
		try {
			database = helper.getWritableDatabase();
		} catch (SQLiteException e) {
			// A fixed data path is the default; on API 17 and up it is replaced by the data
			// directory that ApplicationInfo reports.
			String str = "/data/data/" + this.context.getPackageName()
					+ "/databases/";
			if (Build.VERSION.SDK_INT >= 17) {
				str = this.context.getApplicationInfo().dataDir + "/databases/";
			}
			try {
				database = SQLiteDatabase.openDatabase(str + "AppCommon.db",
						null, 16);
			} catch (SQLiteException e2) {
				e2.printStackTrace();
				instance = null;
			}
		}
				
	}

	//保存登陆账号
	public Long saveAccount(String login, String binding, String uid) {
		//只保留一个账号：先清空再存储
		database.delete(DatabaseHelper.TABLE_ACCOUNT, null, null);
		// The delete above empties the table, so after this insert it holds at most this one
		// account; the value returned is the new row id, or -1 if the insert failed.
		ContentValues values = new ContentValues();
		values.put("uid", uid);
		values.put("login", login);
		values.put("binding", binding);
		
		return database.insert(DatabaseHelper.TABLE_ACCOUNT, null, values);
	}
	
	//保存appVersion
	public long saveLaunchStatus(String appVersion,int isFirstLaunch) {
		// Uses the same clear-then-insert pattern as saveAccount, so getAppVersion and
		// getFirstLaunch read the one row left here.
		database.delete("launch_status", null, null);
		ContentValues values = new ContentValues();
		values.put("appVersion", appVersion);
		values.put("isFirstLaunch", Integer.valueOf(isFirstLaunch));
		return database.insert("launch_status", null, values);
	}
	
	/**
	 * Returns an empty string when the table has no row; a read error is printed and also leaves
	 * the empty string.
	 */
	public String getAppVersion(){
		String appVersion = "";
		Cursor cursor = database.query("launch_status", null, null,
				null, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				try {
					
					appVersion = cursor.getString(cursor
							.getColumnIndex("appVersion"));
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					cursor.close();
				}
			}
		}
		return appVersion;
	}
	/**
	 * Returns 0 when no row exists, so a missing row reads the same as a stored value of 0.
	 */
	public int getFirstLaunch(){
		int isFirstLaunch = 0;
		Cursor cursor = database.query("launch_status", null, null,
				null, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				try {
					
					isFirstLaunch = cursor.getInt(cursor
							.getColumnIndex("isFirstLaunch"));
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					cursor.close();
				}
			}
		}
		return isFirstLaunch;
	}
	
	//根据uid查询登录账号，uid为空时取第一条记录
	public String getLogin(String uid) {
		// With a non-empty uid, only a row with that exact uid matches; with a null or empty uid,
		// the first row of the table is used, which after saveAccount is the one stored account.
		// It returns null when nothing matches, and a read error is swallowed and also gives null.
		String temp = null;	
		Cursor cursor =null;
		if (!TextUtils.isEmpty(uid)) {
			cursor = database.query(DatabaseHelper.TABLE_ACCOUNT, null,
					"uid = ?", new String[] { uid }, null,
					null, null);
		} else {
			cursor = database.query(DatabaseHelper.TABLE_ACCOUNT, null, null,
					null, null, null, null);
		}
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					temp = cursor.getString(cursor.getColumnIndex("login"));
				}
			} catch (Exception e) {}
			cursor.close();
		}
		return temp;
	}

	/**
	 * Does the same lookup as getLogin but reads the binding column: getBinding("") returns the
	 * binding of the stored account, while a uid not in the table gives null.
	 */
	public String getBinding(String uid) {
		String temp = null;
		Cursor cursor =null;
		if (!TextUtils.isEmpty(uid)) {
			cursor = database.query(DatabaseHelper.TABLE_ACCOUNT, null,
					"uid = ?", new String[] { uid }, null,
					null, null);
		} else {
			cursor = database.query(DatabaseHelper.TABLE_ACCOUNT, null, null,
					null, null, null, null);
		}
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					temp = cursor.getString(cursor.getColumnIndex("binding"));
				}
			} catch (Exception e) {
			}
			cursor.close();
		}
		return temp;
	}


	/**
	 * 根据城市编码查询城市名称
	 * @param cityCode 城市编码
	 */
	public String getCityName(String cityCode){
		// Placeholder name returned when cityCode has no row, including before initCityTable has
		// filled the table.
		String cityName = "未知地区";
		Cursor cursor = database.query(DatabaseHelper.TABLE_CITY, new String[]{"city_name"}, "city_code = ?", new String[]{cityCode}, null, null, null);
		if(cursor != null) {
			if(cursor.moveToFirst()){
				// Index 0 is city_name because it is the only column requested.
				cityName = cursor.getString(0);
			}
			cursor.close();
		}

		return cityName;
	}

	/**
	 * 初始化城市列表数据库
	 */
	public void initCityTable() {
		// Any existing row means the table was already filled, so the asset is parsed only while
		// the table is empty; just the id column is fetched because only the count matters.
		Cursor cursor= database.query(DatabaseHelper.TABLE_CITY, new String[]{"_id"}, null, null, null, null, null);
		if(cursor != null ){
			if(cursor.getCount() > 0){
				cursor.close();
				return;
			}
			cursor.close();
		}
		try {
			InputStream is = context.getAssets().open("city.json");
			// The buffer is sized from available() and filled by one read call, so the parsed text
			// is whatever that single read returns.
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			String json = new String(buffer, "UTF-8");
			// The anonymous TypeToken keeps the List<CityDomain> element type at runtime, so Gson
			// builds CityDomain objects rather than generic maps.
			List<CityDomain> cities = GsonProvider.getInstance().getGson().fromJson(json, new TypeToken<List<CityDomain>>(){}.getType());
			if(cities != null){
				insertCities(cities);
			}

		}catch (Exception e){
			// Read or parse failures are printed and swallowed; nothing has been inserted at that
			// point, so the table stays empty and a later call tries the asset again.
			e.printStackTrace();
		}
	}

	/**
	 * Wraps all inserts in one transaction so they are committed together. It returns how many
	 * rows got a positive row id: for 3 entries where one is null and one insert returns -1, the
	 * result is 1.
	 */
	private int insertCities(List<CityDomain> cities) {
		int successFlag = 0;
		database.beginTransaction();
		for (CityDomain city : cities) {
			if (city != null) {
				long ret = insertCity(city);
				if (ret > 0) {
					successFlag += 1;
				}
			}
		}
		// Marking success before endTransaction is what commits the inserts; ending without it
		// would roll all of them back.
		database.setTransactionSuccessful();
		database.endTransaction();
		return successFlag;
	}

	private long insertCity(CityDomain city){
		ContentValues values = new ContentValues();
		// Fields c and n of CityDomain supply the code and the name.
		values.put("city_code", city.c);
		values.put("city_name", city.n);
		return database.insert(DatabaseHelper.TABLE_CITY, null, values);
	}

	public void clearServers() {

		// Removes every stored server; a later loadServers then finds no rows and leaves
		// ServerEndpoints as it was.
		database.execSQL("delete from server_list");

	}

	public void saveServer(ServerInfo server) {
		// A null server, or one without an IP, is dropped before anything is stored or applied.
		if (server == null || server.getSrvIp()==null) {
			return;
		}
		ContentValues cv = new ContentValues();
		cv.put("srv_name", server.getSrvName());
		cv.put("srv_domain", server.getSrvDomain());
		cv.put("srv_ip", server.getSrvIp());
		cv.put("srv_port1", server.getSrvPort1());
		cv.put("srv_port2", server.getSrvPort2());
		cv.put("srv_port3", server.getSrvPort3());
		cv.put("srv_port4", server.getSrvPort4());
		cv.put("srv_type", server.getSrvType());
		cv.put("flag",server.getFlag());

		// The row is stored for every type and flag, including those the switch below ignores, so
		// loadServers sees it later.
		database.insert("server_list", null, cv);
		// 按服务类型更新全局服务器地址与端口
		switch (server.getSrvType()){
			// A type 1 server with flag -1 is stored but does not replace the current API
			// endpoint; types outside 1 to 9 are stored and change nothing.
			case 1:
				// flag 为 -1 时不使用该服务器
				if(server.flag!=-1) {
					ServerEndpoints.apiHost = server.getHost();
					ServerEndpoints.enableFlag2=server.getHostFlag();
					ServerEndpoints.apiPort1 = server.getSrvPort1();
					ServerEndpoints.apiPort2 = server.getSrvPort2();
					ServerEndpoints.apiPort3 = server.getSrvPort3();
					ServerEndpoints.apiPort4 = server.getSrvPort4();
				}
				break;
			// Each type writes its own host, enable flag and four ports. The enable flag number
			// does not follow the type number (type 2 sets enableFlag1, type 4 sets enableFlag3),
			// and loadServers repeats this mapping, so both switches must be changed together.
			case 2:
				ServerEndpoints.socketHost=server.getHost();
				ServerEndpoints.enableFlag1=server.getHostFlag();
				ServerEndpoints.socketPort1=server.getSrvPort1();
				ServerEndpoints.socketPort2=server.getSrvPort2();
				ServerEndpoints.socketPort3=server.getSrvPort3();
				ServerEndpoints.socketPort4=server.getSrvPort4();
				break;
			case 3:
				ServerEndpoints.pushHost=server.getHost();
				ServerEndpoints.enableFlag5=server.getHostFlag();
				ServerEndpoints.pushPort1=server.getSrvPort1();
				ServerEndpoints.pushPort2=server.getSrvPort2();
				ServerEndpoints.pushPort3=server.getSrvPort3();
				ServerEndpoints.pushPort4=server.getSrvPort4();
				break;
			case 4:
				ServerEndpoints.fileHost=server.getHost();
				ServerEndpoints.enableFlag3=server.getHostFlag();
				ServerEndpoints.filePort1=server.getSrvPort1();
				ServerEndpoints.filePort2=server.getSrvPort2();
				ServerEndpoints.filePort3=server.getSrvPort3();
				ServerEndpoints.filePort4=server.getSrvPort4();
				break;
			case 5:
				ServerEndpoints.imHost=server.getHost();
				ServerEndpoints.enableFlag4=server.getHostFlag();
				ServerEndpoints.imPort1=server.getSrvPort1();
				ServerEndpoints.imPort2=server.getSrvPort2();
				ServerEndpoints.imPort3=server.getSrvPort3();
				ServerEndpoints.imPort4=server.getSrvPort4();
				break;
			case 6:
				ServerEndpoints.uploadHost=server.getHost();
				ServerEndpoints.enableFlag6=server.getHostFlag();
				ServerEndpoints.uploadPort1=server.getSrvPort1();
				ServerEndpoints.uploadPort2=server.getSrvPort2();
				ServerEndpoints.uploadPort3=server.getSrvPort3();
				ServerEndpoints.uploadPort4=server.getSrvPort4();
				break;
			case 7:
				ServerEndpoints.statHost=server.getHost();
				ServerEndpoints.enableFlag7=server.getHostFlag();
				ServerEndpoints.statPort1=server.getSrvPort1();
				ServerEndpoints.statPort2=server.getSrvPort2();
				ServerEndpoints.statPort3=server.getSrvPort3();
				ServerEndpoints.statPort4=server.getSrvPort4();
				break;
			case 8:
				ServerEndpoints.logHost=server.getHost();
				ServerEndpoints.enableFlag8=server.getHostFlag();
				ServerEndpoints.logPort1=server.getSrvPort1();
				ServerEndpoints.logPort2=server.getSrvPort2();
				ServerEndpoints.logPort3=server.getSrvPort3();
				ServerEndpoints.logPort4=server.getSrvPort4();
				break;
			case 9:
				ServerEndpoints.voiceHost=server.getHost();
				ServerEndpoints.enableFlag9=server.getHostFlag();
				ServerEndpoints.voicePort1=server.getSrvPort1();
				ServerEndpoints.voicePort2=server.getSrvPort2();
				ServerEndpoints.voicePort3=server.getSrvPort3();
				ServerEndpoints.voicePort4=server.getSrvPort4();
				break;
		}
	}

	public void loadServers() {

		// Rows come back highest flag first, and each row overwrites the endpoints of its type, so
		// the row read last wins for each type; for example, type 2 rows with flags 1 and 0 leave
		// the flag 0 row in ServerEndpoints.
		String orderBy = "flag DESC";
		String table="server_list";
		String[] columns=new String[] { "_id", "srv_name", "srv_domain",
						"srv_ip", "srv_port1", "srv_port2", "srv_port3",
				"srv_port4","srv_type","flag" };
		Cursor cur = database.query(table,
				columns, null,
				null, null, null,
				orderBy);
		if(cur!=null) {
			if (cur.moveToFirst()) {
				// Column indexes are looked up once before the loop; getColumnIndexOrThrow throws
				// if the table lacks a requested column.
				int srvIdColumn = cur.getColumnIndexOrThrow("_id");
				int srvNameColumn = cur.getColumnIndexOrThrow("srv_name");
				int srvDomainColumn = cur.getColumnIndexOrThrow("srv_domain");
				int srvIpColumn = cur.getColumnIndexOrThrow("srv_ip");
				int srvPort1Column = cur.getColumnIndexOrThrow("srv_port1");
				int srvPort2Column = cur.getColumnIndexOrThrow("srv_port2");
				int srvPort3Column = cur.getColumnIndexOrThrow("srv_port3");
				int srvPort4Column = cur.getColumnIndexOrThrow("srv_port4");
				int srvTypeColumn = cur.getColumnIndexOrThrow("srv_type");
				int flagColumn = cur.getColumnIndexOrThrow("flag");
				do {
					ServerInfo srv = new ServerInfo();
					srv.setSrvId(cur.getInt(srvIdColumn));
					srv.setSrvName(cur.getString(srvNameColumn));
					srv.setSrvDomain(cur.getString(srvDomainColumn));
					srv.setSrvIp(cur.getString(srvIpColumn));
					srv.setSrvPort1(cur.getInt(srvPort1Column));
					srv.setSrvPort2(cur.getInt(srvPort2Column));
					srv.setSrvPort3(cur.getInt(srvPort3Column));
					srv.setSrvPort4(cur.getInt(srvPort4Column));
					srv.setSrvType(cur.getInt(srvTypeColumn));
					srv.setFlag(cur.getInt(flagColumn));
					// 按服务类型更新全局服务器地址与端口
					switch (srv.getSrvType()){
						case 1:
							// flag 为 -1 时停止加载
							if(srv.flag!=-1) {
								ServerEndpoints.apiHost = srv.getHost();
								ServerEndpoints.enableFlag2 = srv.getHostFlag();
								ServerEndpoints.apiPort1 = srv.getSrvPort1();
								ServerEndpoints.apiPort2 = srv.getSrvPort2();
								ServerEndpoints.apiPort3 = srv.getSrvPort3();
								ServerEndpoints.apiPort4 = srv.getSrvPort4();
							} else {
								// Unlike saveServer, a type 1 row with flag -1 ends the whole
								// load; because rows come in descending flag order, no row read
								// after it is applied, such as others with flag -1 or lower.
								return;
							}
							break;
						case 2:
							ServerEndpoints.socketHost=srv.getHost();
							ServerEndpoints.enableFlag1=srv.getHostFlag();
							ServerEndpoints.socketPort1=srv.getSrvPort1();
							ServerEndpoints.socketPort2=srv.getSrvPort2();
							ServerEndpoints.socketPort3=srv.getSrvPort3();
							ServerEndpoints.socketPort4=srv.getSrvPort4();
							break;
						case 3:
							ServerEndpoints.pushHost=srv.getHost();
							ServerEndpoints.enableFlag5=srv.getHostFlag();
							ServerEndpoints.pushPort1=srv.getSrvPort1();
							ServerEndpoints.pushPort2=srv.getSrvPort2();
							ServerEndpoints.pushPort3=srv.getSrvPort3();
							ServerEndpoints.pushPort4=srv.getSrvPort4();
							break;
						case 4:
							ServerEndpoints.fileHost=srv.getHost();
							ServerEndpoints.enableFlag3=srv.getHostFlag();
							ServerEndpoints.filePort1=srv.getSrvPort1();
							ServerEndpoints.filePort2=srv.getSrvPort2();
							ServerEndpoints.filePort3=srv.getSrvPort3();
							ServerEndpoints.filePort4=srv.getSrvPort4();
							break;
						case 5:
							ServerEndpoints.imHost=srv.getHost();
							ServerEndpoints.enableFlag4=srv.getHostFlag();
							ServerEndpoints.imPort1=srv.getSrvPort1();
							ServerEndpoints.imPort2=srv.getSrvPort2();
							ServerEndpoints.imPort3=srv.getSrvPort3();
							ServerEndpoints.imPort4=srv.getSrvPort4();
							break;
						case 6:
							ServerEndpoints.uploadHost=srv.getHost();
							ServerEndpoints.enableFlag6=srv.getHostFlag();
							ServerEndpoints.uploadPort1=srv.getSrvPort1();
							ServerEndpoints.uploadPort2=srv.getSrvPort2();
							ServerEndpoints.uploadPort3=srv.getSrvPort3();
							ServerEndpoints.uploadPort4=srv.getSrvPort4();
							break;
						case 7:
							ServerEndpoints.statHost=srv.getHost();
							ServerEndpoints.enableFlag7=srv.getHostFlag();
							ServerEndpoints.statPort1=srv.getSrvPort1();
							ServerEndpoints.statPort2=srv.getSrvPort2();
							ServerEndpoints.statPort3=srv.getSrvPort3();
							ServerEndpoints.statPort4=srv.getSrvPort4();
							break;
						case 8:
							ServerEndpoints.logHost=srv.getHost();
							ServerEndpoints.enableFlag8=srv.getHostFlag();
							ServerEndpoints.logPort1=srv.getSrvPort1();
							ServerEndpoints.logPort2=srv.getSrvPort2();
							ServerEndpoints.logPort3=srv.getSrvPort3();
							ServerEndpoints.logPort4=srv.getSrvPort4();
							break;
						case 9:
							ServerEndpoints.voiceHost=srv.getHost();
							ServerEndpoints.enableFlag9=srv.getHostFlag();
							ServerEndpoints.voicePort1=srv.getSrvPort1();
							ServerEndpoints.voicePort2=srv.getSrvPort2();
							ServerEndpoints.voicePort3=srv.getSrvPort3();
							ServerEndpoints.voicePort4=srv.getSrvPort4();
							break;
					}
				} while (cur.moveToNext());
			}
			cur.close();
		}
	}
}
