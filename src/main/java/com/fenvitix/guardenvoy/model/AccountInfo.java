/*
 * Loads an account's profile fields from preferences in the constructor and writes them all back
 * in saveAccountInfo. Setters change only the in-memory copy until that save. Keys are prefixed
 * with the account id, so each account keeps its own set.
 */
package com.fenvitix.guardenvoy.model;

import com.fenvitix.guardenvoy.Util;

/**
 * The signed-in account's details, kept in the preferences under the account id.
 */
public class AccountInfo {
	private final String prefix;
	private String name;
	private int sex;
	private String head;
	private String idnumber;
	private String fullname;
	private String birthdate;

	public AccountInfo(String accountId, String accountType) {
		// For account id "abc" the name key is "account_abc_name".
		prefix = "account_" + accountId + "_";
		name = Util.getPrefKeyValue(prefix + "name", null);
		// Unsaved keys read as null, or as 0 for sex.
		sex = Util.getPrefKeyValue(prefix + "sex", 0);
		head = Util.getPrefKeyValue(prefix + "head", null);
		idnumber = Util.getPrefKeyValue(prefix + "idnumber", null);
		fullname = Util.getPrefKeyValue(prefix + "fullname", null);
		birthdate = Util.getPrefKeyValue(prefix + "birthdate", null);
	}

	/**
	 * All six fields are written together, so the stored set always matches this object at the
	 * time of the call.
	 */
	public void saveAccountInfo() {
		Util.setPrefKeyValue(prefix + "name", name);
		Util.setPrefKeyValue(prefix + "sex", sex);
		Util.setPrefKeyValue(prefix + "head", head);
		Util.setPrefKeyValue(prefix + "idnumber", idnumber);
		Util.setPrefKeyValue(prefix + "fullname", fullname);
		Util.setPrefKeyValue(prefix + "birthdate", birthdate);
	}

	/** The file name of the head picture, from its last "/" on; null without a head. */
	public String getAccountHeadName() {
		// The result keeps the leading slash: "a/b/c.png" gives "/c.png".
		return (head != null && head.length() > 0) ? head.substring(head.lastIndexOf("/")) : null;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public String getHead() {
		return head;
	}

	public void setHead(String head) {
		this.head = head;
	}

	public String getIdnumber() {
		return idnumber;
	}

	public void setIdnumber(String idnumber) {
		this.idnumber = idnumber;
	}

	public String getFullname() {
		return fullname;
	}

	public void setFullname(String fullname) {
		this.fullname = fullname;
	}

	public String getBirthdate() {
		return birthdate;
	}

	public void setBirthdate(String birthdate) {
		this.birthdate = birthdate;
	}
}
