/*
 * Checks that VIP-only actions are gated on two screens: chat on a member's details and location
 * in the search filters. For a non-VIP, each tap shows the VIP dialog and no chat screen is
 * started. After the test sets VIP status on the local profile, the same view objects start
 * ChatActivity and LocationActivity and show no dialog.
 */
package com.evrinix.trandr.presentation.activity;

import android.content.Intent;
import android.view.View;

import com.evrinix.trandr.Backend;
import com.evrinix.trandr.R;
import com.evrinix.trandr.UserInfoHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VipGateTest {
    @Test
    public void onlyVipTapsOpenTheGatedScreens() {
        String email = Backend.newEmail("gate");
        // The other account is created first, so its uid is known before the signed-in account
        // opens its details.
        String other = Backend.addUser(Backend.newEmail("gated"), "secret1", "nickname", "Gus", "sexuality", "2");
        Backend.addUser(email, "secret1", "nickname", "Gil", "sexuality", "1", "birthday", "1990-01-01", "interested_in", "2");
        Backend.logIn(email, "secret1");
        UserDetailsActivity details = Robolectric.buildActivity(UserDetailsActivity.class,
                new Intent().putExtra("uid", other).putExtra("nickname", "Gus")).setup().get();
        View chat = details.findViewById(R.id.user_details_chat);
        // The chat button gets its listener only after the details load, so the test waits for
        // that before tapping.
        Backend.waitFor("Gus's details", chat::hasOnClickListeners);
        PreferenceActivity filters = Robolectric.buildActivity(PreferenceActivity.class,
                new Intent().putExtra("type", "search_preference")).setup().get();
        View location = filters.findViewById(R.id.preference_location_frame);

        // Drops anything started during setup, so the null check below reflects only the chat tap.
        shadowOf(details).clearNextStartedActivities();
        chat.performClick();
        location.performClick();
        assertNull(shadowOf(details).getNextStartedActivity());
        assertNotNull(details.findViewById(R.id.dialog_vip_submit));
        assertNotNull(filters.findViewById(R.id.dialog_vip_submit));
        filters.findViewById(R.id.dialog_vip_close).performClick();
        details.findViewById(R.id.dialog_vip_close).performClick();
        // Lets both dialogs finish closing, so the final null check cannot pick up a leftover
        // dialog.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // The one VIP the rules allow: set by the test on the signed-in profile, never by the app or the server.
        UserInfoHolder.getInstance().getProfile().setVipStatus(1);
        // The same view objects are tapped again, so the screens must check VIP status at tap time
        // instead of when they were built.
        chat.performClick();
        assertEquals(ChatActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
        location.performClick();
        assertEquals(LocationActivity.class.getName(), shadowOf(filters).getNextStartedActivity().getComponent().getClassName());
        assertNull(details.findViewById(R.id.dialog_vip_submit));
    }
}
