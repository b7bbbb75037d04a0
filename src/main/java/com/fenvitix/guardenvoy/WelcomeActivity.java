/*
 * Shows a welcome screen with a short countdown, then routes the user using values stored in
 * preferences. A Handler tick lowers countSec about once a second, after a first delay of 1.2 s.
 * When the count reaches zero, a user who already has BOOT_OK goes through startToMainUI to login,
 * first-time binding or the home screen. Other users see the declaration panel and are asked for
 * runtime permissions through WelcomeActivityPermissionsDispatcher, which calls back into the
 * annotated methods here. Ticking the agree box enables the confirm button, which stores BOOT_OK
 * and opens login.
 */
package com.fenvitix.guardenvoy;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvitix.guardenvoy.activity.LoginActivity;
import com.fenvitix.guardenvoy.service.HealthDayService;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class WelcomeActivity extends Activity {
    private static final String TAG = "WelcomeActivity";

    /**
     * Message code for the countdown tick; onKeyUp and onDestroy use it to cancel a pending tick.
     */
    private static final int MSG_UPDATE_SEC = 3;

    TextView secTipText;

    String secTipFormat;

    LinearLayout mLinearLayout;

    CheckBox mAgreeChk;

    Button mSureBtn;

    String accountId = null;

    String accountType = null;

    int accountStatus = 0;

    /**
     * Read from the BOOT_OK preference in onCreate; at the end of the countdown it decides between
     * routing at once and showing the declaration.
     */
    boolean isBootOk = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_ui);
        secTipFormat = getString(R.string.second_tip);

        secTipText = (TextView) findViewById(R.id.tip_sec);
        mLinearLayout = (LinearLayout) findViewById(R.id.declaration_ll);
        mAgreeChk = (CheckBox) findViewById(R.id.agree_check);
        // The listener refers to mSureBtn, which is assigned a few lines below; this works because
        // the callback runs only when the box changes, after onCreate has finished.
        mAgreeChk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mSureBtn.setEnabled(true);
                } else {
                    mSureBtn.setEnabled(false);
                }
            }
        });
        mSureBtn = (Button) findViewById(R.id.agree_sure_btn);
        // Starts disabled and is enabled only while the agree box is ticked.
        mSureBtn.setEnabled(false);
        mSureBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks the box again, so the button stores BOOT_OK only with the user's
                // agreement.
                if (mAgreeChk.isChecked()) {
                    Util.setPrefKeyValue("BOOT_OK", true);
                    gotoLogin();
                }
            }
        });

        isBootOk = Util.getPrefKeyValue("BOOT_OK", false);
        accountId = Util.getPrefKeyValue("userid", null);
        accountType = Util.getPrefKeyValue("providerType", null);
        accountStatus = Util.getPrefKeyValue("userStatus", 0);
        HealthDayLog.i(TAG, "==isBootOk==" + isBootOk + "=accountId==" + accountId + "=accountType=="
                + accountType + "==accountStatus=" + accountStatus);
        // Example: countSec 2 shows 2 now; the first tick after 1200 ms drops it to 1 and
        // schedules another in 1000 ms; that tick drops it to 0 and routes, about 2.2 s in all.
        countSec = 2;
        secTipText.setText(String.format(secTipFormat, countSec));
        mHandler.sendEmptyMessageDelayed(MSG_UPDATE_SEC, 1200);
    }

    /**
     * Seconds left, shown through secTipFormat; set to 2 in onCreate and lowered only by the
     * handler tick.
     */
    public int countSec = 2;

    /**
     * Created with no Looper argument, so it uses the looper of the thread that builds the
     * activity, the main thread, and handleMessage may touch views.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_SEC:
                    countSec--;
                    // The <= test routes on any tick that finds the count at or below zero,
                    // instead of scheduling another.
                    if (countSec <= 0) {
                        if (isBootOk) {
                            startToMainUI();
                        } else {
                            mLinearLayout.setVisibility(View.VISIBLE);
                            // The declaration panel stays on screen during the request; a grant
                            // stores BOOT_OK, but leaving this screen still goes through the
                            // confirm button.
                            WelcomeActivityPermissionsDispatcher.needsPermissionWithCheck(WelcomeActivity.this);
                        }
                    } else {
                        secTipText.setText(String.format(secTipFormat, countSec));
                        mHandler.sendEmptyMessageDelayed(MSG_UPDATE_SEC, 1000);
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Reads the account fields from preferences again, so values stored after onCreate are used.
     */
    private void startToMainUI() {
        accountId = Util.getPrefKeyValue("userid", null);
        accountType = Util.getPrefKeyValue("providerType", null);
        accountStatus = Util.getPrefKeyValue("userStatus", 0);
        int uid = Util.getPrefKeyValue("use_uid", 0);
        String token = Util.getPrefKeyValue("use_token", "");
        HealthDayLog.i(TAG, "==uid==" + uid + "=accountId==" + accountId + "=accountType=="
                + accountType + "==accountStatus=" + accountStatus);
        // A missing or empty id or type, a uid that is not positive, or an empty token all send
        // the user to login; an absent token reads as "" and counts as empty.
        if (accountId == null || accountId.length() <= 0
                || accountType == null || accountType.length() <= 0 || uid <= 0 || token.length() <= 0) {
            gotoLogin();
        } else {
            int mStatus = Util.getPrefKeyValue("userStatus", 0);
            // Status 1 opens the home screen with NET_SYNC set to "true"; any other status,
            // including the default 0, opens FirstTimeBind.
            if (mStatus == 1) {
                Intent intent = new Intent();
                intent.putExtra("NET_SYNC", "true");
                intent.setClass(this, EnvoyHomeActivity.class);
                startActivity(intent);
                finish();
                HealthDayService hds = HealthDayService.getInstance();
                // getInstance may return null; then updateMembers is skipped and only a log line
                // is written.
                if (hds != null) {
                    HealthDayLog.i(TAG, "==accountStatus1==" + accountStatus + "===" + hds);
                    hds.updateMembers();
                } else {
                    HealthDayLog.i(TAG, "==accountStatus2==" + accountStatus + "===" + hds);
                }
            } else {
                Intent intent = new Intent();
                intent.setClass(this, FirstTimeBind.class);
                startActivity(intent);
                finish();
            }

        }
    }

    /**
     * Finishing after the start removes the welcome screen from the back stack, so Back from login
     * does not return here.
     */
    private void gotoLogin() {
        Intent intent = new Intent();
        intent.setClass(WelcomeActivity.this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back cancels the pending tick, so the countdown cannot route after the user
                // leaves.
                mHandler.removeMessages(MSG_UPDATE_SEC);
                break;
            default:
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // A recreated screen starts its own countdown, so this one's queued tick is dropped.
        mHandler.removeMessages(MSG_UPDATE_SEC);
        super.onDestroy();
    }


    /**
     * Called by the dispatcher when all six permissions are already held or have just been
     * granted; storing BOOT_OK lets the next launch skip the declaration.
     */
    @NeedsPermission({
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE})
    void needsPermission() {
        Log.e("permissions", "用户允许该权限");

        Util.setPrefKeyValue("BOOT_OK", true);
    }

    /**
     * The positive button calls request.proceed, which asks the system again; the negative one
     * calls request.cancel, which ends in showDeniedForPermission. The dialog cannot be dismissed,
     * so one of the two must be chosen.
     */
    @OnShowRationale({
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE
    })
    void showRationaleForPermission(final PermissionRequest request) {
        new AlertDialog.Builder(this)
                .setPositiveButton("允许", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(@NonNull DialogInterface dialog, int which) {
                        request.proceed();
                    }
                })
                .setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(@NonNull DialogInterface dialog, int which) {
                        request.cancel();
                    }
                })
                .setCancelable(false)
                .setMessage("允许该权限以运行程序")
                .show();
    }

    /**
     * Finishes the activity when the request is denied.
     */
    @OnPermissionDenied({
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE
    })
    void showDeniedForPermission() {
        Log.e("permissions", "用户不授予某权限");
        finish();
    }

    //拒绝权限且不再询问
    @OnNeverAskAgain({
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CALL_PHONE
    })
    void showNeverAskForPermission() {
        Log.e("permissions", "不再询问");
    }

    /**
     * Passes the result to the dispatcher, which acts only on request code 0 and calls
     * needsPermission or showDeniedForPermission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        WelcomeActivityPermissionsDispatcher.onRequestPermissionsResult(WelcomeActivity.this, requestCode, grantResults);
    }
}
