/*
 * Wraps one watch's row from the wsettings table: the device id and IMEI as read, and the rest as
 * a JSON object parsed from the data column. Getters read keys with opt calls, so a missing key
 * gives 0, an empty string or the shown default rather than an error. Setters write into the same
 * object, and toString gives the JSON that HealthControl.updateWSettingsByWS stores back. Changes
 * made here reach the database only through that update.
 */
package com.fenvitix.guardenvoy;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One watch's settings, kept under the keys the setup requests send. Times are read as "HHmm".
 */
public class WSettings {
	private final int did;
	private final String imei;
	private final JSONObject data;

	public WSettings(Cursor c) {
		did = c.getInt(c.getColumnIndex("did"));
		imei = c.getString(c.getColumnIndex("imei"));
		JSONObject json;
		try {
			// A value that is not valid JSON falls back to an empty object, so every getter then
			// returns its default.
			json = new JSONObject(c.getString(c.getColumnIndex("data")));
		} catch (JSONException e) {
			json = new JSONObject();
		}
		data = json;
	}

	private String str(String key) {
		// A missing key gives the empty string; a number stored under the key comes back in its
		// string form.
		return data.optString(key, "");
	}

	/** "08:30:00" or "0830" gives "0830". */
	private String time(String key, String defValue) {
		// Colons are dropped before the length check: "8:30" becomes "830", which is under four
		// characters, so the default is returned; a blank or missing key also returns the default.
		String t = str(key).replace(":", "");
		return t.length() >= 4 ? t.substring(0, 4) : defValue;
	}

	private void put(String key, Object value) {
		try {
			// JSONObject.put throws for NaN or infinite doubles; such a value is only logged and
			// the key keeps its old value.
			data.put(key, value);
		} catch (JSONException e) {
			HealthDayLog.e("WSettings", key, e);
		}
	}

	public int getDid() {
		return did;
	}

	public String getImei() {
		return imei;
	}

	public int getPeGoal() {
		// optInt gives 0 when the key is missing or not numeric.
		return data.optInt("stepcount");
	}

	public void setPeGoal(int goal) {
		put("stepcount", goal);
	}

	public int getPeSpan() {
		return data.optInt("sci");
	}

	public String getPeStart() {
		return time("scs", "0800");
	}

	public String getPeEnd() {
		return time("sce", "2000");
	}

	public String getSdNum1() {
		return str("sdnum1");
	}

	public String getSdNum2() {
		return str("sdnum2");
	}

	public String getSdNum3() {
		return str("sdnum3");
	}

	public String getSdNum4() {
		return str("sdnum4");
	}

	public String getNickname1() {
		return str("nickname1");
	}

	public String getNickname2() {
		return str("nickname2");
	}

	public String getNickname3() {
		return str("nickname3");
	}

	public String getNickname4() {
		return str("nickname4");
	}

	public String getHead1() {
		return str("head1");
	}

	public String getHead2() {
		return str("head2");
	}

	public String getHead3() {
		return str("head3");
	}

	public String getHead4() {
		return str("head4");
	}

	public boolean isSedEnable() {
		// Only the value 1 counts as enabled; a missing key reads as 0, so as off.
		return data.optInt("sedstatus") == 1;
	}

	public String getSedStart() {
		return time("sedstarttime", "0900");
	}

	public String getSedEnd() {
		return time("sedendtime", "1800");
	}

	public boolean isSleepEnable() {
		return data.optInt("sli") == 1;
	}

	public String getSleepStart() {
		return time("sls", "2200");
	}

	public String getSleepEnd() {
		return time("sle", "0700");
	}

	public String getSosNum1() {
		return str("sos1");
	}

	public String getSosNum2() {
		return str("sos2");
	}

	public String getSosNum3() {
		return str("sos3");
	}

	public String getSosSms() {
		return str("soscontent");
	}

	public float getTeUp() {
		// The 37.5 and 35.5 defaults apply only when the key is absent or not numeric.
		return (float) data.optDouble("hightemper", 37.5);
	}

	public void setTeUp(float up) {
		put("hightemper", up);
	}

	public float getTeLow() {
		return (float) data.optDouble("lowtemper", 35.5);
	}

	public void setTeLow(float low) {
		put("lowtemper", low);
	}

	public boolean isTeAlarm() {
		return data.optInt("temperalarm") == 1;
	}

	public void setTeAlarm(int alarm) {
		put("temperalarm", alarm);
	}

	/** The settings as stored: the JSON of all keys. */
	@Override
	public String toString() {
		return data.toString();
	}
}
