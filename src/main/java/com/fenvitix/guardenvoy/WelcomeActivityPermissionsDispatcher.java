/*
 * Checks and requests six runtime permissions for WelcomeActivity, then calls back into its
 * annotated methods. needsPermissionWithCheck calls needsPermission at once, shows the rationale
 * dialog with a request object, or asks the system directly. The system's answer returns through
 * onRequestPermissionsResult with request code 0. The request object holds the activity weakly, so
 * a dialog answer does nothing once the activity is gone.
 */
package com.fenvitix.guardenvoy;

import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class WelcomeActivityPermissionsDispatcher {
    private static final int REQUEST_NEEDSPERMISSION = 0;

    private static final String[] PERMISSION_NEEDSPERMISSION = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_FINE_LOCATION", "android.permission.CAMERA", "android.permission.RECORD_AUDIO", "android.permission.CALL_PHONE", "android.permission.READ_PHONE_STATE"};

    private WelcomeActivityPermissionsDispatcher() {
    }

    static void needsPermissionWithCheck(WelcomeActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_NEEDSPERMISSION)) {
            target.needsPermission();
        } else {
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_NEEDSPERMISSION)) {
                target.showRationaleForPermission(new NeedsPermissionPermissionRequest(target));
            } else {
                ActivityCompat.requestPermissions(target, PERMISSION_NEEDSPERMISSION, REQUEST_NEEDSPERMISSION);
            }
        }
    }

    static void onRequestPermissionsResult(WelcomeActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_NEEDSPERMISSION:
                // Below target SDK 23 the grant array is not trusted; the real permission state is
                // checked, and any missing permission counts as a denial.
                if (PermissionUtils.getTargetSdkVersion(target) < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_NEEDSPERMISSION)) {
                    target.showDeniedForPermission();
                } else {
                    // needsPermission runs only when every entry in grantResults is granted;
                    // otherwise the activity is finished through showDeniedForPermission.
                    if (PermissionUtils.verifyPermissions(grantResults)) {
                        target.needsPermission();
                    } else {
                        target.showDeniedForPermission();
                    }
                }
                break;
            default:
                break;
        }
    }

    private static final class NeedsPermissionPermissionRequest implements PermissionRequest {
        /**
         * A weak reference keeps the pending dialog from holding the activity in memory.
         */
        private final WeakReference<WelcomeActivity> weakTarget;

        private NeedsPermissionPermissionRequest(WelcomeActivity target) {
            this.weakTarget = new WeakReference<WelcomeActivity>(target);
        }

        @Override
        public void proceed() {
            WelcomeActivity target = weakTarget.get();
            if (target == null) return;
            // Uses the same request code 0, so the answer returns through
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(target, PERMISSION_NEEDSPERMISSION, REQUEST_NEEDSPERMISSION);
        }

        @Override
        public void cancel() {
            WelcomeActivity target = weakTarget.get();
            if (target == null) return;
            target.showDeniedForPermission();
        }
    }
}
