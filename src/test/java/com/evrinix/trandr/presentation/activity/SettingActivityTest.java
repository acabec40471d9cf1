package com.evrinix.trandr.presentation.activity;

import android.widget.TextView;

import com.evrinix.trandr.Backend;
import com.evrinix.trandr.EvriNix;
import com.evrinix.trandr.R;
import com.evrinix.trandr.SessionManager;
import com.evrinix.trandr.tool.MD5Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.evrinix.trandr.presentation.activity.SignUpActivityTest.alert;
import static com.evrinix.trandr.presentation.activity.SignUpActivityTest.api;
import static com.evrinix.trandr.presentation.activity.SignUpActivityTest.settle;
import static com.evrinix.trandr.presentation.activity.SignUpActivityTest.shown;
import static com.evrinix.trandr.presentation.activity.SignUpActivityTest.started;
import static com.evrinix.trandr.presentation.activity.SignUpActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private String email;

    @Before
    public void setUp() {
        email = Backend.newEmail("settings");
        Backend.addUser(email, "secret1", "nickname", "Sam");
        Backend.logIn(email, "secret1");
    }

    private static SettingActivity settings() {
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    @Test
    public void changesPasswordFromAccountAndSecurity() throws Exception {
        settings().findViewById(R.id.setting_account).performClick();
        AccountSecurityActivity account = Robolectric.buildActivity(AccountSecurityActivity.class,
                started(AccountSecurityActivity.class)).setup().get();
        assertEquals(email, ((TextView) account.findViewById(R.id.setting_account_email)).getText().toString());
        account.findViewById(R.id.setting_change_pwd).performClick();
        ResetPasswordSettingActivity reset = Robolectric.buildActivity(ResetPasswordSettingActivity.class,
                started(ResetPasswordSettingActivity.class)).setup().get();
        type(reset.getWindow().getDecorView(), R.id.old_password_input, "secret9");
        type(reset.getWindow().getDecorView(), R.id.new_password_input, "secret2");
        reset.findViewById(R.id.password_reset_button).performClick();
        Backend.waitFor("the refusal", () -> alert(reset) != null);
        assertEquals("Reset password failed", alert(reset));
        shown(reset, R.id.alert_dialog_ok).performClick();
        settle();

        type(reset.getWindow().getDecorView(), R.id.old_password_input, "secret1");
        reset.findViewById(R.id.password_reset_button).performClick();
        Backend.waitFor("the change", reset::isFinishing);
        assertEquals(MD5Util.getMD5_32("secret2"), EvriNix.getAuthenManager().getAuthToken().getPwd());
        assertEquals(102, api("user/login", "email", email, "pwd", MD5Util.getMD5_32("secret1")).getInt("error_code"));
        assertEquals(1, api("user/login", "email", email, "pwd", MD5Util.getMD5_32("secret2")).getInt("code"));
    }

    @Test
    public void logsOutToEntry() throws Exception {
        String token = SessionManager.getSessionId();
        settings().findViewById(R.id.setting_logout).performClick();
        started(EntryActivity.class);
        assertNull(SessionManager.getSessionId());
        assertNull(EvriNix.getAuthenManager().getAuthToken().getPwd());
        Backend.waitFor("the server to end the session", () -> {
            try {
                return api("user/overview", "token", token).optInt("error_code") == 106;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    public void expiredSessionLogsOut() throws Exception {
        api("user/logout", "token", SessionManager.getSessionId());
        settings().findViewById(R.id.setting_feedback).performClick();
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, started(FeedbackActivity.class)).setup().get();
        type(feedback.getWindow().getDecorView(), R.id.feedback_input, "Hello");
        shadowOf(feedback).clickMenuItem(R.id.action_submit);
        started(EntryActivity.class);
        assertNull(SessionManager.getSessionId());
    }

    @Test
    public void deletesAccountAfterConfirming() throws Exception {
        SettingActivity settings = settings();
        settings.findViewById(R.id.setting_delete_account).performClick();
        assertEquals(settings.getString(R.string.are_you_sure_delete_account), alert(settings));
        shown(settings, R.id.alert_dialog_ok).performClick();
        started(EntryActivity.class);
        assertNull(SessionManager.getSessionId());
        assertEquals(101, api("user/login", "email", email, "pwd", MD5Util.getMD5_32("secret1")).getInt("error_code"));
    }

    @Test
    public void sendsFeedbackButNotEmpty() {
        settings().findViewById(R.id.setting_feedback).performClick();
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, started(FeedbackActivity.class)).setup().get();
        shadowOf(feedback).clickMenuItem(R.id.action_submit);
        assertEquals(feedback.getString(R.string.feedback_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(feedback.isFinishing());

        type(feedback.getWindow().getDecorView(), R.id.feedback_input, "Nice app");
        shadowOf(feedback).clickMenuItem(R.id.action_submit);
        assertTrue(feedback.isFinishing());
        Backend.waitFor("the server's answer", () -> feedback.getString(R.string.feedback_sent).equals(ShadowToast.getTextOfLatestToast()));
    }
}
