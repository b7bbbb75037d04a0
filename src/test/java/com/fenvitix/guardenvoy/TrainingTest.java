/*
 * Signs in, opens the training list and checks that its five items survive a pull-to-refresh, that
 * one clicked position starts no activity while another opens a material page with its URL. It
 * then opens the check list from the action bar and answers it through the shared helper. It
 * checks that the first page's question shows only the True and False choices, waits for the
 * failure toast formatted with 4, and steps back a page.
 */
package com.fenvitix.guardenvoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class TrainingTest extends AppTestBase {

    @Test
    public void materialsListOpenAndWrongAnswersAreCounted() {
        login("13800000030");
        TrainListActivity train = Robolectric.setupActivity(TrainListActivity.class);
        ListView list = ((PullToRefreshListView) train.findViewById(R.id.health_listview)).getRefreshableView();
        waitFor(() -> list.getAdapter().getCount() == 5);
        // A refresh must leave exactly five rows, so reloaded items may not be appended to the
        // ones already shown.
        train.mPullToRefreshListView.setRefreshing(true);
        waitFor(() -> !train.mPullToRefreshListView.isRefreshing());
        assertEquals(5, list.getAdapter().getCount());
        // Earlier starts are cleared so the next two asserts see only what each item click
        // started.
        shadowOf(train).clearNextStartedActivities();
        shadowOf(list).performItemClick(4);
        assertNull(shadowOf(train).getNextStartedActivity());
        shadowOf(list).performItemClick(2);
        Intent material = shadowOf(train).getNextStartedActivity();
        assertEquals("http://manage.example/train/2.html", material.getStringExtra("URL"));

        train.findViewById(R.id.custom_actionbar_menu_1).performClick();
        TrainCheckListActivity check = Robolectric.buildActivity(TrainCheckListActivity.class,
                shadowOf(train).getNextStartedActivity()).setup().get();
        answerCheck(check, false);
        TrainCheckView judge = (TrainCheckView) check.mPage.getChildAt(0);
        // Of the five radio buttons and the checkbox array, only the visible ones count, and their
        // texts must be True then False in that order.
        assertEquals(Arrays.asList("True", "False"), Stream.concat(Stream.of(judge.rbA, judge.rbB, judge.rbC,
                judge.rbD, judge.rbE), Stream.of(judge.chkArray)).filter(View::isShown)
                .map(choice -> choice.getText().toString()).collect(Collectors.toList()));
        waitFor(() -> check.getString(R.string.check_failed, 4).equals(ShadowToast.getTextOfLatestToast()));
        check.findViewById(R.id.previous_page).performClick();
        assertEquals(2, check.mIndex);
    }
}
