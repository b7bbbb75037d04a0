/*
 * Shows the watch's four speed-dial numbers as one summary line set and lets the user edit them in
 * a dialog. The numbers come from a WSettings object supplied through the second constructor or
 * updateWSetting, and the summary is rebuilt from it on resume. On OK, the edited numbers are
 * packed into JSON and posted over HTTP, after restarting the MQTT service if it is not connected.
 * The server's bracketed reply code decides which handler message and toast follow.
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
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.fenvitix.guardenvoy.HealthDayLog;
import com.fenvitix.guardenvoy.HttpUtil;
import com.fenvitix.guardenvoy.R;
import com.fenvitix.guardenvoy.Util;
import com.fenvitix.guardenvoy.WSettings;
import com.fenvitix.mqttpush.MQTTService;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class SdSettingsFragment extends BaseFragment {
	private static final String TAG = "DataFragment";
	Cursor cursorWs;
	private RelativeLayout speedDialLayout;
	private TextView speedDialTv;

	/**
	 * Stays null when the system builds the fragment through the empty constructor, which is why
	 * the click handler and onResume check it before use.
	 */
	WSettings mWSettings = null;

	public SdSettingsFragment() {
		super();
	}

	/**
	 * Settings arrive through the constructor rather than an arguments bundle, so an instance the
	 * system recreates gets none.
	 */
	@SuppressLint("ValidFragment")
	public SdSettingsFragment(WSettings mWSettings) {
		super();
		this.mWSettings = mWSettings;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.sd_settings_layout, null);
		speedDialLayout = (RelativeLayout) view.findViewById(R.id.speed_dial_layout);
		speedDialTv = (TextView) view.findViewById(R.id.speed_dial_summary);
		speedDialLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A recreated fragment has no settings to edit.
				if (mWSettings != null) {
					showEmergencyDialog(mWSettings);
				}
			}
		});
		// The handler is created with the view so that setSosInfo and its HTTP callbacks have a
		// target for their messages.
		mHandler = new MyHandler(this.getActivity());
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
	 * Refreshes the summary at once, so the fragment must be attached and its view created,
	 * because updateSdSummary calls getString and writes speedDialTv.
	 */
	public void updateWSetting(WSettings mWSettings) {
		this.mWSettings = mWSettings;
		updateSdSummary();
	}

	@Override
	public void onResume() {
		HealthDayLog.d(TAG, "-->onResume");
		super.onResume();
		// A fragment the system recreates through the empty constructor has no settings.
		if (mWSettings != null) {
			updateSdSummary();
		}
	}

	/**
	 * Writes one "label:number" line for each non-empty number, adding a newline only when earlier
	 * text exists. For example, num2 "123" and num4 "456" with the others null give the second
	 * label + ":123\n" + the fourth label + ":456". All four null or empty show the not-set text.
	 */
	private void updateSdSummary() {
		String num1 = mWSettings.getSdNum1();
		String num2 = mWSettings.getSdNum2();
		String num3 = mWSettings.getSdNum3();
		String num4 = mWSettings.getSdNum4();
		String numStr1 = getString(R.string.number_one);
		String numStr2 = getString(R.string.number_two);
		String numStr3 = getString(R.string.number_three);
		String numStr4 = getString(R.string.number_four);
		StringBuilder sb = new StringBuilder();
		if (num1 != null && num1.length() > 0) {
			sb.append(numStr1);
			sb.append(":");
			sb.append(num1);
		}
		if (num2 != null && num2.length() > 0) {
			if (sb.length() > 0) {
				sb.append("\n");
			}
			sb.append(numStr2);
			sb.append(":");
			sb.append(num2);
		}
		if (num3 != null && num3.length() > 0) {
			if (sb.length() > 0) {
				sb.append("\n");
			}
			sb.append(numStr3);
			sb.append(":");
			sb.append(num3);
		}
		if (num4 != null && num4.length() > 0) {
			if (sb.length() > 0) {
				sb.append("\n");
			}
			sb.append(numStr4);
			sb.append(":");
			sb.append(num4);
		}
		if (sb.length() > 0) {
			speedDialTv.setText(sb.toString());
		} else {
			speedDialTv.setText(R.string.not_set);
		}
	}

	/**
	 * The dialog is prefilled from the settings, and Cancel only dismisses it. OK sends all four
	 * fields, empty ones included, with the IMEI of the same settings object. The local settings
	 * are not changed here, so the summary keeps the old numbers.
	 */
	private void showEmergencyDialog(WSettings mWSettings) {
		View sosView = View.inflate(getActivity(), R.layout.set_speed_dial_layout, null);
		final EditText phoneOneEdit = (EditText) sosView.findViewById(R.id.phone_one_edit);
		final EditText phoneTwoEdit = (EditText) sosView.findViewById(R.id.phone_two_edit);
		final EditText phoneThreeEdit = (EditText) sosView.findViewById(R.id.phone_three_edit);
		final EditText phoneFourEdit = (EditText) sosView.findViewById(R.id.phone_four_edit);
		phoneOneEdit.setText(mWSettings.getSdNum1());
		phoneTwoEdit.setText(mWSettings.getSdNum2());
		phoneThreeEdit.setText(mWSettings.getSdNum3());
		phoneFourEdit.setText(mWSettings.getSdNum4());
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.speed_dial);
		builder.setView(sosView);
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
				String pNum1 = phoneOneEdit.getText().toString();
				String pNum2 = phoneTwoEdit.getText().toString();
				String pNum3 = phoneThreeEdit.getText().toString();
				String pNum4 = phoneFourEdit.getText().toString();
				setSosInfo(mWSettings.getImei(), pNum1, pNum2, pNum3, pNum4);
			}
		});
		builder.create().show();

	}

	/**
	 * Returns the request body with the IMEI, sdnum1 to sdnum4, a fixed "gc" edition and the app
	 * id. If building the JSON throws, it returns null.
	 */
	public String buildSosSetJson(String imei, String sos1, String sos2, String sos3, String sos4) {
		JSONObject jsonObject;
		String param = null;
		try {
			jsonObject = new JSONObject();
			jsonObject.put("imei", imei);
			jsonObject.put("sdnum1", sos1);
			jsonObject.put("sdnum2", sos2);
			jsonObject.put("sdnum3", sos3);
			jsonObject.put("sdnum4", sos4);
			jsonObject.put("edition", "gc");
			jsonObject.put("appid", Util.getAppId());
			param = jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return param;
	}

	private void setSosInfo(final String imei, final String sos1, final String sos2, final String sos3,
			final String sos4) {
		String jsonArgs = buildSosSetJson(imei, sos1, sos2, sos3, sos4);
		StringEntity se;
		try {
			se = new StringEntity(jsonArgs, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}
		// When MQTT is not connected, the service is stopped and started again by intent. The POST
		// below goes out without waiting for the reconnection.
		MQTTService mqtt = MQTTService.getInstance();
		if (!mqtt.isAlreadyConnected()) {
			HealthDayLog.e(TAG, "==mqtt not connect====");
			mqtt.stopSelf();
			getActivity().startService(new Intent(getActivity(), MQTTService.class));
		}
		// Message 1 is queued for 800 ms after the request is sent, before any response can
		// arrive.
		mHandler.sendEmptyMessageDelayed(1, 800);
		HttpUtil.post(getActivity(), "http://manage.watchservice.example/apk/v1.4/setup.php", se, "application/json",
				new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// Decodes the body with the platform default charset and keeps the text from the
				// first "[" on. For example, "ok[1]" becomes "[1]" and posts message 3 carrying
				// the progress text under MSG_CONTENT. "[0]" posts message 2 and a not-online
				// toast. Any other text posts message 2, redraws the unchanged summary and shows a
				// failure toast. An empty body only posts message 2.
				if (responseBody.length > 0) {
					String back = new String(responseBody);
					HealthDayLog.i(TAG, "==onSuccess====" + back);
					int iStart = back.indexOf("[");
					if (iStart >= 0) {
						back = back.substring(iStart);
					}
					if (back.contains("[1]")) {
						Message msg1 = mHandler.obtainMessage(3);
						Bundle b1 = new Bundle();
						b1.putString("MSG_CONTENT", "正在下发到手表...");
						msg1.setData(b1);
						mHandler.sendMessage(msg1);
					} else if (back.contains("[0]")) {
						mHandler.sendEmptyMessage(2);
						showToast(R.string.watch_not_online);
					} else {
						mHandler.sendEmptyMessage(2);
						updateSdSummary();
						showToast(R.string.set_fail);
					}
				} else {
					mHandler.sendEmptyMessage(2);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				HealthDayLog.i(TAG, "=setSosInfo=onFailure====");
				mHandler.sendEmptyMessage(2);
				updateSdSummary();
				showToast(R.string.set_fail);
			}
		});
	}
}
