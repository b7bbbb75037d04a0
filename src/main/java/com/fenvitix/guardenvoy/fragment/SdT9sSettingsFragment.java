/*
 * Shows four speed-dial contacts, each with a head image, nickname and number, filled from a
 * WSettings object. The edit fields are disabled and the delete and save controls hidden when the
 * view is built, so the rows display settings as created here. Each delete handler resets only its
 * own row's view state and stored head path. An image chain goes from a gallery or camera choice,
 * through a crop activity, to a background upload. The uploaded path is then loaded into whichever
 * head view was last clicked. A temporary media entry created for the camera is deleted once the
 * crop or camera result is handled.
 */
package com.fenvitix.guardenvoy.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.fenvitix.guardenvoy.HealthDayLog;
import com.fenvitix.guardenvoy.R;
import com.fenvitix.guardenvoy.Util;
import com.fenvitix.guardenvoy.WSettings;
import com.fenvitix.guardenvoy.util.FileUtil;
import com.fenvitix.guardenvoy.util.ImageUtil;
import com.fenvitix.guardenvoy.util.NetworkHandleUtil;

import java.io.File;
import java.util.Date;
import java.util.concurrent.Callable;

public class SdT9sSettingsFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * The three request codes let onActivityResult tell apart a gallery pick, a camera capture and
	 * a crop result.
	 */
	private static final int PHOTO_REQUEST_CAMERA = 1;
	private static final int PHOTO_REQUEST_GALLERY = 2;
	private static final int PHOTO_REQUEST_CUT = 3;
	private static final String TAG = "DataFragment";

	WSettings mWSettings = null;
	private ImageView iv_head1;
	private ImageView iv_head2;
	private ImageView iv_head3;
	private ImageView iv_head4;

	private EditText et_name1;
	private EditText et_name2;
	private EditText et_name3;
	private EditText et_name4;
	private EditText et_phone1;
	private EditText et_phone2;
	private EditText et_phone3;
	private EditText et_phone4;

	private View iv_del_1;
	private View iv_del_2;
	private View iv_del_3;
	private View iv_del_4;

	/**
	 * Relative server paths taken from the settings and appended to the fixed host when images are
	 * loaded. A delete sets them to null.
	 */
	private String headUrl1;
	private String headUrl2;
	private String headUrl3;
	private String headUrl4;

	private Button btn_save;

	public SdT9sSettingsFragment() {
		super();
	}

	@SuppressLint("ValidFragment")
	public SdT9sSettingsFragment(WSettings mWSettings) {
		super();
		this.mWSettings = mWSettings;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_speed_dial_t9s, container, false);
		iv_head1 = view.findViewById(R.id.iv_head1);
		iv_head2 = view.findViewById(R.id.iv_head2);
		iv_head3 = view.findViewById(R.id.iv_head3);
		iv_head4 = view.findViewById(R.id.iv_head4);

		et_name1 = view.findViewById(R.id.et_name1);
		et_name2 = view.findViewById(R.id.et_name2);
		et_name3 = view.findViewById(R.id.et_name3);
		et_name4 = view.findViewById(R.id.et_name4);

		et_phone1 = view.findViewById(R.id.et_phone1);
		et_phone2 = view.findViewById(R.id.et_phone2);
		et_phone3 = view.findViewById(R.id.et_phone3);
		et_phone4 = view.findViewById(R.id.et_phone4);

		iv_del_1 = view.findViewById(R.id.iv_del_1);
		iv_del_2 = view.findViewById(R.id.iv_del_2);
		iv_del_3 = view.findViewById(R.id.iv_del_3);
		iv_del_4 = view.findViewById(R.id.iv_del_4);

		iv_del_1.setOnClickListener(this);
		iv_del_2.setOnClickListener(this);
		iv_del_3.setOnClickListener(this);
		iv_del_4.setOnClickListener(this);

		btn_save = view.findViewById(R.id.btn_save);

		// Both the names and the numbers are read-only, and the delete and save controls start
		// hidden.
		et_name1.setEnabled(false);
		et_name2.setEnabled(false);
		et_name3.setEnabled(false);
		et_name4.setEnabled(false);

		et_phone1.setEnabled(false);
		et_phone2.setEnabled(false);
		et_phone3.setEnabled(false);
		et_phone4.setEnabled(false);

		iv_del_1.setVisibility(View.GONE);
		iv_del_2.setVisibility(View.GONE);
		iv_del_3.setVisibility(View.GONE);
		iv_del_4.setVisibility(View.GONE);

		btn_save.setVisibility(View.GONE);
		mHandler = new MyHandler(this.getActivity());
		return view;
	}

	/**
	 * A delete resets one row to the default image, a null head path and empty name and number
	 * texts. mWSettings is left unchanged, so the next updateSdSummary restores the row.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_del_1:
			iv_head1.setImageResource(R.drawable.default_man_img);
			headUrl1 = null;
			et_name1.setText("");
			et_phone1.setText("");
			break;
		case R.id.iv_del_2:
			iv_head2.setImageResource(R.drawable.default_man_img);
			headUrl2 = null;
			et_name2.setText("");
			et_phone2.setText("");
			break;
		case R.id.iv_del_3:
			iv_head3.setImageResource(R.drawable.default_man_img);
			headUrl3 = null;
			et_name3.setText("");
			et_phone3.setText("");
			break;
		case R.id.iv_del_4:
			iv_head4.setImageResource(R.drawable.default_man_img);
			headUrl4 = null;
			et_name4.setText("");
			et_phone4.setText("");
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HealthDayLog.i(TAG, "onCreate ======>");
	}

	/**
	 * The first fill happens once the host activity exists, and onResume refreshes it again
	 * afterwards.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		updateSdSummary();

	}

	@Override
	public void onDestroy() {
		HealthDayLog.d(TAG, "-->onDestroy");
		super.onDestroy();
	}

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
	 * Returns early when the fragment is detached, because updateWSetting can be called at any
	 * time. A null or empty head path leaves that image view as it was. For example, head1
	 * "img/a.jpg" loads the host followed by "img/a.jpg" into iv_head1.
	 */
	private void updateSdSummary() {
		if (!isAdded()) {
			return;
		}
		String num1 = mWSettings.getSdNum1();
		String num2 = mWSettings.getSdNum2();
		String num3 = mWSettings.getSdNum3();
		String num4 = mWSettings.getSdNum4();
		et_phone1.setText(num1);
		et_phone2.setText(num2);
		et_phone3.setText(num3);
		et_phone4.setText(num4);
		et_name1.setText(mWSettings.getNickname1());
		et_name2.setText(mWSettings.getNickname2());
		et_name3.setText(mWSettings.getNickname3());
		et_name4.setText(mWSettings.getNickname4());
		headUrl1 = mWSettings.getHead1();
		headUrl2 = mWSettings.getHead2();
		headUrl3 = mWSettings.getHead3();
		headUrl4 = mWSettings.getHead4();
		if (headUrl1 != null && !"".equals(headUrl1)) {
			Picasso.get().load("http://manage.watchservice.example/" + headUrl1).into(iv_head1);
		}
		if (headUrl2 != null && !"".equals(headUrl2)) {
			Picasso.get().load("http://manage.watchservice.example/" + headUrl2).into(iv_head2);
		}
		if (headUrl3 != null && !"".equals(headUrl3)) {
			Picasso.get().load("http://manage.watchservice.example/" + headUrl3).into(iv_head3);
		}
		if (headUrl4 != null && !"".equals(headUrl4)) {
			Picasso.get().load("http://manage.watchservice.example/" + headUrl4).into(iv_head4);
		}
	}

	/**
	 * Records the clicked view in currentHead so a later upload result lands in that image. List
	 * item 0 opens the gallery, and any other item opens the camera.
	 */
	private class HeadImageClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			currentHead = (ImageView) v;
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.set_head_image_txt);
			builder.setItems(R.array.wearer_head_img_from, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						gallery();
					} else {
						camera();
					}
				}
			});
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			builder.create().show();
		}
	}

	private String phone_file_name = "";
	private File tempFile;
	private Uri tmpPicFileUri;

	public void gallery() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
	}

	/**
	 * When external storage is mounted, a timestamp-named JPEG entry is inserted into MediaStore.
	 * It is passed to the camera as EXTRA_OUTPUT with write permission and kept in tmpPicFileUri
	 * for the crop step and later deletion. Without storage, the camera gets no output URI.
	 */
	public void camera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (hasSdcard()) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, Util.LOCAL_MEDIA_PICTURE_RELATIVE_PATH);
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, new Date().getTime() + "_gc_capture.jpeg");
			values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
			tmpPicFileUri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					values);
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, tmpPicFileUri);
		}
		getActivity().setResult(Activity.RESULT_OK);
		startActivityForResult(intent, PHOTO_REQUEST_CAMERA);
	}

	/**
	 * Written on the main thread and read by the background upload task, so it holds the most
	 * recently cropped image.
	 */
	private Bitmap bitmap;
	private ImageView currentHead;

	/**
	 * 截取图片后回调函数
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A gallery result is cropped whenever data is present, whatever the result code. A camera
		// result with RESULT_OK is cropped from tmpPicFileUri. A camera result that is not OK
		// falls through to the last branch, returns, and has its temporary entry deleted.
		if (requestCode == PHOTO_REQUEST_GALLERY) {
			if (data != null) {
				Uri uri = data.getData();
				startActivityForResult(ImageUtil.cropProfilePic(uri), PHOTO_REQUEST_CUT);
			}
		} else if (requestCode == PHOTO_REQUEST_CAMERA && resultCode == Activity.RESULT_OK) {
			if (hasSdcard()) {
				startActivityForResult(ImageUtil.cropProfilePic(tmpPicFileUri), PHOTO_REQUEST_CUT);
			} else {
				showToast(R.string.sdcard_not_exist_or_space_available);
			}

		} else if (requestCode == PHOTO_REQUEST_CUT || requestCode == PHOTO_REQUEST_CAMERA) {
			try {
				// A cancelled camera or crop stops here; the finally block still deletes the temporary entry.
				if (resultCode != Activity.RESULT_OK) {
					return;
				}
				// On this one manufacturer's devices the bitmap is read from a fixed temporary
				// public URI. Everywhere else it comes from the crop result's "data" extra.
				if (Build.MANUFACTURER.equals("Xiaomi")) {
					bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(),
							FileUtil.getLocalPublicTmpPicUri());
				} else {

					Bundle bundle = data.getExtras();
					if (bundle != null) {
						bitmap = bundle.getParcelable("data");
					}
				}

				if (bitmap != null) {
					// Uploads with file-type argument 6 off the main thread. On success the
					// returned path is kept and shown in currentHead. On error the path is reset
					// to an empty string.
					NetworkHandleUtil.executeAsync(new Callable<String>() {
						@Override
						public String call() throws Exception {
							return FileUtil.uploadPicWithBitmapAndFileType(bitmap, 6);
						}
					}, new NetworkHandleUtil.NetworkCallback<String>() {
						@Override
						public void onComplete(String result) {
							mTempUploadPath = result;
							ImageUtil.getInstance().loadImage(getContext(), mTempUploadPath, currentHead);
						}

						@Override
						public void onError() {
							showToast("系统出现了点问题");
							HealthDayLog.e("", "");
							mTempUploadPath = "";
						}
					});
				} else {
					showToast(R.string.pic_cut_failed);
				}

			} catch (Exception e) {
				showToast("系统出现了点问题");
				HealthDayLog.e("", "", e);
			} finally {
				// The finally block runs on every exit from the crop or camera branch, including
				// the early return and exceptions. Nulling the URI keeps a second result from
				// deleting it twice.
				if (tmpPicFileUri != null) {
					// 删除临时文件
					getActivity().getContentResolver().delete(tmpPicFileUri, null, null);
					tmpPicFileUri = null;
				}
			}
		}
		// Every request code, handled or not, is passed on to the superclass.
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void setUpSpeedDial() {
	}

	/**
	 * True only for the exact MEDIA_MOUNTED state, so storage mounted read-only counts as absent.
	 */
	private boolean hasSdcard() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Holds the path returned by the latest upload, or an empty string when none succeeded.
	 */
	String mTempUploadPath = "";

}
