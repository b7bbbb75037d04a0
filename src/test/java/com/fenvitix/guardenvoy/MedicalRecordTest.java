/*
 * Checks medical records from start to finish. Menu entry 9 opens an empty MedicalRecordActivity,
 * where a photo is chosen, uploaded and saved with a description. Entry 10 lists saved records by
 * description, reopens one with its image loaded, and saves an edited description. The final
 * reopen checks that the edit kept the uploaded image path.
 */
package com.fenvitix.guardenvoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MedicalRecordTest extends AppTestBase {

    /** Opens entry 9 or 10 for the first member, picking the record labelled remark for 10. */
    static MedicalRecordActivity open(EnvoyHomeActivity home, int entry, String remark) {
        shadowOf(home).clickMenuItem(entry);
        AlertDialog members = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(members).clickOnItem(0);
        // A null remark means no record list follows the member list, as for entry 9.
        if (remark != null) {
            // The record list appears only after the member pick, so the test waits for a dialog
            // other than the member one.
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != members);
            ListAdapter records = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
            int i = 0;
            // The loop has no bound on i, so the remark must be among the items.
            while (!remark.equals(records.getItem(i))) {
                i++;
            }
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
        }
        return Robolectric.buildActivity(MedicalRecordActivity.class, shadowOf(home).getNextStartedActivity())
                .setup().get();
    }

    @Test
    public void recordAddedWithImageThenShownAndModified() {
        signIn("13800000090");
        EnvoyHomeActivity home = Robolectric.setupActivity(EnvoyHomeActivity.class);
        MedicalRecordActivity add = open(home, 9, null);
        // The camera route is cancelled first and must give null; a photo is then chosen through
        // the image view.
        assertNull(cancelCamera(add));
        add.mImageView.performClick();
        choosePhoto(add);
        // The temporary path becomes an http URL once the upload is done, and that URL is compared
        // at the end of the test.
        waitFor(() -> add.mTempUploadPath.startsWith("http://"));
        ((EditText) add.findViewById(R.id.wearer_name_edit)).setText("Blood test 090");
        add.findViewById(R.id.page_input_wearer_btn).performClick();
        waitFor(add::isFinishing);
        assertEquals(add.getString(R.string.add_success), ShadowToast.getTextOfLatestToast());

        MedicalRecordActivity shown = open(home, 10, "Blood test 090");
        assertEquals("Blood test 090", shown.descEdit.getText().toString());
        // The image loads separately from the text, so the test waits for the drawable before
        // checking its bitmap width.
        waitFor(() -> shown.mImageView.getDrawable() instanceof BitmapDrawable);
        assertEquals(8, ((BitmapDrawable) shown.mImageView.getDrawable()).getBitmap().getWidth());
        shown.descEdit.setText("Blood test 090, reviewed");
        shown.findViewById(R.id.page_input_wearer_btn).performClick();
        waitFor(shown::isFinishing);
        assertEquals(shown.getString(R.string.modify_success), ShadowToast.getTextOfLatestToast());
        // Reopening with the edited description as the label must find the same record, and its
        // path must still be the URL uploaded at the start.
        assertEquals(add.mTempUploadPath, open(home, 10, "Blood test 090, reviewed").medicalRecordPath);
    }
}
