/*
 * Shows the watch's SOS phone numbers as a summary and lets the user edit them, along with the SOS
 * message text, in a dialog. The settings object comes from the constructor or from
 * updateWSetting, and onResume and updateWSetting redraw the summary from it. Confirming the
 * dialog builds a JSON body, restarts the push service if it is not connected, and posts to the
 * setup endpoint. The bracketed status in the reply decides which handler message and toast
 * follow. The settings object itself is never changed here.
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

public class SosSettingsFragment extends BaseFragment {
	private static final String TAG = "DataFragment";

	Cursor cursorWs;
	/**
	 * Null when the fragment was built with the no-argument constructor; the click listener and
	 * updateSosSummary both check for it before use.
	 */
	WSettings mWSettings = null;

	private RelativeLayout emergencyLayout;
	private TextView emergencyTv;

	public SosSettingsFragment() {
	}

	@SuppressLint("ValidFragment")
	public SosSettingsFragment(WSettings w) {
		mWSettings = w;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.sos_settings_layout, null);
		emergencyLayout = (RelativeLayout) root
				.findViewById(R.id.emergency_phone_layout);
		emergencyTv = (TextView) root.findViewById(R.id.emergency_phone_summary);

		emergencyLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A recreated fragment has no settings to edit.
				if (mWSettings != null) {
					showEmergencyDialog(mWSettings);
				}
			}
		});
		// The handler is created here, so setSosInfo, which sends messages to it, can only run
		// after the view exists.
		mHandler = new MyHandler(getActivity());

		return root;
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
	 * Replaces the settings and redraws at once; emergencyTv must already be inflated, so this is
	 * only valid after onCreateView.
	 */
	public void updateWSetting(WSettings w) {
		mWSettings = w;
		updateSosSummary();
	}

	@Override
	public void onResume() {
		HealthDayLog.d(TAG, "-->onResume");
		super.onResume();
		updateSosSummary();
	}

	/**
	 * Writes each non-empty number as label:number, one per line, and skips null or empty ones.
	 * For example, numbers "110", "" and "120" give two lines, the first and the third. No numbers
	 * gives not_set, and no settings object gives update_failed.
	 */
	private void updateSosSummary() {
		if (mWSettings != null) {
			String num1 = mWSettings.getSosNum1();
			String num2 = mWSettings.getSosNum2();
			String num3 = mWSettings.getSosNum3();

			String numStr1 = getString(R.string.number_one);
			String numStr2 = getString(R.string.number_two);
			String numStr3 = getString(R.string.number_three);

			StringBuilder sb = new StringBuilder();

			if (null != num1 && num1.length() > 0) {
				sb.append(numStr1);
				sb.append(":");
				sb.append(num1);
			}

			if (null != num2 && num2.length() > 0) {
				// The newline goes in only after an earlier entry, so a missing number one leaves
				// no blank first line.
				if (sb.length() > 0) {
					sb.append("\n");
				}
				sb.append(numStr2);
				sb.append(":");
				sb.append(num2);
			}

			if (null != num3 && num3.length() > 0) {
				if (sb.length() > 0) {
					sb.append("\n");
				}
				sb.append(numStr3);
				sb.append(":");
				sb.append(num3);
			}

			if (sb.length() > 0) {
				emergencyTv.setText(sb.toString());
			} else {
				emergencyTv.setText(R.string.not_set);
			}
		} else {
			emergencyTv.setText(R.string.update_failed);
		}
	}

	/**
	 * The number and text fields are prefilled from the given settings. On OK, the raw field
	 * texts, empty ones included, go to setSosInfo together with that same object's IMEI.
	 */
	private void showEmergencyDialog(final WSettings wSettings) {
		View root = View.inflate(getActivity(),
				R.layout.set_sos_emergency_layout, null);
		final EditText phoneOneEdit = (EditText) root
				.findViewById(R.id.phone_one_edit);
		final EditText phoneTwoEdit = (EditText) root
				.findViewById(R.id.phone_two_edit);
		final EditText phoneThreeEdit = (EditText) root
				.findViewById(R.id.phone_three_edit);
		final EditText sosSmsEdit = (EditText) root
				.findViewById(R.id.help_sms_edit);

		// 初始化
		phoneOneEdit.setText(wSettings.getSosNum1());
		phoneTwoEdit.setText(wSettings.getSosNum2());
		phoneThreeEdit.setText(wSettings.getSosNum3());
		sosSmsEdit.setText(wSettings.getSosSms());

		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setTitle(R.string.sos_settings);
		dialog.setView(root);
		dialog.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						String strPhoneOne = phoneOneEdit.getText().toString();
						String strPhoneTwo = phoneTwoEdit.getText().toString();
						String strPhoneThree = phoneThreeEdit.getText()
								.toString();
						String strSmsContent = sosSmsEdit.getText().toString();
						setSosInfo(wSettings.getImei(), strPhoneOne, strPhoneTwo, strPhoneThree, strSmsContent);

					}
				});
		dialog.create().show();
	}
	
	/**
	 * Returns null if JSONObject throws JSONException. The edition and appid values are the same
	 * on every call; only the IMEI, numbers and text vary.
	 */
	public String buildSosSetJson(String imei, String num1, String num2,
			String num3, String content) {
		String jsonStr = null;
		try {
			JSONObject obj = new JSONObject();
			obj.put("imei", imei);
			obj.put("sos1", num1);
			obj.put("sos2", num2);
			obj.put("sos3", num3);
			obj.put("soscontent", content);
			obj.put("edition", "gc");
			obj.put("appid", Util.getAppId());
			jsonStr = obj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonStr;
	}
	
	private void setSosInfo(String imei,
			String num1, String num2, String num3, String content) {

		String jsonArg = buildSosSetJson(imei, num1, num2, num3, content);

		StringEntity entity;
		try {
			// Encoding as UTF-8 keeps any non-ASCII characters in the SMS text intact in the
			// request body.
			entity = new StringEntity(jsonArg, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}
		
		// When the push service reports no connection, the running instance is stopped and a fresh
		// start is requested before the HTTP request goes out.
		MQTTService mm = MQTTService.getInstance();
		if (!mm.isAlreadyConnected()) {
			HealthDayLog.e(TAG, "==mqtt not connect====");
			mm.stopSelf();
			getActivity().startService(new Intent(getActivity(), MQTTService.class));
		}

		// Message 1 is delayed by 800 ms. Every reply path below, including failure and an empty
		// body, then sends message 2 or 3.
		mHandler.sendEmptyMessageDelayed(1, 800);

		HttpUtil.post(getActivity(), "http://api.example/apk/v1.4/setup.php", entity,
				"application/json", new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						if (responseBody.length > 0) {
							String response = new String(responseBody);
							 HealthDayLog.i(TAG, "==onSuccess====" +
							 response);

							// Text before the first '[' is cut off, and the rest is checked for
							// [1] (accepted), [0] (watch offline) or anything else (failure). For
							// example, a reply ending in "[0]" sends message 2 and shows the
							// offline toast.
							int n = response.indexOf("[");
							if (n >= 0) {
								response = response.substring(n);
							}
							if (response.contains("[1]")) {
								// An accepted request sends message 3 instead of 2, carrying a
								// status text under the MSG_CONTENT key.
								Message msg = mHandler.obtainMessage(3);
								Bundle b = new Bundle();
								b.putString("MSG_CONTENT", "正在下发到手表...");
								msg.setData(b);
								mHandler.sendMessage(msg);
							} else if (response.contains("[0]")) {
								mHandler.sendEmptyMessage(2);
								showToast(R.string.watch_not_online);
							} else {
								mHandler.sendEmptyMessage(2);
								// Redraws from the unchanged settings, so the summary shows the
								// old numbers again.
								updateSosSummary();
								showToast(R.string.set_fail);
							}

						} else {
							mHandler.sendEmptyMessage(2);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						HealthDayLog.i(TAG, "=setSosInfo=onFailure====");
						mHandler.sendEmptyMessage(2);
						updateSosSummary();
						showToast(R.string.set_fail);
					}

				});
	}
}
