/*
 * Runs as an unbound service and publishes itself through a static instance that is set from
 * onCreate to onDestroy. Both public requests go through post, which wraps a body in the base
 * command JSON and sends it to the app server. When the reply's status is 0, post hands the body's
 * list to a callback. updateMembers rebuilds the members table, the watch settings and the shared
 * member map from that list; addActionRequest stores blood glucose rows. Failures are only logged.
 */
package com.fenvitix.guardenvoy.service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.os.IBinder;

import com.alibaba.fastjson.JSON;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.fenvitix.guardenvoy.EnvoyHomeActivity;
import com.fenvitix.guardenvoy.HealthDayApplication;
import com.fenvitix.guardenvoy.HealthDayLog;
import com.fenvitix.guardenvoy.HttpUtil;
import com.fenvitix.guardenvoy.Util;
import com.fenvitix.guardenvoy.bean.MemberBean;
import com.fenvitix.guardenvoy.healthdb.HealthControl;
import com.fenvitix.guardenvoy.healthdb.HealthSettings;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the local store in step with the app server: the members the envoy serves with their
 * watch settings, and the members' measurements on request.
 */
public class HealthDayService extends Service {
	private static final String TAG = "HealthDayService";
	/** Command codes of the app server. */
	public static final int CMD_MEMBERS = 20;
	/**
	 * Command for measurement sync; this class handles only the blood glucose action.
	 */
	public static final int CMD_SYNC_DATA = 30;
	/** The action of a sync request for blood glucose. */
	public static final int ACTION_BLOOD_GLUCOSE = 3;

	private static HealthDayService mInstance;

	public static HealthDayService getInstance() {
		// Null before onCreate and after onDestroy, so callers must check it.
		return mInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
	}

	@Override
	public void onDestroy() {
		mInstance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void post(int cmd, JSONObject body, final Callback callback) {
		try {
			JSONObject json = HealthDayApplication.getBaseJson(cmd);
			json.put("body", body);
			// The request is UTF-8 JSON: the base fields from getBaseJson plus the body object.
			HttpUtil.post(this, Util.URI_APP_SERVER, new StringEntity(json.toString(), "UTF-8"), "application/json",
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
							try {
								JSONObject res = new JSONObject(new String(responseBody));
								// A non-zero status drops the reply without a callback or a log.
								if (res.getInt("status") == 0) {
									// A status 0 reply without a body or list throws
									// JSONException, which is logged, and the callback never runs.
									callback.onList(res.getJSONObject("body").getJSONArray("list"));
								}
							} catch (JSONException e) {
								HealthDayLog.e(TAG, "post", e);
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
							HealthDayLog.i(TAG, "=post=onFailure==" + error);
						}
					});
		} catch (Exception e) {
			HealthDayLog.e(TAG, "post", e);
		}
	}

	/**
	 * onList may throw JSONException, which post catches and logs. A bad item therefore stops the
	 * loop, and the items handled before it stay stored.
	 */
	private interface Callback {
		void onList(JSONArray list) throws JSONException;
	}

	/** Replaces the stored members and their watch settings with the server's. */
	public void updateMembers() {
		post(CMD_MEMBERS, new JSONObject(), new Callback() {
			@Override
			public void onList(JSONArray list) throws JSONException {
				HealthControl hc = HealthControl.getInstance();
				// The members are deleted and the map cleared first, so a reply that fails midway
				// leaves only the members handled before the failure. Wsettings rows are never
				// deleted here, so settings of members no longer listed stay in their table.
				hc.deleteData(HealthSettings.Members.CONTENT_URI, null);
				EnvoyHomeActivity.bitMemberMap.clear();
				for (int i = 0; i < list.length(); i++) {
					JSONObject m = list.getJSONObject(i);
					// The bean is parsed from the same object and supplies the did used for the
					// settings row and the map key.
					MemberBean mb = JSON.parseObject(m.toString(), MemberBean.class);
					ContentValues values = new ContentValues();
					for (String key : new String[] { "did", "imei", "name", "fullname", "sex", "age", "height",
							"weight", "phone", "address", "head" }) {
						// Each value is stored as a string, and a missing key stores an empty
						// string; SQLite's INTEGER affinity turns numeric text such as "5" back
						// into an integer.
						values.put(key, m.optString(key));
					}
					hc.insertData(HealthSettings.Members.CONTENT_URI, values);
					ContentValues ws = new ContentValues();
					ws.put("did", mb.did);
					ws.put("imei", mb.imei);
					// A member without a settings object gets "{}", which WSettings reads as all
					// defaults.
					ws.put("data", m.optJSONObject("settings") != null ? m.getJSONObject("settings").toString() : "{}");
					// Replace on the unique did overwrites any earlier settings for that watch,
					// including local edits.
					hc.insertData(HealthSettings.WatchSettings.CONTENT_URI, ws);
					// The map is filled as rows are stored, so it matches the table once the loop
					// finishes.
					EnvoyHomeActivity.bitMemberMap.put(mb.did, mb);
				}
			}
		});
	}

	/**
	 * Fetches a member's measurements of one kind into the store. mode 0 asks for new data, 1 the
	 * last month's, 2 all.
	 */
	public void addActionRequest(final int did, int action, int mode, boolean silent) {
		// Any action other than blood glucose returns here without sending a request.
		if (action != ACTION_BLOOD_GLUCOSE) {
			return;
		}
		JSONObject body = new JSONObject();
		try {
			body.put("did", did);
			body.put("action", action);
			body.put("mode", mode);
		} catch (JSONException e) {
			return;
		}
		post(CMD_SYNC_DATA, body, new Callback() {
			@Override
			public void onList(JSONArray list) throws JSONException {
				for (int i = 0; i < list.length(); i++) {
					JSONObject bg = list.getJSONObject(i);
					ContentValues values = new ContentValues();
					// The server's id goes into the UNIQUE id column, so a reading fetched again
					// replaces its row instead of duplicating it.
					values.put("id", bg.getLong("id"));
					// did comes from the request, not from the reply.
					values.put("did", did);
					values.put("datetime", bg.getLong("datetime"));
					values.put("gluvalue", bg.getDouble("gluvalue"));
					// A missing type stores 0.
					values.put("type", bg.optInt("type"));
					// Each row sends its own change notification, so a list of n readings notifies
					// n times.
					HealthControl.getInstance().insertData(HealthSettings.BloodGlucose.CONTENT_URI, values);
				}
			}
		});
	}
}
