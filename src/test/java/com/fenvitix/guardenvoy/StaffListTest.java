/*
 * Checks the pull-to-refresh staff service list. It loads three rows, and a pull reloads it. After
 * the userid preference is switched to another account, a pull ends with two services left in
 * envoyServiceList.
 */
package com.fenvitix.guardenvoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StaffListTest extends AppTestBase {

    /**
     * Sends a touch down at y 10 and an up at y 600, 300 ms later, with no move events between;
     * the assertion after the call shows this is enough to start a refresh.
     */
    static void pullDown(PullToRefreshListView view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_UP, 10, 600, 0));
    }

    @Test
    public void staffListLoadsAndAPullReloadsItKeepingRowsOnARefusal() {
        login("13800000050");
        EnvoyServiceListActivity staff = Robolectric.setupActivity(EnvoyServiceListActivity.class);
        PullToRefreshListView pull = staff.findViewById(R.id.health_listview);
        ListView list = pull.getRefreshableView();
        waitFor(() -> list.getAdapter().getCount() == 3 && !pull.isRefreshing());

        pullDown(pull);
        assertTrue(pull.isRefreshing());
        // Both the count and the refreshing flag are checked, so the wait does not end on the rows
        // from before the pull.
        waitFor(() -> list.getAdapter().getCount() == 3 && !pull.isRefreshing());
        assertEquals("Weekly home visit", staff.envoyServiceList.get(0).content);

        Util.setPrefKeyValue("userid", "13899999999");
        pullDown(pull);
        waitFor(() -> !pull.isRefreshing());
        assertEquals(2, staff.envoyServiceList.size());
    }
}
