/*
 * Login screen tests against a backend server set up before each test, using helpers from
 * SignUpActivityTest. A successful login starts HomeActivity on a cleared task. It stores the
 * email, the hashed password and the profile nickname. An empty email is refused locally without a
 * request, and a wrong password is refused by the server without saving a session. The
 * reset-password flow refuses an unknown email, reports a sent message for a known one, and closes
 * once that alert is confirmed.
 */
package com.evrinix.trandr.presentation.activity;

import android.content.Intent;

import com.evrinix.trandr.Backend;
import com.evrinix.trandr.EvriNix;
import com.evrinix.trandr.R;
import com.evrinix.trandr.SessionManager;
import com.evrinix.trandr.UserInfoHolder;
import com.evrinix.trandr.tool.MD5Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.evrinix.trandr.presentation.activity.SignUpActivityTest.alert;
import static com.evrinix.trandr.presentation.activity.SignUpActivityTest.settle;
import static com.evrinix.trandr.presentation.activity.SignUpActivityTest.shown;
import static com.evrinix.trandr.presentation.activity.SignUpActivityTest.started;
import static com.evrinix.trandr.presentation.activity.SignUpActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Before
    public void setUp() {
        Backend.server();
    }

    @Test
    public void logsInAndSavesSession() {
        String email = Backend.newEmail("login");
        Backend.addUser(email, "secret1", "nickname", "Lee");
        Backend.logIn(email, "secret1");
        Intent home = started(HomeActivity.class);
        // The flags must be exactly NEW_TASK plus CLEAR_TASK. That combination clears the existing
        // task, so the login screens are not left beneath home.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());
        assertEquals(email, EvriNix.getAuthenManager().getAuthToken().getEmail());
        // The stored password is the `MD5Util.getMD5_32` value of the typed password, not the
        // typed text.
        assertEquals(MD5Util.getMD5_32("secret1"), EvriNix.getAuthenManager().getAuthToken().getPwd());
        assertEquals("Lee", UserInfoHolder.getInstance().getProfile().getNickname());
    }

    @Test
    public void refusesEmptyEmailAndWrongPassword() {
        String email = Backend.newEmail("wrong");
        Backend.addUser(email, "secret1", "nickname", "Lee");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Only the password is typed; the email field stays empty.
        type(login.getWindow().getDecorView(), R.id.sign_in_password, "secret1");
        login.findViewById(R.id.sign_in_button).performClick();
        settle();
        assertEquals(login.getString(R.string.email_empty), alert(login));
        // No loading dialog shows that validation stopped the attempt before any request was made.
        assertNull("no request, so no loading dialog", ShadowDialog.getLatestDialog());
        // The alert is dismissed and settled before the next attempt, so the next `alert(login)`
        // reads the new message.
        shown(login, R.id.alert_dialog_ok).performClick();
        settle();

        type(login.getWindow().getDecorView(), R.id.sign_in_email, email);
        type(login.getWindow().getDecorView(), R.id.sign_in_password, "secret2");
        login.findViewById(R.id.sign_in_button).performClick();
        // The wrong-password refusal comes from the server, so this waits until an alert exists.
        Backend.waitFor("the refusal", () -> alert(login) != null);
        assertEquals(login.getString(R.string.account_password_wrong), alert(login));
        assertNull(SessionManager.getSessionId());
    }

    @Test
    public void resetsForgottenPassword() {
        String email = Backend.newEmail("forgot");
        Backend.addUser(email, "secret1", "nickname", "Lee");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.forget_password_but).performClick();
        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class,
                started(ResetPasswordActivity.class)).setup().get();
        // A fresh address that was never added, so the server has no account to reset.
        type(reset.getWindow().getDecorView(), R.id.forget_password_email, Backend.newEmail("nobody"));
        reset.findViewById(R.id.forget_password_button).performClick();
        Backend.waitFor("the refusal", () -> alert(reset) != null);
        assertEquals("Reset password failed", alert(reset));
        shown(reset, R.id.alert_dialog_ok).performClick();
        settle();

        type(reset.getWindow().getDecorView(), R.id.forget_password_email, email);
        reset.findViewById(R.id.forget_password_button).performClick();
        Backend.waitFor("the answer", () -> alert(reset) != null);
        assertEquals(reset.getString(R.string.password_reset_sent_to_email), alert(reset));
        shown(reset, R.id.alert_dialog_ok).performClick();
        // Confirming the success alert closes the reset screen.
        assertTrue(reset.isFinishing());
    }
}
