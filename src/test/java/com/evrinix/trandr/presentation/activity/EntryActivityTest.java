/*
 * A Robolectric test checking that the launch screen labels its join button "Join". It also checks
 * that the login button starts LoginActivity and the join button starts SignUpActivity, read from
 * the queue of started activities.
 */
package com.evrinix.trandr.presentation.activity;

import android.content.Intent;
import android.widget.Button;

import com.evrinix.trandr.Backend;
import com.evrinix.trandr.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EntryActivityTest {
    @Before
    public void setUp() {
        Backend.server();
    }

    @Test
    public void launcherOffersLogInAndJoin() {
        EntryActivity activity = Robolectric.buildActivity(EntryActivity.class).setup().get();
        Button join = activity.findViewById(R.id.entry_join);
        assertEquals("Join", join.getText().toString());

        activity.findViewById(R.id.entry_login).performClick();
        // Each `getNextStartedActivity` call takes the next intent off the queue, so the later
        // check sees only the intent from the join click.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        join.performClick();
        assertEquals(SignUpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
