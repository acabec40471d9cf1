package com.evrinix.trandr.presentation.activity;

import android.content.Intent;

import com.evrinix.trandr.Backend;
import com.evrinix.trandr.EvriNix;
import com.evrinix.trandr.R;
import com.evrinix.trandr.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(R.id.setting_logout).performClick();

        assertNull(SessionManager.getSessionId());
        assertNull(EvriNix.getAuthenManager().getAuthToken().getPwd());
        assertEquals(email, EvriNix.getAuthenManager().getAuthToken().getEmail());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(EntryActivity.class.getName(), next.getComponent().getClassName());
    }
}
