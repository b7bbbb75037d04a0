/*
 * Holds one medical-record entry, made up of a numeric owner id, a record id, a file URL, a
 * description and a save time, all filled by the constructor and changeable through setters.
 */
package com.fenvitix.guardenvoy.model;

public class EMedicalRecord {
	private int did;
	private long id;
	private String url;
	private String desc;
	private long savedate; //记录保存的时间
	
	public EMedicalRecord(int did, long id, String url, String desc,
			long savedate) {
		super();
		this.did = did;
		this.id = id;
		this.url = url;
		this.desc = desc;
		this.savedate = savedate;
	}
	public int getDid() {
		return did;
	}
	/**
	 * Overload that takes the id as text; Integer.parseInt throws NumberFormatException when it is
	 * null or not a whole number.
	 */
	public void setDid(String memberUid) {
		this.did = Integer.parseInt(memberUid);
	}
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public void setDid(int did) {
		this.did = did;
	}
	public long getSavedate() {
		return savedate;
	}
	public void setSavedate(long savedate) {
		this.savedate = savedate;
	}
	/**
	 * Returns the tail of url from its last slash, with the slash kept, so "a/b/c.jpg" gives
	 * "/c.jpg"; a null or empty url gives null.
	 */
	public String getPicFileName(){
		return (url != null && url.length() >0) ? url.substring(url.lastIndexOf("/")) : null;
	}
	
}
