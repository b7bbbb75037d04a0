/*
 * Tests the journal and derived-order tabs of the home screen against the stub server. Journals
 * are written, commented on and seen again after a restart, and a waiting order is started. Each
 * new screen is built from the intent that the previous one recorded as started, because
 * Robolectric does not launch activities itself.
 */
package com.fenvitix.guardenvoy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvitix.guardenvoy.model.DeriveOrder;
import com.fenvitix.guardenvoy.model.Journal;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActionRecordsTest extends AppTestBase {

    /**
     * The pull-to-refresh wrapper is not itself a list; the adapter lives on its inner ListView.
     */
    static ListView list(EnvoyHomeActivity home) {
        return ((PullToRefreshListView) home.findViewById(R.id.service_listview)).getRefreshableView();
    }

    static void writeJournal(EnvoyHomeActivity home, String content) {
        home.findViewById(R.id.add_txt).performClick();
        // Builds the edit screen from the intent the add button started. After saving it waits for
        // that screen to finish, so the next write starts from the home screen again.
        JournalEditActivity edit = Robolectric.buildActivity(JournalEditActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        ((EditText) edit.findViewById(R.id.comment_edit)).setText(content);
        edit.findViewById(R.id.custom_actionbar_menu_1).performClick();
        waitFor(edit::isFinishing);
    }

    @Test
    public void journalsWithCommentsAndDerivedOrdersShowInTheirTabs() {
        signIn("13800000070");
        ActivityController<EnvoyHomeActivity> controller = Robolectric.buildActivity(EnvoyHomeActivity.class).setup();
        EnvoyHomeActivity home = controller.get();
        home.findViewById(R.id.radiobtn_tab_2).performClick();
        home.findViewById(R.id.add_txt).performClick();
        JournalEditActivity empty = Robolectric.buildActivity(JournalEditActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        empty.findViewById(R.id.custom_actionbar_menu_1).performClick();
        // Saving an empty journal must be refused with the please-input toast naming the journal.
        assertEquals(empty.getString(R.string.please_input) + " " + empty.getString(R.string.journal),
                ShadowToast.getTextOfLatestToast());
        writeJournal(home, "Visited Li Wei");
        writeJournal(home, "Brought the medicine");
        // Pausing and resuming makes the home screen reload its list, which should then hold three
        // entries for the two journals written. The first journal written is expected at position
        // 2.
        controller.pause().resume();
        waitFor(() -> list(home).getAdapter().getCount() == 3);
        assertEquals("Visited Li Wei", ((Journal) list(home).getAdapter().getItem(2)).getContent());

        list(home).getAdapter().getView(2, null, list(home)).performClick();
        JournalDetailsActivity details = Robolectric.buildActivity(JournalDetailsActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        ((EditText) details.findViewById(R.id.comment_edit)).setText("Well done");
        details.findViewById(R.id.page_input_wearer_btn).performClick();
        ListAdapter comments = ((ListView) details.findViewById(R.id.listview)).getAdapter();
        waitFor(() -> comments.getCount() == 1);
        // Each comment is shown as the author account, a colon and the text.
        assertEquals("13800000070: Well done", comments.getItem(0));

        // A fresh home activity shows that the comment was stored on the server and is rendered
        // inside the journal row.
        EnvoyHomeActivity again = Robolectric.setupActivity(EnvoyHomeActivity.class);
        again.findViewById(R.id.radiobtn_tab_2).performClick();
        waitFor(() -> list(again).getAdapter().getCount() == 3);
        View row = list(again).getAdapter().getView(2, null, list(again));
        LinearLayout commentLines = row.findViewById(R.id.journal_comment_ll);
        assertEquals("13800000070: Well done", ((TextView) commentLines.getChildAt(0)).getText().toString());

        again.findViewById(R.id.radiobtn_tab_3).performClick();
        waitFor(() -> list(again).getAdapter().getCount() == 3);
        // The third tab's badge counts two orders, and the order at position 1 has status 5 before
        // it is started.
        assertEquals("2", ((TextView) again.findViewById(R.id.tip_radiobtn_tab_3)).getText().toString());
        View waiting = list(again).getAdapter().getView(1, null, list(again));
        assertEquals(5, ((DeriveOrder) list(again).getAdapter().getItem(1)).status);
        waiting.findViewById(R.id.order_view).performClick();
        // Confirming the dialog sends the start request. The test then waits for the server's
        // success toast and for the same item to report status 1.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "开始服务成功".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> ((DeriveOrder) list(again).getAdapter().getItem(1)).status == 1);
    }
}
