/*
 * Lets the signed-in user edit their account profile (nickname, sex, real name, ID number, birth
 * date and head photo) and posts the changes to the server. onCreate fills the form from an
 * AccountInfo built from the stored user id and provider type, and shows the head image from local
 * storage or by downloading it. A new head photo goes from the camera or gallery to a crop
 * activity and then to an asynchronous upload, whose returned path is kept in mTempUploadPath. The
 * confirm button runs mdAccount, which sends a JSON body and copies the values into mAccountInfo
 * only when the server's reply looks successful.
 */
package com.fenvitix.guardenvoy;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.fenvitix.guardenvoy.adapter.MySpinnerAdapter;
import com.fenvitix.guardenvoy.model.AccountInfo;
import com.fenvitix.guardenvoy.util.FileUtil;
import com.fenvitix.guardenvoy.util.ImageUtil;
import com.fenvitix.guardenvoy.util.NetworkHandleUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class InputAccountDetailsActivity extends BaseActivity {
    /**
     * Folder under the external storage root that holds downloaded head images; it begins and ends
     * with a slash so it can be appended directly to an absolute path.
     */
    private static final String FILEDIR = "/Watch/";
    /**
     * Request codes given to startActivityForResult; onActivityResult compares against them to
     * tell a camera, gallery or crop result apart.
     */
    private static final int PHOTO_REQUEST_CAMERA = 1;// 拍照
    private static final int PHOTO_REQUEST_GALLERY = 2;// 从相册中选择
    private static final int PHOTO_REQUEST_CUT = 3;// 结果
    /**
     * Content URI of the MediaStore row made in camera() for the full-size photo; it is handed to
     * the crop step, then deleted and reset to null once a crop result or a cancelled camera
     * result has been handled.
     */
    private Uri tmpPicFileUri;
    private ProgressBar uploadingPb;
    /**
     * Assigned on the main thread from the crop result and read by the upload Callable, so it must
     * be set before executeAsync is called.
     */
    private Bitmap bitmap;
    private File tempFile;
    private final static String TAG = "InputAccountDetailsActivity";
    private String mImei = null;
    private int uId = -1;
    private String subid = null;
    private String mJumpPage = null;
    private String phone_file_name = "";
    /**
     * Account id read from preferences; it is sent as the username in the update request and shown
     * in the read-only phone field.
     */
    String accountId = null;
    String accountType = null;
    AccountInfo mAccountInfo = null;
    /**
     * Server path returned by the last successful upload; an empty value means no new head photo,
     * so mdAccount falls back to the stored head path.
     */
    String mTempUploadPath = "";

    String android_id = "";

    Uri imageUri = Uri.fromFile(new File(
            Environment.getExternalStorageDirectory() + FILEDIR, "tmp.jep"));

    /**
     * Sex labels in resource order; a label's index is the sex value kept in AccountInfo and sent
     * to the server.
     */
    List<String> spnSexList;

    EditText nameEdit;
    Spinner sexSp;
    ImageView headImg;
    Button sureBtn;
    private ProgressBar surePb;

    EditText phoneEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.input_account_details);
        View view = initActionbar(R.layout.custom_actionbar_layout);
        TextView titleTextView = (TextView) view
                .findViewById(R.id.custom_actionbar_title);
        titleTextView.setText(R.string.account_details);
        ImageView btnBack = (ImageView) view
                .findViewById(R.id.custom_actionbar_back);
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                InputAccountDetailsActivity.this.finish();
            }

        });

        headImg = (ImageView) findViewById(R.id.wearer_head_img);
        // Tapping the head image opens a dialog that offers gallery or camera as the photo source.
        headImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectDialog();
            }

        });

        uploadingPb = (ProgressBar) findViewById(R.id.upload_progressbar);

        nameEdit = (EditText) findViewById(R.id.wearer_name_edit);
        phoneEdit = (EditText) findViewById(R.id.wearer_phone_edit);
        realNameEdit = (EditText) findViewById(R.id.real_name_edit);
        idNumberEdit = (EditText) findViewById(R.id.id_number_edit);
        bornTextView = (TextView) findViewById(R.id.born_date_text);
        // The birth date is chosen in a picker rather than typed, so a date picked here is always
        // written as yyyy-MM-dd.
        bornTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                showClickDialog();

            }

        });

        spnSexList = new ArrayList<String>();
        String[] sexArray = this.getResources().getStringArray(
                R.array.wearer_sex_array);
        for (int i = 0; i < sexArray.length; i++) {
            spnSexList.add(sexArray[i]);
        }
        sexSp = (Spinner) findViewById(R.id.wearer_sex_sp);
        sexSp.setAdapter(new MySpinnerAdapter(this, spnSexList));
        // The selection is not tracked here; mdAccount reads the spinner position only when the
        // form is submitted.
        sexSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        sureBtn = (Button) findViewById(R.id.page_input_wearer_btn);
        sureBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Disabled before the request so a second tap cannot send a duplicate update;
                // mdAccount, the response handlers and onResume enable it again.
                sureBtn.setEnabled(false);
                mdAccount();
            }

        });
        surePb = (ProgressBar) findViewById(R.id.sure_progressbar);

        android_id = Settings.System.getString(
                InputAccountDetailsActivity.this.getContentResolver(),
                "android_id");
        phone_file_name = android_id + ".JPEG";

        accountId = Util.getPrefKeyValue("userid", null);
        accountType = Util.getPrefKeyValue("providerType", null);
        // The form is filled from this object's getters, and a null value leaves its view as laid
        // out.
        mAccountInfo = new AccountInfo(accountId, accountType);
        if (mAccountInfo.getName() != null) {
            nameEdit.setText(mAccountInfo.getName());
        }

        // The account id is shown but locked, because the same value identifies the account in the
        // update request.
        phoneEdit.setText(accountId);
        phoneEdit.setEnabled(false);

        if (mAccountInfo.getFullname() != null) {
            realNameEdit.setText(mAccountInfo.getFullname());
        }

        if (mAccountInfo.getIdnumber() != null) {
            idNumberEdit.setText(mAccountInfo.getIdnumber());
        }

        // The stored sex number is used directly as the spinner position, so it has to be a valid
        // index into spnSexList.
        sexSp.setSelection(mAccountInfo.getSex());
        if (mAccountInfo.getBirthdate() != null) {
            bornTextView.setText(mAccountInfo.getBirthdate());
        }

        showAccountHead(mAccountInfo, headImg);
    }

    //显示选择年和月的对话框
    public void showClickDialog() {

        // Opens the picker at the stored birth date when it parses as yyyy-MM-dd, otherwise at
        // today. The values go to the dialog unchanged because Calendar.MONTH and the picker both
        // count January as 0.
        Calendar cal = Calendar.getInstance();

        Date mDate = null;

        if (mAccountInfo.getBirthdate() != null) {
            mDate = Util.StrToDate(mAccountInfo.getBirthdate(), "yyyy-MM-dd");
        }
        if (mDate == null) {
            mDate = new Date();
        }

        cal.setTime(mDate);
        new DatePickerDialog(this, mDateSet, cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Rebuilds the picked day in a Calendar and formats it as yyyy-MM-dd. The result goes into
     * both mAccountInfo and the text view, whose text is what mdAccount sends. The time-of-day
     * fields keep the current time, which the format drops.
     */
    DatePickerDialog.OnDateSetListener mDateSet = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, monthOfYear);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            long mDateTime = calendar.getTimeInMillis();

            String mDateStr = Util.formatDateTime(new Date(mDateTime),
                    "yyyy-MM-dd");
            mAccountInfo.setBirthdate(mDateStr);
            bornTextView.setText(mDateStr);

        }
    };

    // 显示非本地的头像
    private void showAccountHead(AccountInfo accountInfo, ImageView imageView) {
        // There are three outcomes. A local file that decodes is shown, and the method returns. A
        // missing file starts an asynchronous download, and the default image shows until the
        // download replaces it. A file that fails to decode also leaves the default image.
        String headName = accountInfo.getAccountHeadName();
        if (headName != null) {
            File fileHeadImg = new File("/sdcard/Watch", headName);
            HealthDayLog.i(TAG, "==showMemberHead==" + fileHeadImg.getPath());
            if (fileHeadImg.exists()) {
                HealthDayLog.i(TAG, "==showMemberHead=exists=");
                Bitmap headBitmap = Util.getLoacalBitmap(fileHeadImg.getPath());
                if (headBitmap != null) {
                    imageView.setImageBitmap(headBitmap);
                    return;
                }
            } else {

                downloadHeadImage(headName);
            }
        }
        imageView.setImageResource(R.drawable.default_man_img);

        return;
    }

    // 头像的选择来源
    private void selectDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.set_head_image_txt);
        builder.setItems(R.array.wearer_head_img_from,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Item 0 of the source list opens the gallery and any other item opens the
                        // camera, so the resource array's order must match this.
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
        builder.create().show();

    }

    public void gallery() {
        // Launch picker to choose a head photo
        final Intent intent = new Intent(Intent.ACTION_PICK);
        // The picked image's URI comes back in the result Intent's data, which onActivityResult
        // passes on to cropping.
        intent.setType("image/*");
        startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
    }

    public void camera() {
        // Launch camera to take a head photo
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With storage mounted, a MediaStore row with a timestamped name is inserted first. Its
        // URI is passed as EXTRA_OUTPUT with a write grant, so the camera saves the full photo
        // there for the crop step. Without mounted storage no output URI is set.
        if (hasSdcard()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, Util.LOCAL_MEDIA_PICTURE_RELATIVE_PATH);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, new Date().getTime() + "_gc_capture.jpeg");
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            tmpPicFileUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, tmpPicFileUri);
        }
        setResult(RESULT_OK);
        startActivityForResult(intent, PHOTO_REQUEST_CAMERA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A gallery pick that carries data goes straight to cropping; a cancelled pick returns no
        // data and is ignored.
        if (requestCode == PHOTO_REQUEST_GALLERY) {
            if (data != null) { // 剪切选择的图片
                Uri uri = data.getData();
                startActivityForResult(
                        ImageUtil.cropProfilePic(uri),
                        PHOTO_REQUEST_CUT);
            }

        } else if (requestCode == PHOTO_REQUEST_CAMERA && resultCode == RESULT_OK) {

            // A successful shot is cropped from the MediaStore entry it was written to; without
            // mounted storage no entry exists, so only a message is shown.
            if (hasSdcard()) {
                startActivityForResult(
                        ImageUtil.cropProfilePic(tmpPicFileUri),
                        PHOTO_REQUEST_CUT);
            } else {
                showToast(R.string.sdcard_not_exist_or_space_available);
            }

        } else if (requestCode == PHOTO_REQUEST_CUT || requestCode == PHOTO_REQUEST_CAMERA) {
            // Reached for every crop result and for a camera result that was not RESULT_OK,
            // because a successful camera result is taken by the branch above.
            try {
                // A cancelled camera or crop stops here; the finally block still deletes the temporary entry.
                if (resultCode != RESULT_OK) {
                    return;
                }
                // When the manufacturer string matches, the cropped image is read back from the
                // public temporary picture URI. Elsewhere it is taken from the data extra of the
                // result.
                if (Build.MANUFACTURER.equals("Xiaomi")) {
                    bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(),
                            FileUtil.getLocalPublicTmpPicUri());
                } else {
                    Bundle extras = data.getExtras();
                    if (extras != null)
                        bitmap = extras.getParcelable("data");
                }
                if (bitmap != null) {
                    uploadingPb.setVisibility(View.VISIBLE);
                    // The upload runs through NetworkHandleUtil.executeAsync; the progress bar
                    // stays visible until one of the two callbacks hides it.
                    NetworkHandleUtil.executeAsync(new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            return FileUtil.uploadPicWithBitmapAndFileType(bitmap, 6);
                        }
                    }, new NetworkHandleUtil.NetworkCallback<String>() {
                        @Override
                        public void onComplete(String result) {
                            uploadingPb.setVisibility(View.INVISIBLE);
                            // The returned path is kept for mdAccount and loaded into the head
                            // view as a preview; the account itself is not changed until the form
                            // is submitted.
                            mTempUploadPath = result;
                            ImageUtil.getInstance().loadImage(InputAccountDetailsActivity.this, mTempUploadPath, headImg);
                        }

                        @Override
                        public void onError() {
                            uploadingPb.setVisibility(View.INVISIBLE);
                            showToast("系统出现了点问题");
                            // Cleared so that a failed upload never replaces the stored head path
                            // on the next submit.
                            mTempUploadPath = "";
                        }
                    });
                } else {
                    showToast(R.string.pic_cut_failed);
                }
            } catch (Exception e) {
                // A failure while reading the bitmap or starting the upload hides the progress bar
                // and shows a generic message.
                uploadingPb.setVisibility(View.INVISIBLE);
                showToast("系统出现了点问题");
                HealthDayLog.e("", "", e);
            } finally {
                // This runs on the early return and on exceptions too, so the temporary MediaStore
                // photo never outlives the handling of its result.
                if (tmpPicFileUri != null) {
                    getContentResolver().delete(tmpPicFileUri, null, null);
                    tmpPicFileUri = null;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void crop(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 180);
        intent.putExtra("outputY", 180);
        intent.putExtra("outputFormat", "JPEG");
        intent.putExtra("noFaceDetection", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        intent.putExtra("return-data", false);
        startActivityForResult(intent, PHOTO_REQUEST_CUT);
    }

    /**
     * Returns null when the URI cannot be opened; BitmapFactory.decodeStream also yields null for
     * data it cannot decode.
     */
    private Bitmap decodeUriAsBitmap(Uri uri) {
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeStream(getContentResolver()
                    .openInputStream(uri));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        return bitmap;
    }

    private boolean hasSdcard() {
        // True only for MEDIA_MOUNTED; storage mounted read-only or absent counts as no card.
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onStart() {
        HealthDayLog.d(TAG, "-->onStart");
        super.onStart();
    }

    @Override
    protected void onResume() {
        HealthDayLog.d(TAG, "-->onResume");
        super.onResume();
        // Makes the confirm button usable again whenever the screen comes back to the foreground,
        // even if a request never enabled it.
        sureBtn.setEnabled(true);
    }

    @Override
    protected void onPause() {
        HealthDayLog.d(TAG, "-->onPause");
        super.onPause();
    }

    @Override
    protected void onStop() {
        HealthDayLog.d(TAG, "-->onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        HealthDayLog.d(TAG, "-->onDestroy");
        super.onDestroy();
    }

    EditText realNameEdit;
    EditText idNumberEdit;
    TextView bornTextView;

    //修改用户账户
    private void mdAccount() {
        // An empty nickname stops the submit with a hint and gives the button back at once; the
        // other fields may be empty.
        final String name = nameEdit.getEditableText().toString();
        if (name == null || name.equals("")) {
            Toast.makeText(this, R.string.input_nickname_tip, Toast.LENGTH_SHORT)
                    .show();
            sureBtn.setEnabled(true);
            return;
        }
        // The spinner position is sent as the sex value, matching how onCreate maps the stored
        // number to a position.
        final int sex = sexSp.getSelectedItemPosition();
        final String realName = realNameEdit.getEditableText().toString();
        final String idNumber = idNumberEdit.getEditableText().toString();
        final String bornDateStr = bornTextView.getText().toString();

        // A head photo uploaded during this visit takes precedence; otherwise the head path
        // already on the account is sent again.
        String headPath = mAccountInfo.getHead();
        if (null != mTempUploadPath && mTempUploadPath.length() > 0) {
            headPath = mTempUploadPath;
        }
        final String headPathContent = headPath;

        String jsonData = null;
        try {
            // The JSON keys must match what the server expects; the values are the form contents
            // at the moment of the tap, captured in finals for the response handler.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("username", accountId);
            jsonObject.put("type", accountType);
            jsonObject.put("name", name);
            jsonObject.put("sex", sex);
            jsonObject.put("head", headPathContent);
            jsonObject.put("idnumber", idNumber);
            jsonObject.put("fullname", realName);
            jsonObject.put("birthdate", bornDateStr);

            jsonData = jsonObject.toString();

        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        StringEntity se;
        try {
            // The body is encoded explicitly as UTF-8 so that non-ASCII names are sent intact; it
            // is posted with an application/json content type.
            se = new StringEntity(jsonData, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }

        sureBtn.setEnabled(false);
        // The progress bar is shown for the duration of the request; both response handlers hide
        // it.
        surePb.setVisibility(View.VISIBLE);
        HttpUtil.post(this, "http://manage.example/apk/userdetailsmodi.php", se, "application/json",
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          byte[] responseBody) {
                        HealthDayLog.i(TAG, "=mdMember=onSuccess===="
                                + responseBody);
                        HealthDayLog.i(TAG, "=mdMember=onSuccess===="
                                + new String(responseBody));

                        surePb.setVisibility(View.INVISIBLE);
                        // An empty body gives neither toast but still enables the button below; a
                        // body containing the text username is taken as success.
                        if (responseBody.length > 0) {
                            String response = new String(responseBody);
                            if (response.contains("username")) {
                                int indexStart = response.indexOf("[");
                                response.substring(indexStart);

                                // Only now are the submitted values copied into mAccountInfo and
                                // saved, so a rejected or failed request leaves the stored profile
                                // unchanged.
                                mAccountInfo.setName(name);
                                mAccountInfo.setSex(sex);
                                mAccountInfo.setHead(headPathContent);
                                mAccountInfo.setIdnumber(idNumber);
                                mAccountInfo.setFullname(realName);
                                mAccountInfo.setBirthdate(bornDateStr);
                                mAccountInfo.saveAccountInfo();
                                Toast.makeText(InputAccountDetailsActivity.this,
                                        R.string.modify_success, Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(InputAccountDetailsActivity.this,
                                        R.string.modify_fail, Toast.LENGTH_LONG).show();
                            }
                        }
                        sureBtn.setEnabled(true);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          byte[] responseBody, Throwable error) {
                        HealthDayLog.i(TAG, "=mdMember=onFailure====");
                        // A network or HTTP failure enables the button again and shows the failure
                        // toast, and the local profile is left untouched.
                        sureBtn.setEnabled(true);
                        surePb.setVisibility(View.INVISIBLE);
                        Toast.makeText(InputAccountDetailsActivity.this,
                                R.string.modify_fail, Toast.LENGTH_LONG).show();
                    }

                });
    }

    // Download the account head image, save it locally and show it.
    public void downloadHeadImage(final String headPath) {
        // The download URL is the server base with the account's server-relative head path
        // appended.
        String url = "http://manage.example/" + headPath;
        HealthDayLog.i(TAG, "downloadHeadImage===post==url=====" + url);
        HttpUtil.get(url, new BinaryHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] binaryData) {
                HealthDayLog.i(TAG, "downloadHeadImage==onSuccess=====");
                // The image is saved only when a card is present, space is available and the
                // storage root is writable. It is shown below in every case.
                if (Util.isExistSDCard() && Util.diskSpaceAvailable()) {
                    File sampleDir = Environment.getExternalStorageDirectory();

                    if (sampleDir.canWrite()) {

                        String path = sampleDir.getAbsolutePath() + FILEDIR;
                        File sampleDir1 = new File(path);
                        if (!sampleDir1.exists()) {
                            sampleDir1.mkdirs();
                        }

                        // The leading slash is kept. For example, a head path of upload/head/a.jpg
                        // gives /a.jpg, and the two-argument File constructor places it in the
                        // folder as .../Watch/a.jpg.
                        String headName = headPath.substring(headPath
                                .lastIndexOf("/"));

                        File fileHeadImg = new File(sampleDir1
                                .getAbsolutePath(), headName);

                        // Try-with-resources closes the stream even if the write fails; a failed
                        // write is only logged.
                        try (FileOutputStream oStream = new FileOutputStream(
                                    fileHeadImg)) {
                            oStream.write(binaryData);
                            oStream.flush();
                        } catch (Exception e) {
                            HealthDayLog.e(TAG, "==downloadHeadImage=="
                                    + e.toString());
                        }
                    }
                }

                // Decoded from the downloaded bytes whether or not the save succeeded;
                // decodeByteArray returns null when the bytes are not an image.
                Bitmap bitmap = BitmapFactory.decodeByteArray(binaryData, 0,
                        binaryData.length);
                headImg.setImageBitmap(bitmap);

            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] binaryData, Throwable error) {
                // A failed download is only logged, so the default image set by showAccountHead
                // stays in place.
                HealthDayLog.e(TAG, "==downloadHeadImage==onFailure=="
                        + "statusCode" + statusCode);
            }
        });
    }
}
