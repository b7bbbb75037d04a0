package com.fenvitix.guardenvoy.bean;

import android.database.Cursor;

/** One blood-glucose reading; type 0 is unconfirmed, 1 fasting, 2 after a meal, 3 two hours after. */
public class DataBg {
	public long datetime;
	public float gluvalue;
	public int type;

	public DataBg(Cursor c) {
		datetime = c.getLong(c.getColumnIndex("datetime"));
		gluvalue = c.getFloat(c.getColumnIndex("gluvalue"));
		type = c.getInt(c.getColumnIndex("type"));
	}
}
