/*
 * Handles an open alarm with a comment and a picture. It then checks that the alarm has left the
 * open-alarm dialog and that it appears, with its text and picture URL, in the records list of a
 * new home screen.
 */
package com.fenvitix.guardenvoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.fenvitix.guardenvoy.model.AlarmComment;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AlarmCommentTest extends AppTestBase {

    /**
     * Remembers the latest dialog so the wait below can tell when clicking options menu item 5 has
     * shown a new one.
     */
    static AlertDialog alarms(EnvoyHomeActivity home) {
        AlertDialog seen = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(home).clickMenuItem(5);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != seen);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void alarmHandledWithPhotoLeavesTheOpenListAndShowsInRecords() {
        signIn("13800000080");
        EnvoyHomeActivity home = Robolectric.setupActivity(EnvoyHomeActivity.class);
        AlertDialog open = alarms(home);
        int before = open.getListView().getCount();
        // At least one open alarm is needed, because the first row is opened and the count must
        // later drop by one.
        assertTrue(before >= 1);
        shadowOf(open).clickOnItem(0);
        AlarmCommentActivity comment = Robolectric.buildActivity(AlarmCommentActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        comment.findViewById(R.id.custom_actionbar_menu_1).performClick();
        // Submitting with no comment is refused with the comment tip toast.
        assertEquals(comment.getString(R.string.handle_tip_comment_set), ShadowToast.getTextOfLatestToast());

        comment.findViewById(R.id.add_picture).performClick();
        assertNull(cancelCamera(comment));
        comment.findViewById(R.id.add_picture).performClick();
        choosePhoto(comment);
        waitFor(() -> comment.mTempUploadPath.startsWith("http://"));
        // Once the upload has finished, the progress bar is hidden.
        assertEquals(View.INVISIBLE, comment.findViewById(R.id.upload_progressbar).getVisibility());
        comment.findViewById(R.id.upload_img).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Tapping the uploaded picture and confirming the dialog removes the picture, hiding its
        // whole row.
        assertEquals(View.GONE, comment.findViewById(R.id.upload_rl).getVisibility());
        comment.findViewById(R.id.add_picture).performClick();
        choosePhoto(comment);
        waitFor(() -> comment.mTempUploadPath.startsWith("http://"));
        // A second pick shows the row again and keeps the new URL in mTempUploadPath for the final
        // check.
        assertEquals(View.VISIBLE, comment.findViewById(R.id.upload_rl).getVisibility());
        ((EditText) comment.findViewById(R.id.comment_edit)).setText("Called the wearer, all fine");
        comment.findViewById(R.id.custom_actionbar_menu_1).performClick();
        waitFor(comment::isFinishing);
        assertEquals(comment.getString(R.string.handle_success), ShadowToast.getTextOfLatestToast());

        // Opening the alarm dialog again must show one alarm fewer.
        assertEquals(before - 1, alarms(home).getListView().getCount());
        EnvoyHomeActivity again = Robolectric.setupActivity(EnvoyHomeActivity.class);
        ListView records = ((PullToRefreshListView) again.findViewById(R.id.service_listview)).getRefreshableView();
        waitFor(() -> records.getAdapter().getCount() > 1);
        // The check reads position 1, so the wait above holds until the adapter has more than one
        // entry.
        AlarmComment handled = (AlarmComment) records.getAdapter().getItem(1);
        assertEquals("Called the wearer, all fine", handled.getContent());
        assertEquals(comment.mTempUploadPath, handled.getUrl());
    }
}
