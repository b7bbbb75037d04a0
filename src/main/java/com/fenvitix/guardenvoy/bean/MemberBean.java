/*
 * Holds one wearer's profile as public fields. They are filled either by a JSON mapper through the
 * no-argument constructor or from the current row of a members cursor. The cursor constructor
 * reads each column by name, so the cursor must contain all eleven listed columns.
 */
package com.fenvitix.guardenvoy.bean;

import android.database.Cursor;

/**
 * A wearer the envoy serves, from the server's JSON or from the members table.
 */
public class MemberBean {
	public int did;
	public String imei;
	public String name;
	public String fullname;
	public int sex;
	public int age;
	public int height;
	public int weight;
	public String phone;
	public String address;
	public String head;

	/**
	 * Used by the JSON mapper in HealthDayService, which fills the public fields directly.
	 */
	public MemberBean() {
	}

	public MemberBean(Cursor c) {
		did = c.getInt(c.getColumnIndex("did"));
		imei = c.getString(c.getColumnIndex("imei"));
		name = c.getString(c.getColumnIndex("name"));
		fullname = c.getString(c.getColumnIndex("fullname"));
		sex = c.getInt(c.getColumnIndex("sex"));
		age = c.getInt(c.getColumnIndex("age"));
		height = c.getInt(c.getColumnIndex("height"));
		weight = c.getInt(c.getColumnIndex("weight"));
		phone = c.getString(c.getColumnIndex("phone"));
		address = c.getString(c.getColumnIndex("address"));
		head = c.getString(c.getColumnIndex("head"));
	}

	public int getDid() {
		return did;
	}

	public String getName() {
		return name;
	}

	public String getFullname() {
		return fullname;
	}

	public int getSex() {
		return sex;
	}

	public int getAge() {
		return age;
	}

	public int getHeight() {
		return height;
	}

	public int getWeight() {
		return weight;
	}

	public String getPhone() {
		return phone;
	}

	public String getAddress() {
		return address;
	}

	public String getHead() {
		return head;
	}

	/** The head picture's file name from its last "/" on, or null without a head. */
	public String getHeadPicName() {
		// The result keeps the leading slash: "a/b/c.png" gives "/c.png".
		return (head != null && head.length() > 0) ? head.substring(head.lastIndexOf("/")) : null;
	}
}
