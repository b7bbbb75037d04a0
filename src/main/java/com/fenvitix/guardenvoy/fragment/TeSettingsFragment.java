/*
 * Shows the watch's temperature alarm range and alarm flag, and lets the user pick a new range
 * with two sliders in a dialog. The settings object comes from the constructor or from
 * updateWSetting, and onResume and updateWSetting redraw both the range text and the read-only
 * checkbox from it. Confirming the dialog posts the range as JSON to the setup endpoint. Only a
 * [1] reply writes the new values into the settings object and saves them through HealthControl.
 * setTeAlarm follows the same post-and-parse path for the alarm flag.
 */
package com.fenvitix.guardenvoy.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.fenvitix.guardenvoy.HealthDayLog;
import com.fenvitix.guardenvoy.HttpUtil;
import com.fenvitix.guardenvoy.R;
import com.fenvitix.guardenvoy.Util;
import com.fenvitix.guardenvoy.WSettings;
import com.fenvitix.guardenvoy.healthdb.HealthControl;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class TeSettingsFragment extends BaseFragment {
	private static final String TAG = "DataFragment";

	Cursor cursorWs;
	/**
	 * Null when the fragment was built with the no-argument constructor; every reader here checks
	 * for it, except the dialog, which the click guard keeps from opening without it.
	 */
	WSettings mWSettings = null;

	private RelativeLayout teRangeLayout;
	private TextView teRangeTv;

	/**
	 * The three format strings are read in onCreateView and used by the summary and the slider
	 * labels, so they are set only once the view has been created.
	 */
	String upperStr;
	String lowerStr;

	String mTeRangeSummary;

	private CheckBox mWarnningCheck;

	public TeSettingsFragment() {
	}

	@SuppressLint("ValidFragment")
	public TeSettingsFragment(WSettings w) {
		mWSettings = w;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.te_settings_layout, null);
		teRangeLayout = (RelativeLayout) root.findViewById(R.id.te_range_layout);
		teRangeTv = (TextView) root.findViewById(R.id.te_range_summary);

		upperStr = getString(R.string.temperature_range_upper);
		lowerStr = getString(R.string.temperature_range_lower);
		mTeRangeSummary = getString(R.string.temperature_range_preference_summary);

		mWarnningCheck = (CheckBox) root.findViewById(R.id.te_warnning_check);
		if (mWSettings != null) {
			mWarnningCheck.setChecked(mWSettings.isTeAlarm());
		}
		// The box only mirrors the stored alarm flag and cannot be toggled by the user here.
		mWarnningCheck.setEnabled(false);
		teRangeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A recreated fragment has no settings to edit.
				if (mWSettings != null) {
					showRangeDialog();
				}
			}
		});
		


		// The handler is created here, so setTeRange and setTeAlarm, which send messages to it,
		// can only run after the view exists.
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
	 * Replaces the settings and redraws the range and the checkbox; both views must already be
	 * inflated, so this is only valid after onCreateView.
	 */
	public void updateWSetting(WSettings w) {
		mWSettings = w;
		updateTeRangeSummary();
		updateTeAlarm();
	}

	@Override
	public void onResume() {
		HealthDayLog.d(TAG, "-->onResume");
		super.onResume();
		updateTeRangeSummary();
		updateTeAlarm();
	}

	private void updateTeRangeSummary() {
		if (mWSettings != null) {
			// The summary format receives the low value first, then the high one, for example 36.0
			// and 37.5.
			teRangeTv.setText(String.format(mTeRangeSummary, mWSettings.getTeLow(), mWSettings.getTeUp()));
		} else {
			teRangeTv.setText(R.string.update_failed);
		}
	}

	private void updateTeAlarm() {
		if (mWSettings != null) {
			mWarnningCheck.setChecked(mWSettings.isTeAlarm());
		}
	}

	/**
	 * Each slider value is (progress + 320) / 10. For example, progress 53 gives 373 / 10 = 37.3.
	 */
	private void showRangeDialog() {
		View root = View.inflate(getActivity(), R.layout.set_range_layout,
				null);

		final TextView upperTxt = (TextView) root
				.findViewById(R.id.upper_limit_txt);
		final TextView lowerTxt = (TextView) root
				.findViewById(R.id.lower_limit_txt);

		SeekBar upperSb = (SeekBar) root.findViewById(R.id.upper_limit_sb);

		SeekBar lowerSb = (SeekBar) root.findViewById(R.id.lower_limit_sb);

		// Progress 0..100 maps to 32.0..42.0 in steps of 0.1
		upperSb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				upperTxt.setText(String.format(upperStr,
						((progress + 320) / 10.0f)));
			}
		});

		lowerSb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				lowerTxt.setText(String.format(lowerStr,
						((progress + 320) / 10.0f)));
			}
		});

		// The max is set before the progress, so stored values are measured against 0..100, and a
		// stored limit outside 32..42 sits at one end of the bar.
		upperSb.setMax(100);
		lowerSb.setMax(100);
		
		// This is the inverse of the slider formula. For example, 37.5 gives (int) 375 - 320 = 55;
		// the cast truncates toward zero.
		int upPro = (int) (mWSettings.getTeUp() * 10) - 320;
		int lowerPro = (int) (mWSettings.getTeLow() * 10) - 320;

		// The listeners are already attached, so any change of progress here fills in the two
		// value labels.
		upperSb.setProgress(upPro);
		lowerSb.setProgress(lowerPro);

		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setTitle(R.string.temperature_range_preference_title);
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
						// Both limits are read from the bars when OK is pressed and converted back
						// with the same formula as the labels.
						setTeRange(mWSettings.getImei(), (upperSb.getProgress() + 320) / 10.0f,
								(lowerSb.getProgress() + 320) / 10.0f);
					}
				});
		dialog.create().show();
	}
	
	/**
	 * The flag is taken from the checkbox's current state as 1 or 0, not from a parameter. Returns
	 * null on JSONException.
	 */
	public String buildTeAlarmJson(String imei) {
		String jsonStr = null;
		try {
			JSONObject obj = new JSONObject();
			obj.put("imei", imei);
			obj.put("temperalarm", mWarnningCheck.isChecked() ? 1 : 0);
			obj.put("edition", "gc");
			obj.put("appid", Util.getAppId());
			jsonStr = obj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonStr;
	}

	/**
	 * On a [1] reply, isCheck is stored as 1 or 0 and saved through HealthControl. On [-1] or [0],
	 * the checkbox is redrawn from the stored flag, with a fail or offline toast. A network
	 * failure redraws it with no toast.
	 */
	private void setTeAlarm(String imei, final boolean isCheck) {

		String jsonArg = buildTeAlarmJson(imei);

		StringEntity entity;
		try {
			entity = new StringEntity(jsonArg);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}

		// Message 1 is delayed by 800 ms. Message 2 follows on every completed request.
		mHandler.sendEmptyMessageDelayed(1, 800);

		HttpUtil.post(getActivity(), "http://api.example/apk/v1.4/setup.php", entity,
				"application/json", new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						// Message 2 is sent before the body is read, so an empty body or an
						// unmatched status still sends it.
						mHandler.sendEmptyMessage(2);
						if (responseBody.length > 0) {
							String response = new String(responseBody);
							 HealthDayLog.i(TAG,
							 "==setTeAlarm == onSuccess====" +
							 response);

							int n = response.indexOf("[");
							if (n >= 0) {
								response = response.substring(n);
							}
							if (response.contains("[1]")) {
								mWSettings.setTeAlarm(isCheck ? 1 : 0);
								HealthControl
										.getInstance()
										.updateWSettingsByWS(
												mWSettings);
								showToast(R.string.set_success);
							} else if (response.contains("[-1]")) {
								updateTeAlarm();
								showToast(R.string.set_fail);
							} else if (response.contains("[0]")){
								updateTeAlarm();
								showToast(R.string.watch_not_online);
							}
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						HealthDayLog.i(TAG, "=setTeAlarm=onFailure====");
						mHandler.sendEmptyMessage(2);
						updateTeAlarm();
					}

				});
	}
	
	/**
	 * The limits go in as numbers under hightemper and lowtemper. Returns null on JSONException.
	 */
	public String buildTeRangeJson(String imei, float upper, float lower) {
		String jsonStr = null;
		try {
			JSONObject obj = new JSONObject();
			obj.put("imei", imei);
			obj.put("hightemper", upper);
			obj.put("lowtemper", lower);
			obj.put("edition", "gc");
			obj.put("appid", Util.getAppId());
			jsonStr = obj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonStr;
	}

	/**
	 * A [1] reply stores and saves the new limits. [-1] redraws the old range with a fail toast,
	 * and [0] only shows the offline toast. An empty body or any other text sends only message 2.
	 */
	private void setTeRange(String imei, final float teUp, final float teLow) {

		String jsonArg = buildTeRangeJson(imei, teUp, teLow);

		StringEntity entity;
		try {
			entity = new StringEntity(jsonArg);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}

		mHandler.sendEmptyMessageDelayed(1, 800);

		HttpUtil.post(getActivity(), "http://api.example/apk/v1.4/setup.php", entity,
				"application/json", new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						mHandler.sendEmptyMessage(2);
						if (responseBody.length > 0) {
							String response = new String(responseBody);
							 HealthDayLog.i(TAG,
							 "==setTeRange == onSuccess====" +
							 response);
							int n = response.indexOf("[");
							if (n >= 0) {
								response = response.substring(n);
							}
							if (response.contains("[1]")) {
								// The settings change only after the server accepts. They are then
								// saved through HealthControl, so the stored copy matches the
								// redrawn summary.
								mWSettings.setTeUp(teUp);
								mWSettings.setTeLow(teLow);
								HealthControl
										.getInstance()
										.updateWSettingsByWS(
												mWSettings);
								updateTeRangeSummary();
								showToast(R.string.set_success);
							} else if (response.contains("[-1]")) {
								updateTeRangeSummary();
								showToast(R.string.set_fail);
							} else if (response.contains("[0]")){
								showToast(R.string.watch_not_online);
							}
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						HealthDayLog.i(TAG, "=setTeRange=onFailure====");
						mHandler.sendEmptyMessage(2);
						// Redraws from the unchanged settings; no toast is shown on a network
						// failure.
						updateTeRangeSummary();
					}

				});
	}
}
