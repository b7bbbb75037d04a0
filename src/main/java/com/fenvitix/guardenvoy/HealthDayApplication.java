package com.fenvitix.guardenvoy;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.fenvitix.guardenvoy.service.HealthDayService;
import com.fenvitix.mqttpush.MQTTService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The application: keeps the open screens and builds the common part of the app server's
 * requests.
 */
public class HealthDayApplication extends Application {

	private static HealthDayApplication mInstance;

	private final List<Activity> mActivities = new ArrayList<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
		startService(new Intent(this, HealthDayService.class));
		startService(new Intent(this, MQTTService.class));
	}

	public static HealthDayApplication getInstance() {
		return mInstance;
	}

	public static Context getContext() {
		return mInstance.getApplicationContext();
	}

	public void addActivity(Activity activity) {
		mActivities.add(activity);
	}

	public void finishActivity(Activity activity) {
		mActivities.remove(activity);
		if (!activity.isFinishing()) {
			activity.finish();
		}
	}

	/**
	 * The app server's request: the command code and the signed-in user's id and token; callers
	 * add the "body".
	 */
	public static JSONObject getBaseJson(int cmd) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("cmd", cmd);
		json.put("uid", Util.getPrefKeyValue("use_uid", 0));
		json.put("token", Util.getPrefKeyValue("use_token", ""));
		json.put("appid", Util.getAppId());
		return json;
	}
}
