/*
 * Checks the upgrade prompt HomeActivity shows when the test backend publishes a newer release.
 * Accepting opens the release URL, and refusing an optional release only closes the prompt.
 * Refusing a required one finishes the activity and kills the process.
 */
package com.evrinix.trandr.presentation.widget.dialog;

import android.content.Intent;
import android.os.Process;
import android.widget.TextView;

import com.evrinix.trandr.Backend;
import com.evrinix.trandr.R;
import com.evrinix.trandr.presentation.activity.HomeActivity;
import com.evrinix.trandr.tool.CommonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppUpgradeDialogTest {
    @Test
    public void newerReleaseIsOfferedAndAForcedOneClosesTheAppWhenRefused() {
        String email = Backend.newEmail("upgrade");
        Backend.addUser(email, "secret1", "nickname", "Una", "sexuality", "1", "birthday", "1990-01-01", "interested_in", "2");
        Backend.logIn(email, "secret1");
        String url = "http://127.0.0.1/trandr-99.apk";
        // With an empty second argument, 99.0 is offered as optional; the same version in that
        // place later makes it required.
        Backend.server().publishRelease("99.0", "", "Trandr 99.0 is out", url);
        try {
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            Backend.waitFor("the upgrade prompt", () -> home.findViewById(R.id.dialog_app_upgrade_tip) != null);
            assertEquals("Trandr 99.0 is out", ((TextView) home.findViewById(R.id.dialog_app_upgrade_tip)).getText().toString());
            // Drops the intents started while home was set up, so the next one read comes from the
            // yes button.
            shadowOf(home).clearNextStartedActivities();
            home.findViewById(R.id.dialog_app_upgrade_yes).performClick();
            Intent store = shadowOf(home).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals(url, store.getDataString());
            home.findViewById(R.id.dialog_app_upgrade_no).performClick();
            Backend.waitFor("the prompt to close", () -> home.findViewById(R.id.dialog_app_upgrade_tip) == null);
            assertFalse(home.isFinishing());

            Backend.server().publishRelease("99.0", "99.0", "Trandr 99.0 is required", url);
            // Runs the version check again on the open activity instead of building a new one.
            CommonUtil.checkIfNewVersionAvailable(home);
            Backend.waitFor("the forced prompt", () -> home.findViewById(R.id.dialog_app_upgrade_no) != null);
            // ShadowProcess only records the kill, so the test can assert it while the JVM keeps
            // running.
            assertFalse(ShadowProcess.wasKilled(Process.myPid()));
            home.findViewById(R.id.dialog_app_upgrade_no).performClick();
            assertTrue(home.isFinishing());
            assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        } finally {
            // Clears the published release even when an assertion fails, so later tests on the
            // same backend are shown no upgrade.
            Backend.server().publishRelease(null, null, null, null);
        }
    }
}
