/*
 * Builds the envoy's home screen. It loads every stored member into bitMemberMap, can ask the
 * service to refresh members, and shows ActionRecordFragment in home_content. The options menu
 * comes from home_menu, and each entry's index serves as its item id. Entries 0 to 3 open a screen
 * at once, 4 and 5 go through pick(), and the others first ask for a member in pickMember and then
 * go through openForMember, which hands 13 and up to showSettings. pick() posts a command, lists
 * body.list in a dialog and passes the chosen object to a Picked callback, which fills the shared
 * Intent and starts it.
 */
package com.fenvitix.guardenvoy;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.alibaba.fastjson.JSON;
import com.fenvitix.custom.view.ScrollNoticeView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.fenvitix.guardenvoy.bean.MemberBean;
import com.fenvitix.guardenvoy.fragment.ActionRecordFragment;
import com.fenvitix.guardenvoy.fragment.PeSettingsFragment;
import com.fenvitix.guardenvoy.fragment.SdSettingsFragment;
import com.fenvitix.guardenvoy.fragment.SdT9sSettingsFragment;
import com.fenvitix.guardenvoy.fragment.SedSettingsFragment;
import com.fenvitix.guardenvoy.fragment.SlSettingsFragment;
import com.fenvitix.guardenvoy.fragment.SosSettingsFragment;
import com.fenvitix.guardenvoy.fragment.TeSettingsFragment;
import com.fenvitix.guardenvoy.healthdb.HealthControl;
import com.fenvitix.guardenvoy.healthdb.HealthSettings;
import com.fenvitix.guardenvoy.location.MapShowActivity;
import com.fenvitix.guardenvoy.service.HealthDayService;
import com.fenvitix.guardenvoy.model.EnvoyOrder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The hub: the notices and the action records, and a menu that opens every other screen. Screens
 * about one wearer first ask which member; orders, alarms, records and reports are picked from
 * the server's lists.
 */
public class EnvoyHomeActivity extends BaseActivity {
	private static final String TAG = "EnvoyHomeActivity";
	/** Command codes of the lists picked from. */
	public static final int CMD_ORDERS = 40;
	public static final int CMD_ALARMS = 84;
	public static final int CMD_MEDICAL_RECORDS = 90;
	public static final int CMD_WEEKLY_REPORTS = 71;
	public static final int CMD_POSITION = 60;

	/** Derived orders waiting to start or in service, shown on the action records' third tab. */
	public static int deriveNumber = 0;
	/** The members the envoy serves, by device id. */
	public static Map<Integer, MemberBean> bitMemberMap = new HashMap<Integer, MemberBean>();

	/**
	 * Receives the list object the user tapped. Any exception it throws is caught and logged by
	 * pick's dialog listener.
	 */
	interface Picked {
		void onPicked(JSONObject item) throws Exception;
	}

	interface MemberPicked {
		void onPicked(MemberBean mb) throws Exception;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_layout);
		// Members are keyed by did, so a later row with the same did replaces an earlier one. The
		// static map is not cleared here, so entries from an earlier onCreate stay unless they are
		// overwritten.
		Cursor c = HealthControl.getInstance().getDataByURI(null, HealthSettings.Members.CONTENT_URI);
		while (c.moveToNext()) {
			MemberBean mb = new MemberBean(c);
			bitMemberMap.put(mb.getDid(), mb);
		}
		c.close();
		HealthDayService hds = HealthDayService.getInstance();
		// Runs only when the launching intent carries NET_SYNC as the string "true" and the
		// service instance exists.
		if ("true".equals(getIntent().getStringExtra("NET_SYNC")) && hds != null) {
			hds.updateMembers();
		}
		// On recreation the restored fragment is kept instead of being replaced by a fresh one.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().replace(R.id.home_content, new ActionRecordFragment()).commit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		((ScrollNoticeView) findViewById(R.id.scroll_notice)).startScroll();
	}

	@Override
	protected void onPause() {
		super.onPause();
		((ScrollNoticeView) findViewById(R.id.scroll_notice)).stopScroll();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		String[] items = getResources().getStringArray(R.array.home_menu);
		for (int i = 0; i < items.length; i++) {
			// The item id equals the array index, and both onOptionsItemSelected and openForMember
			// switch on it, so reordering home_menu changes which screen each entry opens.
			menu.add(Menu.NONE, i, i, items[i]);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// One Intent is shared by the switch and its callbacks. Cases that break are started at
		// the end; cases that return start it later from a callback.
		final Intent intent = new Intent();
		switch (item.getItemId()) {
		case 0:
			intent.setClass(this, InputApplyDetailsActivity.class).putExtra("STATUS", 1);
			break;
		case 1:
			intent.setClass(this, InputAccountDetailsActivity.class);
			break;
		case 2:
			intent.setClass(this, TrainListActivity.class);
			break;
		case 3:
			intent.setClass(this, EnvoyServiceListActivity.class);
			break;
		case 4:
			pick(CMD_ORDERS, new JSONObject(), "fullname", new Picked() {
				public void onPicked(JSONObject item) {
					intent.setClass(EnvoyHomeActivity.this, EarlyOrderDetails.class);
					// fastjson maps the raw JSON text of the picked order onto EnvoyOrder by field
					// name.
					intent.putExtra("ENVOY_ORDER", JSON.parseObject(item.toString(), EnvoyOrder.class));
					startActivity(intent);
				}
			});
			return true;
		case 5:
			pick(CMD_ALARMS, new JSONObject(), "content", new Picked() {
				public void onPicked(JSONObject item) throws Exception {
					intent.setClass(EnvoyHomeActivity.this, AlarmCommentActivity.class);
					// The server's warningdate is multiplied by 1000 as a long, so a value of 2
					// arrives as 2000.
					intent.putExtra("ALERTID", item.getLong("alertid")).putExtra("DEV_DID", item.getInt("did"))
							.putExtra("TYPE", item.getInt("type"))
							.putExtra("WARNNINGDATETIME", item.getLong("warningdate") * 1000L);
					startActivity(intent);
				}
			});
			return true;
		default:
			// Any id from 6 up needs a member, so the intent is started only after one is chosen
			// in the dialog.
			pickMember(item.getItemId(), intent);
			return true;
		}
		startActivity(intent);
		return true;
	}

	/** The menu entries from 6 on are about one member. */
	private void pickMember(final int entry, final Intent intent) {
		// The dialog's index refers back to this snapshot list, so the tapped name always maps to
		// the member it was built from. With no members the dialog has no items.
		final List<MemberBean> members = new ArrayList<MemberBean>(bitMemberMap.values());
		String[] names = new String[members.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = members.get(i).getName();
		}
		new AlertDialog.Builder(this).setItems(names, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					// Exceptions from building the body or from a case are logged, and no screen
					// opens.
					openForMember(entry, intent, members.get(which));
				} catch (Exception e) {
					HealthDayLog.e(TAG, "openForMember", e);
				}
			}
		}).show();
	}

	private void openForMember(int entry, final Intent intent, final MemberBean mb) throws Exception {
		final int did = mb.getDid();
		JSONObject body = new JSONObject().put("did", did);
		// DEV_DID is set before the switch, so the intents started from the Picked callbacks carry
		// it too.
		intent.putExtra("DEV_DID", did);
		switch (entry) {
		case 6:
			intent.setClass(this, BgListActivity.class);
			break;
		case 7:
			intent.setClass(this, DailyReportListActivity.class);
			break;
		case 8:
			pick(CMD_WEEKLY_REPORTS, body, "title", new Picked() {
				public void onPicked(JSONObject item) throws Exception {
					android.content.ContentValues values = new android.content.ContentValues();
					// The picked weekly report is stored under the member's imei and its datetime,
					// the same two values passed as DEVICEID and DATETIME.
					values.put("deviceid", mb.imei);
					values.put("datetime", item.getLong("datetime"));
					values.put("url", item.getString("url"));
					HealthControl.getInstance().insertData(HealthSettings.WeeklyReports.CONTENT_URI, values);
					intent.setClass(EnvoyHomeActivity.this, WeeklyReportActivity.class);
					intent.putExtra("DEVICEID", mb.imei).putExtra("DATETIME", item.getLong("datetime"));
					startActivity(intent);
				}
			});
			return;
		case 9:
			// SUBID carries the did as a string, here and in entry 10.
			intent.setClass(this, MedicalRecordActivity.class).putExtra("SUBID", String.valueOf(did));
			break;
		case 10:
			pick(CMD_MEDICAL_RECORDS, body, "remark", new Picked() {
				public void onPicked(JSONObject item) throws Exception {
					intent.setClass(EnvoyHomeActivity.this, MedicalRecordActivity.class);
					intent.putExtra("SUBID", String.valueOf(did)).putExtra("MEDICALRECORD_ID", item.getString("id"))
							.putExtra("MEDICALRECORD_PATH", item.getString("url"))
							.putExtra("MEDICALRECORD_DESC", item.getString("remark"));
					startActivity(intent);
				}
			});
			return;
		case 11:
			intent.setClass(this, FamilyCircleSlideActivity.class).putExtra("mDid", did)
					.putExtra("MEMBER_KICKNAME", mb.getName());
			break;
		case 12:
			pick(CMD_POSITION, body, "address", new Picked() {
				public void onPicked(JSONObject item) throws Exception {
					intent.setClass(EnvoyHomeActivity.this, MapShowActivity.class);
					intent.putExtra("POS_LAT", item.getDouble("lat")).putExtra("POS_LOC", item.getDouble("lng"))
							.putExtra("DEVICEID", mb.imei).putExtra("ADDRESS", item.getString("address"));
					startActivity(intent);
				}
			});
			return;
		default:
			// The entry is shifted down by 13, so entry 13 shows fragments[0] and entry 19 shows
			// fragments[6].
			showSettings(entry - 13, did);
			return;
		}
		startActivity(intent);
	}

	/** Entries 13 to 19: the watch settings, in the order of home_menu. */
	private void showSettings(int which, int did) {
		// Only the first settings row for the device is used. Without one a toast shows and
		// nothing opens.
		Cursor c = HealthControl.getInstance().queryWSettingsByDevId(did);
		WSettings ws = c.moveToFirst() ? new WSettings(c) : null;
		c.close();
		if (ws == null) {
			showToast(R.string.update_failed);
			return;
		}
		// All seven fragments share the same WSettings and are built on each call, though only one
		// is shown. The index which selects among them.
		Fragment[] fragments = { new PeSettingsFragment(ws), new SdSettingsFragment(ws), new SdT9sSettingsFragment(ws),
				new SedSettingsFragment(ws), new SlSettingsFragment(ws), new SosSettingsFragment(ws),
				new TeSettingsFragment(ws) };
		// The transaction goes on the back stack, so Back brings back what home_content showed
		// before.
		getFragmentManager().beginTransaction().replace(R.id.home_content, fragments[which]).addToBackStack(null)
				.commit();
	}

	/** Posts cmd and lets the user pick one of the body's "list", shown by labelKey. */
	private void pick(int cmd, JSONObject body, final String labelKey, final Picked picked) {
		try {
			// getBaseJson supplies cmd, uid, token and appid, and the caller's body is attached as
			// it is.
			JSONObject json = HealthDayApplication.getBaseJson(cmd);
			json.put("body", body);
			HttpUtil.post(this, Util.URI_APP_SERVER, new StringEntity(json.toString(), "UTF-8"), "application/json",
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
							try {
								// Expects {"body":{"list":[...]}}. A missing key throws and ends
								// in the parsing toast below.
								final JSONArray list = new JSONObject(new String(responseBody)).getJSONObject("body")
										.getJSONArray("list");
								String[] labels = new String[list.length()];
								for (int i = 0; i < labels.length; i++) {
									// optString gives an empty label to an item that lacks
									// labelKey instead of failing the whole list.
									labels[i] = list.getJSONObject(i).optString(labelKey);
								}
								new AlertDialog.Builder(EnvoyHomeActivity.this)
										.setItems(labels, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												try {
													// The captured list is the one the labels were built
													// from, so which picks the item whose label was
													// tapped.
													picked.onPicked(list.getJSONObject(which));
												} catch (Exception e) {
													HealthDayLog.e(TAG, "pick", e);
												}
											}
										}).show();
							} catch (Exception e) {
								showToast(getString(R.string.data_parsing_exception) + e);
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
							showToast(R.string.network_connect_error_txt);
						}
					});
		} catch (Exception e) {
			// Only JSON or entity errors before the post land here, and they are logged without a
			// toast.
			HealthDayLog.e(TAG, "pick", e);
		}
	}
}
