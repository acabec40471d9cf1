package com.evrinix.trandr.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.evrinix.trandr.Backend;
import com.evrinix.trandr.EvriNix;
import com.evrinix.trandr.Peer;
import com.google.android.gms.iid.InstanceID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GCMessageReceiverTest {
    @After
    public void tearDown() {
        Peer.logOutAll();
    }

    private static void push(String alert) {
        Robolectric.buildService(GCMessageReceiver.class, new Intent().putExtra("from", "gcm").putExtra("alert", alert))
                .create().startCommand(0, 1);
    }

    @Test
    public void deviceTokenIsSentAfterLogInAndPushPostsItsNotification() throws Exception {
        Peer ann = new Peer("Ann");
        ann.logInToApp();
        String token = InstanceID.getInstance(EvriNix.getContext()).getToken(null, null, null);
        Map<?, ?> users = (Map<?, ?>) Peer.read(Peer.store(), "users");
        Backend.waitFor("the device token on the server", () -> {
            try {
                return token.equals(Peer.read(users.get(ann.uid), "device"));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });

        ShadowNotificationManager notifications = shadowOf((NotificationManager)
                EvriNix.getContext().getSystemService(Context.NOTIFICATION_SERVICE));
        push("{\"uid\": \"\", \"body\": \"Bob liked you\", \"type\": \"like\"}");
        assertEquals(0, notifications.size());
        push("{\"uid\": \"" + ann.uid + "\", \"body\": \"Bob liked you\", \"type\": \"like\"}");
        assertEquals(1, notifications.size());
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("Bob liked you", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("like", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("init_page"));
    }
}
