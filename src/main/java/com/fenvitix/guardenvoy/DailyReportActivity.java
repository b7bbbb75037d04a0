/*
 * Shows one daily report for a wearer. The report is looked up by the "daily_ID" extra, or else by
 * the "DEV_DID" and "DATETIME" extras, and the activity finishes if neither is present or if no
 * report or member row is found. When both are found, it fills in the title, date line, wearer
 * details and photo, then adds seven DailyViewItem rows, one per data type. The action bar back
 * button and the Back key both go through backToWhere, which reopens DailyReportListActivity only
 * when the report was reached by device and date.
 */
package com.fenvitix.guardenvoy;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvitix.custom.view.DailyViewItem;
import com.fenvitix.guardenvoy.bean.DailyReport;
import com.fenvitix.guardenvoy.bean.MemberBean;
import com.fenvitix.guardenvoy.healthdb.HealthControl;

import java.io.File;

public class DailyReportActivity extends BaseActivity {
	
	private final static String TAG = "DailyReportActivity";
	
	ImageView headImage;
	
	TextView wearerInfo1;
	
	TextView wearerInfo2;
	
	TextView dailyTipDate;
	
	DailyReport dailyReport = null;
	
	MemberBean wearer = null;
	
    private Cursor mCursor;
    
    /**
     * Non-zero when the activity is opened by report id; this key takes precedence over device and
     * date.
     */
    long mId = 0;
	
	int mDid;
	
	/**
	 * Set together with mDid when the activity is opened by device and date; backToWhere checks
	 * both to decide where to return.
	 */
	long mDateTime = 0;
	
	private LinearLayout dailyLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        View view = initActionbar(R.layout.custom_actionbar_layout);
        TextView customTitle = (TextView)view.findViewById(R.id.custom_actionbar_title);
        customTitle.setText(R.string.daily_push);
        ImageView btnBack = (ImageView)view.findViewById(R.id.custom_actionbar_back);
        btnBack.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                backToWhere();
            }
            
        });
		setContentView(R.layout.daily_report_layout);
		
		dailyLayout = (LinearLayout)findViewById(R.id.daily_report_layout);
		
		Intent intent = getIntent();
        mId = intent.getLongExtra("daily_ID", 0);
        mDid = intent.getIntExtra("DEV_DID", 0);
        mDateTime = intent.getLongExtra("DATETIME", 0);
        if (mId != 0) {
        	mCursor = HealthControl.getInstance().getDailyReportById(mId);
		} else if (mDid > 0 && mDateTime != 0) {
        	mCursor = HealthControl.getInstance().getDailyReport(mDid,mDateTime);
        } else {
        	// Returning here stops any of the following work once neither lookup key was given.
        	finish();
        	return;
        }
        if (mCursor != null) {
        	// Only the first matching row is read, and the cursor is closed right after.
        	if (mCursor.moveToFirst()) {
        		dailyReport = new DailyReport(mCursor);
        	}
        	mCursor.close();
        }
		if (dailyReport == null) {
			finish();
		} else {
        	// The wearer is found through the report's own device id rather than the extras, so
        	// this works for both ways of opening.
        	mCursor = HealthControl.getInstance().getMembersByDid(dailyReport.getDid());
        	if (mCursor != null) {
				if (mCursor.moveToFirst()) {
					wearer = new MemberBean(mCursor);
				}
				mCursor.close();
			}
			if (wearer == null) {
				finish();
			} else {
				customTitle.setText(wearer.getName());
				wearerInfo1 = (TextView)findViewById(R.id.wearer_info_1);
				wearerInfo2 = (TextView)findViewById(R.id.wearer_info_2);
				headImage = (ImageView)findViewById(R.id.wearer_head_img);
				dailyTipDate = (TextView)findViewById(R.id.daily_tip_date);
				String dataTime = Util.formatDate(this, dailyReport.getDatetime());
				String title = getString(R.string.daily_push);
				dailyTipDate.setText(String.format("%1$s\n%2$s", title,dataTime));
				String strWearerInfo1 = getString(R.string.wearer_info_1);
				String[] sex = getResources().getStringArray(R.array.wearer_sex_array);
				showMemberHead(wearer, headImage);
				// getSex is used as an index into the sex array, so it must lie within that
				// array's bounds.
				wearerInfo1.setText(String.format(strWearerInfo1, 
						wearer.getName(), sex[wearer.getSex()],wearer.getAge()));
				wearerInfo2.setText(String.format("%1$d CM  %2$d KG",wearer.getHeight(),wearer.getWeight()));
				// Data types: 4 heart rate, 1 temperature, 7 pedometer, 2 blood pressure,
				// 3 blood glucose, 6 step length, 5 position
				DailyViewItem hrViewItem = new DailyViewItem(this, dailyReport,4);
				DailyViewItem teViewItem = new DailyViewItem(this, dailyReport,1);
				DailyViewItem peViewItem = new DailyViewItem(this, dailyReport,7);
				DailyViewItem bpViewItem = new DailyViewItem(this, dailyReport,2);
				DailyViewItem bgViewItem = new DailyViewItem(this, dailyReport,3);
				DailyViewItem slViewItem = new DailyViewItem(this, dailyReport,6);
				DailyViewItem posViewItem = new DailyViewItem(this, dailyReport,5);
				
				// Rows are added in a fixed display order that differs from the order they were
				// built: heart rate, pedometer, position, step length, blood pressure, blood
				// glucose, temperature.
				dailyLayout.addView(hrViewItem);
				
				dailyLayout.addView(peViewItem);
				
				dailyLayout.addView(posViewItem);
				
				dailyLayout.addView(slViewItem);
				
				dailyLayout.addView(bpViewItem);
				
				dailyLayout.addView(bgViewItem);
				
				dailyLayout.addView(teViewItem);		
			}
		}	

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
	}
	
	/**
	 * Uses the wearer's picture from /sdcard/Watch when the name is set, the file exists and it
	 * decodes; in any other case it falls back to the default head image.
	 */
	private void showMemberHead(MemberBean member, ImageView imageView) {
		boolean isUseDefault = true;
		String headName = member.getHeadPicName();
		if (headName != null) {
			File fileHeadImg = new File("/sdcard/Watch", headName);
			if (fileHeadImg.exists()) {
				Bitmap headBitmap = Util.getLoacalBitmap(fileHeadImg.getPath());
				if (headBitmap != null) {
					imageView.setImageBitmap(headBitmap);
					isUseDefault = false;
				}
			}
		}
		if (isUseDefault) {
	    	imageView.setImageResource(R.drawable.default_man_img);
    	}
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean ret = false;
        // Back is consumed here so that it goes through backToWhere instead of the default finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	backToWhere();
        	ret = true;
        } else {
        	ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }
	public void backToWhere() {
		// When opened by device and date, the report list for that device is started before
		// finishing; when opened by report id, the activity simply finishes.
		if (mDid > 0 && mDateTime != 0) {
        	Intent intent=new Intent();
        	intent.setClass(this,DailyReportListActivity.class);
        	intent.putExtra("DEV_DID",mDid);
        	startActivity(intent);
       }
    	finish();
	}
}
