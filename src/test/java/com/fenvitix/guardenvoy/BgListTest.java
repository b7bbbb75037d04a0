/*
 * Drives the blood-glucose list for one member from start to finish. It opens BgListActivity from
 * home menu entry 6 and syncs two readings. It types the first reading through its dialog, then
 * deletes one row through the context menu and the other through the bulk delete action. A final
 * sync brings back the typed label, so the typing was kept beyond the local rows.
 */
package com.fenvitix.guardenvoy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.ContextMenu.ContextMenuInfo;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BgListTest extends AppTestBase {

    /**
     * Picks the third option of the sync dialog, then waits until the adapter holds exactly rows
     * items, so rows must match what the sync returns.
     */
    static void sync(BgListActivity bg, int rows) {
        shadowOf(bg).clickMenuItem(R.id.action_sync);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        waitFor(() -> bg.listView.getAdapter().getCount() == rows);
    }

    /**
     * Builds the row at position fresh from the adapter, with no recycled view, and reads its tip
     * text, which shows the reading's type or the unconfirmed hint.
     */
    static String tip(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.health_data_item_tip))
                .getText().toString();
    }

    @Test
    public void syncedReadingsTypedOnTheServerAndDeleted() {
        signIn("13800000100");
        EnvoyHomeActivity home = Robolectric.setupActivity(EnvoyHomeActivity.class);
        shadowOf(home).clickMenuItem(6);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        BgListActivity bg = Robolectric.buildActivity(BgListActivity.class, shadowOf(home).getNextStartedActivity())
                .setup().get();
        ListView list = bg.listView;
        sync(bg, 2);
        // A freshly synced reading has no type yet, so its tip is the unconfirmed hint.
        assertEquals(bg.getString(R.string.help_tip_view_unconfirmed), tip(list, 0));

        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        AlertDialog type = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(type).clickOnItem(0);
        type.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> bg.getString(R.string.fasting_blood_glucose).equals(tip(list, 0)));
        assertEquals(bg.getString(R.string.modify_success), ShadowToast.getTextOfLatestToast());

        // No context menu is opened here. A RoboMenuItem whose menu info points at row 1 is handed
        // straight to onContextItemSelected, which reads that info to find the row.
        AdapterContextMenuInfo row = new AdapterContextMenuInfo(null, 1, list.getAdapter().getItemId(1));
        bg.onContextItemSelected(new RoboMenuItem(R.id.list_item_delete) {
            @Override
            public ContextMenuInfo getMenuInfo() {
                return row;
            }
        });
        waitFor(() -> list.getAdapter().getCount() == 1);

        // With one row left, picking the first item of the bulk delete dialog and confirming it
        // empties the list.
        shadowOf(bg).clickMenuItem(R.id.action_delete);
        AlertDialog delete = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(delete).clickOnItem(0);
        delete.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getAdapter().getCount() == 0);

        // The re-synced first row already carries the fasting type, so the typing done earlier was
        // not lost with the local rows.
        sync(bg, 2);
        assertEquals(bg.getString(R.string.fasting_blood_glucose), tip(list, 0));
    }
}
