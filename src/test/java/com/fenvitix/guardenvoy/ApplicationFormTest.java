/*
 * Walks envoy applications through the stub server. A complete form is submitted, reloaded, passed
 * through the training check and examined until the bind screen sends the user home. An incomplete
 * form is refused field by field, and a submission with an expired token fails. Progress is
 * followed through the userStatus preference and the toasts.
 */
package com.fenvitix.guardenvoy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ApplicationFormTest extends AppTestBase {

    @Test
    public void formIsSubmittedThenTrainingAndExamineBindTheEnvoy() {
        login("13800000020");
        ActivityController<FirstTimeBind> binding = Robolectric.buildActivity(FirstTimeBind.class).setup();
        FirstTimeBind bind = binding.get();
        bind.findViewById(R.id.bind_apply_btn).performClick();
        InputApplyDetailsActivity form = Robolectric.buildActivity(InputApplyDetailsActivity.class,
                shadowOf(bind).getNextStartedActivity()).setup().get();
        form.findViewById(R.id.custom_actionbar_menu_1).performClick();
        // The empty form must be refused first on the real name.
        assertEquals(form.getString(R.string.please_input) + " " + form.getString(R.string.real_name),
                ShadowToast.getTextOfLatestToast());

        fillApplication(form);
        pickPlace(form);
        assertEquals("1 Garden Road", ((TextView) form.findViewById(R.id.address_pca)).getText().toString());
        // Pairs of spinner id and position, read two at a time: nation at 2, native place at 3,
        // education at 2.
        int[] choices = { R.id.nation_edit, 2, R.id.native_place_sp, 3, R.id.degree_edu_sp, 2 };
        for (int i = 0; i < choices.length; i += 2) {
            ((Spinner) form.findViewById(choices[i])).setSelection(choices[i + 1]);
        }
        form.findViewById(R.id.custom_actionbar_menu_1).performClick();
        // Status 2 in the preferences marks the submitted application, and the form then starts
        // the training list.
        waitFor(() -> Util.getPrefKeyValue("userStatus", 0) == 2);
        assertEquals(TrainListActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
        // STATUS 1 opens the form on the sent application, which must load the stored name and the
        // three spinner positions.
        InputApplyDetailsActivity sent = Robolectric.buildActivity(InputApplyDetailsActivity.class,
                new Intent().putExtra("STATUS", 1)).setup().get();
        waitFor(() -> "Zhang San".equals(((TextView) sent.findViewById(R.id.real_name_edit)).getText().toString()));
        assertEquals(Arrays.asList(2, 3, 2), Arrays.asList(sent.nationSP.getSelectedItemPosition(),
                sent.nativePlaceSP.getSelectedItemPosition(), sent.degreeEduSP.getSelectedItemPosition()));

        // With true, answerCheck ticks the stated answers, so the check passes.
        answerCheck(Robolectric.setupActivity(TrainCheckListActivity.class), true);
        waitFor(() -> form.getString(R.string.check_passed).equals(ShadowToast.getTextOfLatestToast()));
        // Resuming the bind screen lets it read the new state. The apply button then opens the
        // form with STATUS 2, that form finishes on its own, and a further resume leads to the
        // home screen.
        binding.pause().resume();
        bind.findViewById(R.id.bind_apply_btn).performClick();
        Intent examine = shadowOf(bind).getNextStartedActivity();
        assertEquals(2, examine.getIntExtra("STATUS", 0));
        InputApplyDetailsActivity examined = Robolectric.buildActivity(InputApplyDetailsActivity.class, examine).setup().get();
        waitFor(examined::isFinishing);
        binding.pause().resume();
        assertEquals(EnvoyHomeActivity.class.getName(), shadowOf(bind).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void formWithoutBirthDateOrPlaceIsRefusedAndARefusedSubmissionIsShown() {
        login("13800000021");
        InputApplyDetailsActivity form = Robolectric.setupActivity(InputApplyDetailsActivity.class);
        ((TextView) form.findViewById(R.id.real_name_edit)).setText("Li Si");
        form.findViewById(R.id.custom_actionbar_menu_1).performClick();
        // With only a real name filled in, the next field refused is the birth date.
        assertEquals(form.getString(R.string.please_input) + " " + form.getString(R.string.born_date),
                ShadowToast.getTextOfLatestToast());

        fillApplication(form);
        form.findViewById(R.id.custom_actionbar_menu_1).performClick();
        // The filled form still lacks an address until pickPlace supplies one from the map screen.
        assertEquals(form.getString(R.string.please_input) + " " + form.getString(R.string.detailed_address),
                ShadowToast.getTextOfLatestToast());
        pickPlace(form);
        PullToRefreshScrollView sync = form.findViewById(R.id.apply_envoy_ptrsv);
        // Lets the form's pull-to-refresh sync start and waits for it to end, so the submit below
        // does not overlap it.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        waitFor(() -> !sync.isRefreshing());
        Util.setPrefKeyValue("use_token", "expired");
        form.findViewById(R.id.custom_actionbar_menu_1).performClick();
        // With the token set to expired, the submission must fail and the toast must show -2.
        waitFor(() -> "-2".equals(ShadowToast.getTextOfLatestToast()));
        login("13800000021");
        // Logging in again must report status 0 for this account.
        assertEquals(0, Util.getPrefKeyValue("userStatus", -1));
    }
}
