package com.fenvitix.guardenvoy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;

import com.fenvitix.guardenvoy.activity.LoginActivity;
import com.fenvitix.guardenvoy.service.HealthDayService;
import com.fenvitix.mqttpush.MQTTService;
import com.fenvitix.stubserver.EnvoyServer;

import java.util.function.BooleanSupplier;

import com.squareup.picasso.PicassoProvider;

import org.junit.Assert;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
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

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            Assert.assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
