/*
 * Feeds push intents straight into GCMessageReceiver as a service start and checks which ones
 * become a notification. An alert whose uid is empty posts nothing. One with a uid posts a
 * notification whose text is the alert's body.
 */
package com.evrinix.trandr.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.evrinix.trandr.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GCMessageReceiverTest {

    /**
     * Builds a fresh service for each push and calls onStartCommand with flags 0 and start id 1;
     * the alert extra carries the JSON payload.
     */
    private static void deliver(String alert) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "sender").putExtra("alert", alert);
        Robolectric.buildService(GCMessageReceiver.class, push).create().startCommand(0, 1);
    }

    @Test
    public void pushWithUidAndBodyPostsNotification() {
        Backend.server();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

        deliver("{\"uid\":\"\",\"body\":\"Ann sent you a rose\",\"type\":\"rose\"}");
        // The shadow counts posted notifications, so zero means the empty-uid push produced none.
        assertEquals(0, shadowOf(manager).size());

        deliver("{\"uid\":\"42\",\"body\":\"Ann sent you a rose\",\"type\":\"rose\"}");
        // Looked up by the app's fixed NOTIFICATION_ID, the id the receiver posted under.
        Notification notification = shadowOf(manager).getNotification(AppNotificationManager.NOTIFICATION_ID);
        assertEquals("Ann sent you a rose", notification.extras.getString(NotificationCompat.EXTRA_TEXT));
    }
}
