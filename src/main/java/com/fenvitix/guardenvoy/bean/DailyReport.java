package com.fenvitix.guardenvoy.bean;

import android.database.Cursor;

/**
 * One member's daily report. Values are indexed by data type: 1 temperature, 2 blood pressure,
 * 3 blood glucose, 4 heart rate, 5 position, 6 step length, 7 pedometer.
 */
public class DailyReport {
	public static final String[] COLUMNS = { null, "te", "bp", "bg", "hr", "pos", "sl", "pe" };

	private final int did;
	private final long datetime;
	private final String[] values = new String[COLUMNS.length];

	public DailyReport(Cursor c) {
		did = c.getInt(c.getColumnIndex("did"));
		datetime = c.getLong(c.getColumnIndex("datetime"));
		for (int i = 1; i < COLUMNS.length; i++) {
			values[i] = c.getString(c.getColumnIndex(COLUMNS[i]));
		}
	}

	public int getDid() {
		return did;
	}

	public long getDatetime() {
		return datetime;
	}

	public String getValue(int type) {
		return values[type];
	}
}
