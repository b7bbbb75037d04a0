/*
 * Walks the whole first run and then the home menu in one Robolectric run, printing the visible
 * text and any toast of each screen. The path covers welcome and permissions, login, the binding
 * form, the training check and the examination, then each home_menu entry in turn. Each screen is
 * built by hand from the intent the previous one started, because Robolectric only records starts.
 * The pause helper gives asynchronous work wall-clock time before each print. The FirstTimeBind
 * controller is kept throughout and paused and resumed after each step, so the same apply button
 * leads on to the next screen.
 */
package com.fenvitix.guardenvoy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvitix.guardenvoy.service.HealthDayService;
import com.fenvitix.mqttpush.MQTTService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start command (not a test): runs the app from WelcomeActivity as a new envoy
 * would, against the backend replacement, and prints each screen it reaches, then opens every
 * entry of the home menu.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends AppTestBase {
    /** How many lists each home menu entry asks to pick from before its screen opens. */
    static final int[] PICKS = { 0, 0, 0, 0, 1, 1, 1, 1, 2, 1, 2, 1, 2, 1, 1, 1, 1, 1, 1, 1 };

    /**
     * Waits on the wall clock, not on looper time, so the waitFor condition turns true only after
     * millis have really passed.
     */
    static void pause(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /**
     * Walks the view tree depth first and appends the text of each visible, non-empty TextView. A
     * view that is INVISIBLE or GONE is skipped together with all its children. Newlines become
     * spaces so each screen prints on one line.
     */
    static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and EditTexts are TextViews too, so their labels and contents are printed as
        // well.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" | ").append(((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    static void show(String name, View view) {
        StringBuilder out = new StringBuilder();
        texts(view, out);
        System.out.println("== " + name + out);
        // The toast list is reset after printing, so each toast appears under one screen only.
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
    }

    static void show(Activity activity) {
        // The 800 ms pause lets loads started during setup finish before the text is read.
        pause(800);
        show(activity.getClass().getSimpleName(), activity.getWindow().getDecorView());
    }

    static Activity open(Intent intent) throws Exception {
        // The class comes from the intent's component name. An intent without a component throws
        // NullPointerException, and a class that is not an Activity throws ClassCastException from
        // asSubclass.
        Activity next = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        show(next);
        return next;
    }

    @Test
    public void start() throws Exception {
        // Robolectric does not create the services that the application starts.
        Robolectric.buildService(HealthDayService.class).create();
        Robolectric.buildService(MQTTService.class).create();

        WelcomeActivity welcome = Robolectric.setupActivity(WelcomeActivity.class);
        show("WelcomeActivity", welcome.getWindow().getDecorView());
        // The welcome screen is printed before and after 1300 ms, and the permission request is
        // read after a further 1100 ms.
        pause(1300);
        show("WelcomeActivity", welcome.getWindow().getDecorView());
        pause(1100);
        String[] asked = shadowOf(welcome).getLastRequestedPermission().requestedPermissions;
        System.out.println("   permissions asked: " + String.join(", ", asked));
        // Robolectric does not answer the permission request by itself. The permissions are
        // granted on the shadow, and onRequestPermissionsResult is called by hand with every
        // result granted, reusing the recorded request code.
        shadowOf(welcome.getApplication()).grantPermissions(asked);
        int[] granted = new int[asked.length];
        java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        welcome.onRequestPermissionsResult(shadowOf(welcome).getLastRequestedPermission().requestCode, asked, granted);
        show(welcome);
        welcome.findViewById(R.id.agree_check).performClick();
        welcome.findViewById(R.id.agree_sure_btn).performClick();

        Activity login = open(shadowOf(welcome).getNextStartedActivity());
        ((EditText) login.findViewById(R.id.account_edit)).setText("13900000000");
        ((EditText) login.findViewById(R.id.password_edit)).setText("secret");
        login.findViewById(R.id.login_btn).performClick();
        waitFor(login::isFinishing);

        // The controller is kept because this screen is paused and resumed later to move on to the
        // next step.
        ActivityController<FirstTimeBind> binding = Robolectric.buildActivity(FirstTimeBind.class,
                shadowOf(login).getNextStartedActivity()).setup();
        FirstTimeBind bind = binding.get();
        show(bind);
        bind.findViewById(R.id.bind_apply_btn).performClick();
        InputApplyDetailsActivity form = (InputApplyDetailsActivity) open(shadowOf(bind).getNextStartedActivity());
        fillApplication(form);
        pickPlace(form);
        form.findViewById(R.id.custom_actionbar_menu_1).performClick();
        // Submitting the form counts as done once the userStatus preference reaches 2; only then
        // is the next started screen read.
        waitFor(() -> Util.getPrefKeyValue("userStatus", 0) == 2);
        Activity train = open(shadowOf(form).getNextStartedActivity());
        train.findViewById(R.id.custom_actionbar_menu_1).performClick();
        TrainCheckListActivity check = (TrainCheckListActivity) open(shadowOf(train).getNextStartedActivity());
        answerCheck(check, true);
        waitFor(check::isFinishing);
        show(check);
        // Pause and resume run the binding screen's resume path again after training, and the same
        // apply button then starts a different screen.
        binding.pause().resume();
        show(bind);
        bind.findViewById(R.id.bind_apply_btn).performClick();
        Activity examine = open(shadowOf(bind).getNextStartedActivity());
        waitFor(examine::isFinishing);
        binding.pause().resume();

        // After the examination finishes and the binding screen resumes, its next start is the
        // home screen.
        EnvoyHomeActivity home = (EnvoyHomeActivity) open(shadowOf(bind).getNextStartedActivity());
        String[] entries = home.getResources().getStringArray(R.array.home_menu);
        for (int entry = 0; entry < entries.length; entry++) {
            System.out.println("-- menu: " + entries[entry]);
            // getNextStartedActivity removes the intent it returns. The empty loop therefore
            // drains starts left over from earlier entries, and the read after the picks sees only
            // this entry's start.
            while (shadowOf(home).getNextStartedActivity() != null) {
                // drops what the last screen started on its own
            }
            shadowOf(home).clickMenuItem(entry);
            for (int i = 0; i < PICKS[entry]; i++) {
                AlertDialog seen = ShadowAlertDialog.getLatestAlertDialog();
                // Entries 4 and 5 show their first list later than the click, as does every list
                // after the first one, so these cases wait for a dialog other than the one last
                // seen.
                if (i > 0 || entry == 4 || entry == 5) {
                    waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != seen);
                }
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
                ShadowAlertDialog.getLatestAlertDialog().dismiss();
            }
            Intent next = shadowOf(home).getNextStartedActivity();
            // For entries below 13, a start without a component means there is no screen to open,
            // and the intent is printed as it is.
            if (entry < 13 && (next == null || next.getComponent() == null)) {
                System.out.println("   nothing to pick: " + next);
            } else if (entry < 13) {
                open(next);
            } else {
                // Entries from 13 on replace the home_content fragment instead of starting a
                // screen. Pending transactions are run, the fragment's text is printed, and the
                // back stack is popped so the next entry starts from the same home screen.
                home.getFragmentManager().executePendingTransactions();
                pause(500);
                show(home.getFragmentManager().findFragmentById(R.id.home_content).getClass().getSimpleName(),
                        home.findViewById(R.id.home_content));
                home.getFragmentManager().popBackStackImmediate();
            }
        }
    }
}
