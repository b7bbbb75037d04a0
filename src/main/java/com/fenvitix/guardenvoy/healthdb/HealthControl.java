/*
 * Owns one SQLite database, reached through a lazily created singleton, with five tables created
 * on first open. The generic methods take a content URI and use its last path segment as the table
 * name, so HealthSettings URIs map straight onto tables. Each write notifies the table's URI, and
 * each query cursor registers for it. Writes go straight to the writable database without explicit
 * transactions.
 */
package com.fenvitix.guardenvoy.healthdb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.fenvitix.guardenvoy.HealthDayApplication;
import com.fenvitix.guardenvoy.WSettings;

/**
 * The app's SQLite store: members, watch settings, blood glucose and the daily and weekly
 * reports. Cursors follow their table's URI, so a list over one is refreshed by every change.
 */
public class HealthControl extends SQLiteOpenHelper {

	private static HealthControl mInstance;

	private final Context mContext;

	private HealthControl(Context context) {
		// Version 1 with an empty onUpgrade: raising the version would leave the existing tables
		// unchanged.
		super(context, "health.db", null, 1);
		mContext = context;
	}

	/**
	 * Synchronized so that two threads cannot build two helpers over the same file.
	 */
	public static synchronized HealthControl getInstance() {
		if (mInstance == null) {
			mInstance = new HealthControl(HealthDayApplication.getContext());
		}
		return mInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// did is UNIQUE in members and wsettings, and id is UNIQUE in bloodglucose, which
		// insertData's replace mode relies on; dailyreport and weeklyreport have no such key, so
		// each insert adds a row.
		db.execSQL("CREATE TABLE members (_id INTEGER PRIMARY KEY, did INTEGER UNIQUE, imei TEXT, name TEXT,"
				+ " fullname TEXT, sex INTEGER, age INTEGER, height INTEGER, weight INTEGER, phone TEXT,"
				+ " address TEXT, head TEXT)");
		db.execSQL("CREATE TABLE wsettings (_id INTEGER PRIMARY KEY, did INTEGER UNIQUE, imei TEXT, data TEXT)");
		db.execSQL("CREATE TABLE bloodglucose (_id INTEGER PRIMARY KEY, id INTEGER UNIQUE, did INTEGER,"
				+ " datetime INTEGER, gluvalue REAL, type INTEGER)");
		db.execSQL("CREATE TABLE dailyreport (_id INTEGER PRIMARY KEY, did INTEGER, datetime INTEGER, hr TEXT,"
				+ " te TEXT, pe TEXT, bp TEXT, bg TEXT, sl TEXT, pos TEXT)");
		db.execSQL("CREATE TABLE weeklyreport (_id INTEGER PRIMARY KEY, deviceid TEXT, datetime INTEGER, url TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	private void notifyChange(Uri uri) {
		mContext.getContentResolver().notifyChange(uri, null);
	}

	private Cursor query(Uri uri, String selection, String... args) {
		// With no columns named, every column is returned, and no ordering is applied.
		Cursor cursor = getReadableDatabase().query(uri.getLastPathSegment(), null, selection, args, null, null,
				null);
		// Pairs with notifyChange, so a loader or adapter over this cursor hears about later
		// writes to the same URI.
		cursor.setNotificationUri(mContext.getContentResolver(), uri);
		return cursor;
	}

	/** Adds a row, replacing the one with the same unique key. */
	public void insertData(Uri uri, ContentValues values) {
		// CONFLICT_REPLACE deletes the row holding the clashing unique value and inserts a new one
		// with a new _id, so columns left out of values are reset, not kept.
		getWritableDatabase().insertWithOnConflict(uri.getLastPathSegment(), null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
		notifyChange(uri);
	}

	public Cursor getDataByURI(String selection, Uri uri) {
		// The selection has no arguments, so any values must already be in the string.
		return query(uri, selection);
	}

	public void deleteData(Uri uri, String where) {
		// A null where deletes every row of the table.
		getWritableDatabase().delete(uri.getLastPathSegment(), where, null);
		notifyChange(uri);
	}

	public void deleteBloodGlucoseById(int id) {
		// Matches the local _id, not the server's id column.
		getWritableDatabase().delete("bloodglucose", "_id=?", new String[] { String.valueOf(id) });
		notifyChange(HealthSettings.BloodGlucose.CONTENT_URI);
	}

	public void updateBloodGTypeById(long id, int type) {
		ContentValues values = new ContentValues();
		values.put("type", type);
		getWritableDatabase().update("bloodglucose", values, "_id=?", new String[] { String.valueOf(id) });
		notifyChange(HealthSettings.BloodGlucose.CONTENT_URI);
	}

	public Cursor getMembersByDid(int did) {
		return query(HealthSettings.Members.CONTENT_URI, "did=?", String.valueOf(did));
	}

	public Cursor queryWSettingsByDevId(int did) {
		return query(HealthSettings.WatchSettings.CONTENT_URI, "did=?", String.valueOf(did));
	}

	public void updateWSettingsByWS(WSettings settings) {
		ContentValues values = new ContentValues();
		values.put("data", settings.toString());
		// Only the data column changes, matched by did. If no row has that did, nothing is
		// written, but listeners are still notified.
		getWritableDatabase().update("wsettings", values, "did=?", new String[] { String.valueOf(settings.getDid()) });
		notifyChange(HealthSettings.WatchSettings.CONTENT_URI);
	}

	public Cursor getDailyReportById(long id) {
		return query(HealthSettings.DailyReports.CONTENT_URI, "_id=?", String.valueOf(id));
	}

	/** The member's report of the day that holds datetime (milliseconds). */
	public Cursor getDailyReport(int did, long datetime) {
		// Days are cut at UTC midnights: datetime 90000000 gives dayStart 86400000 and a range
		// ending before 172800000.
		long dayStart = datetime - datetime % 86400000L;
		return query(HealthSettings.DailyReports.CONTENT_URI, "did=? AND datetime>=? AND datetime<?",
				String.valueOf(did), String.valueOf(dayStart), String.valueOf(dayStart + 86400000L));
	}

	public Cursor getWeeklyReport(String deviceId, long datetime) {
		// datetime must match exactly, unlike the range used for daily reports.
		return query(HealthSettings.WeeklyReports.CONTENT_URI, "deviceid=? AND datetime=?", deviceId,
				String.valueOf(datetime));
	}
}
