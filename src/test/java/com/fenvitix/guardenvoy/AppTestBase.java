package com.fenvitix.guardenvoy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvitix.guardenvoy.TrainCheckListActivity.TrainCheck;
import com.fenvitix.guardenvoy.activity.LoginActivity;
import com.fenvitix.guardenvoy.location.BaiduMapPlace;
import com.fenvitix.guardenvoy.service.HealthDayService;
import com.fenvitix.mqttpush.MQTTService;
import com.fenvitix.stubserver.EnvoyServer;

import java.util.function.BooleanSupplier;

import com.squareup.picasso.PicassoProvider;

import org.junit.Assert;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts one backend replacement for all tests and points the JVM's HTTP proxy at it, as the
 * README's start command does.
 */
public abstract class AppTestBase {
    static EnvoyServer server;

    static {
        try {
            server = new EnvoyServer(0);
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.start()));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Android creates the manifest's providers at start; Robolectric only on first use. */
    @Before
    public void createProviders() {
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /** Signs the account in through LoginActivity, then marks it examined and syncs the members. */
    public static void signIn(String account) {
        login(account);
        Util.setPrefKeyValue("userStatus", 1);
        Robolectric.buildService(HealthDayService.class).create().get().updateMembers();
        Robolectric.buildService(MQTTService.class).create();
        waitFor(() -> EnvoyHomeActivity.bitMemberMap.size() == 2);
    }

    public static void login(String account) {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.account_edit)).setText(account);
        ((EditText) login.findViewById(R.id.password_edit)).setText("secret");
        login.findViewById(R.id.login_btn).performClick();
        waitFor(login::isFinishing);
    }

    /** Answers the open picture dialog with the gallery, then the gallery and the crop. */
    public static void choosePhoto(Activity activity) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        Intent crop = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
    }

    /** Answers the open picture dialog with the camera and cancels it; returns what was started next. */
    public static Intent cancelCamera(Activity activity) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(activity).clearNextStartedActivities();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent camera = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(camera, Activity.RESULT_CANCELED, null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Fills the application form as a new envoy would: fields, service and photo. */
    public static void fillApplication(InputApplyDetailsActivity form) {
        int[] ids = { R.id.real_name_edit, R.id.borndate, R.id.id_number_edit, R.id.interests_edit,
                R.id.work_study_unit_edit, R.id.contact_edit, R.id.special_skill_edit };
        String[] texts = { "Zhang San", "1980-01-02", "110101198001020011", "Reading", "Community centre",
                "zhang@example.org", "Nursing" };
        for (int i = 0; i < ids.length; i++) {
            ((TextView) form.findViewById(ids[i])).setText(texts[i]);
        }
        form.findViewById(R.id.service_visit_chk).performClick();
        form.findViewById(R.id.head_tip_rl).performClick();
        choosePhoto(form);
        waitFor(() -> form.mTempUploadPath.startsWith("http://"));
    }

    /** Picks the place of the application form on the map from where the phone is. */
    public static void pickPlace(InputApplyDetailsActivity form) {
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
    }

    /** Ticks the shown answer of each question, page by page, then commits; wrong ticks the next one. */
    public static void answerCheck(TrainCheckListActivity check, boolean right) {
        int[] single = { R.id.radio_btna, R.id.radio_btnb, R.id.radio_btnc, R.id.radio_btnd };
        int[] multiple = { R.id.answer_checka, R.id.answer_checkb, R.id.answer_checkc, R.id.answer_checkd };
        waitFor(() -> check.mPage.getChildCount() > 0);
        for (int i = 0; i < check.mTrainCheckList.size(); i++) {
            TrainCheck question = check.mTrainCheckList.get(i);
            for (String answer : question.answer.split("[|]")) {
                int choice = (Integer.parseInt(answer) - (right ? 1 : 0)) % 4;
                check.findViewById(("2".equals(question.type) ? multiple : single)[choice]).performClick();
            }
            if (i < check.mTrainCheckList.size() - 1) {
                check.findViewById(R.id.next_page).performClick();
            }
        }
        check.findViewById(R.id.custom_actionbar_menu_1).performClick();
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            Assert.assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
