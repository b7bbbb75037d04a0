/*
 * Holds one handled alarm as parsed from the server, with public fields a JSON mapper can fill and
 * getters for display.
 */
package com.fenvitix.guardenvoy.model;

/**
 * A handled alarm as the server sends it: times in seconds, way indexes handle_method_array.
 */
public class AlarmComment {
	public long alertid;
	public int did;
	public String type;
	public String content;
	public int way;
	public String url;
	/**
	 * Date and Calendar take milliseconds, so these three seconds values need multiplying by 1000
	 * first.
	 */
	public long warningdate;
	public long intervenedate;
	public long savedate;

	public long getSavedate() {
		return savedate;
	}

	public int getDid() {
		return did;
	}

	public String getType() {
		return type;
	}

	public String getContent() {
		return content;
	}

	public int getWay() {
		return way;
	}

	public String getUrl() {
		return url;
	}

	public long getWarningdate() {
		return warningdate;
	}

	public long getIntervenedate() {
		return intervenedate;
	}

	@Override
	public String toString() {
		// Leaves out content, url and the three dates, giving a short one-line summary.
		return "AlarmComment [alertid=" + alertid + ", did=" + did + ", type=" + type + ", way=" + way + "]";
	}
}
