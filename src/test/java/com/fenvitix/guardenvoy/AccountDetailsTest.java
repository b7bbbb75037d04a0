/*
 * Robolectric test that saves account details with a new head picture, then checks on a fresh
 * activity that the names and the picture come back from the stub server.
 */
package com.fenvitix.guardenvoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountDetailsTest extends AppTestBase {

    @Test
    public void detailsWithNewHeadAreSavedAndTheHeadIsDownloadedOnReopen() {
        login("13800000040");
        InputAccountDetailsActivity details = Robolectric.setupActivity(InputAccountDetailsActivity.class);
        EditText name = details.findViewById(R.id.wearer_name_edit);
        // An empty nickname must be refused with the input-nickname toast before anything is sent.
        name.setText("");
        details.findViewById(R.id.page_input_wearer_btn).performClick();
        assertEquals(details.getString(R.string.input_nickname_tip), ShadowToast.getTextOfLatestToast());

        name.setText("Xiao Zhang");
        ((EditText) details.findViewById(R.id.real_name_edit)).setText("Zhang San");
        details.findViewById(R.id.wearer_head_img).performClick();
        // Cancelling the camera must start no further activity, such as a crop.
        assertNull(cancelCamera(details));
        details.findViewById(R.id.wearer_head_img).performClick();
        choosePhoto(details);
        // The picture counts as uploaded once the temporary path has become an http URL.
        waitFor(() -> details.mTempUploadPath.startsWith("http://"));
        details.findViewById(R.id.page_input_wearer_btn).performClick();
        waitFor(() -> details.getString(R.string.modify_success).equals(ShadowToast.getTextOfLatestToast()));

        InputAccountDetailsActivity again = Robolectric.setupActivity(InputAccountDetailsActivity.class);
        assertEquals("Xiao Zhang", ((EditText) again.findViewById(R.id.wearer_name_edit)).getText().toString());
        assertEquals("Zhang San", ((EditText) again.findViewById(R.id.real_name_edit)).getText().toString());
        ImageView head = again.findViewById(R.id.wearer_head_img);
        // The head picture loads asynchronously. Width 8 matches the 8 by 8 bitmap that
        // choosePhoto returns as the crop, which shows that the uploaded picture came back.
        waitFor(() -> head.getDrawable() instanceof BitmapDrawable && head.getDrawable().getIntrinsicWidth() == 8);
    }
}
