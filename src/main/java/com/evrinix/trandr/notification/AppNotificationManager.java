/*
 * Builds and posts the app's single status-bar notification, which opens HomeActivity when tapped.
 * The constructor looks up the system NotificationManager. On Android O and later it also
 * registers a default-importance channel whose id and visible name are both CHANNEL_ID; that
 * channel must exist before a notification tagged with it can show. sendNotification supplies a
 * fixed title string and passes the target page to createNotification, which puts it into the
 * launch intent.
 */
package com.evrinix.trandr.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.evrinix.trandr.R;
import com.evrinix.trandr.presentation.activity.HomeActivity;

public class AppNotificationManager {
    private NotificationManager notificationManager;
    private Context mContext;
    public static final String CHANNEL_ID = "channel_trandr";
    /**
     * Every post reuses this id, so a new notification replaces the one still showing instead of
     * stacking beside it.
     */
    public static final int NOTIFICATION_ID = 99030;
    private String channelName = CHANNEL_ID;

    public AppNotificationManager(Context context) {
        mContext = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public void sendNotification(String body, String target) {
        Notification notification = createNotification(mContext.getResources().getString(R.string.new_message_coming), body, target);
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    public Notification createNotification(String title, String body, String init_page) {
        Intent intent = new Intent(mContext, HomeActivity.class);
        intent.putExtra("init_page", init_page);
        // Request code 0 with FLAG_UPDATE_CURRENT means every call shares one PendingIntent, and
        // the latest call's init_page extra overwrites the previous one.
        PendingIntent contentIntent =
                PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
        builder.setSmallIcon(R.drawable.app_icon_small)
                .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.app_icon_rc))
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(body)
                .setFullScreenIntent(contentIntent, false)
                .setContentIntent(contentIntent);
        // Channels exist only on O and later, so the id is set only there, matching the channel
        // registered in the constructor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(CHANNEL_ID);
        }
        return builder.build();
    }
}
