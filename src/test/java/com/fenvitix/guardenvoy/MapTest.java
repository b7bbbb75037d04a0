/*
 * Checks MapShowActivity. Menu entry 12 asks for a member, then shows a list of positions whose
 * first item is an address string. The picked position opens a BaiduMap centred on it at zoom 16,
 * with a single marker overlay at the same longitude. An intent carrying only POS_LAT makes the
 * activity finish during setup, so both coordinates are needed.
 */
package com.fenvitix.guardenvoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.fenvitix.guardenvoy.location.MapShowActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MapTest extends AppTestBase {

    @Test
    public void pickedPositionCentredAndMarked() {
        signIn("13800000130");
        EnvoyHomeActivity home = Robolectric.setupActivity(EnvoyHomeActivity.class);
        shadowOf(home).clickMenuItem(12);
        AlertDialog members = ShadowAlertDialog.getLatestAlertDialog();
        // The second member is picked, and the position list only appears after that pick, hence
        // the wait for a different dialog.
        shadowOf(members).clickOnItem(1);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != members);
        assertEquals("8 River Street", ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(0));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        MapShowActivity map = Robolectric.buildActivity(MapShowActivity.class, shadowOf(home).getNextStartedActivity())
                .setup().get();
        // The MapView is found as the first child of the content frame rather than by an id.
        BaiduMap shown = ((MapView) ((ViewGroup) map.findViewById(android.R.id.content)).getChildAt(0)).getMap();
        assertEquals(22.55, shown.getMapStatus().target.latitude, 1e-9);
        assertEquals(113.96, shown.getMapStatus().target.longitude, 1e-9);
        // A delta of 0 means the zoom has to match exactly.
        assertEquals(16, shown.getMapStatus().zoom, 0);
        assertEquals(1, shown.getOverlays().size());
        assertEquals(113.96, ((MarkerOptions) shown.getOverlays().get(0).options).position.longitude, 1e-9);

        assertTrue(Robolectric.buildActivity(MapShowActivity.class, new Intent().putExtra("POS_LAT", 22.5))
                .setup().get().isFinishing());
    }
}
