package com.fenvitix.guardenvoy.bean;

import android.database.Cursor;

/** A weekly report: the page that shows it. */
public class WeeklyBean {
	public final String url;

	public WeeklyBean(Cursor c) {
		url = c.getString(c.getColumnIndex("url"));
	}
}
