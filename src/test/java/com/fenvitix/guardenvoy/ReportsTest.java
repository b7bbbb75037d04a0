/*
 * Checks daily and weekly reports. Menu entry 7 opens DailyReportListActivity for member 101,
 * whose rows are cursor items showing the formatted datetime column. A row opens
 * DailyReportActivity with the member name and seven report lines. An unknown daily_ID makes the
 * report activity finish. Menu entry 8 takes a member and then a week, and WeeklyReportActivity
 * loads that week's page in a WebView.
 */
package com.fenvitix.guardenvoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest extends AppTestBase {

    @Test
    public void dailyReportsListedAndShownWeeklyReportPageLoaded() {
        signIn("13800000110");
        EnvoyHomeActivity home = Robolectric.setupActivity(EnvoyHomeActivity.class);
        // The name is read from the map before any report screen opens, so member 101 must already
        // be known once the home screen is set up.
        String name = EnvoyHomeActivity.bitMemberMap.get(101).getName();
        shadowOf(home).clickMenuItem(7);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        DailyReportListActivity days = Robolectric.buildActivity(DailyReportListActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // The list is found as the first content child because it has no id.
        ListView list = (ListView) ((ViewGroup) days.findViewById(android.R.id.content)).getChildAt(0);
        waitFor(() -> list.getAdapter().getCount() == 2);
        Cursor first = (Cursor) list.getAdapter().getItem(0);
        // Each row is a single TextView holding the datetime column passed through
        // Util.formatDate, so the expected text is computed the same way.
        assertEquals(Util.formatDate(days, first.getLong(first.getColumnIndex("datetime"))),
                ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        // Clicking the second row starts the report screen, which is then built from the started
        // intent.
        list.performItemClick(null, 1, list.getAdapter().getItemId(1));
        DailyReportActivity day = Robolectric.buildActivity(DailyReportActivity.class,
                shadowOf(days).getNextStartedActivity()).setup().get();
        assertTrue(((TextView) day.findViewById(R.id.wearer_info_1)).getText().toString().contains(name));
        LinearLayout items = (LinearLayout) day.findViewById(R.id.daily_report_layout);
        assertEquals(7, items.getChildCount());
        assertTrue(((TextView) items.getChildAt(0)).getText().toString().endsWith("75 bpm"));
        assertTrue(((TextView) items.getChildAt(2)).getText().toString().endsWith("Park"));

        // No report has id 9, so the activity finishes during setup instead of showing an empty
        // page.
        assertTrue(Robolectric.buildActivity(DailyReportActivity.class, new Intent().putExtra("daily_ID", 9L))
                .setup().get().isFinishing());

        shadowOf(home).clickMenuItem(8);
        AlertDialog members = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(members).clickOnItem(0);
        // The week list appears after the member pick, so the test waits for a newer dialog.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != members);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        WeeklyReportActivity week = Robolectric.buildActivity(WeeklyReportActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        WebView page = (WebView) ((ViewGroup) week.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://manage.example/weekly/101-52.html", shadowOf(page).getLastLoadedUrl());
    }
}
