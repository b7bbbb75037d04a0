/*
 * Android service that keeps one MQTT client connected to port 1883 on the host part of the login
 * server setting. Each start command connects on a fresh thread when the client is not connected.
 * START_STICKY asks the system to restart the service after it is killed, which runs that check
 * again. The client id, user name and password come from stored preferences. A failed connect is
 * only logged, so the client stays unconnected until the next start.
 */
package com.fenvitix.mqttpush;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.fenvitix.guardenvoy.BuildConfig;
import com.fenvitix.guardenvoy.HealthDayLog;
import com.fenvitix.guardenvoy.Util;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * The push connection to the watch service's MQTT broker, through which the watches confirm the
 * settings sent to them. Each start connects again when not connected.
 */
public class MQTTService extends Service {
	private static final String TAG = "MQTTService";
	/**
	 * Keeps only the text before the first colon of the server setting, which drops any port given
	 * there, then appends port 1883.
	 */
	private static final String BROKER = "tcp://" + BuildConfig.JAVALOGINSERVER.split(":")[0] + ":1883";

	private static MQTTService mInstance;
	private MqttClient mClient;

	public static MQTTService getInstance() {
		return mInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (!isAlreadyConnected()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					connect();
				}
			}).start();
		}
		return START_STICKY;
	}

	private synchronized void connect() {
		try {
			mClient = new MqttClient(BROKER, "envoy_" + Util.getPrefKeyValue("use_uid", 0), new MemoryPersistence());
			MqttConnectOptions options = new MqttConnectOptions();
			options.setUserName(Util.getPrefKeyValue("userid", ""));
			options.setPassword(Util.getPrefKeyValue("use_token", "").toCharArray());
			mClient.connect(options);
		} catch (Exception e) {
			HealthDayLog.e(TAG, "connect", e);
		}
	}

	public boolean isAlreadyConnected() {
		return mClient != null && mClient.isConnected();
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
}
