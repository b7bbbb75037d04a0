/*
 * Shows three tabs in one pull-to-refresh list: alarm comments, journals and derive orders.
 * Checking a tab installs a new adapter over that tab's list and calls autoRefresh, which starts
 * the list's refresh; the refresh listener then calls alarmCommentsSync, journalSync or deriveSync
 * for the checked tab. Each sync method wraps a body in HealthDayApplication.getBaseJson and POSTs
 * it to Util.URI_APP_SERVER. A zero status with a non-null body.list is merged into the fragment's
 * list, and the adapter is notified. The derive tab also writes its order count to the static
 * EnvoyHomeActivity.deriveNumber, which setDeriveNumber shows as a badge.
 */
package com.fenvitix.guardenvoy.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.fenvitix.guardenvoy.EnvoyHomeActivity;
import com.fenvitix.guardenvoy.HealthDayApplication;
import com.fenvitix.guardenvoy.HealthDayLog;
import com.fenvitix.guardenvoy.HttpUtil;
import com.fenvitix.guardenvoy.JournalDetailsActivity;
import com.fenvitix.guardenvoy.JournalEditActivity;
import com.fenvitix.guardenvoy.R;
import com.fenvitix.guardenvoy.ShowPhotoActivity;
import com.fenvitix.guardenvoy.Util;
import com.fenvitix.guardenvoy.bean.MemberBean;
import com.fenvitix.guardenvoy.model.AlarmComment;
import com.fenvitix.guardenvoy.model.DeriveOrder;
import com.fenvitix.guardenvoy.model.Journal;
import com.fenvitix.guardenvoy.model.JournalComment;
import com.fenvitix.guardenvoy.util.ImageUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActionRecordFragment extends BaseFragment implements AdapterView.OnItemClickListener {
	private static final String TAG = "ActionRecordFragment";
	PullToRefreshListView mPullToRefreshListView;
	TextView addJournalTxt;
	/**
	 * Created in onCreateView and shared by reference with every AlarmCommentAdapter, so rows
	 * added here show up in whichever adapter is current.
	 */
	List<AlarmComment> alarmCommentList;
	/**
	 * Unlike the other two lists, this one is created with the fragment and is emptied on each
	 * successful derive response.
	 */
	List<DeriveOrder> deriveList = new ArrayList<DeriveOrder>();
	/**
	 * Created with the fragment and replaced each time the derive tab is checked; the derive
	 * success handler always notifies this field.
	 */
	DeriveAdapter mDeriveAdapter = new DeriveAdapter();
	List<Journal> journalList;
	/**
	 * Set only when the journal tab is checked; successSyncJournal calls notifyDataSetChanged on
	 * it, so it must exist before a journal response arrives.
	 */
	JournalAdapter mJournalAdapter;
	AlarmCommentAdapter mAlarmCommentAdapter;
	/**
	 * Created with the fragment, so autoRefresh posts its delayed refresh to the thread that
	 * constructed the fragment.
	 */
	private final Handler mHandler = new Handler();
	private RadioGroup radioGroup;
	private LayoutInflater mFactory;
	TextView tip_radiobtn_tab_3;
	/**
	 * Read from the "userid" preference at the end of onCreateView, with null as the default; only
	 * finishService sends it, as "account".
	 */
	String accountId;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.envoy_service_list_layout, null);
		mFactory = LayoutInflater.from(getActivity());

		radioGroup = (RadioGroup) view.findViewById(R.id.service_rg_tab);

		// Each case builds a fresh adapter over the same list, so rows loaded earlier stay visible
		// after a tab switch and the refresh merges new rows into them. The add button is shown on
		// the journal tab only.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.radiobtn_tab_1:
					mAlarmCommentAdapter = new AlarmCommentAdapter(alarmCommentList);
					mPullToRefreshListView.setAdapter(mAlarmCommentAdapter);
					addJournalTxt.setVisibility(View.GONE);
					autoRefresh();
					break;
				case R.id.radiobtn_tab_2:
					mJournalAdapter = new JournalAdapter(journalList);
					mPullToRefreshListView.setAdapter(mJournalAdapter);
					addJournalTxt.setVisibility(View.VISIBLE);
					autoRefresh();
					break;
				case R.id.radiobtn_tab_3:
					mDeriveAdapter = new DeriveAdapter();
					mPullToRefreshListView.setAdapter(mDeriveAdapter);
					addJournalTxt.setVisibility(View.GONE);
					autoRefresh();
					break;

				}
			}
		});

		// The checked-change listener above fires only when the first tab is checked near the end
		// of this method. By then these lists, the list view and the add button exist, and the
		// tab-1 case uses all three.
		alarmCommentList = new ArrayList<AlarmComment>();

		journalList = new ArrayList<Journal>();

		mPullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.service_listview);

		mPullToRefreshListView.setVerticalScrollBarEnabled(true);
		// The fragment itself is passed as the context-menu listener for long presses on rows.
		mPullToRefreshListView.setOnCreateContextMenuListener(this);

		// BOTH enables the header (pull down) and the footer (pull up). The listener below maps
		// these to down=true and down=false.
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		// The proxy flags (true, false) select the header's labels; (false, true) below select the
		// footer's. Both get the same loading and release texts.
		mPullToRefreshListView.getLoadingLayoutProxy(true, false).setPullLabel("下拉加载数据");
		mPullToRefreshListView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在加载...");
		mPullToRefreshListView.getLoadingLayoutProxy(true, false).setReleaseLabel("松开获取数据");
		mPullToRefreshListView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载数据");
		mPullToRefreshListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
		mPullToRefreshListView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开获取数据");
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// The checked tab decides which list is synced; if no tab is checked, nothing runs
				// and the spinner keeps going.
				int checkId = radioGroup.getCheckedRadioButtonId();
				if (checkId == R.id.radiobtn_tab_1) {
					alarmCommentsSync(true);
				} else if (checkId == R.id.radiobtn_tab_2) {
					journalSync(true);
				} else if (checkId == R.id.radiobtn_tab_3) {
					deriveSync(true);
				}
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				int checkId = radioGroup.getCheckedRadioButtonId();
				if (checkId == R.id.radiobtn_tab_1) {
					alarmCommentsSync(false);
				} else if (checkId == R.id.radiobtn_tab_2) {
					journalSync(false);
				} else if (checkId == R.id.radiobtn_tab_3) {
					deriveSync(false);
				}
			}
		});

		addJournalTxt = (TextView) view.findViewById(R.id.add_txt);
		// Opens JournalEditActivity to write a new journal; nothing here reloads the list
		// afterwards. The next onResume triggers autoRefresh and picks up the new entry.
		addJournalTxt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), JournalEditActivity.class);
				startActivity(intent);
			}
		});

		((RadioButton) radioGroup.findViewById(R.id.radiobtn_tab_1)).setChecked(true);


		tip_radiobtn_tab_3 = (TextView) view.findViewById(R.id.tip_radiobtn_tab_3);
		// Shows the badge from the count kept in EnvoyHomeActivity, which the last successful
		// derive sync may already have set.
		setDeriveNumber();

		accountId = Util.getPrefKeyValue("userid", null);

		return view;
	}

	/**
	 * Reads the static count shared with EnvoyHomeActivity. For example, 3 shows a badge with "3",
	 * while 0 or a negative value hides the badge.
	 */
	public void setDeriveNumber() {
		if (EnvoyHomeActivity.deriveNumber > 0) {
			tip_radiobtn_tab_3.setVisibility(View.VISIBLE);
			tip_radiobtn_tab_3.setText(String.valueOf(EnvoyHomeActivity.deriveNumber));
		} else {
			tip_radiobtn_tab_3.setVisibility(View.GONE);
		}
	}

	/**
	 * Waits 300 ms on the handler and then puts the list into its refreshing state, which reaches
	 * the refresh listener set in onCreateView and so the sync for the checked tab. It is used on
	 * tab switch, on resume and after a start-service success.
	 */
	public void autoRefresh() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mPullToRefreshListView.setRefreshing(true);
			}
		}, 300);
	}

	/**
	 * Every network callback of the three syncs calls this first, on success and failure, so the
	 * spinner stops even when the body is empty or unparsable.
	 */
	public void onRefreshComplete() {
		mPullToRefreshListView.onRefreshComplete();
	}

	/**
	 * The lock covers only building and sending the request. The response handler runs later,
	 * outside it, and reads listCount as it was when the request was built.
	 */
	public synchronized void alarmCommentsSync(boolean down) {
		HealthDayLog.i(TAG, "alarmCommentsSync()");
		// Captured before the request, so successSyncAlarmComment decides between prepend and
		// append from the size at request time.
		int listCount = alarmCommentList.size();
		String jsonData;
		try {
			JSONObject jsonObjectBase = HealthDayApplication.getBaseJson(85);
			JSONObject jsonObject = new JSONObject();
			if (listCount > 0) {
				// Pull-down with rows present asks from the savedate of row 0, the newest row,
				// with an empty end and d=1.
				if (down) {
					jsonObject.put("st", alarmCommentList.get(0).getSavedate());
					jsonObject.put("et", "");
					jsonObject.put("c", 0);
					jsonObject.put("d", 1);
				} else {
					// Pull-up asks for up to a year before the oldest row. For example, savedate
					// 1,700,000,000 s gives et=1,700,000,000 and st=1,668,464,000, which is 365
					// days earlier. The seconds are multiplied by 1000 for Calendar and divided
					// back afterwards.
					AlarmComment mAlarmComment = alarmCommentList.get(listCount - 1);
					jsonObject.put("et", mAlarmComment.getSavedate());
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(mAlarmComment.getSavedate() * 1000L);

					cal.add(Calendar.YEAR, -1);
					jsonObject.put("st", cal.getTimeInMillis() / 1000L);
					jsonObject.put("c", 0);
					jsonObject.put("d", 0);
				}
			} else {
				// With no rows yet, the window is from one year before now to an empty end,
				// regardless of direction.
				Calendar cal = Calendar.getInstance();
				jsonObject.put("et", "");
				cal.add(Calendar.YEAR, -1); // 查询最近一年的数据
				jsonObject.put("st", cal.getTimeInMillis() / 1000L);
				jsonObject.put("et", "");
				jsonObject.put("c", 0);
				jsonObject.put("d", 0);
			}
			// The same e and s values are sent for every case.
			jsonObject.put("e", 10);
			jsonObject.put("s", 0);
			jsonObjectBase.put("body", jsonObject);
			jsonData = jsonObjectBase.toString();
			HealthDayLog.i(TAG, "==alarmCommentsSync=jsonData=>" + jsonData);
		} catch (JSONException jsone) {
			HealthDayLog.e(TAG, "==make json data error==>" + jsone.toString());
			return;
		}

		StringEntity se = null;
		try {
			// The JSON text becomes the raw POST body, sent with the "application/json" content
			// type below.
			se = new StringEntity(jsonData);
		} catch (UnsupportedEncodingException e) {
			HealthDayLog.e(TAG, "==make StringEntity error==>" + e.toString());
			return;
		}
		HealthDayLog.i(TAG, "==alarmCommentsSync==post======>");
		HttpUtil.post(getActivity(), Util.URI_APP_SERVER, se, "application/json",
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						onRefreshComplete();
						// An empty body is ignored apart from stopping the spinner.
						if (responseBody.length > 0) {
							String response = new String(responseBody);
							HealthDayLog.i(TAG, "==onSuccess====" + response);
							try {
								JSONObject jsonObject = new JSONObject(response);
								int status = jsonObject.getInt("status");
								// Only status 0 with a present, non-null body.list reaches the
								// merge. Any other status, or a JSON error, leaves the list
								// unchanged.
								if (status == 0) {
									JSONObject jsonObjectResult = jsonObject.getJSONObject("body");
									if (jsonObjectResult.has("list") && !jsonObjectResult.isNull("list")) {
										JSONArray jsonArray = jsonObjectResult.getJSONArray("list");
										successSyncAlarmComment(jsonArray, listCount, down);
									}
								}
							} catch (JSONException e1) {
								HealthDayLog.e(TAG, "========e1===" + e1.toString());
							}

						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
						HealthDayLog.i(TAG, "==onFailure====" + e.toString());
						onRefreshComplete();
					}
				});
	}

	/**
	 * fastjson maps the array into AlarmComment objects. On a pull-down into a non-empty list,
	 * each item is inserted at index 0 in turn: response [A, B] on list [X] gives [B, A, X]. On a
	 * first load or a pull-up, items are appended in response order.
	 */
	public void successSyncAlarmComment(JSONArray arr, int listCount, boolean down) {
		if (arr != null) {
			try {
				List<AlarmComment> tmpAlarmCommentList = JSON.parseObject(arr.toString(),
						new TypeReference<List<AlarmComment>>() {
						});
				for (int i = 0; i < tmpAlarmCommentList.size(); i++) {
					HealthDayLog.i(TAG, "successSyncAlarmComment=" + tmpAlarmCommentList.get(i).toString());
					if (down) {
						if (listCount > 0) {
							alarmCommentList.add(0, tmpAlarmCommentList.get(i));
						} else {
							alarmCommentList.add(tmpAlarmCommentList.get(i));
						}
					} else {
						alarmCommentList.add(tmpAlarmCommentList.get(i));
					}
				}
			} catch (Exception e) {
				HealthDayLog.e(TAG, "===successSyncTrainList error===" + e.toString());
			}

		}
		// Runs even when arr is null or parsing failed, and needs mAlarmCommentAdapter to have
		// been created by checking the alarm tab.
		mAlarmCommentAdapter.notifyDataSetChanged();
	}

	/**
	 * Builds the same st, et, c, d, e and s window as alarmCommentsSync, using base value 80 and
	 * journal savedates, and sends it to the same server.
	 */
	public synchronized void journalSync(boolean down) {
		HealthDayLog.i(TAG, "journalSync()");
		int listCount = journalList.size();
		String jsonData;
		try {
			JSONObject jsonObjectBase = HealthDayApplication.getBaseJson(80);
			JSONObject jsonObject = new JSONObject();
			if (listCount > 0) {
				if (down) {
					jsonObject.put("st", journalList.get(0).getSavedate());
					jsonObject.put("et", "");
					jsonObject.put("c", 0);
					jsonObject.put("d", 1);
				} else {
					Journal mJournal = journalList.get(listCount - 1);
					jsonObject.put("et", mJournal.getSavedate());
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(mJournal.getSavedate() * 1000L);

					cal.add(Calendar.YEAR, -1);
					jsonObject.put("st", cal.getTimeInMillis() / 1000L);
					jsonObject.put("c", 0);
					jsonObject.put("d", 0);
				}
			} else {
				Calendar cal = Calendar.getInstance();
				jsonObject.put("et", "");
				cal.add(Calendar.YEAR, -1); // 查询最近一年的数据
				jsonObject.put("st", cal.getTimeInMillis() / 1000L);
				jsonObject.put("et", "");
				jsonObject.put("c", 0);
				jsonObject.put("d", 0);
			}
			jsonObject.put("e", 10);
			jsonObject.put("s", 0);
			jsonObjectBase.put("body", jsonObject);
			jsonData = jsonObjectBase.toString();
			HealthDayLog.i(TAG, "==journalSync=jsonData=>" + jsonData);
		} catch (JSONException jsone) {
			HealthDayLog.e(TAG, jsone.toString());
			return;
		}

		StringEntity se = null;
		try {
			se = new StringEntity(jsonData);
		} catch (UnsupportedEncodingException e) {
			HealthDayLog.e(TAG, e.toString());
			return;
		}
		HttpUtil.post(getActivity(), Util.URI_APP_SERVER, se, "application/json", new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

				onRefreshComplete();

				if (responseBody.length > 0) {
					String response = new String(responseBody);
					HealthDayLog.i(TAG, "==onSuccess====" + response);
					try {
						JSONObject jsonObject = new JSONObject(response);
						int status = jsonObject.getInt("status");
						if (status == 0) {
							JSONObject jsonObjectResult = jsonObject.getJSONObject("body");
							if (jsonObjectResult.has("list") && !jsonObjectResult.isNull("list")) {
								JSONArray arr = jsonObjectResult.getJSONArray("list");
								successSyncJournal(arr, listCount, down);
							}
						}
					} catch (Exception e1) {
						HealthDayLog.e(TAG, "========e1===" + e1.toString());
					}

				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
				HealthDayLog.i(TAG, "==onFailure====" + e.toString());

				onRefreshComplete();
			}
		});
	}

	/**
	 * Uses the same insertion rule as successSyncAlarmComment: a pull-down into a non-empty list
	 * prepends one item at a time, and any other case appends.
	 */
	public void successSyncJournal(JSONArray arr, int listCount, boolean down) {
		if (arr != null) {
			try {
				List<Journal> tmpJournalList = JSON.parseObject(arr.toString(),new TypeReference<List<Journal>>(){});
				for (int i = 0; i < tmpJournalList.size(); i++) {
					HealthDayLog.i(TAG, "successSyncJournal=" + tmpJournalList.get(i).toString());
					if (down) {
						if (listCount > 0) {
							journalList.add(0, tmpJournalList.get(i));
						} else {
							journalList.add(tmpJournalList.get(i));
						}
					} else {
						journalList.add(tmpJournalList.get(i));
					}
				}
			} catch (Exception e1) {
				HealthDayLog.e(TAG, "===successSyncJournal error===" + e1.toString());
			}

		}
		mJournalAdapter.notifyDataSetChanged();
	}

	/**
	 * Always reloads the whole derive list: the request does not use listCount or down, so pulling
	 * up and pulling down send the same one-year window.
	 */
	public synchronized void deriveSync(boolean down) {
		HealthDayLog.i(TAG, "deriveSync()");
		int listCount = deriveList.size();
		String jsonData;
		try {
			JSONObject jsonObjectBase = HealthDayApplication.getBaseJson(160);
			JSONObject jsonObject = new JSONObject();
			// Asks only for orders with status 1 or 5, the two states DeriveAdapter labels as
			// waiting to start (5) and in service (1).
			jsonObject.put("status", "1,5");
			Calendar cal = Calendar.getInstance();
			jsonObject.put("et", "");
			cal.add(Calendar.YEAR, -1); // 查询最近一年的数据
			long startDate = cal.getTimeInMillis();
			jsonObject.put("st", startDate / 1000L);
			jsonObject.put("et", "");
			jsonObject.put("c", 0);
			jsonObject.put("d", 0);
			jsonObject.put("e", 10);
			jsonObject.put("s", 0);
			jsonObjectBase.put("body", jsonObject);
			jsonData = jsonObjectBase.toString();
			HealthDayLog.i(TAG, "==deriveSync=jsonData=>" + jsonData);
		} catch (JSONException jsone) {
			HealthDayLog.e(TAG, jsone.toString());
			return;
		}

		StringEntity se = null;
		try {
			se = new StringEntity(jsonData);
		} catch (UnsupportedEncodingException e) {
			HealthDayLog.e(TAG, "==make StringEntity error==>" + e.toString());
			return;
		}

		HttpUtil.post(getActivity(), Util.URI_APP_SERVER, se, "application/json", new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				onRefreshComplete();
				// Cleared before checking the response, so a successful call with a non-zero
				// status or no list leaves the tab empty and sets the badge count to 0. A network
				// failure leaves the old rows in place.
				deriveList.clear();

				if (responseBody.length > 0) {
					String response = new String(responseBody);
					HealthDayLog.i(TAG, "==onSuccess====" + response);
					try {
						JSONObject jsonObject = new JSONObject(new String(responseBody));
						int status = jsonObject.getInt("status");
						if (status == 0) {
							JSONObject jsonObjectResult = jsonObject.getJSONObject("body");
							if (jsonObjectResult.has("list") && !jsonObjectResult.isNull("list")) {
								JSONArray arr = jsonObjectResult.getJSONArray("list");
								successSyncDerive(arr, listCount, down);
							}
						}
					} catch (JSONException e1) {
						HealthDayLog.e(TAG, "========e1===" + e1.toString());
					}
				}
				mDeriveAdapter.notifyDataSetChanged();
				// Publishes the new size to the shared static and redraws the badge. For example,
				// 2 parsed orders show "2", and none hide the badge.
				EnvoyHomeActivity.deriveNumber = deriveList.size();
				setDeriveNumber();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
				HealthDayLog.i(TAG, "==onFailure====" + e.toString());
				onRefreshComplete();
			}
		});
	}

	/**
	 * Reads each JSON object by key into a new DeriveOrder. Both username and fullname come from
	 * "ordername", and ds_name comes from "fullname". A missing key throws inside the loop.
	 */
	public void successSyncDerive(JSONArray arr, int listCount, boolean down) {
		int select_index = radioGroup.getCheckedRadioButtonId();
		if (arr != null) {
			try {
				for (int i = 0; i < arr.length(); i++) {
					JSONObject orderJson = arr.getJSONObject(i);
					DeriveOrder deriveOrder = new DeriveOrder();
					deriveOrder.order_sn = orderJson.getString("orderid");
					deriveOrder.username = orderJson.getString("ordername");
					deriveOrder.imei = orderJson.getString("imei");
					deriveOrder.startdate = orderJson.getLong("startdate");
					deriveOrder.enddate = orderJson.getLong("enddate");
					deriveOrder.status = orderJson.getInt("status");
					deriveOrder.savedate = orderJson.getLong("savedate");
					deriveOrder.ds_name = orderJson.getString("fullname");
					deriveOrder.fullname = orderJson.getString("ordername");
					deriveList.add(deriveOrder);
				}
			} catch (Exception e1) {
				HealthDayLog.e(TAG, "===successSyncTrainList error===" + e1.toString());
			}

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HealthDayLog.i(TAG, "onCreate ======>");
	}

	/**
	 * Reloads the checked tab each time the fragment resumes, for example after returning from
	 * JournalEditActivity.
	 */
	@Override
	public void onResume() {
		super.onResume();
		autoRefresh();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		int select_index = radioGroup.getCheckedRadioButtonId();
		if (select_index == R.id.radiobtn_tab_2) {
			Journal journal = journalList.get((int) id);
			Intent intent = new Intent();
			intent.setClass(getActivity(), JournalDetailsActivity.class);
			Bundle bundel = new Bundle();

			bundel.putSerializable("Journal", journal);
			intent.putExtras(bundel);
			getActivity().startActivity(intent);
		}
	}

	/**
	 * Reads the fragment's deriveList directly instead of holding its own list, so the
	 * clear-and-refill in deriveSync is what it shows.
	 */
	private class DeriveAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return deriveList.size();
		}

		@Override
		public Object getItem(int position) {

			return deriveList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View conertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Inflates a row and caches its views in a ViewHolder tag the first time; recycled
			// rows reuse the cached views.
			if (conertView == null) {
				conertView = View.inflate(getActivity(), R.layout.item_derive_order, null);
				holder = new ViewHolder();
				holder.order_number = (TextView) conertView.findViewById(R.id.order_number);
				holder.order_status = (TextView) conertView.findViewById(R.id.order_status);
				holder.order_img = (ImageView) conertView.findViewById(R.id.order_img);
				holder.mb_name = (TextView) conertView.findViewById(R.id.mb_name);
				holder.order_title = (TextView) conertView.findViewById(R.id.order_title);
				holder.order_datetime = (TextView) conertView.findViewById(R.id.order_datetime);
				holder.order_servicetime = (TextView) conertView.findViewById(R.id.order_servicetime);
				holder.order_cost = (TextView) conertView.findViewById(R.id.order_cost);
				holder.order_view = (TextView) conertView.findViewById(R.id.order_view);
				conertView.setTag(holder);
			} else {
				holder = (ViewHolder) conertView.getTag();
			}

			final DeriveOrder deriveOrder = deriveList.get(position);
			holder.order_number.setText(deriveOrder.order_sn);
			// Maps status 5 to "waiting to start", 1 to "in service, awaiting confirmation" and 3
			// to "service finished".
			if (deriveOrder.status == 5) {
				holder.order_status.setText("服务待开始");
			} else if (deriveOrder.status == 1) {
				holder.order_status.setText("正在服务，等待确认");
			} else if (deriveOrder.status == 3) {
				holder.order_status.setText("服务完成");
			}
			// Only orders waiting to start (status 5) show the "start service" action; other rows
			// hide it.
			if (deriveOrder.status == 5) {
				holder.order_view.setVisibility(View.VISIBLE);
				holder.order_view.setText("开始服务");
			} else {
				holder.order_view.setVisibility(View.GONE);
			}

			ImageUtil.getInstance().loadImage(getActivity(), deriveOrder.head, holder.order_img);
			holder.mb_name.setText(deriveOrder.fullname);
			holder.order_title.setText(deriveOrder.ds_name);
			// savedate, startdate and enddate are in seconds and are multiplied by 1000 for
			// formatting. The service time text fills the start and end into the
			// service_time_start_end format string.
			holder.order_datetime.setText(Util.formatDateTime(deriveOrder.savedate * 1000L, "yyyy-MM-dd HH:mm"));
			holder.order_servicetime.setText(String.format(
					getString(R.string.service_time_start_end),
					Util.formatDateTime(deriveOrder.startdate * 1000L, "yyyy-MM-dd HH:mm"),
					Util.formatDateTime(deriveOrder.enddate * 1000L, "yyyy-MM-dd HH:mm")));
			// Set on every bind, so a recycled row's button acts on the order now shown and not on
			// the one it showed before.
			holder.order_view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showFinishDialog(deriveOrder);
				}
			});

			return conertView;
		}

		class ViewHolder {
			TextView order_number;
			TextView order_status;
			ImageView order_img;
			TextView mb_name;
			TextView order_title;
			TextView order_datetime;
			TextView order_servicetime;
			TextView order_cost;
			TextView order_view;
		}
	}

	/**
	 * Draws journals with the alarm comment row layout, so the fields reuse that layout's view
	 * ids.
	 */
	class JournalAdapter extends BaseAdapter {
		int comPicWH = 30;
		String readCountStr, reCommentStr;
		List<Journal> journalList;
		int comPicMargin;

		/**
		 * Resolves the format strings and the thumbnail size and margin in pixels through the
		 * fragment's resources, so it must be built while the fragment is attached.
		 */
		public JournalAdapter(List<Journal> journalList) {
			this.journalList = journalList;
			readCountStr = getString(R.string.reading_count);
			reCommentStr = getString(R.string.re_comment_count);
			comPicWH = getResources().getDimensionPixelSize(R.dimen.comment_img_size);
			comPicMargin = getResources().getDimensionPixelSize(R.dimen.comment_img_margin);
		}

		@Override
		public int getCount() {
			return journalList.size();
		}

		@Override
		public Object getItem(int position) {
			return journalList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Rows are inflated once and then recycled, so every view found below must be fully
			// reset on each bind.
			if (convertView == null) {
				convertView = mFactory.inflate(R.layout.alarm_comment_listview_item, parent, false);
			}
			Journal journal = journalList.get(position);
			TextView nameTxt = (TextView) convertView.findViewById(R.id.alarm_type);
			TextView savedateTxt = (TextView) convertView.findViewById(R.id.alarm_warningdate);
			TextView contentTxt = (TextView) convertView.findViewById(R.id.alarm_comment);
			TextView readCountTxt = (TextView) convertView.findViewById(R.id.alarm_handle_datetime);
			TextView reCommentCountTxt = (TextView) convertView.findViewById(R.id.handle_way);
			ImageView headImg = (ImageView) convertView.findViewById(R.id.alarm_img);
			TextView fullnameTxt = (TextView) convertView.findViewById(R.id.alarm_name);
			LinearLayout comment_img_ll = (LinearLayout) convertView.findViewById(R.id.comment_img_ll);
			LinearLayout journal_comment_ll = (LinearLayout) convertView.findViewById(R.id.journal_comment_ll);
			contentTxt.setText(journal.getContent());
			// The view count is formatted with reading_count into the handle_way view, and the
			// comment count with re_comment_count into alarm_handle_datetime.
			reCommentCountTxt.setText(String.format(readCountStr, journal.getViewnum()));
			readCountTxt.setText(String.format(reCommentStr, journal.getCommentnum()));
			savedateTxt.setText(Util.formatDateTime(journal.getSavedate() * 1000L, "yyyy-MM-dd HH:mm"));
			// The author's head image and name come from the member map keyed by did; with no
			// entry a recycled row shows the default head and no name.
			MemberBean mb = EnvoyHomeActivity.bitMemberMap.get(journal.getDid());
			if (mb != null) {
				ImageUtil.getInstance().loadImage(getActivity(), mb.getHead(), headImg);
				fullnameTxt.setText(mb.getFullname());
			} else {
				headImg.setImageResource(R.drawable.default_man_img);
				fullnameTxt.setText("");
			}
			// Thumbnails are added dynamically, so the recycled row's old ones are removed first;
			// otherwise they would pile up.
			comment_img_ll.removeAllViews();
			String url = journal.getUrl();
			if (url != null && url.length() > 0) {
				// The URL field holds several addresses joined by "|". The regex uses a character
				// class because a bare "|" would mean alternation. For example, "a.jpg|b.jpg"
				// gives two square thumbnails, each with comment_img_margin on its right.
				String[] urlArray = url.split("[|]");
				for (int i = 0; i < urlArray.length; i++) {
					ImageView iv = new ImageView(getActivity());
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(comPicWH, comPicWH);
					params.rightMargin = comPicMargin;
					comment_img_ll.addView(iv, params);
					ImageUtil.getInstance().loadImage(getActivity(), urlArray[i], iv);
				}
			}
			// Cleared for the same reason as the thumbnails. Each comment then becomes a one-line
			// grey TextView reading "name: content".
			journal_comment_ll.removeAllViews();
			List<JournalComment> journalCommentList = journal.getList();
			if (journalCommentList != null) {
				for (int i = 0; i < journalCommentList.size(); i++) {
					TextView tvjc = new TextView(getActivity());
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					tvjc.setMaxLines(1);
					tvjc.setBackgroundColor(0xffececec);
					JournalComment jc = journalCommentList.get(i);
					tvjc.setText(jc.getName() + ": " + jc.getContent());
					journal_comment_ll.addView(tvjc, params);
				}
			}

			// The whole row opens JournalDetailsActivity with the journal as a Serializable extra
			// under "Journal", the same as onItemClick.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Journal journal = journalList.get(position);
					Intent intent = new Intent();
					intent.setClass(getActivity(), JournalDetailsActivity.class);
					Bundle bundel = new Bundle();

					bundel.putSerializable("Journal", journal);
					intent.putExtras(bundel);
					getActivity().startActivity(intent);
				}
			});

			return convertView;
		}

	}

	/**
	 * Holds the list reference passed in, which is the fragment's alarmCommentList, so the
	 * fragment's merges are what it shows.
	 */
	class AlarmCommentAdapter extends BaseAdapter {
		int comPicWH = 30;
		String[] handleMethodArray;
		List<AlarmComment> alarmCommentList;

		/**
		 * Loads the labels for handling methods, indexed by AlarmComment.getWay() in getView.
		 */
		public AlarmCommentAdapter(List<AlarmComment> alarmCommentList) {
			this.alarmCommentList = alarmCommentList;
			handleMethodArray = getResources().getStringArray(R.array.handle_method_array);
			comPicWH = getResources().getDimensionPixelSize(R.dimen.comment_img_size);
		}

		@Override
		public int getCount() {
			return alarmCommentList.size();
		}

		@Override
		public Object getItem(int position) {
			return alarmCommentList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mFactory.inflate(R.layout.alarm_comment_listview_item, parent, false);
			}
			final AlarmComment alarmComment = alarmCommentList.get(position);
			TextView typeTxt = (TextView) convertView.findViewById(R.id.alarm_type);
			TextView warningdateTxt = (TextView) convertView.findViewById(R.id.alarm_warningdate);
			TextView contentTxt = (TextView) convertView.findViewById(R.id.alarm_comment);
			TextView intervenedateTxt = (TextView) convertView.findViewById(R.id.alarm_handle_datetime);
			TextView handleWayTxt = (TextView) convertView.findViewById(R.id.handle_way);
			ImageView headImg = (ImageView) convertView.findViewById(R.id.alarm_img);
			TextView fullnameTxt = (TextView) convertView.findViewById(R.id.alarm_name);
			LinearLayout comment_img_ll = (LinearLayout) convertView.findViewById(R.id.comment_img_ll);
			// Maps the type strings HR_ALARM, BP_ALARM, BS_ALARM, SOS and POS_OUT to their labels.
			// Any other type keeps the text the row already had.
			if ("HR_ALARM".equals(alarmComment.getType())) {
				typeTxt.setText(R.string.hr_warnning);
			} else if ("BP_ALARM".equals(alarmComment.getType())) {
				typeTxt.setText(R.string.bp_warnning);
			} else if ("BS_ALARM".equals(alarmComment.getType())) {
				typeTxt.setText(R.string.bg_warnning);
			} else if ("SOS".equals(alarmComment.getType())) {
				typeTxt.setText(R.string.sos_title_dialog);
			} else if ("POS_OUT".equals(alarmComment.getType())) {
				typeTxt.setText(R.string.fence_out_of_bounds);
			}
			contentTxt.setText(alarmComment.getContent());
			// getWay() must be a valid index into handle_method_array, or this line throws.
			handleWayTxt.setText(handleMethodArray[alarmComment.getWay()]);
			warningdateTxt.setText(Util.formatDateTime(alarmComment.getWarningdate() * 1000L, "yyyy-MM-dd HH:mm"));
			intervenedateTxt.setText(Util.formatDateTime(alarmComment.getIntervenedate() * 1000L, "yyyy-MM-dd HH:mm"));
			// Looks up the member by did in the map shared with EnvoyHomeActivity; with no entry,
			// the head and name views are left as they were.
			MemberBean mb = EnvoyHomeActivity.bitMemberMap.get(alarmComment.getDid());
			if (mb != null) {
				ImageUtil.getInstance().loadImage(getActivity(), mb.getHead(), headImg);
				fullnameTxt.setText(mb.getFullname());
			}
			// At most one thumbnail is shown, built from the full URL string.
			comment_img_ll.removeAllViews();
			if (alarmComment.getUrl() != null && alarmComment.getUrl().length() > 0) {
				ImageView iv = new ImageView(getActivity());
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(comPicWH, comPicWH);
				comment_img_ll.addView(iv, params);
				ImageUtil.getInstance().loadImage(getActivity(), alarmComment.getUrl(), iv);
				// Opens ShowPhotoActivity through the tapped view's context, passing the URL as
				// both MSG_CONTENT and MSG_URL.
				iv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						 Intent intent=new Intent();
	             		 intent.putExtra("MSG_CONTENT",alarmComment.getUrl());
	             		 intent.putExtra("MSG_URL", alarmComment.getUrl());
	             		 intent.setClass(view.getContext(), ShowPhotoActivity.class);
	             		 view.getContext().startActivity(intent);
					}
				});
			}

			return convertView;
		}

	}

	/**
	 * Asks for confirmation before starting an order's service. Only the positive button sends the
	 * request; the negative one does nothing beyond closing the dialog.
	 */
	private void showFinishDialog(final DeriveOrder deriveOrder) {
		AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setTitle("确认开始服务").
				setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startService(deriveOrder.order_sn);
					}
				}).
				setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).
				show();
	}

	/**
	 * Posts the order id to the app server inside the base JSON built from 161.
	 */
	private void startService(String order_sn){
		HealthDayLog.i(TAG, "startService()");

		String jsonData;
		try {
			JSONObject jsonObjectBase = HealthDayApplication.getBaseJson(161);
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("orderid", order_sn);
			jsonObjectBase.put("body", jsonObject);
			jsonData = jsonObjectBase.toString();
			HealthDayLog.i(TAG, "==handleOrderRequest=jsonData=>" + jsonData);
		} catch (JSONException jsone) {
			HealthDayLog.e(TAG, "==make json data error==>" + jsone.toString());
			return;
		}

		StringEntity se = null;
		try {
			se = new StringEntity(jsonData);
		} catch (UnsupportedEncodingException e) {
			HealthDayLog.e(TAG, "==make StringEntity error==>" + e.toString());
			return;
		}

		HttpUtil.post(getActivity(), Util.URI_APP_SERVER, se, "application/json", new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				if (responseBody.length > 0) {
					String response = new String(responseBody);
					HealthDayLog.i(TAG, "==finishService==onSuccess====" + response);
					try {
						JSONObject jsonObject = new JSONObject(new String(responseBody));
						int status = jsonObject.getInt("status");
						// On status 0 it shows a success toast and reloads the checked tab, so the
						// started order's new state appears. A non-zero status shows nothing.
						if (status == 0) {
							showToast("开始服务成功");
							autoRefresh();
						}
					} catch (JSONException e1) {
						showToast("开始服务失败");
						HealthDayLog.e(TAG, "========e1===" + e1.toString());
					}

				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
				HealthDayLog.i(TAG, "==onFailure====" + e.toString());
				showToast("开始服务失败, 网络异常");
			}
		});
	}

	/**
	 * Sends a bare JSON object, without the base JSON wrapper, to its own fixed endpoint instead
	 * of Util.URI_APP_SERVER. The object has "account" from the stored user id and "order_sn".
	 */
	private void finishService(String order_sn) {
		HealthDayLog.i(TAG, "finishService()");
		String jsonData;
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("account", accountId);
			jsonObject.put("order_sn", order_sn);
			jsonData = jsonObject.toString();
			HealthDayLog.i(TAG, "==finishService=jsonData=>" + jsonData);
		} catch (JSONException jsone) {
			HealthDayLog.e(TAG, "==make json data error==>" + jsone.toString());
			return;
		}

		StringEntity se = null;
		try {
			se = new StringEntity(jsonData);
		} catch (UnsupportedEncodingException e) {
			HealthDayLog.e(TAG, "==make StringEntity error==>" + e.toString());
			return;
		}

		HttpUtil.post(getActivity(), "http://manage.example/apk/e1.4/evderivedserviceok.php", se, "application/json", new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				if (responseBody.length > 0) {
					String response = new String(responseBody);
					HealthDayLog.i(TAG, "==finishService==onSuccess====" + response);
					try {
						JSONObject jsonObject = new JSONObject(new String(responseBody));
						// The status is read as a string, so both "1" and a numeric 1 count as
						// success; anything else shows the failure toast.
						String status = jsonObject.getString("status");
						if("1".equals(status)){
							showToast("确认订单完成");
							autoRefresh();
						}else{
							showToast("确认失败");
						}
					} catch (JSONException e1) {
						showToast("确认失败");
						HealthDayLog.e(TAG, "========e1===" + e1.toString());
					}

				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
				HealthDayLog.i(TAG, "==onFailure====" + e.toString());
				showToast("确认失败, 网络异常");
			}
		});
	}

}
