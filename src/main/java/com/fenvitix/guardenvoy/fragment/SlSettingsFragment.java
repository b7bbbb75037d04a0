/*
 * Edits the timer window backed by the sleep fields of WSettings (isSleepEnable, getSleepStart,
 * getSleepEnd). It shows the window as a summary line, and a tap opens a dialog with a start
 * picker, an end picker and an enable checkbox. On confirm, setSlTimer sends the picked HH:mm:ss
 * times and a 1/0 flag as JSON to the setup endpoint through HttpUtil. The reply only drives
 * messages on mHandler and toasts; mWSettings itself is never changed here, so the summary
 * reflects a new window only after updateWSetting supplies one.
 */
package com.fenvitix.guardenvoy.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.fenvitix.guardenvoy.HealthDayLog;
import com.fenvitix.guardenvoy.HttpUtil;
import com.fenvitix.guardenvoy.R;
import com.fenvitix.guardenvoy.Util;
import com.fenvitix.guardenvoy.WSettings;
import com.fenvitix.mqttpush.MQTTService;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class SlSettingsFragment extends BaseFragment {
	private static final String TAG = "SlSettingsFragment";
	private RelativeLayout slTimerLayout;
	private TextView slTimerTv;

	/**
	 * Set by the one-argument constructor or by updateWSetting. Every summary refresh and dialog
	 * reads it without writing to it.
	 */
	WSettings mWSettings = null;
	Cursor cursorWs;

	public SlSettingsFragment() {
	}

	@SuppressLint("ValidFragment")
	public SlSettingsFragment(WSettings w) {
		mWSettings = w;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.sl_settings_layout, null);
		slTimerLayout = (RelativeLayout) view
				.findViewById(R.id.sl_timer_layout);

		slTimerTv = (TextView) view.findViewById(R.id.sl_timer_summary);

		slTimerLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A recreated fragment has no settings to edit.
				if (mWSettings != null) {
					showTimerDialog(mWSettings);
				}
			}
		});
		// setSlTimer posts to mHandler and onCreateView creates it here, so setSlTimer needs the
		// view to exist first.
		mHandler = new MyHandler(getActivity());

		return view;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		HealthDayLog.i(TAG, "onCreate ======>");

	}

	@Override
	public void onDestroy() {
		HealthDayLog.d(TAG, "-->onDestroy");

		super.onDestroy();
	}

	/**
	 * Requires a non-null w and an existing view, because the summary is redrawn straight away
	 * into slTimerTv.
	 */
	public void updateWSetting(WSettings w) {
		mWSettings = w;
		updateSlTimerSummary();
	}

	@Override
	public void onResume() {
		HealthDayLog.d(TAG, "-->onResume");
		super.onResume();

		// A fragment the system recreates through the empty constructor has no settings.
		if (mWSettings != null) {
			updateSlTimerSummary();
		}

	}

	// =========================SLEEP TIMER
	private void updateSlTimerSummary() {
		if (!mWSettings.isSleepEnable()) {
			slTimerTv.setText(R.string.disable_summary);
		} else {

			String hourFrom = mWSettings.getSleepStart().substring(0, 2);
			String minFrom = mWSettings.getSleepStart().substring(2);

			String hourTo = mWSettings.getSleepEnd().substring(0, 2);
			String minTo = mWSettings.getSleepEnd().substring(2);

			slTimerTv.setText(hourFrom + ":" + minFrom + " ~ " + hourTo + ":"
					+ minTo);

		}

	}

	private void showTimerDialog(WSettings settings) {
		View timerLocateView = View.inflate(getActivity(),
				R.layout.time_interval_select_layout, null);
		final TimePicker startPicker = (TimePicker) timerLocateView
				.findViewById(R.id.time_start_picker);
		final TimePicker endPicker = (TimePicker) timerLocateView
				.findViewById(R.id.time_end_picker);
		LinearLayout intervalLayout = (LinearLayout) timerLocateView
				.findViewById(R.id.time_interval_layout);

		// The dialog layout is shared with other timers. Here the interval row is hidden and the
		// enable row is shown, starting from isSleepEnable; the checkbox keeps whatever text the
		// layout gives it.
		intervalLayout.setVisibility(View.GONE);
		LinearLayout enableLayout = (LinearLayout) timerLocateView
				.findViewById(R.id.sleep_detect_enable_layout);

		enableLayout.setVisibility(View.VISIBLE);

		final CheckBox enableChk = (CheckBox) timerLocateView
				.findViewById(R.id.sleep_detect_enable_chk);

		enableChk.setChecked(settings.isSleepEnable());

		startPicker.setIs24HourView(true);
		// Integer.parseInt on each part throws NumberFormatException if a stored value is not in
		// that digit form; for example, "2300" yields hour 23 and minute 0.
		startPicker.setCurrentHour(Integer.parseInt(settings.getSleepStart()
				.substring(0, 2)));
		startPicker.setCurrentMinute(Integer.parseInt(settings.getSleepStart()
				.substring(2)));

		endPicker.setIs24HourView(true);
		endPicker.setCurrentHour(Integer.parseInt(settings.getSleepEnd()
				.substring(0, 2)));
		endPicker.setCurrentMinute(Integer.parseInt(settings.getSleepEnd()
				.substring(2)));

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.sleep_detect_timer_pref_title);
		builder.setView(timerLocateView);

		// Cancelling sends nothing and leaves the summary as it was.
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Clearing focus first makes the pickers commit any value still being typed, so
				// the reads below see it.
				startPicker.clearFocus();
				endPicker.clearFocus();
				int startHour = startPicker.getCurrentHour();
				int startMin = startPicker.getCurrentMinute();

				int endHour = endPicker.getCurrentHour();
				int endMin = endPicker.getCurrentMinute();

				// Only hour, minute and second are set on calendars that start at the current
				// moment. Seconds are forced to zero, so 23:00 is sent as "23:00:00".
				Calendar calendarA = Calendar.getInstance();
				Calendar calendarB = Calendar.getInstance();
				calendarA.set(Calendar.HOUR_OF_DAY, startHour);
				calendarA.set(Calendar.MINUTE, startMin);
				calendarA.set(Calendar.SECOND, 0);

				calendarB.set(Calendar.HOUR_OF_DAY, endHour);
				calendarB.set(Calendar.MINUTE, endMin);
				calendarB.set(Calendar.SECOND, 0);

				String start = Util.format24HourTime(getActivity(), calendarA,
						"HH:mm:ss");
				String end = Util.format24HourTime(getActivity(), calendarB,
						"HH:mm:ss");

				int enable = 0;
				if (enableChk.isChecked()) {
					enable = 1;
				} else {
					enable = 0;
				}
				// The device id comes from settings.getImei(), and the checkbox state is passed as
				// 1 or 0 in the slSpan slot.
				setSlTimer(settings.getImei(), enable, start, end);
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Maps the arguments to "imei", "sls", "sle" and "sli", and adds fixed "edition" and "appid"
	 * values. Yields null when a put throws JSONException.
	 */
	public String buildSlTimerJson(String deviceId, int slSpan, String slStart,
			String slEnd) {
		String jsonData = null;

		try {
			JSONObject json = new JSONObject();

			json.put("imei", deviceId);
			json.put("sls", slStart);
			json.put("sle", slEnd);
			json.put("sli", slSpan);
			json.put("edition", "gc");
			json.put("appid", Util.getAppId());

			jsonData = json.toString();

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonData;
	}

	private void setSlTimer(String deviceId, int slSpan, String slStart,
			String slEnd) {

		final String jsonData = buildSlTimerJson(deviceId, slSpan, slStart,
				slEnd);
		StringEntity se = null;
		// An encoding failure ends the method silently: no handler message is sent and no request
		// is made.
		try {
			se = new StringEntity(jsonData);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return;
		}

		// A disconnected MQTT service is stopped and restarted through an Intent; the post below
		// goes ahead either way.
		MQTTService mqtt = MQTTService.getInstance();
		if (!mqtt.isAlreadyConnected()) { // mqtt not connected
			HealthDayLog.e(TAG, "==mqtt not connect====");
			mqtt.stopSelf();
			getActivity().startService(
					new Intent(getActivity(), MQTTService.class));
		}

		// Message 1 fires 800 ms after this line, independently of when the HTTP reply arrives.
		mHandler.sendEmptyMessageDelayed(1, 800);

		HttpUtil.post(getActivity(), "http://manage.watchservice.example/apk/v1.4/setup.php", se,
				"application/json", new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						// An empty reply body only sends message 2.
						if (responseBody.length > 0) {
							String response = new String(responseBody);
							HealthDayLog.i(TAG, "==onSuccess===="
									+ response);
							int n = response.indexOf("[");
							if (n >= 0) {
								response = response.substring(n);
							}

							// Because "[1]" is checked first, any reply containing it is treated
							// as accepted, and message 3 carries the progress text under
							// MSG_CONTENT. "[0]" alone triggers the offline toast.
							if (response.contains("[1]")) {
								Message m = mHandler
										.obtainMessage(3);
								Bundle d = new Bundle();
								d.putString("MSG_CONTENT", "正在下发到手表...");
								m.setData(d);
								mHandler.sendMessage(m);

							} else if (response.contains("[0]")) {

								mHandler.sendEmptyMessage(2);

								showToast(R.string.watch_not_online);
							} else {
								// For an unrecognised reply, the summary is redrawn from the
								// unchanged settings, which puts the previous window back, and a
								// failure toast is shown.
								mHandler.sendEmptyMessage(2);
								updateSlTimerSummary();
								showToast(R.string.set_fail);
							}

						} else {
							mHandler.sendEmptyMessage(2);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						// On failure, message 2 is sent and the old summary is restored without
						// any toast.
						HealthDayLog.i(TAG, "=setHrAlarm=onFailure====");
						mHandler.sendEmptyMessage(2);
						updateSlTimerSummary();
					}

				});

	}

}
