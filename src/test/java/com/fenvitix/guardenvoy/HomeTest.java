/*
 * Checks the home hub. Started with the NET_SYNC extra, it shows ActionRecordFragment in
 * home_content. Entry 3 starts the service list directly. Entry 6 asks for a member and passes its
 * id as DEV_DID. Entry 4 opens an order list, and picking from it passes an EnvoyOrder under
 * ENVOY_ORDER.
 */
package com.fenvitix.guardenvoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.fenvitix.guardenvoy.fragment.ActionRecordFragment;
import com.fenvitix.guardenvoy.model.EnvoyOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTestBase {

    @Test
    public void hubShowsRecordsAndOpensScreensWithTheirExtras() {
        signIn("13800000010");
        EnvoyHomeActivity home = Robolectric.buildActivity(EnvoyHomeActivity.class,
                new Intent().putExtra("NET_SYNC", "true")).setup().get();
        assertTrue(home.getFragmentManager().findFragmentById(R.id.home_content) instanceof ActionRecordFragment);

        shadowOf(home).clickMenuItem(3);
        assertEquals(EnvoyServiceListActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        shadowOf(home).clickMenuItem(6);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent bg = shadowOf(home).getNextStartedActivity();
        assertEquals(BgListActivity.class.getName(), bg.getComponent().getClassName());
        // A missing DEV_DID extra falls back to 0, which then has to be a key of bitMemberMap for
        // this to pass.
        assertTrue(EnvoyHomeActivity.bitMemberMap.containsKey(bg.getIntExtra("DEV_DID", 0)));

        // Entry 4's list appears later than the click, so the member dialog left over from entry 6
        // is kept and the test waits until a newer dialog replaces it.
        AlertDialog members = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(home).clickMenuItem(4);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != members);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent order = shadowOf(home).getNextStartedActivity();
        assertEquals(EarlyOrderDetails.class.getName(), order.getComponent().getClassName());
        assertTrue(order.getSerializableExtra("ENVOY_ORDER") instanceof EnvoyOrder);
    }
}
