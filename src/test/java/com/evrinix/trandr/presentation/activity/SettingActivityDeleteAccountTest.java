/*
 * Deletes an account from settings and confirms in the alert, then checks three results. The app
 * must return to the entry screen and drop the session id. Logging in again with the old email and
 * the password passed through MD5Util.getMD5_32 must get error_code 101 from the server. The popup
 * and API helpers come from SignUpActivityTest.
 */
package com.evrinix.trandr.presentation.activity;

import com.evrinix.trandr.Backend;
import com.evrinix.trandr.R;
import com.evrinix.trandr.SessionManager;
import com.evrinix.trandr.tool.MD5Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.evrinix.trandr.presentation.activity.SignUpActivityTest.alert;
import static com.evrinix.trandr.presentation.activity.SignUpActivityTest.api;
import static com.evrinix.trandr.presentation.activity.SignUpActivityTest.shown;
import static com.evrinix.trandr.presentation.activity.SignUpActivityTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityDeleteAccountTest {
    @Test
    public void deletesAccountAfterConfirming() throws Exception {
        String email = Backend.newEmail("delete");
        Backend.addUser(email, "secret1", "nickname", "Sam");
        Backend.logIn(email, "secret1");
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.setting_delete_account).performClick();
        assertEquals(settings.getString(R.string.are_you_sure_delete_account), alert(settings));
        // The confirm button is looked up in the one popup showing over settings; started then
        // waits, passing over earlier starts, until the entry screen is started.
        shown(settings, R.id.alert_dialog_ok).performClick();
        started(EntryActivity.class);
        assertNull(SessionManager.getSessionId());
        assertEquals(101, api("user/login", "email", email, "pwd", MD5Util.getMD5_32("secret1")).getInt("error_code"));
    }
}
