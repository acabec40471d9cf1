/*
 * Walks a password change from Settings to the reset screen for one logged-in user, building each
 * next activity from what the previous click started. The reset screen gets three attempts. The
 * first has no old password and shows the wrong-password alert at once. The second has a wrong old
 * password and is refused by the server. The third has the right one: the screen finishes, the
 * stored token holds the new hash, and only the new password logs in.
 */
package com.evrinix.trandr.presentation.activity;

import android.widget.TextView;

import com.evrinix.trandr.Backend;
import com.evrinix.trandr.EvriNix;
import com.evrinix.trandr.R;
import com.evrinix.trandr.tool.MD5Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.evrinix.trandr.presentation.activity.SignUpActivityTest.alert;
import static com.evrinix.trandr.presentation.activity.SignUpActivityTest.api;
import static com.evrinix.trandr.presentation.activity.SignUpActivityTest.settle;
import static com.evrinix.trandr.presentation.activity.SignUpActivityTest.shown;
import static com.evrinix.trandr.presentation.activity.SignUpActivityTest.started;
import static com.evrinix.trandr.presentation.activity.SignUpActivityTest.type;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AccountSecurityActivityTest {
    @Test
    public void changesPasswordFromSettings() throws Exception {
        String email = Backend.newEmail("pwd");
        Backend.addUser(email, "secret1", "nickname", "Sam");
        Backend.logIn(email, "secret1");
        // The click only records the start request; started(...) supplies it so
        // AccountSecurityActivity is built with what Settings launched.
        Robolectric.buildActivity(SettingActivity.class).setup().get().findViewById(R.id.setting_account).performClick();
        AccountSecurityActivity account = Robolectric.buildActivity(AccountSecurityActivity.class,
                started(AccountSecurityActivity.class)).setup().get();
        assertEquals(email, ((TextView) account.findViewById(R.id.setting_account_email)).getText().toString());
        account.findViewById(R.id.setting_change_pwd).performClick();
        ResetPasswordSettingActivity reset = Robolectric.buildActivity(ResetPasswordSettingActivity.class,
                started(ResetPasswordSettingActivity.class)).setup().get();
        type(reset.getWindow().getDecorView(), R.id.new_password_input, "secret2");
        reset.findViewById(R.id.password_reset_button).performClick();
        // Only the new password has been typed here, and the alert is checked without any wait.
        assertEquals(reset.getString(R.string.wrong_password), alert(reset));
        shown(reset, R.id.alert_dialog_ok).performClick();
        // Run after each dismissal so the dialog is gone before the next attempt.
        settle();

        type(reset.getWindow().getDecorView(), R.id.old_password_input, "secret9");
        reset.findViewById(R.id.password_reset_button).performClick();
        // Waits here because this refusal arrives from the server asynchronously, unlike the first
        // one.
        Backend.waitFor("the refusal", () -> alert(reset) != null);
        assertEquals("Reset password failed", alert(reset));
        shown(reset, R.id.alert_dialog_ok).performClick();
        settle();

        type(reset.getWindow().getDecorView(), R.id.old_password_input, "secret1");
        reset.findViewById(R.id.password_reset_button).performClick();
        // The screen finishing is the sign that the change was accepted.
        Backend.waitFor("the change", reset::isFinishing);
        // The token stores the 32-hex-character MD5 of the password, the same form user/login
        // takes as pwd.
        assertEquals(MD5Util.getMD5_32("secret2"), EvriNix.getAuthenManager().getAuthToken().getPwd());
        // Afterwards the old password gets error_code 102, while the new one returns code 1.
        assertEquals(102, api("user/login", "email", email, "pwd", MD5Util.getMD5_32("secret1")).getInt("error_code"));
        assertEquals(1, api("user/login", "email", email, "pwd", MD5Util.getMD5_32("secret2")).getInt("code"));
    }
}
