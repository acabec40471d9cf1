/*
 * Checks the new-matches switch on the notification settings screen against the user's stored
 * "setting" field. Turning the switch off must store "0" under "match". Turning it back on must
 * show a dialog, leave the switch off and leave the stored value at "0".
 */
package com.evrinix.trandr.presentation.activity;

import android.widget.Switch;

import com.evrinix.trandr.Backend;
import com.evrinix.trandr.R;
import com.evrinix.trandr.Users;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NotificationSettingActivityTest {
    @Test
    public void switchOffSavesZeroAndSwitchOnWithoutPlayServicesShowsItsDialog() {
        Users.User nia = Users.add("Nia");
        Backend.logIn(nia.email(), Users.PASSWORD);
        // Held as a map and read again inside each wait and assertion below, so the checks see
        // what the screen saved after each switch change.
        Map<String, String> setting = Users.field(Users.onServer(nia.id()), "setting");
        NotificationSettingActivity activity = Robolectric.buildActivity(NotificationSettingActivity.class).setup().get();
        Switch matches = activity.findViewById(R.id.setting_notification_new_matches);
        assertTrue(matches.isChecked());

        matches.setChecked(false);
        Backend.waitFor("the switch saved off", () -> "0".equals(setting.get("match")));

        matches.setChecked(true);
        // The switch is expected to fall back to off, and the stored value to stay at "0", once
        // this dialog shows.
        Backend.waitFor("Google Play services' dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        assertFalse(matches.isChecked());
        assertEquals("0", setting.get("match"));
    }
}
