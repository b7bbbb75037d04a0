/*
 * Shows and edits two watch settings held in a WSettings object: the daily pe goal and the pe
 * timer, which is a start time, an end time and an interval. onResume and updateWSetting fill the
 * two summary rows from mWSettings, and tapping a row opens a dialog built from the same object.
 * Confirming a dialog builds a JSON body and posts it to the setup endpoint through HttpUtil; the
 * reply is read as a bracketed status code. A goal reply of "[1]" writes the new goal into
 * mWSettings and HealthControl, but a timer reply of "[1]" only hands message 3 to mHandler and
 * leaves mWSettings unchanged. mHandler is created in onCreateView, so the click paths that use it
 * depend on the view having been built first.
 */
package com.fenvitix.guardenvoy.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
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
import android.widget.TimePicker;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.fenvitix.guardenvoy.HealthDayLog;
import com.fenvitix.guardenvoy.HttpUtil;
import com.fenvitix.guardenvoy.R;
import com.fenvitix.guardenvoy.Util;
import com.fenvitix.guardenvoy.WSettings;
import com.fenvitix.guardenvoy.healthdb.HealthControl;
import com.fenvitix.mqttpush.MQTTService;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class PeSettingsFragment extends BaseFragment {

	private static final String TAG = "PeSettingsFragment";
	private TextView peGoalTv;
	private TextView peTimerTv;
	private RelativeLayout peDailyGoalLayout;
	private RelativeLayout peTimerLayout;
	
	/**
	 * Never read or assigned here.
	 */
	Cursor cursorWs;
	/**
	 * Null until a WSettings is passed to the constructor or to updateWSetting; the click handlers
	 * and onResume check it before use.
	 */
	WSettings mWSettings = null;
	
	public PeSettingsFragment() {

	}

	/**
	 * A fragment with a non-default constructor is flagged by lint, because the system recreates
	 * fragments through the empty constructor and the setting passed here is then lost.
	 */
	@SuppressLint("ValidFragment")
	public PeSettingsFragment(WSettings mSetting) {
		mWSettings = mSetting;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.pe_settings_layout, null);
		
		peDailyGoalLayout = (RelativeLayout) view.findViewById(R.id.pe_daily_goal_layout);
		peGoalTv = (TextView) view.findViewById(R.id.pe_daily_goal_summary);
		
		peTimerLayout = (RelativeLayout) view.findViewById(R.id.pe_timer_layout);
		peTimerTv = (TextView) view.findViewById(R.id.pe_timer_summary);
		
		peDailyGoalLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A recreated fragment has no settings to edit.
				if (mWSettings != null) {
					showGoalDialog(mWSettings);
				}
			}
		});
		peTimerLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A recreated fragment has no settings to edit.
				if (mWSettings != null) {
					showTimerDialog(mWSettings);
				}
			}
		});
		// Created here rather than in onCreate, so the post methods, which queue messages on
		// mHandler, work only once the view exists.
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
	 * Safe to call only after onCreateView, because both summary updates write to the TextViews
	 * found there.
	 */
	public void updateWSetting(WSettings setting) {
		mWSettings = setting;
		
		updatePeGoalSummary();
		updatePeTimerSummary();
	}

	@Override
	public void onResume() {
		HealthDayLog.d(TAG, "-->onResume");
		super.onResume();
		
		// A fragment the system recreates through the empty constructor has no settings.
		if (mWSettings != null) {
			updatePeGoalSummary();
			updatePeTimerSummary();
		}
	}

	private void updatePeGoalSummary() {
		
		// Shows the goal as a plain decimal, for example 8000 becomes "8000".
		peGoalTv.setText(String.format("%1$d", mWSettings.getPeGoal()));
	}

	private void updatePeTimerSummary() {
		// A span of 0 means the timer is off, which is also what an empty interval field in the
		// timer dialog sends.
		int span = (int) mWSettings.getPeSpan();
		
		if(span ==0) {
			peTimerTv.setText(R.string.timer_start_end_close_summary);
			
		} else {
			String summary = getString(R.string.timer_start_end_interval_summary);
			// Start and end are stored as four characters, two for the hour and two for the
			// minute, so "0830" splits into "08" and "30" and is shown as "08:30".
			String hhs = mWSettings.getPeStart().substring(0, 2);
			String mms = mWSettings.getPeStart().substring(2);
			StringBuffer buffer = new StringBuffer();
			buffer.append(mWSettings.getPeEnd().substring(0, 2));
			buffer.append(":");
			buffer.append(mWSettings.getPeEnd().substring(2));
			
			// The format string receives the start time, then the end time, then the span, in that
			// order.
			peTimerTv.setText(String.format(summary, hhs+":"+mms, 
					buffer.toString(), (int)mWSettings.getPeSpan()));
		}
		
	}
	
	/**
	 * The parameter hides the field of the same name, so the dialog reads and sends the object
	 * that was passed in.
	 */
	private void showGoalDialog(final WSettings mWSettings) {

		View view = View.inflate(getActivity(), R.layout.set_pe_goal_layout, null);
		final EditText goalEdit = (EditText) view.findViewById(R.id.step_goal_edit);
		goalEdit.setText(String.format("%1$d", mWSettings.getPeGoal()));
		
		Builder builder = new Builder(getActivity());
		builder.setTitle(R.string.daily_goal);
		builder.setView(view);
		builder.setNegativeButton(R.string.cancel, new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(R.string.ok, new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				String textStr = goalEdit.getText().toString();
				// An empty field keeps the goal that is set.
				if (textStr.length() > 0) {
					// Input that is not a number would make parseInt throw here; nothing else
					// checks it.
					int step = Integer.parseInt(textStr);
					// The local goal is not changed here; it changes only when the server replies
					// with "[1]".
					setPeGoal(mWSettings.getImei(), step);
				}
				
			}
		});

		builder.create().show();
	}
	
	private void showTimerDialog(final WSettings wsettings) {
		View view = View.inflate(getActivity(), R.layout.time_interval_select_layout, null);
		final TimePicker startPicker = (TimePicker) view.findViewById(R.id.time_start_picker);
		final TimePicker endPicker = (TimePicker) view.findViewById(R.id.time_end_picker);
		final EditText timerEdit = (EditText) view.findViewById(R.id.time_interval_edit);
		
		startPicker.setIs24HourView(true);
		endPicker.setIs24HourView(true);
		
		Builder builder = new Builder(getActivity());
		
		// The pickers start from the stored times, using the same hour and minute split as
		// updatePeTimerSummary.
		startPicker.setCurrentHour(Integer.parseInt(wsettings.getPeStart().substring(0, 2)));
		startPicker.setCurrentMinute(Integer.parseInt(wsettings.getPeStart().substring(2)));
		endPicker.setCurrentHour(Integer.parseInt(wsettings.getPeEnd().substring(0, 2)));
		endPicker.setCurrentMinute(Integer.parseInt(wsettings.getPeEnd().substring(2)));
		timerEdit.setText(""+wsettings.getPeSpan());
		
		builder.setTitle(R.string.timer_pe_pref_title);
		builder.setView(view);
		builder.setNegativeButton(R.string.cancel, new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.setPositiveButton(R.string.ok, new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Clearing focus first makes a value still being typed into a picker's field take
				// effect before the hour and minute are read.
				startPicker.clearFocus();
				endPicker.clearFocus();
				
				String timerValueStr = timerEdit.getEditableText().toString();
				int timerInterval = 0;
				if (timerValueStr.length() > 0) {
					timerInterval = Integer.parseInt(timerValueStr);
				}
				
				int startHour = startPicker.getCurrentHour();
				int startMinute = startPicker.getCurrentMinute();

				int endHour = endPicker.getCurrentHour();
				int endMinute = endPicker.getCurrentMinute();
				
				// Only the time of day is set on today's date, and seconds are zeroed, so a start
				// of 7:05 becomes 07:05:00 when formatted with the HH:mm:ss pattern.
				Calendar stCal = Calendar.getInstance();
				Calendar endCal = Calendar.getInstance();
				stCal.set(Calendar.HOUR_OF_DAY, startHour);
				stCal.set(Calendar.MINUTE, startMinute);
				stCal.set(Calendar.SECOND, 0);
				
				endCal.set(java.util.Calendar.HOUR_OF_DAY, endHour);
				endCal.set(java.util.Calendar.MINUTE, endMinute);
				endCal.set(java.util.Calendar.SECOND, 0);
				
				String startTime = Util.format24HourTime(getActivity(), stCal, "HH:mm:ss");
				String endTime = Util.format24HourTime(getActivity(), endCal, "HH:mm:ss");
				setPeTimer(wsettings.getImei(), timerInterval, startTime, endTime);
				
			}
		});

		builder.create().show();
	}
	
	/**
	 * Returns null when a JSONException is thrown, so the caller then builds its entity from null.
	 */
	public String buildPeGoalJson(String mImei, int goal) {
		String data = null;	
		
		try {
			JSONObject jsonplain= new JSONObject();
			jsonplain.put("imei", mImei);
			// The server key for the goal is "stepcount"; edition and appid go with every request
			// built in this class.
			jsonplain.put("stepcount", goal);
			jsonplain.put("edition", "gc");
			jsonplain.put("appid", Util.getAppId());		
			
			data = jsonplain.toString();			
		} catch (JSONException e) {
			e.printStackTrace();
		} 	
		return data;
	}

	private void setPeGoal(String id, final int goal) {

		String data = buildPeGoalJson(id, goal);

		StringEntity stringEntity = null;

		try {
			stringEntity = new StringEntity(data);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}
		// Message 1 is queued 800 ms ahead, so a reply that arrives sooner sends message 2 before
		// message 1 is handled.
		mHandler.sendEmptyMessageDelayed(1, 800L);
		
		HttpUtil.post(getActivity(), "http://manage.service.example/apk/v1.4/setup.php",
				stringEntity, "application/json", new AsyncHttpResponseHandler() {
					
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] response) {
						// Message 2 is sent on every goal reply, before the body is checked.
						mHandler.sendEmptyMessage(2);
						if(response.length > 0) {
							String responseStr = new String(response);
							HealthDayLog.i(TAG, "==onSuccess===="+responseStr );
							// the server reports its result as a bracketed status code
							int index = responseStr.indexOf("[");
							// Text before the first bracket is dropped, so "ok[1]" becomes "[1]";
							// a body with no bracket is tested whole.
							if(index >= 0) {
								responseStr = responseStr.substring(index);
							}
							// "[1]" is checked first; "[-1]" does not contain "[1]", so a failure
							// reply cannot match the success branch. A body matching none of the
							// three tokens only logs.
							if(responseStr.contains("[1]")) {
								// The new goal is copied to the shared WSettings and saved through
								// HealthControl, then shown in the summary.
								mWSettings.setPeGoal(goal);
								HealthControl.getInstance().updateWSettingsByWS(mWSettings);
								updatePeGoalSummary();
								showToast(R.string.set_success);
							} else if(responseStr.contains("[-1]")) {
								updatePeGoalSummary();
								showToast(R.string.set_fail);
							} else if(responseStr.contains("[0]")) {
									showToast(R.string.watch_not_online);
							}
						} 
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] errorResponse, Throwable e) {
						HealthDayLog.i(TAG, "=setPeGoal=onFailure====" );
						mHandler.sendEmptyMessage(2);
						updatePeGoalSummary();
					}
				});
	}

	/**
	 * The keys scs, sce and sci carry start, end and interval; like buildPeGoalJson, it returns
	 * null if a JSONException is thrown.
	 */
	public String buildPeTimerJson(String mImei, int timer, 
			String start, String end) {
		String data = null;
		try {
			JSONObject jsonplain= new JSONObject();
			jsonplain.put("imei", mImei);
			jsonplain.put("scs", start);
			jsonplain.put("sce", end);
			jsonplain.put("sci", timer);
			jsonplain.put("edition", "gc");
			jsonplain.put("appid", Util.getAppId());
			
			data = jsonplain.toString();			
		} catch (JSONException e) {
			e.printStackTrace();
		} 	
		return data;
	}
	
	private void setPeTimer(String id, final int timerInterval,
			String startTime, String endTime) {

		String data = buildPeTimerJson(id, timerInterval, startTime, endTime);
		
		StringEntity stringEntity = null;

		try {
			stringEntity = new StringEntity(data);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}
		
		// When MQTTService reports no connection, the service is stopped and started again before
		// the request is posted.
		MQTTService mqtt = MQTTService.getInstance();
		if(!mqtt.isAlreadyConnected()) {
			HealthDayLog.e(TAG, "==mqtt not connect====" );
			mqtt.stopSelf();
			Intent intent1 = new Intent(getActivity(), MQTTService.class);
			getActivity().startService(intent1);
		}
		
		mHandler.sendEmptyMessageDelayed(1, 800L);
		
		HttpUtil.post(getActivity(), "http://manage.service.example/apk/v1.4/setup.php",
				stringEntity, "application/json", new AsyncHttpResponseHandler() {
					
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] response) {
						if(response.length > 0) {
							String responseStr = new String(response);
							HealthDayLog.i(TAG, "==onSuccess===="+responseStr );
							int index = responseStr.indexOf("[");
							if(index >= 0) {
								responseStr = responseStr.substring(index);
							}
							// On "[1]" the handler gets message 3 with a progress text under the
							// key MSG_CONTENT, and message 2 is not sent on this path.
							if(responseStr.contains("[1]")) {
								Message msg = mHandler.obtainMessage(3);
								Bundle data = new Bundle();
								data.putString("MSG_CONTENT", "正在下发到手表...");
								msg.setData(data);
								mHandler.sendMessage(msg);
								
							}
							else if(responseStr.contains("[0]")) {
								mHandler.sendEmptyMessage(2);
								showToast(R.string.watch_not_online);
							} else {
								mHandler.sendEmptyMessage(2);
								updatePeTimerSummary();
								showToast(R.string.set_fail);
							}
						} else {
							// An empty reply sends message 2 and nothing else.
							mHandler.sendEmptyMessage(2);
						}
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] errorResponse, Throwable e) {
						HealthDayLog.i(TAG, "=setHrAlarm=onFailure====" );
						mHandler.sendEmptyMessage(2);
						// On failure the summary is redrawn from mWSettings, which this request
						// never changes.
						updatePeTimerSummary();
					}
				});
	}	
	
}
