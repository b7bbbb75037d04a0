/*
 * Checks the family circle screen, opened from home menu entry 11 for the first member. Its action
 * bar title and name field show member 101. Picking the second row of the sliding menu closes the
 * menu and switches the shown name and phone to member 102. The back image in the custom action
 * bar finishes the activity. Expected values come from EnvoyHomeActivity.bitMemberMap, which must
 * hold keys 101 and 102 after sign-in.
 */
package com.fenvitix.guardenvoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FamilyCircleTest extends AppTestBase {

    @Test
    public void circleOfThePickedMemberThenAnotherFromTheSlidingMenu() {
        signIn("13800000120");
        EnvoyHomeActivity home = Robolectric.setupActivity(EnvoyHomeActivity.class);
        shadowOf(home).clickMenuItem(11);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        FamilyCircleSlideActivity circle = Robolectric.buildActivity(FamilyCircleSlideActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // The title, menu image and back image all live in the custom action bar view, not in the
        // activity layout.
        View bar = circle.getActionBar().getCustomView();
        assertEquals(circle.getString(R.string.family_circle_who, EnvoyHomeActivity.bitMemberMap.get(101).getName()),
                ((TextView) bar.findViewById(R.id.custom_actionbar_title)).getText().toString());
        TextView name = (TextView) circle.findViewById(R.id.mb_name);
        assertEquals(EnvoyHomeActivity.bitMemberMap.get(101).getFullname(), name.getText().toString());

        bar.findViewById(R.id.custom_actionbar_img_menu).performClick();
        assertTrue(circle.getSlidingMenu().isMenuShowing());
        // The menu fragment's root view is itself the member list, which holds two rows for this
        // account.
        ListView members = (ListView) circle.getFragmentManager().findFragmentById(R.id.menu).getView();
        assertEquals(2, members.getCount());
        // Row 1 with id 1 is the second member. The same name TextView is checked again
        // afterwards, so the screen updates its views in place rather than restarting.
        members.performItemClick(null, 1, 1);
        assertFalse(circle.getSlidingMenu().isMenuShowing());
        assertEquals(EnvoyHomeActivity.bitMemberMap.get(102).getFullname(), name.getText().toString());
        assertEquals(EnvoyHomeActivity.bitMemberMap.get(102).getPhone(),
                ((TextView) circle.findViewById(R.id.contact_phone)).getText().toString());

        bar.findViewById(R.id.custom_actionbar_back).performClick();
        assertTrue(circle.isFinishing());
    }
}
