/*
 * Collects a volunteer application form, fills it from the app server, and sends it back as a new
 * application or as a change. After onCreate builds the views and spinner adapters, autoRefresh
 * starts a pull-to-refresh that calls applyInfoSync, and handleSyncResponse puts the server's
 * values into the form. The head photo goes from gallery or camera to crop, then to an async
 * upload whose returned path is kept in mTempUploadPath. The location picker's result, or a sync,
 * stores "lat:lng" as the tag of detailedAddressEt. addApplyInfo or mdApplyInfo parse that tag
 * when the user submits. mCurrentState comes from the STATUS extra and decides which submit path
 * runs and whether a change moves on to the next page.
 */
package com.fenvitix.guardenvoy;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.fenvitix.custom.view.CircleImageView;
import com.fenvitix.guardenvoy.adapter.MySpinnerAdapter;
import com.fenvitix.guardenvoy.location.BaiduMapPlace;
import com.fenvitix.guardenvoy.model.AccountInfo;
import com.fenvitix.guardenvoy.util.FileUtil;
import com.fenvitix.guardenvoy.util.ImageUtil;
import com.fenvitix.guardenvoy.util.NetworkHandleUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class InputApplyDetailsActivity extends BaseActivity {
    private static final String TAG = "InputApplyDetailsActivity";
    /**
     * Request codes tell apart the four results handled in onActivityResult. A camera result other
     * than RESULT_OK also falls into the crop branch, where it only deletes the temporary capture
     * entry.
     */
    private static final int PHOTO_REQUEST_CAMERA = 1;
    private static final int PHOTO_REQUEST_GALLERY = 2;
    private static final int PHOTO_REQUEST_CUT = 3;
    private static final int LOCATE_REQUEST = 4;

    /**
     * Server path returned by the latest successful upload. It is empty until an upload succeeds
     * and is reset to empty when an upload fails. On submit it falls back to useUploadPath, and
     * that value is then copied into this field.
     */
    String mTempUploadPath = "";
    /**
     * Photo path from the last sync, so an application that already has a photo can be resent
     * without a new upload.
     */
    String useUploadPath = "";
    /**
     * MediaStore entry the camera writes its full-size picture into. The finally block of the crop
     * branch deletes it and sets it to null once a crop or failed camera result arrives.
     */
    private Uri tmpPicFileUri;
    /**
     * Kept as a field so the upload Callable can read it. It is not cleared after upload, so a
     * later crop that returns no image can leave the previous bitmap in place.
     */
    private Bitmap bitmap;
    CircleImageView mCircleImageView;
    RelativeLayout headImgRl;
    ProgressBar uploadingPb;
    EditText realNameEt;
    TextView borndateTxt;
    Spinner sexSp;
    EditText phoneEt;
    EditText idNumberEt;
    Spinner nationSP;
    Spinner nativePlaceSP;
    Spinner degreeEduSP;
    EditText interestsEt;
    EditText workStudyUnitEt;
    EditText contactEt;
    /**
     * A TextView, not an editor: a click opens the location picker. Its tag carries "lat:lng",
     * which both submit methods parse.
     */
    TextView detailedAddressEt;
    EditText specialSkillEt;
    Spinner serviceTimeSp;
    Spinner serviceNumSp;
    Spinner tocooperateSp;
    EditText otherEt;
    Button sureBtn;
    /**
     * The order of the six boxes is the order of the entries in the offering string that
     * getCheckService builds and handleSyncResponse reads back.
     */
    CheckBox[] serviceChk = new CheckBox[6];
    /**
     * Free-text detail added after the picked address, joined with "||" on submit.
     */
    EditText address_edit;

    private List<String> mSpanNationList;
    private List<String> mSpanPlaceList;
    private List<String> mSpanDegreeEduList;
    /**
     * Unlike the nation, native place and degree lists, these four are filled into ordinary
     * ArrayLists.
     */
    List<String> spnSexList;
    List<String> spnServiceTimeList;
    List<String> spnServiceNumList;
    List<String> spnCooperateList;
    private MySpinnerAdapter mSpNationAdapter;
    private MySpinnerAdapter mSpPlaceAdapter;
    private MySpinnerAdapter mSpDegreeEduAdapter;

    PullToRefreshScrollView mPTRSV;
    /**
     * Created while the activity is built on the main thread, so its delayed runnables run on the
     * UI thread.
     */
    public final Handler mHandler = new Handler();
    /**
     * Read from the "userid" preference. It also serves as the phone number that both submit
     * methods send.
     */
    String accountId = null;
    AccountInfo mAccountInfo;
    /**
     * 保存状态 <br>
     */
    public int mCurrentState = 0;
    /**
     * Starts from the current time and overwrites year, month and day. monthOfYear is zero-based
     * like Calendar.MONTH, so it passes straight through: 1990, 4, 15 gives "1990-05-15".
     * showClickDialog parses the same pattern back.
     */
    DatePickerDialog.OnDateSetListener mDateSet = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            // 根据用户选择的日期创建一个Calendar
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, monthOfYear);
            calendar.set(Calendar.DATE, dayOfMonth);
            long mDateTime = calendar.getTimeInMillis();
            String mDateStr = Util.formatDateTime(new Date(mDateTime), "yyyy-MM-dd");
            borndateTxt.setText(mDateStr);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.input_apply_details);

        Intent mIntent = getIntent();
        // STATUS 0 labels the menu Next and submits a new application. STATUS 2 also shows Next
        // but sends a change. Any other value shows Modify; a value of 1 stays on this page after
        // a successful change.
        mCurrentState = mIntent.getIntExtra("STATUS", 0);

        View mActionbarView = initActionbar(R.layout.custom_actionbar_layout);
        // 设置标题
        TextView title = (TextView) mActionbarView.findViewById(R.id.custom_actionbar_title);
        title.setText(R.string.apply_info_input);
        // 返回键处理
        ImageView btnBack = (ImageView) mActionbarView.findViewById(R.id.custom_actionbar_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView menuNext = (TextView) mActionbarView.findViewById(R.id.custom_actionbar_menu_1);
        if (mCurrentState == 0 || mCurrentState == 2) {
            menuNext.setText(R.string.next_txt);
        } else {
            menuNext.setText(R.string.modify);
        }
        menuNext.setVisibility(View.VISIBLE);
        menuNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mCurrentState is read at click time, so a sync answer of -1, which resets it to
                // 0, switches the click to addApplyInfo without changing the label.
                if (mCurrentState == 0) {
                    addApplyInfo();
                } else {
                    mdApplyInfo();
                }
            }
        });

        // Without a stored account the activity closes here, before any form view is looked up or
        // the first refresh is scheduled.
        accountId = Util.getPrefKeyValue("userid", null);
        if (accountId == null) {
            finish();
            return;
        }
        // The one AccountInfo instance that a successful submit or sync updates and saves locally.
        mAccountInfo = new AccountInfo(accountId, "phone");

        mPTRSV = (PullToRefreshScrollView) findViewById(R.id.apply_envoy_ptrsv);
        mPTRSV.setVerticalScrollBarEnabled(true);
        // Each pull sends a new sync request. The refresh spinner is stopped in both of that
        // request's callbacks.
        mPTRSV.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                applyInfoSync();
            }
        });

        headImgRl = (RelativeLayout) findViewById(R.id.head_tip_rl);
        // Tapping the head area opens the source chooser that starts the photo chain.
        headImgRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectDialog();
            }
        });

        mCircleImageView = (CircleImageView) findViewById(R.id.head_img);
        uploadingPb = (ProgressBar) findViewById(R.id.upload_progressbar);
        realNameEt = (EditText) findViewById(R.id.real_name_edit);
        borndateTxt = (TextView) findViewById(R.id.borndate);
        borndateTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current text is passed so the date picker opens on the date already shown.
                showClickDialog(borndateTxt.getText().toString());
            }
        });

        spnSexList = new ArrayList<String>();

        // The order of this array fixes the codes, because the selected position is sent as "sex".
        String[] sexArray = this.getResources().getStringArray(R.array.wearer_sex_array);
        for (int i = 0; i < sexArray.length; i++) {
            spnSexList.add(sexArray[i]);
        }
        sexSp = (Spinner) findViewById(R.id.sex_sp);
        MySpinnerAdapter spnAdapter = new MySpinnerAdapter(this, spnSexList);
        sexSp.setAdapter(spnAdapter);

        phoneEt = (EditText) findViewById(R.id.phone_edit);
        // Shown read-only and filled with the account id. Sync may overwrite the text, but both
        // submits send accountId, not this field.
        phoneEt.setEnabled(false);
        phoneEt.setText(accountId);
        idNumberEt = (EditText) findViewById(R.id.id_number_edit);
        nationSP = (Spinner) findViewById(R.id.nation_edit);

        String[] nationArray = this.getResources().getStringArray(R.array.nation);
        // Arrays.asList returns a fixed-size list backed by the resource array. Nothing can be
        // added to the nation, native place or degree lists. Spinner positions are what
        // addApplyInfo and mdApplyInfo send and what handleSyncResponse restores, so the order of
        // the resource arrays is part of the data format.
        mSpanNationList = Arrays.asList(nationArray);
        mSpNationAdapter = new MySpinnerAdapter(this, mSpanNationList);
        nationSP.setAdapter(mSpNationAdapter);

        nativePlaceSP = (Spinner) findViewById(R.id.native_place_sp);
        mSpanPlaceList = new ArrayList<String>();

        String[] nativePlaceArray = this.getResources().getStringArray(R.array.native_place);
        mSpanPlaceList = Arrays.asList(nativePlaceArray);
        mSpPlaceAdapter = new MySpinnerAdapter(this, mSpanPlaceList);
        nativePlaceSP.setAdapter(mSpPlaceAdapter);

        degreeEduSP = (Spinner) findViewById(R.id.degree_edu_sp);
        String[] degreeArray = this.getResources().getStringArray(R.array.degree_edu);
        mSpanDegreeEduList = Arrays.asList(degreeArray);
        mSpDegreeEduAdapter = new MySpinnerAdapter(this, mSpanDegreeEduList);
        degreeEduSP.setAdapter(mSpDegreeEduAdapter);

        interestsEt = (EditText) findViewById(R.id.interests_edit);
        contactEt = (EditText) findViewById(R.id.contact_edit);
        detailedAddressEt = (TextView) findViewById(R.id.address_pca);
        // The result returns through onActivityResult under LOCATE_REQUEST and sets both the text
        // and the coordinate tag.
        detailedAddressEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(InputApplyDetailsActivity.this, BaiduMapPlace.class);
                startActivityForResult(intent, LOCATE_REQUEST);
            }
        });
        address_edit = (EditText) findViewById(R.id.address_edit);
        workStudyUnitEt = (EditText) findViewById(R.id.work_study_unit_edit);
        specialSkillEt = (EditText) findViewById(R.id.special_skill_edit);

        // Index i here is entry i of the offering string, so reordering these lines changes the
        // meaning of stored data.
        serviceChk[0] = (CheckBox) findViewById(R.id.service_visit_chk);
        serviceChk[1] = (CheckBox) findViewById(R.id.service_personal_care_chk);
        serviceChk[2] = (CheckBox) findViewById(R.id.service_do_housework_chk);
        serviceChk[3] = (CheckBox) findViewById(R.id.health_monitoring_chk);
        serviceChk[4] = (CheckBox) findViewById(R.id.health_care_chk);
        serviceChk[5] = (CheckBox) findViewById(R.id.health_alert_chk);

        serviceTimeSp = (Spinner) findViewById(R.id.service_time_sp);
        String[] serviceTimeArray = this.getResources().getStringArray(R.array.service_time_array);
        spnServiceTimeList = new ArrayList<String>();
        for (int i = 0; i < serviceTimeArray.length; i++) {
            spnServiceTimeList.add(serviceTimeArray[i]);
        }
        MySpinnerAdapter spnServiceTimeAdapter = new MySpinnerAdapter(this, spnServiceTimeList);
        serviceTimeSp.setAdapter(spnServiceTimeAdapter);

        serviceNumSp = (Spinner) findViewById(R.id.service_num_sp);
        spnServiceNumList = new ArrayList<String>();
        // Entries "1" to "49", so position p stands for the number p + 1. For example, "5" sits at
        // position 4. Submit sends position + 1 and sync selects oldnum - 1.
        for (int i = 1; i < 50; i++) {
            spnServiceNumList.add("" + i);
        }
        MySpinnerAdapter spnOldNumAdapter = new MySpinnerAdapter(this, spnServiceNumList);
        serviceNumSp.setAdapter(spnOldNumAdapter);

        tocooperateSp = (Spinner) findViewById(R.id.tocooperate_sp);
        String[] cooperateArray = this.getResources().getStringArray(R.array.cooperate_array);
        spnCooperateList = new ArrayList<String>();
        for (int i = 0; i < cooperateArray.length; i++) {
            spnCooperateList.add(cooperateArray[i]);
        }
        MySpinnerAdapter spnCooperateAdapter = new MySpinnerAdapter(this, spnCooperateList);
        tocooperateSp.setAdapter(spnCooperateAdapter);

        otherEt = (EditText) findViewById(R.id.other_edit);
        sureBtn = (Button) findViewById(R.id.page_input_wearer_btn);
        // The bottom button is hidden, so submitting goes only through the action bar menu item.
        sureBtn.setVisibility(View.INVISIBLE);

        // Must come after every view is assigned, because the sync response writes into all of
        // them.
        autoRefresh();
    }

    /**
     * If no text is given, or parsing yields null, the picker opens on today's date. Otherwise it
     * opens on the parsed date, in the same yyyy-MM-dd pattern that mDateSet writes.
     */
    public void showClickDialog(String birthdateStr) {
        // 创建一个日历引用
        Calendar cal = Calendar.getInstance();
        Date mDate = null;
        if (birthdateStr != null) {
            mDate = Util.StrToDate(birthdateStr, "yyyy-MM-dd");
        }
        if (mDate == null) {
            mDate = new Date();
        }
        // 将Calendar 设置为该日期
        cal.setTime(mDate);
        DatePickerDialog mdateDlg = new DatePickerDialog(InputApplyDetailsActivity.this, mDateSet,
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH));
        mdateDlg.show();
    }

    private void selectDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.set_head_image_txt);
        // Item 0 opens the gallery and any other item opens the camera, so the order of
        // wearer_head_img_from must match.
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
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    public void gallery() {
        // The chosen image comes back as a content Uri in the result Intent's data.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
    }

    public void camera() {
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Only with mounted external storage does the camera get an output entry. It is a
        // MediaStore image row with a millisecond-stamped name such as
        // "1700000000000_gc_capture.jpeg" under the app's picture folder. Without storage, no
        // EXTRA_OUTPUT is set and tmpPicFileUri keeps its current value.
        if (hasSdcard()) {
            final ContentValues values = new ContentValues();
            values.put(android.provider.MediaStore.Images.Media.RELATIVE_PATH, Util.LOCAL_MEDIA_PICTURE_RELATIVE_PATH);
            values.put(android.provider.MediaStore.Images.Media.DISPLAY_NAME, new Date().getTime() + "_gc_capture.jpeg");
            values.put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // 创建一个图片Uri
            tmpPicFileUri = getContentResolver().insert(
                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // Grant URI permission
            camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            camera.putExtra(MediaStore.EXTRA_OUTPUT, tmpPicFileUri);
        }
        // Sets this activity's own result for whoever started it. It does not affect the camera
        // request.
        setResult(RESULT_OK);
        startActivityForResult(camera, PHOTO_REQUEST_CAMERA);
    }

    /**
     * The photo chain runs gallery or camera, then crop (PHOTO_REQUEST_CUT), then upload. A camera
     * or crop result other than RESULT_OK ends the chain, as does a location result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The gallery branch ignores resultCode and only needs a data Intent carrying the picked
        // Uri.
        if (requestCode == PHOTO_REQUEST_GALLERY) {
            if (data != null) {
                // 得到图片的全路径
                Uri uri = data.getData();
                startActivityForResult(ImageUtil.cropProfilePic(uri), PHOTO_REQUEST_CUT);
            }
        } else if (requestCode == PHOTO_REQUEST_CAMERA && resultCode == RESULT_OK) {
            // Cropping reads the camera's output entry. That entry is not deleted here but when
            // the crop result comes back through PHOTO_REQUEST_CUT.
            if (hasSdcard()) {
                startActivityForResult(ImageUtil.cropProfilePic(tmpPicFileUri),
                        PHOTO_REQUEST_CUT);
            } else {
                this.showToast(R.string.sdcard_not_exist_or_space_available);
            }
        } else if (requestCode == PHOTO_REQUEST_CUT || requestCode == PHOTO_REQUEST_CAMERA) {
            try {
                // A cancelled camera or crop stops here; the finally block still deletes the temporary entry.
                if (resultCode != RESULT_OK) {
                    return;
                }
                // For the manufacturer matched here, the cropped image is read from
                // FileUtil.getLocalPublicTmpPicUri() instead of the "data" extra. On other
                // devices, if the extras bundle is null, the bitmap field keeps whatever an
                // earlier crop left in it.
                if (Build.MANUFACTURER.equals("Xiaomi")) {
                    // 小米本地裁剪处理
                    bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), FileUtil.getLocalPublicTmpPicUri());
                } else {
                    // 获取返回数据
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        // 获取裁剪返回的数据，并转换为Bitmap图片格式
                        bitmap = (Bitmap) bundle.getParcelable("data");
                    }
                }
                // Type 6 is passed to the upload helper, and the progress bar shows until one of
                // the two callbacks hides it again.
                if (bitmap != null) {
                    uploadingPb.setVisibility(View.VISIBLE);
                    NetworkHandleUtil.executeAsync(new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            // Upload Image
                            return FileUtil.uploadPicWithBitmapAndFileType(bitmap, 6);
                        }
                    }, new NetworkHandleUtil.NetworkCallback<String>() {
                        @Override
                        public void onComplete(String result) {
                            uploadingPb.setVisibility(View.INVISIBLE);
                            // The returned path replaces any earlier upload and is also what the
                            // circular image view loads.
                            mTempUploadPath = result;
                            ImageUtil.getInstance().loadImage(InputApplyDetailsActivity.this, mTempUploadPath, mCircleImageView);
                        }

                        @Override
                        public void onError() {
                            uploadingPb.setVisibility(View.INVISIBLE);
                            showToast("系统出现了点问题");
                            HealthDayLog.e("", "");
                            // Clearing the path makes a later submit fall back to the synced
                            // photo, or refuse with "please upload" if there is none.
                            mTempUploadPath = "";
                        }
                    });
                } else {
                    showToast(R.string.pic_cut_failed);
                }
            } catch (Exception e) {
                uploadingPb.setVisibility(View.INVISIBLE);
                showToast("系统出现了点问题");
                HealthDayLog.e("", "", e);
            } finally {
                if (tmpPicFileUri != null) {
                    // 删除临时存储的照片
                    getContentResolver().delete(tmpPicFileUri, null, null);
                    tmpPicFileUri = null;
                }
            }
        } else if (requestCode == LOCATE_REQUEST && resultCode == RESULT_OK) {
            // -999 marks a missing extra. Both coordinates and a non-empty address are needed. For
            // example, 30.5 and 114.3 become the tag "30.5:114.3", which the submit methods split
            // at the colon.
            double mLatLng_lat = data.getDoubleExtra("LatLng_lat", -999);
            double mLatLng_lng = data.getDoubleExtra("LatLng_lng", -999);
            String mLocateAddr = data.getStringExtra("LocateAddr");

            if (mLatLng_lat != -999 && mLatLng_lng != -999 && mLocateAddr != null && mLocateAddr.length() > 0) {
                detailedAddressEt.setText(mLocateAddr);
                detailedAddressEt.setTag(mLatLng_lat + ":" + mLatLng_lng);
            } else {
                Toast.makeText(this, "获取地址失败，请重试！", Toast.LENGTH_SHORT).show();
            }
        }

        // Runs for every request code, including the early return from the crop branch, because
        // that return leaves only the try block.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 检查是否存在SD卡
     *
     * @return 存在 : true ; 不存在 : false
     */
    private boolean hasSdcard() {
        // Only MEDIA_MOUNTED counts. A read-only or missing card makes the camera start without an
        // output entry and makes the camera result show the no-storage toast.
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            // 有存储的SDCard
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
        // Once applied, opening or coming back to the form asks whether the application passed.
        if (Util.getPrefKeyValue("userStatus", 0) == 2) {
            commitToCheck();
        }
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

    public void autoRefresh() {
        // The 800 ms delay lets the layout settle before setRefreshing(true) starts the refresh
        // that reaches applyInfoSync, so the form loads without the user pulling.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPTRSV.setRefreshing(true);
            }
        }, 800);
    }

    /**
     * Called from both sync callbacks so the refresh indicator never stays spinning.
     */
    public void onRefreshComplete() {
        mPTRSV.onRefreshComplete();
    }

    /**
     * Builds one "1;" or "0;" per box in array order, always six entries with a trailing
     * semicolon. With boxes 0 and 2 checked the result is "1;0;1;0;0;0;".
     */
    public String getCheckService() {
        StringBuilder strServiceStr = new StringBuilder();
        int iNums = serviceChk.length;
        for (int i = 0; i < iNums; i++) {
            if (serviceChk[i].isChecked()) {
                strServiceStr.append("1;");
            } else {
                strServiceStr.append("0;");
            }
        }

        return strServiceStr.toString();
    }

    /**
     * Checks the fields top to bottom. The first empty or invalid one shows a toast naming it and
     * stops, so nothing is sent until all checks pass.
     */
    private void addApplyInfo() {
        final String fullname = realNameEt.getText().toString();
        if (fullname == null || fullname.equals("")) {
            showToast(getString(R.string.please_input) + " " + getString(R.string.real_name));
            return;
        }

        final String borndate = borndateTxt.getText().toString();
        if (borndate == null || borndate.equals("")) {
            showToast(getString(R.string.please_input) + " " + getString(R.string.born_date));
            return;
        }

        final String idnumber = idNumberEt.getText().toString();
        // Only the length is checked: exactly 18 characters, with any content.
        if (idnumber == null || idnumber.length() != 18) {
            showToast(getString(R.string.please_input_right) + " " + getString(R.string.id_number));
            return;
        }

        // A new upload wins. Otherwise the synced photo path is copied into mTempUploadPath, which
        // then stays set for later submits.
        if ((mTempUploadPath == null || mTempUploadPath.equals("")) && (useUploadPath == null || useUploadPath.equals(""))) {
            showToast(R.string.please_upload_head);
            return;
        } else {
            if (mTempUploadPath == null || mTempUploadPath.equals("")) {
                mTempUploadPath = useUploadPath;
            }
        }

        // The entry text at the selected position is checked, so an empty entry in the nation
        // array blocks submission. The position, not the text, is what gets sent.
        String nation = mSpNationAdapter.getItem(nationSP.getSelectedItemPosition());
        if (nation == null || nation.equals("")) {
            showToast(getString(R.string.please_input) + " " + getString(R.string.nation));
            return;
        }

        mSpPlaceAdapter.getItem(nativePlaceSP.getSelectedItemPosition());
        String origo = mSpPlaceAdapter.getItem(nativePlaceSP.getSelectedItemPosition());
        if (origo == null || origo.equals("")) {
            showToast(getString(R.string.please_input) + " " + getString(R.string.native_place));
            return;
        }

        String education = "0";
        if (education == null || "".equals(education)) {
            showToast(getString(R.string.please_input) + " " + getString(R.string.degree_edu));
            return;
        }

        final String interest = interestsEt.getText().toString();
        if (interest == null || interest.equals("")) {
            showToast(getString(R.string.please_input) + " " + getString(R.string.interests));
            return;
        }

        final String unit = workStudyUnitEt.getText().toString();
        if (unit == null || unit.equals("")) {
            showToast(getString(R.string.please_input) + " " + getString(R.string.work_study_unit));
            return;
        }

        final String contact = contactEt.getText().toString();
        if (contact == null || contact.equals("")) {
            showToast(getString(R.string.please_input) + " " + getString(R.string.email_or_other_contacts));
            return;
        }

        String fulladdress = detailedAddressEt.getText().toString();
        if (fulladdress == null || fulladdress.equals("")) {
            showToast(getString(R.string.please_input) + " " + getString(R.string.detailed_address));
            return;
        }

        // The tag is split at the first colon: "30.5:114.3" gives lat 30.5 and lng 114.3. It comes
        // from the location result or from a sync.
        String latlng = (String) detailedAddressEt.getTag();
        int index = latlng.indexOf(":");
        final double mLat = Double.parseDouble(latlng.substring(0, index));
        final double mLng = Double.parseDouble(latlng.substring(index + 1));
        String detailAddress = address_edit.getText().toString();
        if (detailAddress != null && detailAddress.length() > 0) {
            // For example, "Main St" and "Room 3" become "Main St||Room 3". handleSyncResponse
            // splits at the first "||" to restore both fields.
            fulladdress = fulladdress + "||" + detailAddress;
        }

        final String specialty = specialSkillEt.getText().toString();
        if (specialty == null || specialty.equals("")) {
            showToast(getString(R.string.please_input) + " " + getString(R.string.special_skill));
            return;
        }

        final String offering = getCheckService();
        // At least one service box must be checked, since an all-"0;" string contains no "1".
        if (!offering.contains("1")) {
            showToast(R.string.please_select_supply_service);
            return;
        }

        // Sex, nation, native place, degree, time and tocooperate are sent as spinner positions, so
        // the order of their resource arrays defines the codes.
        final int sex = sexSp.getSelectedItemPosition();
        String jsonData;

        try {
            JSONObject jsonObject;
            // The form goes under the "body" key of the envelope built by
            // HealthDayApplication.getBaseJson with code 46. The server's "status" reply decides
            // the outcome.
            JSONObject baseObject = HealthDayApplication.getBaseJson(46);
            jsonObject = new JSONObject();
            jsonObject.put("fullname", fullname);
            jsonObject.put("photo", mTempUploadPath);
            jsonObject.put("sex", sex);
            jsonObject.put("birthdate", borndate);
            jsonObject.put("idnumber", idnumber);
            jsonObject.put("nation", nationSP.getSelectedItemPosition());
            jsonObject.put("origo", nativePlaceSP.getSelectedItemPosition());
            // This path sends the three region fields as the string "0".
            jsonObject.put("province", "0");
            jsonObject.put("city", "0");
            jsonObject.put("area", "0");
            jsonObject.put("education", degreeEduSP.getSelectedItemPosition());
            jsonObject.put("interest", interest);
            jsonObject.put("phone", accountId);
            jsonObject.put("unit", unit);
            jsonObject.put("contact", contact);
            jsonObject.put("fulladdress", fulladdress);
            jsonObject.put("lat", mLat);
            jsonObject.put("lng", mLng);
            jsonObject.put("specialty", specialty);
            jsonObject.put("offering", offering);

            int time = serviceTimeSp.getSelectedItemPosition();
            jsonObject.put("time", time);
            // Adds one to turn the spinner position back into the listed number: position 4 sends
            // 5.
            int oldnum = serviceNumSp.getSelectedItemPosition() + 1;
            jsonObject.put("oldnum", oldnum);
            int tocooperate = tocooperateSp.getSelectedItemPosition();
            jsonObject.put("tocooperate", tocooperate);
            jsonObject.put("other", otherEt.getText().toString());
            baseObject.put("body", jsonObject);

            jsonData = baseObject.toString();
            HealthDayLog.i(TAG, "addApplyInfo==jsonData==" + jsonData);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        StringEntity se;
        try {
            // Encodes the JSON as UTF-8 so non-ASCII text in the form is kept.
            se = new StringEntity(jsonData, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            return;
        }

        // Only status 0 saves locally, sets userStatus to 2 and opens the next page. Any other
        // status is shown as its bare number, and a network failure as the network error.
        HttpUtil.post(InputApplyDetailsActivity.this, Util.URI_APP_SERVER, se, "application/json", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The body is decoded with the platform default charset, which is UTF-8 on
                // Android.
                String response = new String(responseBody);
                HealthDayLog.i(TAG, "addApplyInfo==onSuccess====" + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int status = jsonObject.getInt("status");
                    if (status == 0) {
                        // 申请成功保存本地
                        mAccountInfo.setName(fullname);
                        mAccountInfo.setSex(sex);
                        mAccountInfo.setHead(mTempUploadPath);
                        mAccountInfo.setIdnumber(idnumber);
                        mAccountInfo.setFullname(fullname);
                        mAccountInfo.setBirthdate(borndate);
                        mAccountInfo.saveAccountInfo();
                        // With userStatus 2, every later onResume of this screen calls
                        // commitToCheck.
                        Util.setPrefKeyValue("userStatus", 2);
                        //gone to next page
                        gotoNextPage();
                    } else {
                        showToast("" + status);
                    }
                } catch (JSONException e1) {
                    showToast(e1.toString());
                    HealthDayLog.e(TAG, "===addApplyInfo=====e1===" + e1.toString());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                HealthDayLog.i(TAG, "=addApplyInfo=onFailure====");
                showToast(R.string.network_connect_error_txt);
            }
        });

    }

    public void gotoNextPage() {
        Intent mIntent = new Intent();
        mIntent.setClass(this, TrainListActivity.class);
        startActivity(mIntent);
    }

    /**
     * Same checks and encoding as addApplyInfo, except nation and native place are not checked by
     * text. The request uses code 155.
     */
    private void mdApplyInfo() {
        final String fullname = realNameEt.getText().toString();
        if (fullname == null || fullname.equals("")) {
            showToast(getString(R.string.please_input) + " " + getString(R.string.real_name));
            return;
        }

        final String borndate = borndateTxt.getText().toString();
        if (borndate == null || borndate.equals("")) {
            showToast(getString(R.string.please_input) + " " + getString(R.string.born_date));
            return;
        }

        final String idnumber = idNumberEt.getText().toString();
        if (idnumber == null || idnumber.length() != 18) {
            showToast(getString(R.string.please_input_right) + " " + getString(R.string.id_number));
            return;
        }

        if ((mTempUploadPath == null || mTempUploadPath.equals("")) && (useUploadPath == null || useUploadPath.equals(""))) {
            showToast(R.string.please_upload_head);
            return;
        } else {
            if (mTempUploadPath == null || mTempUploadPath.equals("")) {
                mTempUploadPath = useUploadPath;
            }
        }

        String education = "0";
        if (education == null || "".equals(education)) {
            showToast(getString(R.string.please_input) + " " + getString(R.string.degree_edu));
            return;
        }

        final String interest = interestsEt.getText().toString();
        if (interest == null || interest.equals("")) {
            showToast(getString(R.string.please_input) + " " + getString(R.string.interests));
            return;
        }

        final String unit = workStudyUnitEt.getText().toString();
        if (unit == null || unit.equals("")) {
            showToast(getString(R.string.please_input) + " " + getString(R.string.work_study_unit));
            return;
        }

        final String contact = contactEt.getText().toString();
        if (contact == null || contact.equals("")) {
            showToast(getString(R.string.please_input) + " " + getString(R.string.email_or_other_contacts));
            return;
        }

        String fulladdress = detailedAddressEt.getText().toString();
        if (fulladdress == null || fulladdress.equals("")) {
            showToast(getString(R.string.please_input) + " " + getString(R.string.detailed_address));
            return;
        }

        String latlng = (String) detailedAddressEt.getTag();
        int index = latlng.indexOf(":");
        HealthDayLog.i(TAG, "mdApplyInfo==latlng====" + latlng + ", lat=" + latlng.substring(0, index) + ", lng=" + latlng.substring(index + 1));
        final double mLat = Double.parseDouble(latlng.substring(0, index));
        final double mLng = Double.parseDouble(latlng.substring(index + 1));
        String detailAddress = address_edit.getText().toString();
        if (detailAddress != null && detailAddress.length() > 0) {
            fulladdress = fulladdress + "||" + detailAddress;
        }

        final String specialty = specialSkillEt.getText().toString();
        if (specialty == null || specialty.equals("")) {
            showToast(getString(R.string.please_input) + " " + getString(R.string.special_skill));
            return;
        }

        final String offering = getCheckService();
        if (!offering.contains("1")) {
            showToast(R.string.please_select_supply_service);
            return;
        }

        // These positions are read straight from the spinners, with no text check.
        final int sex = sexSp.getSelectedItemPosition();

        int nation = nationSP.getSelectedItemPosition();
        int place = nativePlaceSP.getSelectedItemPosition();
        int degree = degreeEduSP.getSelectedItemPosition();

        String jsonData;

        try {
            JSONObject jsonObject;
            // Code 155 in the envelope tells the server this is a change rather than the new
            // application that code 46 sends.
            JSONObject baseObject = HealthDayApplication.getBaseJson(155);
            jsonObject = new JSONObject();
            jsonObject.put("fullname", fullname);
            jsonObject.put("photo", mTempUploadPath);
            jsonObject.put("sex", sex);
            jsonObject.put("birthdate", borndate);
            jsonObject.put("idnumber", idnumber);
            jsonObject.put("nation", nation);
            jsonObject.put("origo", place);
            jsonObject.put("province", nation);
            jsonObject.put("city", nation);
            jsonObject.put("area", nation);
            jsonObject.put("education", degree);
            jsonObject.put("interest", interest);
            jsonObject.put("phone", accountId);
            jsonObject.put("unit", unit);
            jsonObject.put("contact", contact);
            jsonObject.put("fulladdress", fulladdress);
            jsonObject.put("lat", mLat);
            jsonObject.put("lng", mLng);
            jsonObject.put("specialty", specialty);
            jsonObject.put("offering", offering);

            int time = serviceTimeSp.getSelectedItemPosition();
            jsonObject.put("time", time);
            int oldnum = serviceNumSp.getSelectedItemPosition() + 1;
            jsonObject.put("oldnum", oldnum);
            int tocooperate = tocooperateSp.getSelectedItemPosition();
            jsonObject.put("tocooperate", tocooperate);
            jsonObject.put("other", otherEt.getText().toString());
            baseObject.put("body", jsonObject);

            jsonData = baseObject.toString();
            HealthDayLog.i(TAG, "addApplyInfo==jsonData==" + jsonData);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        StringEntity se;
        try {
            se = new StringEntity(jsonData, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            return;
        }

        HttpUtil.post(InputApplyDetailsActivity.this, Util.URI_APP_SERVER, se, "application/json", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);
                HealthDayLog.i(TAG, "mdApplyInfo==onSuccess====" + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int status = jsonObject.getInt("status");

                    if (status == 0) {
                        // The success toast comes before the local save, and userStatus is left
                        // unchanged on this path.
                        showToast(R.string.modify_success);
                        // 申请成功保存本地
                        mAccountInfo.setName(fullname);
                        mAccountInfo.setSex(sex);
                        mAccountInfo.setHead(mTempUploadPath);
                        mAccountInfo.setIdnumber(idnumber);
                        mAccountInfo.setFullname(fullname);
                        mAccountInfo.setBirthdate(borndate);
                        mAccountInfo.saveAccountInfo();
                        // With STATUS 1 the user stays on the form after a change. For 0 or 2 the
                        // next page opens.
                        if (mCurrentState != 1) {
                            //gone to next page
                            gotoNextPage();
                        }
                    } else {
                        showToast("" + status);
                    }
                } catch (JSONException e1) {
                    showToast(e1.toString());
                    HealthDayLog.e(TAG, "===mdApplyInfo=====e1===" + e1.toString());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                HealthDayLog.i(TAG, "=mdApplyInfo=onFailure====");
                showToast(R.string.network_connect_error_txt);
            }
        });
    }

    /**
     * Sends the "use_uid" preference, or 0 if it is unset, under code 75. Status 0 fills the form,
     * -1 resets mCurrentState to 0 so the next click adds a new application, and any other status
     * is shown as a number.
     */
    private void applyInfoSync() {
        String jsonData;
        try {
            JSONObject jsonObject;

            JSONObject baseObject = HealthDayApplication.getBaseJson(75);
            jsonObject = new JSONObject();
            int uid = Util.getPrefKeyValue("use_uid", 0);
            jsonObject.put("uid", uid);
            baseObject.put("body", jsonObject);

            jsonData = baseObject.toString();

            HealthDayLog.i(TAG, "applyInfoSync==jsonData====" + jsonData);

        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        StringEntity se;
        try {
            se = new StringEntity(jsonData, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            return;
        }

        HttpUtil.post(InputApplyDetailsActivity.this, Util.URI_APP_SERVER, se, "application/json", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The refresh ends before parsing, so the spinner stops even when the body is not
                // valid JSON.
                onRefreshComplete();
                String response = new String(responseBody);
                HealthDayLog.i(TAG, "applyInfoSync==onSuccess====" + response);
                try {
                    JSONObject jsonObject = new JSONObject(new String(responseBody));
                    int status = jsonObject.getInt("status");

                    if (status == 0) {
                        handleSyncResponse(jsonObject.getJSONObject("body"));
                    } else if (status == -1) {
                        mCurrentState = 0;
                    } else {
                        showToast("" + status);
                    }

                } catch (JSONException e1) {
                    showToast(e1.toString());
                    HealthDayLog.e(TAG, "========e1===" + e1.toString());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                HealthDayLog.i(TAG, "=livingHabitSync=onFailure====");
                showToast(R.string.network_connect_error_txt);
                onRefreshComplete();
            }
        });

    }

    /**
     * Each getString throws JSONException when its key is missing, which ends the method. Fields
     * filled before that key keep their new values, but the local account save at the end is
     * skipped. The discarded reads of envoyid, account and savedate still require those keys to be
     * present.
     */
    public void handleSyncResponse(JSONObject jsonObject) {
        try {
            jsonObject.getString("envoyid");
            jsonObject.getString("account");
            String fullname = jsonObject.getString("fullname");
            realNameEt.setText(fullname);
            String photo = jsonObject.getString("photo");
            // Kept apart from mTempUploadPath so a later submit can reuse this photo without a new
            // upload.
            useUploadPath = photo;
            ImageUtil.getInstance().loadImage(this, useUploadPath, mCircleImageView);
            // 设置生日
            String birthdate = jsonObject.getString("birthdate");
            borndateTxt.setText(birthdate);
            String idnumber = jsonObject.getString("idnumber");
            idNumberEt.setText(idnumber);
            String nation = jsonObject.getString("nation");
            // The server values are spinner positions, the same indexes the submit methods send.
            nationSP.setSelection(Integer.parseInt(nation));
            String origo = jsonObject.getString("origo");
            nativePlaceSP.setSelection(Integer.parseInt(origo));
            String education = jsonObject.getString("education");
            degreeEduSP.setSelection(Integer.parseInt(education));
            String interest = jsonObject.getString("interest");
            interestsEt.setText(interest);
            String phone = jsonObject.getString("phone");
            phoneEt.setText(phone);
            String unit = jsonObject.getString("unit");
            workStudyUnitEt.setText(unit);
            String contact = jsonObject.getString("contact");
            contactEt.setText(contact);

            // Address
            String fulladdress = jsonObject.getString("fulladdress");
            if (fulladdress != null) {
                // Splits at the first "||": "Main St||Room 3" puts "Main St" in the address view
                // and "Room 3" in the detail editor. Without the separator the whole text goes to
                // the address view and the detail editor keeps its text.
                int indexDiv = fulladdress.indexOf("||");
                if (indexDiv >= 0) {
                    detailedAddressEt.setText(fulladdress.substring(0, indexDiv));
                    address_edit.setText(fulladdress.substring(indexDiv + 2));
                } else {
                    detailedAddressEt.setText(fulladdress);
                }
            }
            String lat = jsonObject.getString("lat");
            String lng = jsonObject.getString("lng");
            // Rebuilds the same "lat:lng" tag that the location result sets, so a submit without
            // picking a location again can still parse coordinates.
            detailedAddressEt.setTag("" + lat + ":" + lng);
            // Address End
            String specialty = jsonObject.getString("specialty");
            specialSkillEt.setText(specialty);
            String offering = jsonObject.getString("offering");
            if (offering != null) {
                // String.split drops trailing empty strings, so "1;0;1;0;0;0;" gives six entries,
                // and entry i drives box i.
                String[] chkArray = offering.split(";");
                for (int i = 0; i < chkArray.length; i++) {
                    if ("1".equals(chkArray[i])) {
                        serviceChk[i].setChecked(true);
                    } else {
                        serviceChk[i].setChecked(false);
                    }
                }
            }
            // sex
            String sex = jsonObject.getString("sex");
            // time
            String time = jsonObject.getString("time");
            // oldnum
            String oldnum = jsonObject.getString("oldnum");
            // tocooperate
            String tocooperate = jsonObject.getString("tocooperate");
            String other = jsonObject.getString("other");
            otherEt.setText(other);

            // Stays 0 if sex does not parse. All four selections share one try block, so a bad
            // value skips the selections after it.
            int mSex = 0;
            try {
                mSex = Integer.parseInt(sex);
                sexSp.setSelection(mSex);
                int mTime = Integer.parseInt(time);
                serviceTimeSp.setSelection(mTime);
                int mOldNum = Integer.parseInt(oldnum);
                // Undoes the +1 added on submit: an oldnum of 5 selects position 4, which shows
                // "5".
                serviceNumSp.setSelection(mOldNum - 1);
                int mCoop = Integer.parseInt(tocooperate);
                tocooperateSp.setSelection(mCoop);
            } catch (NumberFormatException e) {
                HealthDayLog.e(TAG, "====" + e.toString());
            }

            jsonObject.getString("savedate");

            // The local account copy is saved only after every key above has been read.
            mAccountInfo.setName(fullname);
            mAccountInfo.setSex(mSex);
            mAccountInfo.setHead(photo);
            mAccountInfo.setIdnumber(idnumber);
            mAccountInfo.setFullname(fullname);
            mAccountInfo.setBirthdate(birthdate);
            mAccountInfo.saveAccountInfo();

        } catch (JSONException e1) {
            showToast(getString(R.string.data_parsing_exception) + e1.toString());
            HealthDayLog.e(TAG, "========e1===" + e1.toString());
        }
    }

    /**
     * Posts only the account id to a separate review endpoint. Synchronized on the activity, so
     * two calls from this instance do not build their requests at the same time, though both posts
     * still go out.
     */
    public synchronized void commitToCheck() {
        String account = Util.getPrefKeyValue("userid", null);

        String jsonData;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("account", account);
            jsonData = jsonObject.toString();

        } catch (JSONException e) {
            HealthDayLog.e(TAG, "==make json data error==>" + e.toString());
            return;
        }

        StringEntity se = null;
        try {
            // This entity is built without a charset argument, unlike the UTF-8 entities in the
            // other requests.
            se = new StringEntity(jsonData);
        } catch (UnsupportedEncodingException e) {
            HealthDayLog.e(TAG, "==make StringEntity error==>" + e.toString());
            return;
        }

        HealthDayLog.i(TAG, "==commitResult==post======>");
        HttpUtil.post(InputApplyDetailsActivity.this, "http://manage.example/apk/e1/examine.php", se, "application/json", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // An empty body is ignored: no toast, and userStatus is unchanged.
                if (responseBody.length > 0) {
                    String response = new String(responseBody);
                    HealthDayLog.i(TAG, "==onSuccess====" + response);
                    try {
                        JSONObject jsonObject = new JSONObject(new String(responseBody));
                        String status = jsonObject.getString("status");

                        // Here "status" is compared as the string "1", unlike the integer 0 that
                        // the app server requests expect.
                        if ("1".equals(status)) {

                            // The new state comes from the nested "data" object. The broad catch
                            // also covers a status that is not a number.
                            int tmpStatus = Integer.parseInt(jsonObject.getJSONObject("data").getString("status"));
                            Util.setPrefKeyValue("userStatus", tmpStatus);
                            // The form closes after storing the state. If the stored value is
                            // still 2, the next resume of this screen checks again.
                            finish();
                        } else {
                            // Any status other than "1" is shown as the raw string, and the
                            // activity stays open.
                            showToast(status);
                        }
                    } catch (Exception e1) {
                        showToast(e1.toString());
                        HealthDayLog.e(TAG, "========e1===" + e1.toString());
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                HealthDayLog.i(TAG, "==onFailure====" + error.toString());
                showToast(R.string.network_connect_error_txt);
            }
        });
    }

}
