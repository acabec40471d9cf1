/*
 * Tests for the feedback screen reached from settings. Before each test a new account is added and
 * logged in through Backend. `openFromSettings` clicks the feedback row on a settings screen and
 * builds the feedback screen from the intent that click started. One test checks that empty
 * feedback is refused and that typed feedback is sent. The other ends the session on the server
 * first, then checks that submitting returns the app to the entry screen and clears the stored
 * session id.
 */
package com.evrinix.trandr.presentation.activity;

import com.evrinix.trandr.Backend;
import com.evrinix.trandr.R;
import com.evrinix.trandr.SessionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.evrinix.trandr.presentation.activity.SignUpActivityTest.api;
import static com.evrinix.trandr.presentation.activity.SignUpActivityTest.started;
import static com.evrinix.trandr.presentation.activity.SignUpActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {
    @Before
    public void setUp() {
        String email = Backend.newEmail("feedback");
        Backend.addUser(email, "secret1", "nickname", "Sam");
        Backend.logIn(email, "secret1");
    }

    private static FeedbackActivity openFromSettings() {
        Robolectric.buildActivity(SettingActivity.class).setup().get().findViewById(R.id.setting_feedback).performClick();
        // The intent returned by `started` for FeedbackActivity becomes the new screen's launch
        // intent, just as the settings click produced it.
        return Robolectric.buildActivity(FeedbackActivity.class, started(FeedbackActivity.class)).setup().get();
    }

    @Test
    public void sendsFeedbackButNotEmpty() {
        FeedbackActivity feedback = openFromSettings();
        shadowOf(feedback).clickMenuItem(R.id.action_submit);
        assertEquals(feedback.getString(R.string.feedback_empty), ShadowToast.getTextOfLatestToast());
        // An empty submission only shows a toast and leaves the screen open.
        assertFalse(feedback.isFinishing());

        type(feedback.getWindow().getDecorView(), R.id.feedback_input, "Nice app");
        shadowOf(feedback).clickMenuItem(R.id.action_submit);
        // Finishing is checked right after the click, before the server answers. The screen closes
        // without waiting, and the sent toast is awaited separately.
        assertTrue(feedback.isFinishing());
        Backend.waitFor("the server's answer", () -> feedback.getString(R.string.feedback_sent).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void expiredSessionLogsOut() throws Exception {
        // Logging out through the API ends the session on the server while the app still holds its
        // id, so the next request meets an ended session.
        api("user/logout", "token", SessionManager.getSessionId());
        FeedbackActivity feedback = openFromSettings();
        type(feedback.getWindow().getDecorView(), R.id.feedback_input, "Hello");
        shadowOf(feedback).clickMenuItem(R.id.action_submit);
        // The submit must lead to the entry screen being started, and the local session id must
        // then be gone.
        started(EntryActivity.class);
        assertNull(SessionManager.getSessionId());
    }
}
