package com.fenvitix.guardenvoy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvitix.guardenvoy.location.BaiduMapPlace;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ApplicationFormTest extends AppTestBase {

    private static void type(InputApplyDetailsActivity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    @Test
    public void filledFormWithPhotoAndPlaceIsSubmittedThenTrainingOpens() {
        login("13800000020");
        InputApplyDetailsActivity form = Robolectric.buildActivity(InputApplyDetailsActivity.class,
                new Intent().putExtra("STATUS", 0)).setup().get();
        type(form, R.id.real_name_edit, "Zhang San");
        type(form, R.id.borndate, "1980-01-02");
        type(form, R.id.id_number_edit, "110101198001020011");
        type(form, R.id.interests_edit, "Reading");
        type(form, R.id.work_study_unit_edit, "Community centre");
        type(form, R.id.contact_edit, "zhang@example.org");
        type(form, R.id.special_skill_edit, "Nursing");
        form.findViewById(R.id.service_visit_chk).performClick();
        form.findViewById(R.id.custom_actionbar_menu_1).performClick();
        assertEquals(form.getString(R.string.please_upload_head), ShadowToast.getTextOfLatestToast());

        form.findViewById(R.id.head_tip_rl).performClick();
        choosePhoto(form);
        waitFor(() -> form.mTempUploadPath.startsWith("http://"));

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(22.5);
        here.setLongitude(113.9);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        form.findViewById(R.id.address_pca).performClick();
        Intent pick = shadowOf(form).getNextStartedActivity();
        BaiduMapPlace place = Robolectric.buildActivity(BaiduMapPlace.class, pick).setup().get();
        ((EditText) place.findViewById(R.id.address_edit)).setText("1 Garden Road");
        place.findViewById(R.id.page_input_wearer_btn).performClick();
        shadowOf(form).receiveResult(pick, shadowOf(place).getResultCode(), shadowOf(place).getResultIntent());
        assertEquals("1 Garden Road", ((TextView) form.findViewById(R.id.address_pca)).getText().toString());

        form.findViewById(R.id.custom_actionbar_menu_1).performClick();
        waitFor(() -> Util.getPrefKeyValue("userStatus", 0) == 2);
        assertEquals(TrainListActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
    }
}
