/*
 * Lets the user create or edit one medical record for a member, made of a picture and a text
 * remark, and sends it as JSON to a server. The launching Intent sets the mode. Without SUBID the
 * screen closes; without MEDICALRECORD_ID it adds a record and opens the picture chooser at once;
 * otherwise it edits, preloading the remark and picture. A picture goes from the gallery or camera
 * through a crop activity back into onActivityResult. That method uploads the bitmap off the main
 * thread and keeps the returned server path in mTempUploadPath. The confirm button posts that path
 * with the remark to the add or modify endpoint, and a reply containing "url" closes the screen.
 */
package com.fenvitix.guardenvoy;

import android.app.AlertDialog;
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
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.fenvitix.guardenvoy.util.FileUtil;
import com.fenvitix.guardenvoy.util.ImageUtil;
import com.fenvitix.guardenvoy.util.NetworkHandleUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class MedicalRecordActivity extends BaseActivity {
	private static final String TAG = "MedicalRecordActivity";
	
	ImageView mImageView;
	EditText descEdit;
	Button sureBtn;
	private ProgressBar surePb;
	private ProgressBar uploadingPb;
	String accountId = null;
	String accountType = null;
	
	/**
	 * Server path returned by the last successful upload. A failed upload resets it to empty, so
	 * add then sends an empty url and modify keeps the path it already had.
	 */
	String mTempUploadPath = "";
    /**
     * MediaStore entry created for a camera capture. It must survive until the crop result, or a
     * capture that was not OK, comes back; then the finally block in onActivityResult deletes it
     * and nulls the field.
     */
    private Uri tmpPicFileUri;
	
	/**
	 * Filled from the launching Intent. medicalRecordId chooses between modify and add, and a
	 * fresh upload overwrites medicalRecordPath before a modify is sent.
	 */
	String memberSubid = null;
	String medicalRecordId = null;
	String medicalRecordPath = null;
	String medicalRecordDesc = null;
    
	// Request codes for the gallery, camera and crop activities
	   private static final int PHOTO_REQUEST_GALLERY = 2;  
	   private static final int PHOTO_REQUEST_CAMERA = 1;
	   private static final int PHOTO_REQUEST_CUT = 3;

	   /**
	    * Latest picture from the crop step. The background upload reads it, and the completion
	    * callback shows it.
	    */
	   private Bitmap bitmap;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.medical_record_layout);
        View mActionbarView = initActionbar(R.layout.custom_actionbar_layout);  
        TextView mTitleTextView = (TextView)mActionbarView.findViewById(R.id.custom_actionbar_title);
        mTitleTextView.setText(R.string.electronic_medical_record);
        ImageView mBackImageView = (ImageView)mActionbarView.findViewById(R.id.custom_actionbar_back);
        mBackImageView.setOnClickListener(new View.OnClickListener() {
        	
            public void onClick(View v) {
            	finish();
             }
        });
        
        mImageView = (ImageView)findViewById(R.id.medical_record_img);
        mImageView.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
            	selectDialog();
             }
        });
        uploadingPb = (ProgressBar) findViewById(R.id.upload_progressbar);
        descEdit = (EditText) findViewById(R.id.wearer_name_edit);
        sureBtn = (Button) findViewById(R.id.page_input_wearer_btn);
        sureBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Disabled before the request so a second tap cannot send twice; the request
				// callbacks and onResume enable it again.
				sureBtn.setEnabled(false);
				if(medicalRecordId != null){
					mdMedicalRecord();
				}else{
					addMedicalRecord();
				}
			}
		});
        
        surePb = (ProgressBar) findViewById(R.id.sure_progressbar);
        
        Intent intent = this.getIntent();
        if(intent != null){
        	memberSubid = intent.getStringExtra("SUBID");
        	medicalRecordId = intent.getStringExtra("MEDICALRECORD_ID");
        	medicalRecordPath = intent.getStringExtra("MEDICALRECORD_PATH");
        	medicalRecordDesc = intent.getStringExtra("MEDICALRECORD_DESC");
        }
        
        if(memberSubid == null){
        	// finish() only schedules the close, so onCreate still returns normally with all views
        	// already set up.
        	finish();
        }else if(medicalRecordId == null){
        	 selectDialog();
        }else{
        	if(medicalRecordDesc != null){
        		descEdit.setText(medicalRecordDesc);
        	}
        	if(medicalRecordPath != null && medicalRecordPath.length() > 0){
        		showImg(medicalRecordPath, mImageView);
        	}
        }
	}
	
	private void showImg(String path,ImageView mHeadImageView){
		if(path == null || path.length() <= 0){
			return;
		}
		// The name keeps its leading slash: for "records/2/a.jpg" it is "/a.jpg", and the File
		// below resolves to /sdcard/Watch/a.jpg.
		String name = path.substring(path.lastIndexOf("/"));
		if(name == null){
			return;
		}
		// Looks for a copy cached by downloadHeadImage, and fetches the picture from the server
		// only when the file is not there.
		File fileHeadImg = new File("/sdcard/Watch",name);
		if(fileHeadImg.exists()){
			Bitmap localBitmap = Util.getLoacalBitmap(fileHeadImg.getPath());
			if(localBitmap != null){
				mHeadImageView.setImageBitmap(localBitmap);
			}
		}else{
			downloadHeadImage(path);
		}
	}
	
	/**
	 * Returns null when the file cannot be opened; decodeStream also returns null for data it
	 * cannot decode. Try-with-resources closes the stream on both paths.
	 */
	public static Bitmap getLoacalBitmap(String url) {  
	     try (FileInputStream fis = new FileInputStream(url)) {  
	         return BitmapFactory.decodeStream(fis);
	      } catch (IOException e) {  
	         e.printStackTrace();  
	         return null;  
	    }  
	}  
	
	private void selectDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.set_head_image_txt);
		// Item 0 of the array opens the gallery, and every other item opens the camera.
		builder.setItems(R.array.wearer_head_img_from, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(which==0){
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
		AlertDialog mDialog = builder.create();
		mDialog.show(); 
	}
	
	/* Pick a picture from the gallery */
    public void gallery() {
// ACTION_PICK with an image type lets the user choose an existing picture. The result arrives
// under PHOTO_REQUEST_GALLERY, with its Uri in getData().
Intent intent = new Intent(Intent.ACTION_PICK);  
intent.setType("image/*");  
startActivityForResult(intent, PHOTO_REQUEST_GALLERY); 
    }

    /* Take a picture with the camera */
    public void camera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With storage mounted, a new MediaStore row is created first and passed as EXTRA_OUTPUT,
        // so the camera writes the full picture there. The display name is the current time in
        // milliseconds followed by _gc_capture.jpeg, so each capture gets a fresh name.
        if (hasSdcard()) {
        	ContentValues newImageContentValues = new ContentValues();
            newImageContentValues.put(MediaStore.Images.Media.RELATIVE_PATH, Util.LOCAL_MEDIA_PICTURE_RELATIVE_PATH);
            newImageContentValues.put(MediaStore.Images.Media.DISPLAY_NAME, new Date().getTime() + "_gc_capture.jpeg");
            newImageContentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            tmpPicFileUri = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, newImageContentValues);

            // Grants the camera app write access to that Uri so it can store the capture there.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, tmpPicFileUri);
        }
        setResult(RESULT_OK);
        startActivityForResult(intent, PHOTO_REQUEST_CAMERA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Dispatches on the request code. Gallery results and OK camera results go on to the crop
        // activity. The crop result, and any camera result that was not OK, fall through to the
        // last branch.
        if (requestCode == PHOTO_REQUEST_GALLERY) {
            // Picture returned from the gallery
            if (data != null) {
                Uri uri = data.getData();
                // Only a non-null result Intent is cropped; when the pick returns no data, nothing
                // happens.
                startActivityForResult(ImageUtil.cropProfilePic(uri), PHOTO_REQUEST_CUT);
            }
        } else if (requestCode == PHOTO_REQUEST_CAMERA && resultCode == RESULT_OK) {
            // Picture returned from the camera
        	if (this.hasSdcard()) {
                // Crops the captured picture from its MediaStore entry. This is why tmpPicFileUri
                // is kept until the crop result comes back.
                startActivityForResult(ImageUtil.cropProfilePic(tmpPicFileUri), PHOTO_REQUEST_CUT);
            } else {
                showToast(R.string.sdcard_not_exist_or_space_available);
            }
        } else if (requestCode == PHOTO_REQUEST_CUT || requestCode == PHOTO_REQUEST_CAMERA) {  
            // Cropped picture: upload it and show it
            try {
                // A cancelled camera or crop stops here; the finally block still deletes the temporary entry.
                if (resultCode != RESULT_OK) {
                    return;
                }
            	// When the manufacturer string matches this value, the cropped picture is read
            	// from the shared temporary Uri that FileUtil gives. Otherwise it comes back as a
            	// Bitmap in the "data" extra.
            	if (Build.MANUFACTURER.equals("Xiaomi")) {
            		bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), FileUtil.getLocalPublicTmpPicUri());
            	} else {
            		Bundle extras = data.getExtras();
                    if (extras != null) {
                    	bitmap = extras.getParcelable("data");
                    }
            	}
                if (bitmap != null) {
                	uploadingPb.setVisibility(View.VISIBLE);
        			// NetworkHandleUtil runs the upload off the main thread. Both callbacks hide
        			// the progress bar. Only onComplete shows the picture and keeps the returned
        			// server path for the confirm button.
        			NetworkHandleUtil.executeAsync(new Callable<String>() {
        				@Override
        				public String call() throws Exception {
        					return FileUtil.uploadPicWithBitmapAndFileType(bitmap, 6);
        				}
        			}, new NetworkHandleUtil.NetworkCallback<String>() {
        				@Override
        				public void onComplete(String result) {
        					uploadingPb.setVisibility(View.INVISIBLE);
        					mTempUploadPath = result;
        					mImageView.setImageBitmap(bitmap);
        				}
        				
        				@Override
        				public void onError() {
        					uploadingPb.setVisibility(View.INVISIBLE);

                            Toast.makeText(MedicalRecordActivity.this, "\u4e0a\u4f20\u5931\u8d25", Toast.LENGTH_LONG).show();
                            mTempUploadPath = "";
        				}
        			});
                } else {
                	showToast(R.string.pic_cut_failed);
                }
            } catch (Exception e) {
            	// Any exception while reading the picture or starting the upload hides the
            	// progress bar and shows a generic message instead of ending the activity.
            	uploadingPb.setVisibility(View.INVISIBLE);
                showToast("\u7cfb\u7edf\u51fa\u73b0\u4e86\u70b9\u95ee\u9898");
                HealthDayLog.e("", "", e);
            } finally {
            	// Runs for every result that reaches this branch, so the temporary capture entry
            	// is removed whether the crop succeeded, failed or was cancelled.
            	if (tmpPicFileUri != null) {
                    getContentResolver().delete(tmpPicFileUri, null, null);
                    tmpPicFileUri = null;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);  
   }
   
	/**
     * Starts the system crop activity with a 1:1 frame and a 180x180 output.
     * 
     * @param uri
     */
   private void crop(Uri uri) {  
	   // Requests a square 180x180 JPEG crop with return-data, so the result comes back inline in
	   // the "data" extra that onActivityResult reads.
	   Intent intent = new Intent("com.android.camera.action.CROP");  
       intent.setDataAndType(uri, "image/*");
      intent.putExtra("crop", "true");
      intent.putExtra("aspectX", 1);  
      intent.putExtra("aspectY", 1);
      intent.putExtra("outputX", 180);
      intent.putExtra("outputY", 180);
      
      intent.putExtra("outputFormat", "JPEG");
      intent.putExtra("noFaceDetection", true);
      intent.putExtra("return-data", true);
      startActivityForResult(intent, PHOTO_REQUEST_CUT);  
   }  

   /**
    * Checks that the external storage is mounted.
    * 
    * @return
    */
	private boolean hasSdcard() {
		String status = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts, so a read-only or absent volume gives false.
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		}
		return false;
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
		// Each return to the screen enables confirm again and reloads the account values from
		// stored preferences.
		sureBtn.setEnabled(true);
		accountId = Util.getPrefKeyValue("userid", null);
		accountType = Util.getPrefKeyValue("providerType", null);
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
	
	/* Add a medical record */
	private void addMedicalRecord(){
		// The body is {subid, url, remark}, where url is mTempUploadPath, e.g.
		// {"subid":"7","url":"","remark":"x"} when no picture was uploaded.
		String remark = descEdit.getEditableText().toString();
		String jsonData = "";
		try {
			JSONObject json = new JSONObject();
			json.put("subid", memberSubid);
			json.put("url", mTempUploadPath);
			json.put("remark", remark);
			jsonData = json.toString();
		} catch (JSONException e1) {
			HealthDayLog.e(TAG, "=addMedicalRecord=error="+e1.toString());
			return;
		}
		StringEntity entity = null;
		try {
			// Encodes the JSON as UTF-8 so a remark in any script reaches the server intact.
			entity = new StringEntity(jsonData,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			HealthDayLog.e(TAG, "=addMedicalRecord=error="+e.toString());
			return;
		}
		String url = "http://server.example/apk/v1/historyadd.php";
		sureBtn.setEnabled(false);
		surePb.setVisibility(View.VISIBLE);
		// Both callbacks hide the spinner and enable the button again.
		HttpUtil.post(MedicalRecordActivity.this, url,entity,"application/json",new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				HealthDayLog.i(TAG, "=addMedicalRecord=onSuccess===="+responseBody);
				HealthDayLog.i(TAG, "=addMedicalRecord=onSuccess===="+new String(responseBody));
				surePb.setVisibility(View.INVISIBLE);
				// Success means a non-empty reply that contains the text "url"; any other
				// non-empty reply shows the failure message. An empty reply shows no message and
				// leaves the screen open.
				if(responseBody.length > 0){
					String result = new String(responseBody);
					if(result.contains("url")){
						int start = result.indexOf("[");
						result.substring(start);
						Toast.makeText(MedicalRecordActivity.this, R.string.add_success, Toast.LENGTH_LONG).show();
						addSuccess();
					}else{
						Toast.makeText(MedicalRecordActivity.this, R.string.add_fail, Toast.LENGTH_LONG).show();
					}
				}
				sureBtn.setEnabled(true);
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				HealthDayLog.i(TAG, "=addMedicalRecord=onFailure====");
				surePb.setVisibility(View.INVISIBLE);
				sureBtn.setEnabled(true);
				Toast.makeText(MedicalRecordActivity.this, R.string.add_fail, Toast.LENGTH_LONG).show();
			}
		});
	}
	/* Modify a medical record */
	private void mdMedicalRecord(){
		
		// A new upload replaces the stored path. With no upload, or after a failed one, the path
		// from the Intent is sent again unchanged.
		if(mTempUploadPath != null && mTempUploadPath.length() > 0){
			medicalRecordPath = mTempUploadPath;
		}
		String remark = descEdit.getEditableText().toString();
		String jsonData = "";
		try {
			JSONObject json = new JSONObject();
			// Modify identifies the record by its id instead of the member subid.
			json.put("id", medicalRecordId);
			json.put("url", medicalRecordPath);
			json.put("remark", remark);
			jsonData = json.toString();
		} catch (JSONException e1) {
			HealthDayLog.e(TAG, "=mdMedicalRecord=error="+e1.toString());
			return;
		}
		StringEntity entity = null;
		try {
			entity = new StringEntity(jsonData,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			HealthDayLog.e(TAG, "=mdMedicalRecord=error="+e.toString());
			return;
		}
		String url = "http://server.example/apk/v1/historymodi.php";
		sureBtn.setEnabled(false);
		surePb.setVisibility(View.VISIBLE);
		HttpUtil.post(MedicalRecordActivity.this, url,entity,"application/json",new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				HealthDayLog.i(TAG, "=mdMedicalRecord=onSuccess===="+responseBody);
				HealthDayLog.i(TAG, "=mdMedicalRecord=onSuccess===="+new String(responseBody));
				surePb.setVisibility(View.INVISIBLE);
				if(responseBody.length > 0){
					String result = new String(responseBody);
					if(result.contains("url")){
						int start = result.indexOf("[");
						result.substring(start);
						Toast.makeText(MedicalRecordActivity.this, R.string.modify_success, Toast.LENGTH_LONG).show();
						mdSuccess();
					}else{
						Toast.makeText(MedicalRecordActivity.this, R.string.modify_fail, Toast.LENGTH_LONG).show();
					}
				}
				sureBtn.setEnabled(true);
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				HealthDayLog.i(TAG, "=mdMedicalRecord=onFailure====");
				sureBtn.setEnabled(true);
				surePb.setVisibility(View.INVISIBLE);
				Toast.makeText(MedicalRecordActivity.this, R.string.modify_fail, Toast.LENGTH_LONG).show();
			}
		});
	}
	/* Medical record added */
	public void addSuccess(){
		finish();
	}
	/* Medical record modified */
	public void mdSuccess(){
		finish();
	}
	/* Medical record modified: return its data to the caller */
	public void mdSuccess(String id , String path , String desc , String savedate){
		// Packs the record fields under EMR_ keys and finishes with result code 2, so the caller
		// can read them from the returned Intent.
		Intent intent = new Intent();
		Bundle b =new Bundle();
		b.putString("EMR_ID",id);
		b.putString("EMR_PATH",path);
		b.putString("EMR_DESC",desc);
		b.putString("EMR_SAVEDATE",savedate);
		intent.putExtras(b);
		setResult(2, intent);
		finish();
	}
	
	public void downloadHeadImage(final String imgpath){
		String url = "http://server.example/" + imgpath;
		HealthDayLog.i(TAG, "downloadHeadImage===post==url====="+url);
		HttpUtil.get(url, new BinaryHttpResponseHandler() {
            @Override
             public void onSuccess(int statusCode, Header[] headers, byte[] imageData) {
                 HealthDayLog.i(TAG, "downloadHeadImage==onSuccess=====");
                 // Caching needs a present card, free space and a writable storage root. The
                 // picture is still shown when caching is skipped or the write fails.
                 if(Util.isExistSDCard() && Util.diskSpaceAvailable()){
                 	// Cache the downloaded picture on external storage
         	       File sampleDir = Environment.getExternalStorageDirectory();
         	       if(sampleDir.canWrite()){
         	    	    File uploadFileDir = new File(sampleDir.getAbsolutePath()+"/Watch"); 
         	            if(!uploadFileDir.exists()){
         	            	uploadFileDir.mkdirs();
         	            }
         	            // Keeps the leading slash, as in showImg, so the cached file lands
         	            // directly inside the Watch folder.
         	            String name = imgpath.substring(imgpath.lastIndexOf("/"));
         	            File fileHeadImg = new File(uploadFileDir.getAbsolutePath(),name);          	
         				try (FileOutputStream oStream = new FileOutputStream(fileHeadImg)) {
         					oStream.write(imageData);
         	  	    	    oStream.flush();
         				} catch (Exception e) {
         					HealthDayLog.e(TAG, "==downloadHeadImage=="+e.toString());
         				}
         	       }
         	    }
         	    // decodeByteArray returns null for data it cannot decode, and setImageBitmap(null)
         	    // then clears the view.
         	    Bitmap ret = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                 mImageView.setImageBitmap(ret);
             }
	 
	            @Override
	             public void onFailure(int statusCode, Header[] headers, byte[] binaryData,Throwable error) {
	                 // A failed download is only logged, and the view keeps whatever it already
	                 // showed.
	                 HealthDayLog.e(TAG, "==downloadHeadImage==onFailure==statusCode"+statusCode);
	             }
	 
	         });
	}
	
}
