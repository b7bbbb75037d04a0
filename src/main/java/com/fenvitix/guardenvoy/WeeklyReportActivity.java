/*
 * Shows a weekly report page full-screen in a WebView. When the intent carries both DEVICEID and a
 * non-zero DATETIME, the report URL comes from the first row HealthControl returns for them;
 * otherwise the intent's data URI, if there is one, is loaded. Links open inside the same WebView,
 * and the back key closes the activity.
 */
package com.fenvitix.guardenvoy;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenvitix.guardenvoy.bean.WeeklyBean;
import com.fenvitix.guardenvoy.healthdb.HealthControl;

public class WeeklyReportActivity extends BaseActivity {

    private final static String TAG = "WeeklyReportActivity";
    private WebView mWebView;
    long mDateTime = 0;
    String mDeviceId;
    WeeklyBean weeklyReport;
    static final int MAXFILESIZE = 8096;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature must come before setContentView, or Android throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        mWebView = new WebView(this);
        setContentView(mWebView);
        
        WebSettings webSettings = mWebView.getSettings();
        // JavaScript is on, while pages loaded from file URLs may not read other files or other
        // origins.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setBuiltInZoomControls(true);
        // Scale 0 leaves the initial zoom to the WebView's own default.
        mWebView.setInitialScale(0);
        mWebView.getSettings().setUseWideViewPort(true);
        Intent intent = getIntent();
        mDeviceId =intent.getStringExtra("DEVICEID");
        mDateTime = intent.getLongExtra("DATETIME", 0);

        if (mDeviceId != null && mDateTime != 0) {
            Cursor mCursor = HealthControl.getInstance().getWeeklyReport(mDeviceId, mDateTime);
            if(mCursor != null){
                // Only the first matching row is used, and the cursor is closed whether or not a
                // row was found.
                if (mCursor.moveToFirst()) {
                    weeklyReport = new WeeklyBean(mCursor);
                    mWebView.loadUrl(weeklyReport.url);
                }
                mCursor.close();
            }
        }else {
            if (intent.getData() != null) {
                Uri uri = intent.getData();
                String contentUri = uri.toString();
                mWebView.loadUrl(contentUri);
            }
        }
        // Set after the first load call; shouldOverrideUrlLoading reloads each clicked link in
        // this WebView and returns true, so no other app handles it.
        mWebView.setWebViewClient(new webViewClient());
    }
    
    private class webViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = true;
        // Back finishes the activity instead of stepping back through WebView history, and the
        // event is reported as handled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backToWhere();
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }
    
    public void backToWhere() {
        finish();
    }
}
