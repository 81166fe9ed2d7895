package com.ralsadex.epg.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's database: the signed-in user (one row at most), bookings and favourites. A booking or
 * favourite is found by its bookinfo key (id + time + huanid), which is unique.
 */
public class DBHelper extends SQLiteOpenHelper {
	private static final String TBL_USER = "UserTbl";

	public DBHelper(Context context) {
		super(context, "epg.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TBL_USER + " (name TEXT, pwd TEXT, mail TEXT, huanid TEXT, token TEXT)");
		db.execSQL("CREATE TABLE BookTbl (id TEXT, time TEXT, title TEXT, name TEXT, huanid TEXT,"
				+ " bookinfo TEXT UNIQUE, imageurl TEXT, channelcode TEXT)");
		db.execSQL("CREATE TABLE CollTbl (id TEXT, time TEXT, name TEXT, huanid TEXT,"
				+ " bookinfo TEXT UNIQUE, imageurl TEXT, episode TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** Signs a user in: the new row replaces whoever was signed in. */
	public void insert_user(ContentValues cv) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			db.delete(TBL_USER, null, null);
			db.insert(TBL_USER, null, cv);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** Signs the user out: the row stays, its token empties. */
	public void update_user() {
		ContentValues cv = new ContentValues();
		cv.put("token", "");
		getWritableDatabase().update(TBL_USER, cv, null, null);
	}

	/** The user row as {name, pwd, mail, huanid, token}, or null when there is none. */
	public JSONObject query_user() {
		JSONArray rows = query("SELECT name, pwd, mail, huanid, token FROM " + TBL_USER + " LIMIT 1");
		return rows.length() == 0 ? null : rows.optJSONObject(0);
	}

	public long insert(String table, ContentValues cv) {
		return getWritableDatabase().insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public boolean findId(String table, String bookinfo) {
		return query("SELECT 1 FROM " + table + " WHERE bookinfo=?", bookinfo).length() > 0;
	}

	/** Whether a row went. */
	public boolean delID(String table, String bookinfo) {
		return getWritableDatabase().delete(table, "bookinfo=?", new String[] { bookinfo }) > 0;
	}

	/** The user's bookings; the id goes out as wiki_ID, the key SetupAlarmPlugin reads. */
	public JSONArray getBookDataset(String table, String huanid) {
		return query("SELECT id AS wiki_ID, time, title, name, imageurl, channelcode FROM " + table
				+ " WHERE " + byHuanid(huanid), huanid);
	}

	public JSONArray getCollDataset(String table, String huanid) {
		return query("SELECT id, time, name, imageurl, episode FROM " + table + " WHERE " + byHuanid(huanid), huanid);
	}

	private static String byHuanid(String huanid) {
		return huanid == null ? "huanid IS NULL" : "huanid=?";
	}

	/** Each row as a JSONObject of its columns; null arguments are left out. */
	private JSONArray query(String sql, String... args) {
		JSONArray rows = new JSONArray();
		Cursor c = getReadableDatabase().rawQuery(sql, args.length == 1 && args[0] == null ? null : args);
		try {
			while (c.moveToNext()) {
				JSONObject row = new JSONObject();
				for (int i = 0; i < c.getColumnCount(); i++) {
					row.put(c.getColumnName(i), c.getString(i));
				}
				rows.put(row);
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		} finally {
			c.close();
		}
		return rows;
	}
}
