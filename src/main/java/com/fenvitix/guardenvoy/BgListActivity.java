/*
 * Lists blood glucose readings for the current device (rows whose did equals mDid) in a ListView
 * backed by a CursorAdapter, and lets the user label, delete or sync them. Tapping a row opens a
 * type picker whose choice is posted to a server and, only when the response contains "[1]",
 * written to the local row. A long press offers single-row deletion. The delete action opens a
 * dialog that removes either every row of the device or all rows up to the end of a date picked in
 * a second dialog. The picked date lives in mYear, mMonth and mDay, which start as today in
 * onCreate.
 */
package com.fenvitix.guardenvoy;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.fenvitix.guardenvoy.bean.DataBg;
import com.fenvitix.guardenvoy.healthdb.HealthControl;
import com.fenvitix.guardenvoy.healthdb.HealthSettings;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class BgListActivity extends BaseActivity {
	private static final String TAG = "BgListActivity";
	
	private int mYear;
	private int mMonth;
	private int mDay;
	
	/**
	 * Ids for the managed dialog cycle of showDialog, onCreateDialog and onPrepareDialog.
	 */
	static final int DELETE_DIALOG_ID     = 0;
	static final int DATE_DIALOG_ID = 2;
	
	ListView listView;

	/**
	 * Choice in the delete dialog: 0 removes all rows of the device, 1 removes rows up to the
	 * picked date; it is reset to -1 each time that dialog is prepared.
	 */
	int userSelectId = 0;
	
	/**
	 * Choice in the type dialog, reset to -1 each time it opens; the type sent is this value plus
	 * one.
	 */
	int typeSelectId = -1;
	
	int viewTypeSelectId = 0;
	
	private LayoutInflater mFactory;
	
	private Cursor mCursor;
	
	/**
	 * Kept so onDestroy can cancel a type update that is still in flight.
	 */
	RequestHandle mRequestHandle = null;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.listview_menu, menu);
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Sync and delete break rather than return, so those items still fall through to the
        // superclass handler.
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            return true;
        case R.id.action_sync:
            showSyncSelectDialog(this, 3);
        	break;
        case R.id.action_delete:
            showDialog(DELETE_DIALOG_ID);
            break;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		boolean ret = false;
		if (item.getItemId() == R.id.list_item_delete) {
			// The adapter item is the cursor moved to the long-pressed row; its first column is
			// passed as the id to delete.
			Cursor cur = (Cursor)listView.getAdapter().getItem(info.position);
			HealthControl.getInstance().deleteBloodGlucoseById(cur.getInt(0));
			ret = true;
		} else {
			ret = super.onContextItemSelected(item);
		}
		return ret;
	}
	
	// 当上下文菜单创建的时候，在onCreateContextMenu()回调函数中添加MenuItem.
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		getMenuInflater().inflate(R.menu.context_menu, menu);
		// A custom header with the glucose icon and label replaces the plain context menu title.
		View view = mFactory.inflate(R.layout.img_txt_item_menu_header, null);
		ImageView imageView = (ImageView) view.findViewById(R.id.header_icon);
		imageView.setImageResource(R.drawable.icon_main_bloodg); 
		TextView textView = (TextView) view.findViewById(R.id.header_time);
		if (textView != null) {
			textView.setText(R.string.health_bloodg_item_txt);
		}
		menu.setHeaderView(view);
	}
	
	private Dialog CreateDelSelectDialog() {
		String[] deleteArray = getResources().getStringArray(R.array.data_delete_item_menu);
		return new AlertDialog.Builder(this)
            .setIcon(R.drawable.icon_main_bloodg).setTitle(R.string.action_delete)
            .setSingleChoiceItems(deleteArray, -1,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	userSelectId = whichButton;
                    	// Picking the second option opens the date picker at once; the date it
                    	// sets is read only when OK is pressed in this dialog.
                    	if (whichButton == 1) {
                    		showDialog(DATE_DIALOG_ID);
                    	}
                    }
                })
            .setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	if (userSelectId == 0) {
                    		HealthControl.getInstance().deleteData(
                    				HealthSettings.BloodGlucose.CONTENT_URI, "_id>0 and did=" + mDid);
                    	} else if (userSelectId == 1) {
                    		// endT is the last millisecond of the picked day: for a start at
                    		// midnight S, endT = S + 86,399,999, so every row of the device timed
                    		// on or before that day is removed.
                    		long startT = Util.getDate(mYear, mMonth, mDay).getTime() ;
                    		long endT = startT + 86400000 - 1;
                    		HealthControl.getInstance().deleteData(
                    				HealthSettings.BloodGlucose.CONTENT_URI, "datetime<" + 
                    						endT  + " and did=" + mDid);
                    	}
                    }
                })
            .setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	
                    }
                })
            .create();		
	}
	
	private DatePickerDialog.OnDateSetListener mDateSetListener =
		new DatePickerDialog.OnDateSetListener() {
	
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
		}
	};

	/**
	 * 选择本全应用的血糖时间段 
	 * 1 空腹血糖，2 餐后血糖，3 餐后两小时血糖
	 */
	private void showTypeSelectDialog(final long id, final long sid) {
	    // Reset so that a choice from an earlier dialog does not carry into this one.
	    typeSelectId = -1;
		String[] typeArray = {getString(R.string.fasting_blood_glucose), 
				getString(R.string.postprandial_blood_sugar),
				getString(R.string.glucose_2_hours)};
            new AlertDialog.Builder(BgListActivity.this).setIcon(R.drawable.icon_main_bloodg).setTitle(
            		R.string.blood_glucose_type_recognition)
            .setSingleChoiceItems(typeArray, -1,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	typeSelectId = whichButton;
                    }
                })
            .setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	// Choices 0, 1 and 2 map to types 1, 2 and 3; with no choice typeSelectId
                    	// stays -1 and 0 is sent, the value bindView shows as unconfirmed.
                    	updateBgType(id, String.valueOf(sid), typeSelectId + 1);
                    }
                })
            .setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	
                    }
                })
            .create().show();	
	}
	
	protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        
        switch (id) {
	        case DELETE_DIALOG_ID:
	        	dialog = CreateDelSelectDialog();
	        	break;
	        case DATE_DIALOG_ID:
	        	dialog = new DatePickerDialog(this,
	        			mDateSetListener, mYear, mMonth, mDay);
	        	break;
        	default:
        		break;
        }
        return dialog;
    }
	
	protected void onPrepareDialog(int id, Dialog dialog) {
		
        switch(id) {
	        case DELETE_DIALOG_ID:
		    	// Cleared before each showing of the reused dialog, so pressing OK without picking
		    	// an option matches neither branch and deletes nothing.
		    	userSelectId = -1;
		    	break;
	        case DATE_DIALOG_ID:
	        	((DatePickerDialog) dialog).updateDate(mYear, mMonth, mDay);
	    	break;
		    default:
		    break;
        }  
    }
	
	/**
	 * Binds each glucose row to the shared list item layout, showing its time, the value formatted
	 * into the unit string, and a label for its type.
	 */
	class TaskCursorAdapter extends CursorAdapter {
		String mDataItem;
		public TaskCursorAdapter(Context context, Cursor c) {
			super(context, c);
			mDataItem = context.getResources().getString(R.string.health_blood_glucose_uint_txt);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			DataBg bloodg = new DataBg(cursor);
			ImageView imageView = (ImageView) view.findViewById(R.id.health_data_item_img);
			imageView.setImageResource(R.drawable.icon_main_bloodg);
			TextView dataTimeView = (TextView) view.findViewById(R.id.health_data_item_date);
			TextView dataView = (TextView) view.findViewById(R.id.health_data_item_data);
			TextView tipView = (TextView) view.findViewById(R.id.health_data_item_tip);
			String dataTime = Util.formatDateTime(context, bloodg.datetime, "  ");
			dataTimeView.setText(dataTime);
			dataView.setText(String.format(mDataItem, bloodg.gluvalue));
			// Type 0 means no type has been confirmed yet; 1 to 3 are the labels offered by
			// showTypeSelectDialog.
			if (bloodg.type == 0) {
				tipView.setText(R.string.help_tip_view_unconfirmed);
			}else if (bloodg.type == 1) {
				tipView.setText(R.string.fasting_blood_glucose);
			}else if (bloodg.type == 2) {
				tipView.setText(R.string.postprandial_blood_sugar);
			}else if (bloodg.type == 3) {
				tipView.setText(R.string.glucose_2_hours);
			}
		}
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return mFactory.inflate(R.layout.data_listview_item_layout,parent,false);
		}
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getActionBar() != null) {	
			getActionBar().setDisplayHomeAsUpEnabled(true);
			// When the platform exposes its action bar up icon by id, that icon is swapped for the
			// app's back icon and the home logo is hidden.
			int upid = Resources.getSystem().getIdentifier("up", "id", "android");
			if (upid != 0) {
				ImageView up = (ImageView) findViewById(upid);
				up.setImageResource(R.drawable.icon_btn_back);
				getActionBar().setDisplayShowHomeEnabled(false);
			}
			getActionBar().setBackgroundDrawable(new ColorDrawable(0xFFFF9500));
		}
		mFactory = LayoutInflater.from(this);
		setContentView(R.layout.healthday_list_layout);
		// The cursor stays open for as long as the adapter uses it and is closed in onDestroy.
		mCursor = HealthControl.getInstance().getDataByURI("did=" + mDid,HealthSettings.BloodGlucose.CONTENT_URI);
		listView = (ListView)findViewById(R.id.health_listview);
		listView.setVerticalScrollBarEnabled(true);
		listView.setOnCreateContextMenuListener(this);
		
		listView.setAdapter(new TaskCursorAdapter(this, mCursor));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The id argument is the adapter row id, later used for the local update, while
				// sid is read from the "id" column and sent to the server.
				Cursor cur = (Cursor)listView.getAdapter().getItem(position);
				long sid = cur.getLong(cur.getColumnIndex("id"));
				HealthDayLog.e(TAG, "=sid==" + sid);
				showTypeSelectDialog(id, sid);
			}
		});
		registerForContextMenu(listView);
		// The delete-by-date picker starts at today's date.
		final Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mCursor != null) {
			mCursor.close();
		}
		if (mRequestHandle != null) {
            mRequestHandle.cancel(true);
        }
	}

	/**
	 * Sends the chosen glucose type to the server and stores it locally on success.
	 */
	private void updateBgType(final long id, String uid, final int type) {
		// Builds the body {"id": sid, "remark": type as text}; if building or encoding fails, the
		// method returns without sending a request.
		String jsonData;
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("id", uid);
			jsonObject.put("remark", String.valueOf(type));
			jsonData = jsonObject.toString();
		} catch (JSONException e) {
			HealthDayLog.e(TAG, "=updateBgType==" + e.toString());
			return;
		}
		HealthDayLog.i(TAG, "=updateBgType=jsonData=" + jsonData);
		StringEntity se;
		try {
			se = new StringEntity(jsonData, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}
		// The handle is stored in mRequestHandle so that onDestroy can cancel the request if the
		// activity goes away first.
		mRequestHandle = HttpUtil.post(this, "http://manage.vendor.example/apk/v1.4/modibloodsugar.php", se,
				"application/json", new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// An empty body shows no message; a non-empty body counts as success only if it
				// contains "[1]", and only then is the local row updated to the new type.
				if (responseBody.length > 0) {
					String response = new String(responseBody);
					HealthDayLog.i(TAG, "=requestHr=onSuccess====" + response);
					if (response.contains("[1]")) {
						showToast(R.string.modify_success);
						HealthControl.getInstance().updateBloodGTypeById(id, type);
					} else {
						showToast(R.string.modify_fail);
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				HealthDayLog.i(TAG, "=requestHr=onFailure====");
				// A failed request only shows a network error; the local row keeps its old type.
				showToast(R.string.network_connect_error_txt);
			}
		});
	}

}
