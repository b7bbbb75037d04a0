/*
 * Checks EarlyOrderDetails for an order picked from home menu entry 4. The details load on their
 * own, and the call button needs the CALL_PHONE permission before it dials. Taking the order
 * succeeds once. The same intent opened again after taking gives the expired toast, and an order
 * with an unknown did makes the screen toast "1". The ActivityController is kept so the shown
 * screen can be paused and resumed.
 */
package com.fenvitix.guardenvoy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.fenvitix.guardenvoy.model.EnvoyOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OrderTest extends AppTestBase {

    /**
     * Reads the current text of the TextView with the given id. A missing id gives
     * NullPointerException, and a view that is not a TextView gives ClassCastException.
     */
    static String text(EarlyOrderDetails details, int id) {
        return ((TextView) details.findViewById(id)).getText().toString();
    }

    @Test
    public void pickedOrderIsShownCalledAndAcceptedOnce() {
        signIn("13800000060");
        EnvoyHomeActivity home = Robolectric.setupActivity(EnvoyHomeActivity.class);
        shadowOf(home).clickMenuItem(4);
        // The order list dialog is built only after the orders arrive, so both the dialog and its
        // list view must exist before an item is clicked.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent picked = shadowOf(home).getNextStartedActivity();

        ActivityController<EarlyOrderDetails> shown = Robolectric.buildActivity(EarlyOrderDetails.class, picked).setup();
        EarlyOrderDetails details = shown.get();
        // The fields are filled asynchronously, so the test waits for the order number.
        waitFor(() -> text(details, R.id.order_num).equals("E1002"));
        assertEquals(details.getString(R.string.derive_service), text(details, R.id.order_type));
        assertEquals(details.getString(R.string.un_take_order), text(details, R.id.order_status));
        details.findViewById(R.id.call_build_order).performClick();
        // Without the permission, the click shows this fixed toast.
        assertEquals("通话权限获取失败", ShadowToast.getTextOfLatestToast());
        shadowOf(details.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        details.findViewById(R.id.call_build_order).performClick();
        // Once the permission is granted, the click starts a dial intent with the order's phone
        // number as a tel: URI.
        assertEquals("tel:4000000001", shadowOf(details).getNextStartedActivity().getDataString());

        details.findViewById(R.id.take_order).performClick();
        waitFor(() -> details.getString(R.string.taken_order_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(details.getString(R.string.taken_order), text(details, R.id.order_status));
        // After taking, the accept controls are hidden with INVISIBLE, which keeps their space in
        // the layout.
        assertEquals(View.INVISIBLE, details.findViewById(R.id.order_handle_ll).getVisibility());
        ((TextView) details.findViewById(R.id.order_num)).setText("");
        shown.pause().resume();
        waitFor(() -> text(details, R.id.order_num).equals("E1002"));
        assertEquals(details.getString(R.string.taken_order), text(details, R.id.order_status));
        assertEquals(View.INVISIBLE, details.findViewById(R.id.order_handle_ll).getVisibility());

        // The extra from before the take is reused unchanged, and taking through this second
        // screen must report the order as expired.
        EarlyOrderDetails stale = Robolectric.buildActivity(EarlyOrderDetails.class, picked).setup().get();
        stale.findViewById(R.id.take_order).performClick();
        waitFor(() -> stale.getString(R.string.order_exprired).equals(ShadowToast.getTextOfLatestToast()));

        EnvoyOrder unknown = (EnvoyOrder) picked.getSerializableExtra("ENVOY_ORDER");
        // The did is changed on the order read from the extra, and the new intent carries only
        // that order.
        unknown.setDid(999);
        Robolectric.buildActivity(EarlyOrderDetails.class, new Intent().putExtra("ENVOY_ORDER", unknown)).setup();
        waitFor(() -> "1".equals(ShadowToast.getTextOfLatestToast()));
    }
}
