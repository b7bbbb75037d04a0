/*
 * Drives the home screen's watch-setting entries for one signed-in member, checking both the
 * screens and the row stored locally for device 101. It first checks the summary each of entries
 * 14 to 19 shows. Then it changes the step goal, the step timer interval and the sedentary start
 * hour, checking toasts, dialogs, summaries and stored values. It ends by clicking three settings
 * after the activity has been recreated.
 */
package com.fenvitix.guardenvoy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.fenvitix.guardenvoy.healthdb.HealthControl;
import com.fenvitix.guardenvoy.service.HealthDayService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WatchSettingsTest extends AppTestBase {
    /** What the screens show once the server has taken a setting for the watch. */
    static final String SENDING_TO_WATCH = "\u6b63\u5728\u4e0b\u53d1\u5230\u624b\u8868...";

    /** Opens home entry 13 to 19 for the first member and returns the settings screen's view. */
    static View open(EnvoyHomeActivity home, int entry) {
        // The entry is a menu item id, and item 0 of the dialog that follows picks the member;
        // idling the main looper runs the queued fragment change, so home_content already holds
        // the new screen.
        shadowOf(home).clickMenuItem(entry);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        return home.getFragmentManager().findFragmentById(R.id.home_content).getView();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Builds WSettings from the first row stored for device 101 and closes the cursor, so the
     * repeated calls from the waits below leave no cursors open.
     */
    static WSettings stored() {
        Cursor c = HealthControl.getInstance().queryWSettingsByDevId(101);
        c.moveToFirst();
        WSettings ws = new WSettings(c);
        c.close();
        return ws;
    }

    /** Whether a dialog newer than before says the server has taken the setting for the watch. */
    static boolean sending(AlertDialog before) {
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        // Identity is compared because right after a positive click the latest dialog can still be
        // the one clicked; only a later ProgressDialog with exactly this message counts.
        return latest != before && latest instanceof ProgressDialog
                && SENDING_TO_WATCH.equals(shadowOf((ProgressDialog) latest).getMessage().toString());
    }

    @Test
    public void currentValuesShownGoalStoredTimerSentAndSyncedBack() {
        signIn("13800000140");
        ActivityController<EnvoyHomeActivity> shown = Robolectric.buildActivity(EnvoyHomeActivity.class).setup();
        EnvoyHomeActivity home = shown.get();
        assertEquals("Number 1:13900000001", text(open(home, 14), R.id.speed_dial_summary));
        View t9s = open(home, 15);
        assertEquals("Son", text(t9s, R.id.et_name1));
        assertEquals("13900000001", text(t9s, R.id.et_phone1));
        assertEquals("09:00 ~ 17:00", text(open(home, 16), R.id.sed_timer_summary));
        assertEquals("22:00 ~ 06:30", text(open(home, 17), R.id.sl_timer_summary));
        assertEquals("Number 1:13900000001", text(open(home, 18), R.id.emergency_phone_summary));
        assertEquals("35.5 to 37.5", text(open(home, 19), R.id.te_range_summary));

        View pe = open(home, 13);
        assertEquals("6000", text(pe, R.id.pe_daily_goal_summary));
        pe.findViewById(R.id.pe_daily_goal_layout).performClick();
        AlertDialog goal = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) goal.findViewById(R.id.step_goal_edit)).setText("8000");
        goal.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "8000".equals(text(pe, R.id.pe_daily_goal_summary)));
        assertEquals(home.getString(R.string.set_success), ShadowToast.getTextOfLatestToast());
        assertEquals(8000, stored().getPeGoal());
        pe.findViewById(R.id.pe_daily_goal_layout).performClick();
        goal = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) goal.findViewById(R.id.step_goal_edit)).setText("");
        goal.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs any work the click posted before the summary is read, so an empty goal is
        // seen to keep 8000 after the screen has had its chance to update.
        ShadowLooper.idleMainLooper();
        assertEquals("8000", text(pe, R.id.pe_daily_goal_summary));

        pe.findViewById(R.id.pe_timer_layout).performClick();
        AlertDialog timer = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) timer.findViewById(R.id.time_interval_edit)).setText("45");
        timer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The interval is not checked at once: after the sending dialog a member sync is started
        // and the stored span is awaited, while the goal set earlier must stay 8000.
        waitFor(() -> sending(timer));
        HealthDayService.getInstance().updateMembers();
        waitFor(() -> stored().getPeSpan() == 45);
        assertEquals(8000, stored().getPeGoal());
        assertEquals("08:00 to 20:00 every 45 min", text(open(home, 13), R.id.pe_timer_summary));

        open(home, 16).findViewById(R.id.sed_timer_layout).performClick();
        AlertDialog sed = ShadowAlertDialog.getLatestAlertDialog();
        ((TimePicker) sed.findViewById(R.id.time_start_picker)).setCurrentHour(10);
        sed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> sending(sed));
        HealthDayService.getInstance().updateMembers();
        waitFor(() -> "1000".equals(stored().getSedStart()));
        // Each row pairs an entry with the layout to click; the activity is recreated after the
        // screen opens, and the click goes to the restored fragment's view with no assert, so only
        // an exception fails it.
        int[][] rows = { { 13, R.id.pe_daily_goal_layout }, { 16, R.id.sed_timer_layout }, { 17, R.id.sl_timer_layout } };
        for (int[] row : rows) {
            open(shown.get(), row[0]);
            shown.recreate();
            shown.get().getFragmentManager().findFragmentById(R.id.home_content).getView().findViewById(row[1]).performClick();
        }
    }
}
