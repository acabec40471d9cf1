/*
 * Tests when chat messages raise system notifications, using two Peer users whose app sessions are
 * logged out after each test. Bob's first message arrives while Ann's home screen is on its Browse
 * tab, and the test checks that it notifies. Tapping that notification must open HomeActivity on
 * the Chat tab. While the Chat tab is shown, a new message only raises the unread count. After
 * home is paused and stopped, the app counts as in the background and a message notifies again.
 */
package com.evrinix.trandr.presentation.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.evrinix.trandr.Backend;
import com.evrinix.trandr.EvriNix;
import com.evrinix.trandr.Peer;
import com.evrinix.trandr.message.AppChatManager;
import com.evrinix.trandr.presentation.fragment.ContactListFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityNotificationTest {
    @After
    public void tearDown() {
        Peer.logOutAll();
    }

    @Test
    public void messageOffTheChatScreensNotifiesAndTheNotificationOpensTheChatTab() throws Exception {
        NotificationManager manager = (NotificationManager) EvriNix.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = shadowOf(manager);
        // Ann and Bob are matched and Bob sends before Ann logs in, so the first message is
        // waiting when Ann's home opens.
        Peer ann = new Peer("Ann"), bob = new Peer("Bob").connect();
        ann.match(bob);
        bob.send(ann.uid, "hello");
        ActivityController<HomeActivity> home = ann.logInToApp();

        Backend.waitFor("a notification while on the Browse tab", () -> notifications.size() == 1);
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("You got a new message.", notification.extras.getString(Notification.EXTRA_TEXT));
        // Reads the intent wrapped in the notification's PendingIntent.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), tap.getComponent().getClassName());
        // Delivers the tap to the running home activity as a new intent instead of building
        // another one.
        home.newIntent(tap);
        Backend.waitFor("the Chat tab", () -> home.get().getActiveFragment() instanceof ContactListFragment);

        // Clearing all notifications first means a size of zero afterwards proves the next message
        // posted none.
        manager.cancelAll();
        bob.send(ann.uid, "are you there?");
        // Two unread: "hello" and "are you there?".
        Backend.waitFor("the message", () -> AppChatManager.getInstance().getTotalUnreadMessageNumber() == 2);
        assertEquals(0, notifications.size());

        // Pausing then stopping home is what makes `isAppInBackend` report true before the third
        // message.
        home.pause().stop();
        assertTrue(EvriNix.isAppInBackend());
        bob.send(ann.uid, "hello?");
        Backend.waitFor("a notification in the background", () -> notifications.size() == 1);
    }
}
