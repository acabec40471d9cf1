/*
 * Covers two settings actions. Logging out must clear the session id and the stored password but
 * keep the email, and must start the entry screen. Searching for a user by id through the settings
 * dialog must start nothing for an empty id. For a real id, it must start the user details screen
 * with that id, which then loads the user's nickname.
 */
package com.evrinix.trandr.presentation.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.evrinix.trandr.Backend;
import com.evrinix.trandr.EvriNix;
import com.evrinix.trandr.R;
import com.evrinix.trandr.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    @Test
    public void logoutClearsTheSessionAndLeadsToTheEntryScreen() {
        String email = Backend.newEmail("logout");
        Backend.addUser(email, "secret1", "nickname", "Leaving");
        Backend.logIn(email, "secret1");
        // Clears starts left over from login, so the next started activity read below is the one
        // logout made.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(R.id.setting_logout).performClick();

        assertNull(SessionManager.getSessionId());
        assertNull(EvriNix.getAuthenManager().getAuthToken().getPwd());
        assertEquals(email, EvriNix.getAuthenManager().getAuthToken().getEmail());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(EntryActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void searchUserOpensTheDetailsOfTheIdGivenAndNothingForNone() {
        String email = Backend.newEmail("search");
        Backend.addUser(email, "secret1", "nickname", "Seeker");
        String zoe = Backend.addUser(Backend.newEmail("zoe"), "secret1", "nickname", "Zoe");
        Backend.logIn(email, "secret1");
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Done after building the screen, so only starts caused by the searches remain.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        search(setting, "");
        assertNull(shadowOf(setting).getNextStartedActivity());
        search(setting, zoe);
        Intent next = shadowOf(setting).getNextStartedActivity();
        assertEquals(zoe, next.getStringExtra("uid"));
        UserDetailsActivity details = Robolectric.buildActivity(UserDetailsActivity.class, next).setup().get();
        Backend.waitFor("Zoe's details", () -> "Zoe".equals(
                ((TextView) details.findViewById(R.id.user_details_nickname)).getText().toString()));
    }

    private static void search(SettingActivity setting, String id) {
        setting.findViewById(R.id.setting_search_user).performClick();
        // Takes the newest alert dialog, so each call works on the dialog its own click opened.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.password_dialog_input)).setText(id);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the OK button posted to the main looper, so any start it makes is recorded
        // before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
