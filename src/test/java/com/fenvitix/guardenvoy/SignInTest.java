/*
 * Checks the first run. The welcome screen shows its declaration after three seconds of looper
 * time, and agreeing starts LoginActivity. The login form rejects a missing password with a toast,
 * then signs in once one is given. A successful sign-in finishes the login screen, starts
 * FirstTimeBind and stores a positive use_uid preference.
 */
package com.fenvitix.guardenvoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.fenvitix.guardenvoy.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AppTestBase {

    @Test
    public void splashShowsDeclarationThenLoginSignsInToBinding() {
        WelcomeActivity welcome = Robolectric.setupActivity(WelcomeActivity.class);
        // The declaration layout appears only after the splash delay, so the main looper is moved
        // on 3000 ms first.
        ShadowLooper.idleMainLooper(3000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.declaration_ll).getVisibility());
        welcome.findViewById(R.id.agree_check).performClick();
        welcome.findViewById(R.id.agree_sure_btn).performClick();
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        ((EditText) login.findViewById(R.id.account_edit)).setText("13800000001");
        login.findViewById(R.id.login_btn).performClick();
        // The toast joins the please_input and password strings with one space.
        assertEquals(login.getString(R.string.please_input) + " " + login.getString(R.string.password),
                ShadowToast.getTextOfLatestToast());
        ((EditText) login.findViewById(R.id.password_edit)).setText("secret");
        login.findViewById(R.id.login_btn).performClick();
        waitFor(login::isFinishing);
        assertEquals(FirstTimeBind.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // 0 is the default passed here, so an unset use_uid fails the check.
        assertTrue(Util.getPrefKeyValue("use_uid", 0) > 0);
    }
}
