/*
 * Lists the stored daily reports of the member in mDid by date, refreshes the store from the app
 * server, and opens a tapped report. The adapter reads a cursor over the store with auto-requery,
 * so rows that sync() inserts once the response arrives can show up without a new adapter. The
 * cursor stays open until onDestroy closes it.
 */
package com.fenvitix.guardenvoy;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.fenvitix.guardenvoy.bean.DailyReport;
import com.fenvitix.guardenvoy.healthdb.HealthControl;
import com.fenvitix.guardenvoy.healthdb.HealthSettings;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The daily reports of the member at DEV_DID: fetched into the store and listed by day; a report
 * opens in DailyReportActivity.
 */
public class DailyReportListActivity extends BaseActivity {
	public static final int CMD_DAILY_REPORTS = 70;

	Cursor mCursor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView listView = new ListView(this);
		setContentView(listView);
		mCursor = HealthControl.getInstance().getDataByURI("did=" + mDid, HealthSettings.DailyReports.CONTENT_URI);
		listView.setAdapter(new SimpleCursorAdapter(this, R.layout.spinner_data_layout, mCursor,
				new String[] { "datetime" }, new int[] { android.R.id.text1 }, SimpleCursorAdapter.FLAG_AUTO_REQUERY) {
			@Override
			public void setViewText(android.widget.TextView v, String text) {
				// The datetime column holds epoch milliseconds as text, which is parsed and shown
				// through Util.formatDate as yyyy-MM-dd.
				v.setText(Util.formatDate(DailyReportListActivity.this, Long.parseLong(text)));
			}
		});
		listView.setOnItemClickListener((parent, view, position, id) -> {
			Intent intent = new Intent(this, DailyReportActivity.class);
			// The row id comes from the cursor's _id column, which sync() fills from the server's
			// id.
			intent.putExtra("daily_ID", id);
			startActivity(intent);
			finish();
		});
		sync();
	}

	private void sync() {
		try {
			JSONObject json = HealthDayApplication.getBaseJson(CMD_DAILY_REPORTS).put("body",
					new JSONObject().put("did", mDid));
			HttpUtil.post(this, Util.URI_APP_SERVER, new StringEntity(json.toString(), "UTF-8"), "application/json",
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
							try {
								JSONArray list = new JSONObject(new String(responseBody)).getJSONObject("body")
										.getJSONArray("list");
								for (int i = 0; i < list.length(); i++) {
									JSONObject r = list.getJSONObject(i);
									ContentValues values = new ContentValues();
									// The server's id becomes _id, so fetching the same report
									// again gives the same row key.
									values.put("_id", r.getLong("id"));
									values.put("did", mDid);
									values.put("datetime", r.getLong("datetime"));
									// Starts at 1, skipping COLUMNS[0]. Every other column is
									// copied under its own name, and a key missing from the
									// response is stored as null.
									for (int t = 1; t < DailyReport.COLUMNS.length; t++) {
										values.put(DailyReport.COLUMNS[t], r.optString(DailyReport.COLUMNS[t], null));
									}
									HealthControl.getInstance().insertData(HealthSettings.DailyReports.CONTENT_URI, values);
								}
							} catch (Exception e) {
								// A response without body.list, or an item without id or datetime,
								// stops the loop here; rows inserted before that point stay.
								showToast(getString(R.string.data_parsing_exception) + e);
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
							showToast(R.string.network_connect_error_txt);
						}
					});
		} catch (Exception e) {
			// Errors while building the request are only logged, and the list keeps showing what
			// is stored.
			HealthDayLog.e("DailyReportListActivity", "sync", e);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mCursor.close();
	}
}
