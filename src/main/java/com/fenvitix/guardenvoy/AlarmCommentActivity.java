/*
 * Lets a user record how an alarm was handled, reading the alert id, device id, alert type and
 * alarm time from the launching intent and closing at once if the id, device id or alarm time is
 * zero. The user sets a handling date and time in one shared Calendar, picks a handling method
 * from a spinner, types a comment and may attach one picture from the gallery or camera. The
 * picture is cropped and then uploaded, and the returned server path is kept in mTempUploadPath.
 * Committing builds a JSON request from all these fields and posts it, and MyHandler shows a
 * progress dialog only if the reply is slow.
 */
package com.fenvitix.guardenvoy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.fenvitix.guardenvoy.util.FileUtil;
import com.fenvitix.guardenvoy.util.ImageUtil;
import com.fenvitix.guardenvoy.util.NetworkHandleUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmCommentActivity extends BaseActivity implements View.OnClickListener,
		TimePickerDialog.OnTimeSetListener {
	/**
	 * Message codes handled by MyHandler; SHOW is posted with a delay and DIS also removes a
	 * still-pending SHOW, so quick replies never flash a dialog.
	 */
	public final static int SHOW_PROGRESS_DIALOG = 1;
	public final static int DIS_PROGRESS_DIALOG = 2;
	public static final int UPDATE_PROGRESS_DIALOG_MSG = 3;
	/**
	 * Holds the activity only weakly, so queued messages don't keep a destroyed screen alive;
	 * onDestroy empties its queue.
	 */
	public final MyHandler mHandler = new MyHandler(this);

	private ProgressBar uploadingPb;
	TextView mDateTxt, mTimeTxt;
	EditText mCommentEt;
	Spinner handle_method;
	/**
	 * Holds the chosen handling date and time; it starts at the current moment and each picker
	 * overwrites only its own fields.
	 */
	Calendar myCalendar;
	LinearLayout dateLinearLayout, timeLinearLayout;
	List<String> spnHandleMethodList;
	private long mAlertId;
	private int mDid;
	private int mAlertType;
	/**
	 * Alarm time in milliseconds from the intent; it is sent to the server divided by 1000.
	 */
	private long mWarnningDateTime = 0;
	ImageView mAddImageView;
	ImageView mImageView;
	RelativeLayout mUploadRL;
	/**
	 * Server path of the uploaded picture; an empty string means no picture is attached, which
	 * comitComment checks together with the comment text.
	 */
	String mTempUploadPath = "";
	private Bitmap bitmap;

	/**
	 * Request codes tell onActivityResult which step returned: gallery (2) and camera (1) both
	 * lead on to the crop step (3).
	 */
	private static final int PHOTO_REQUEST_GALLERY = 2;
	private static final int PHOTO_REQUEST_CAMERA = 1;
	private static final int PHOTO_REQUEST_CUT = 3;

	private File tempFile;
	/**
	 * MediaStore entry the camera writes into; it is deleted and reset to null once the crop, or a
	 * camera result that is not OK, comes back.
	 */
	private Uri tmpPicFileUri;
	private static final String TAG = "AlarmCommentActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = initActionbar(R.layout.custom_actionbar_layout);// 加载actionbar布局
		TextView mActionbarTitle = (TextView) view
				.findViewById(R.id.custom_actionbar_title);// 显示中间文本内容
		mActionbarTitle.setText(R.string.alarm_handle);
		ImageView btnBack = (ImageView) view
				.findViewById(R.id.custom_actionbar_back);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView mABTextMenu = (TextView) view
				.findViewById(R.id.custom_actionbar_menu_1);// 显示完成
		mABTextMenu.setText(R.string.commit);
		mABTextMenu.setVisibility(View.VISIBLE);
		mABTextMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				comitComment();
			}
		});

		setContentView(R.layout.alarm_comment_layout);

		dateLinearLayout = (LinearLayout) findViewById(R.id.handle_date_ll);
		dateLinearLayout.setOnClickListener(this);
		mDateTxt = (TextView) findViewById(R.id.handle_date);

		timeLinearLayout = (LinearLayout) findViewById(R.id.handle_time_ll);
		timeLinearLayout.setOnClickListener(this);
		mTimeTxt = (TextView) findViewById(R.id.handle_time);

		mCommentEt = (EditText) findViewById(R.id.comment_edit);
		handle_method = (Spinner) findViewById(R.id.handle_method);
		spnHandleMethodList = new ArrayList<String>();

		String[] handleMethodArray = getResources().getStringArray(
				R.array.handle_method_array);
		for (int i = 0; i < handleMethodArray.length; i++) {
			spnHandleMethodList.add(handleMethodArray[i]);
		}
		handle_method.setAdapter(new MySpinnerAdapter(this,
				spnHandleMethodList));

		// Missing extras default to 0, and the check below treats 0 as invalid, closing the screen
		// before the pickers and picture views are set up.
		mAlertId = getIntent().getLongExtra("ALERTID", 0);
		mDid = getIntent().getIntExtra("DEV_DID", 0);
		mAlertType = getIntent().getIntExtra("TYPE", 0);
		mWarnningDateTime = getIntent().getLongExtra("WARNNINGDATETIME", 0);

		if (mAlertId == 0 || mDid == 0 || mWarnningDateTime == 0) {
			this.finish();
			return;
		}

		// Both labels show the current moment until a picker changes the calendar.
		myCalendar = Calendar.getInstance();
		mDateTxt.setText(Util.formatDateTime(myCalendar, "yyyy-MM-dd"));
		mTimeTxt.setText(Util.formatTime(this, myCalendar));

		mAddImageView = (ImageView) findViewById(R.id.add_picture);
		mAddImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectDialog();
			}

		});

		mUploadRL = (RelativeLayout) findViewById(R.id.upload_rl);
		mImageView = (ImageView) findViewById(R.id.upload_img);
		mImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				deleteDialog();
			}

		});

		uploadingPb = (ProgressBar) findViewById(R.id.upload_progressbar);
	}

	/**
	 * Confirming only clears the stored path and hides the preview, so a later commit sends an
	 * empty url.
	 */
	private void deleteDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.action_delete));
		builder.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mTempUploadPath = "";
						mImageView.setImageBitmap(null);
						mUploadRL.setVisibility(View.GONE);
					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void selectDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(R.array.wearer_head_img_from,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Item 0 of the array opens the gallery; any other item opens the camera.
						if (which == 0) {
							gallery();
						} else {
							camera();
						}
					}
				});
		builder.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	public void gallery() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
	}

	public void camera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// With external storage mounted, a new MediaStore image entry named after the current time
		// is inserted and passed as EXTRA_OUTPUT, so the camera writes the full picture there and
		// the crop step reads it through tmpPicFileUri. Without storage, the camera starts with no
		// output target.
		if (hasSdcard()) {
			ContentValues contentValues = new ContentValues();
			contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, Util.LOCAL_MEDIA_PICTURE_RELATIVE_PATH);
			String fileName = new Date().getTime() + "_gc_capture.jpeg";
			contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
			contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			tmpPicFileUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, tmpPicFileUri);
		}

		setResult(Activity.RESULT_OK);
		startActivityForResult(intent, PHOTO_REQUEST_CAMERA);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A gallery pick goes straight to the crop screen with the picked URI; a null result, such
		// as backing out, does nothing.
		if (requestCode == PHOTO_REQUEST_GALLERY) {
			// 从相册返回的数据
			if (data != null) {
				Uri uri = data.getData();
				Intent intent = ImageUtil.cropProfilePic(uri);
				startActivityForResult(intent, PHOTO_REQUEST_CUT);
			}
		}else if (requestCode == PHOTO_REQUEST_CAMERA && resultCode == RESULT_OK) {
			// 从相机返回的数据
				if(hasSdcard()){
					// The crop reads the picture from the MediaStore entry the camera wrote into.
					Intent intent = ImageUtil.cropProfilePic(tmpPicFileUri);
					startActivityForResult(intent, PHOTO_REQUEST_CUT);
				}else{
					showToast(R.string.sdcard_not_exist_or_space_available);
				}
		}else if (requestCode == PHOTO_REQUEST_CUT || requestCode == PHOTO_REQUEST_CAMERA) {
			// 从剪切图片返回的数据
			try {
				// A cancelled camera or crop stops here; the finally block still deletes the temporary entry.
				if (resultCode != RESULT_OK) {
					return;
				}
				// On the one manufacturer named here, the cropped image is read back from
				// FileUtil's public temp URI; elsewhere the crop returns the bitmap in the "data"
				// extra. A camera request reaches this branch only with a result that is not OK,
				// so it has already returned above.
				if (android.os.Build.MANUFACTURER.equals("Xiaomi")) {
					bitmap = MediaStore.Images.Media
							.getBitmap(this.getContentResolver(), FileUtil.getLocalPublicTmpPicUri());
				} else {
					Bundle bundle = data.getExtras();
					if (bundle != null) {
						bitmap = (Bitmap) bundle.getParcelable("data");
					}
				}

				// A crop that yields no bitmap ends with a toast and nothing is uploaded.
				if (bitmap != null) {

					uploadingPb.setVisibility(View.VISIBLE);
					// The upload runs off the UI thread through executeAsync with the bitmap and
					// file-type code 6. On success the returned path is stored and the preview is
					// loaded from it; on error the path is cleared and the preview is hidden, so
					// no stale picture is sent.
					NetworkHandleUtil
							.executeAsync(
									new Callable<String>() {
										public String call() throws Exception {
											return FileUtil
													.uploadPicWithBitmapAndFileType(
															bitmap,
															6);
										}
									},
									new NetworkHandleUtil.NetworkCallback<String>() {
										@Override
										public void onComplete(
												String filePath) {
											mTempUploadPath = filePath;
											uploadingPb.setVisibility(View.INVISIBLE);
											mUploadRL.setVisibility(View.VISIBLE);
											showToast(R.string.upload_successfully);
											ImageUtil.getInstance().loadImage(
													AlarmCommentActivity.this,
													mTempUploadPath,
													mImageView);
										}

										@Override
										public void onError() {
											mTempUploadPath = "";
											uploadingPb.setVisibility(View.INVISIBLE);
											mUploadRL.setVisibility(View.GONE);
										}
									});
				} else {
					showToast(R.string.pic_cut_failed);
				}
			} catch (Exception e) {
				// Any failure while reading the bitmap or starting the upload hides the progress
				// bar and shows a generic message.
				uploadingPb.setVisibility(View.INVISIBLE);
				showToast("系统出现了点问题");
				HealthDayLog.e("","",e);
			} finally {
				// This runs after every crop or failed camera result, early returns included, so
				// each capture entry is removed from MediaStore; the bitmap already read stays in
				// memory for the upload.
				if (tmpPicFileUri != null) {
					getContentResolver().delete(tmpPicFileUri, null, null);
					tmpPicFileUri = null;
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasSdcard() {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// Drops a delayed SHOW so no dialog can appear after destruction, then closes any dialog
		// already shown.
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
			mHandler.releaseDialog();
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		// Each picker opens on the calendar's current values, and its callback writes back into
		// the same calendar.
		if (view.getId() == R.id.handle_time_ll) {
			new TimePickerDialog(this, this, myCalendar.get(Calendar.HOUR_OF_DAY),
					myCalendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(this)).show();
		} else if (view.getId() == R.id.handle_date_ll) {
			new DatePickerDialog(this, mDateSet, myCalendar.get(Calendar.YEAR),
					myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH)).show();
		}
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		// Only the hour and minute change; the date part stays as set.
		myCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		myCalendar.set(Calendar.MINUTE, minute);
		mTimeTxt.setText(Util.formatTime(this, myCalendar));
	}

	DatePickerDialog.OnDateSetListener mDateSet = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			myCalendar.set(Calendar.YEAR, year);
			myCalendar.set(Calendar.MONTH, monthOfYear);
			myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			mDateTxt.setText(Util.formatDateTime(myCalendar, "yyyy-MM-dd"));
		}
	};

	@Override
	public void showToast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Rejects a handling time later than now, then requires a picture path or some comment text;
	 * for example, picking tomorrow's date fails the first check even when a comment is present.
	 */
	public void comitComment() {
		if (myCalendar.getTimeInMillis() > new Date().getTime()) {
			showToast(R.string.handle_tip_time_set);
			return;
		}
		String comment = mCommentEt.getText().toString();
		if ((mTempUploadPath == null || mTempUploadPath.length() <= 0)
				&& (comment == null || comment.length() <= 0)) {
			showToast(R.string.handle_tip_comment_set);
			return;
		}

		String jsonData;
		try {
			// The fields go under "body" inside the base envelope. "way" is the spinner's
			// zero-based position, and both times are whole seconds, so 90,500 ms becomes 90.
			JSONObject jsonBase = HealthDayApplication
					.getBaseJson(206);
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("alertid", mAlertId);
			jsonObject.put("type", mAlertType);
			jsonObject.put("did", mDid);
			jsonObject.put("content", comment);
			jsonObject.put("way", handle_method.getSelectedItemPosition());
			jsonObject.put("url", mTempUploadPath);
			jsonObject.put("intervenedate",
					myCalendar.getTimeInMillis() / 1000);
			jsonObject.put("alerttime", mWarnningDateTime / 1000);
			jsonBase.put("body", jsonObject);
			jsonData = jsonBase.toString();
			HealthDayLog.i(TAG, "comitComment=jsonData=" + jsonData);

		} catch (JSONException e) {
			HealthDayLog.e(TAG, "comitComment=" + e.toString());
			return;
		}

		StringEntity se;
		try {
			se = new StringEntity(jsonData, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			HealthDayLog.e(TAG, "comitComment=" + e.toString());
			return;
		}
		// The dialog appears only if no reply arrives within 800 ms; both callbacks send DIS,
		// which cancels a pending SHOW.
		mHandler.sendEmptyMessageDelayed(SHOW_PROGRESS_DIALOG, 800);
		HttpUtil.post(this, Util.URI_APP_SERVER, se, "application/json",
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
										  byte[] responseBody) {
						HealthDayLog.i(TAG, "=comitComment=onSuccess====" + new String(responseBody));
						mHandler.sendEmptyMessage(AlarmCommentActivity.DIS_PROGRESS_DIALOG);
						try {
							// Status 0 closes the screen; any other status keeps it open for
							// another try; a body that is not JSON shows the exception text.
							JSONObject jRespone = new JSONObject(new String(responseBody));
							int status = jRespone.getInt("status");
							if (status == 0) {
								showToast(R.string.handle_success);
								AlarmCommentActivity.this.finish();
							} else {
								showToast(R.string.handle_fail);
							}
						} catch (JSONException e1) {
							HealthDayLog.e(TAG, "========e1===" + e1.toString());
							showToast(e1.toString());
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
										  byte[] responseBody, Throwable error) {
						HealthDayLog.i(TAG, "=comitComment=onFailure====");
						mHandler.sendEmptyMessage(AlarmCommentActivity.DIS_PROGRESS_DIALOG);
						showToast(R.string.network_connect_error_txt);
					}
				});

	}

	/**
	 * Static, with a weak reference, so messages are ignored once the activity is gone. One
	 * ProgressDialog is reused: SHOW creates it on first use, UPDATE also sets its text from the
	 * "MSG_CONTENT" bundle entry, and DIS dismisses it and clears the field so the next SHOW
	 * builds a new one.
	 */
	public static class MyHandler extends Handler {
		ProgressDialog dialog = null;
		private final WeakReference<Activity> mActivity;

		public MyHandler(Activity activity) {
			mActivity = new WeakReference<Activity>(activity);
		}

		/**
		 * Cancels and forgets the dialog; onDestroy calls it after clearing the queue.
		 */
		public void releaseDialog() {
			if (dialog != null) {
				dialog.cancel();
				dialog = null;
			}
		}

		@Override
		public void handleMessage(Message msg) {
			if (mActivity.get() != null) {
				switch (msg.what) {
					case  SHOW_PROGRESS_DIALOG:
						if (dialog == null) {
							dialog = new ProgressDialog(mActivity.get());
							dialog.setCancelable(true);
							dialog.setIndeterminate(false);
							dialog.setMessage("请稍后...");
						}
						dialog.show();
						break;
					case DIS_PROGRESS_DIALOG:
						removeMessages(SHOW_PROGRESS_DIALOG);
						if (dialog != null) {
							dialog.dismiss();
							dialog = null;
						}
						break;
					case UPDATE_PROGRESS_DIALOG_MSG:
						if (dialog == null) {
							String msgContent = msg.getData().getString("MSG_CONTENT");
							dialog = new ProgressDialog(mActivity.get());
							dialog.setCancelable(true);
							dialog.setIndeterminate(false);
							dialog.setMessage(msgContent);
						} else {
							String msgContent = msg.getData().getString("MSG_CONTENT");
							dialog.setMessage(msgContent);
						}
						dialog.show();
						break;
				}
			}
		}
	}

	/**
	 * Item ids are positions; getView inflates a fresh view on every call, ignoring convertView.
	 */
	public class MySpinnerAdapter extends BaseAdapter {
		Context mContext;
		List<String> mList;

		public MySpinnerAdapter(Context context, List<String> list) {
			super();
			mContext = context;
			mList = list;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView mTextView = (TextView) LayoutInflater.from(mContext)
					.inflate(R.layout.spinner_data_layout, null);
			mTextView.setText(mList.get(position));
			return mTextView;
		}
	}

}
