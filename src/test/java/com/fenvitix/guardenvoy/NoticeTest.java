/*
 * Checks the two notice areas of the home screen: a ViewFlipper of titles and a list of notices,
 * both filled asynchronously. A title opens a HealthInfomationActivity page by URL. The list
 * rotates its first row on a timer that stops when the activity pauses. The ActivityController is
 * kept so the test can pause the home screen.
 */
package com.fenvitix.guardenvoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NoticeTest extends AppTestBase {

    /**
     * Reads the data text of row 0, rebuilt from the adapter on each call so it follows any change
     * in the data.
     */
    static String first(ListView list) {
        return ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.health_data_item_data))
                .getText().toString();
    }

    @Test
    public void noticesFetchedScrolledAndOpened() {
        signIn("13800000150");
        ActivityController<EnvoyHomeActivity> controller = Robolectric.buildActivity(EnvoyHomeActivity.class).setup();
        EnvoyHomeActivity home = controller.get();
        ViewFlipper board = (ViewFlipper) home.findViewById(R.id.id_scrollNoticeTitle);
        ListView list = (ListView) home.findViewById(R.id.scroll_notice).findViewById(R.id.listview);
        waitFor(() -> board.getChildCount() == 3 && list.getAdapter().getCount() == 4);
        assertEquals("Welcome to the envoy service", first(list));

        // Starts queued during setup are dropped, so the null check below sees only what the click
        // started.
        shadowOf(home).clearNextStartedActivities();
        board.getChildAt(2).performClick();
        // Title 2 has no page to open.
        assertNull(shadowOf(home).getNextStartedActivity());
        board.getChildAt(0).performClick();
        WebView page = (WebView) ((ViewGroup) Robolectric.buildActivity(HealthInfomationActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://manage.example/notice/1.html", shadowOf(page).getLastLoadedUrl());

        // Two seconds of main looper time move the list on, so a different notice is now first.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("New training material online", first(list));
        // Row 3 with id 3 is clicked, and the started intent carries that notice's page under URL.
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        assertEquals("http://manage.example/notice/5.html", shadowOf(home).getNextStartedActivity().getStringExtra("URL"));

        controller.pause();
        // After the pause, four more seconds leave the first row unchanged, so the rotation
        // depends on the activity being resumed.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals("New training material online", first(list));
    }
}
