/*
 * Common base for the app's screens: each one registers with HealthDayApplication on create,
 * unregisters on destroy, and reads the device id from the "DEV_DID" extra into mDid. It supplies
 * a custom action bar, toasts, one progress dialog in mDialog, a popup that is built once and
 * filled through PopuListener, typed view lookups, and a dialog that queues sync requests with
 * HealthDayService.
 */
package com.fenvitix.guardenvoy;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.fenvitix.guardenvoy.service.HealthDayService;
import com.testin.agent.Bugout;

public class BaseActivity extends Activity {

	protected String waitStr;
	protected ProgressDialog mDialog;

	protected View mPopContentView;
	protected PopupWindow mPopupWindow;
	protected Context mContext;
	/**
	 * Device id from the intent, 0 when missing; a subclass that declares its own mDid hides this
	 * field.
	 */
	public int mDid = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		HealthDayApplication.getInstance().addActivity(this);
		Bugout.init(this, "YOUR_BUGOUT_APP_KEY", "envoy");
		mDid = getIntent().getIntExtra("DEV_DID", 0);
	}

	/**
	 * 显示单根级同步行为选择框
	 */
	public void showSyncSelectDialog(Context mContext,final int action) {
		// The chosen index (0, 1 or 2, in the order new, month, all) goes to HealthDayService with
		// mDid and the action; if no service instance exists, the choice is dropped.
		CharSequence[] syncMethod = new CharSequence[] {
				mContext.getString(R.string.sync_new_data),
				mContext.getString(R.string.sync_history_month_data),
				mContext.getString(R.string.sync_history_all_data)};
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setItems(syncMethod, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				HealthDayService hds = HealthDayService.getInstance();
				if (hds != null) {
					hds.addActionRequest(mDid,action,
							which, false);
				}
			}

		});
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});
		dialog.show();
	}

	/**
	 * Sets the inflated layout as the action bar's full-size custom view, hides the home area, and
	 * returns the view so callers can find its children; the window must have an action bar.
	 */
	protected View initActionbar(@LayoutRes int layoutResID) {
		ActionBar mActionBar = getActionBar();
		LayoutInflater inflater = getLayoutInflater();
		View mCustomView = inflater.inflate(layoutResID, null);
		mActionBar.setCustomView(mCustomView);
		ActionBar.LayoutParams layout = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
		mActionBar.setCustomView(mCustomView, layout);
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		mActionBar.setDisplayShowCustomEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(false);
		return mCustomView;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels an open progress dialog so it doesn't outlive the window, then removes this
		// screen from the application's list.
		if (mDialog != null) {
			mDialog.cancel();
			mDialog = null;
		}
		HealthDayApplication.getInstance().finishActivity(this);
	}

	/**
	 * 显示短暂的Toast
	 */
	public void showToast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	public void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}


	protected void showPopupWindow(@LayoutRes int resource,View target,PopuListener listener) {
		// The popup is built and initPopuData called only on the first call; later calls reuse it
		// and ignore the resource and listener arguments.
		if (mPopupWindow == null) {
			mPopContentView = LayoutInflater.from(this).inflate(resource, null);
			mPopupWindow = new PopupWindow(mPopContentView,
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT);
			listener.initPopuData();
		}
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());// 这行代码是为了弹出菜单外围能意外点击
		mPopupWindow.showAsDropDown(target);
	}

	/**
	 * 显示等待progressDialog
	 */
	protected void showProgressDialog() {
		showProgressDialog(getString(R.string.wait_for_moment));
	}


	protected void showProgressDialog(String msg) {
		// Cancels the previous dialog first so only one shows; mDialog then holds the newest.
		dismissDialog();
		mDialog = new ProgressDialog(this);
		mDialog.setCancelable(true);
		mDialog.setIndeterminate(false);
		mDialog.setMessage(msg);
		mDialog.show();
	}

	/**
	 * 取消progressDialog
	 */
	protected void dismissDialog() {
		// Cancels but keeps the reference, so mDialog stays non-null after this.
		if (mDialog != null) {
			mDialog.cancel();
		}
	}

	/**
	 * Casts to whatever type the caller assigns to; a wrong type fails with ClassCastException at
	 * that assignment.
	 */
	protected <T extends View> T f(int id) {
		return (T) findViewById(id);
	}

	protected <T extends View> T f(int id,View view) {
		return (T) view.findViewById(id);
	}

	/**
	 * Searches the popup content, which exists only after showPopupWindow has run once.
	 */
	protected <T extends View> T pf(int id) {
		return (T) mPopContentView.findViewById(id);
	}

	protected interface PopuListener {
		void initPopuData();
	}

}
