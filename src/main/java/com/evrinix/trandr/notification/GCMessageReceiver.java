/*
 * Handles incoming GCM push messages. onMessageReceived reads the alert extra as JSON and passes
 * its uid, body and type to process. When process approves, it shows a notification through the
 * app-wide AppNotificationManager, using the type string as the target page. process rejects
 * messages that lack a uid or body, maps known type strings to integer codes, and refreshes the
 * user overview through ProfileHelper for each of the seven known types.
 */
package com.evrinix.trandr.notification;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.evrinix.trandr.EvriNix;
import com.evrinix.trandr.tool.CommonUtil;
import com.evrinix.trandr.tool.ProfileHelper;

import org.json.JSONObject;

public class GCMessageReceiver extends GcmListenerService {
    private final static String TAG = "GCMessageReceiver";
    public static final String ALERT = "alert";
    public static final String BODY = "body";
    public static final int TYPE_MOMENT = 1;
    public static final int TYPE_MESSAGE = 2;
    public static final int TYPE_LINK = 3;
    public static final int TYPE_PROFILE = 4;

    @Override
    public void onMessageReceived(String from, Bundle bundle) {
        Log.i(TAG, "New notification received from " + from + " content: " + bundle.toString());
        String alert = bundle.getString(ALERT);
        boolean sendNotification = false;
        try {
            // Payload shape: {"uid": "...", "body": "...", "type": "album_request"}
            JSONObject payload = new JSONObject(alert);
            // optString yields an empty string for absent keys, so type is never null and the
            // switch in process cannot throw on it.
            String body = payload.optString("body");
            String uid = payload.optString("uid");
            String type = payload.optString("type");
            // Any exception, including a missing or malformed alert that JSONObject cannot parse,
            // ends in the catch below, and no notification is shown.
            sendNotification = process(uid, body, type);
            if (sendNotification) {
                EvriNix.getNotificationManager().sendNotification(body, type);
            }
        } catch (Exception e) {
            Log.e(TAG, "Sent notification failed.", e);
        }
    }

    private boolean process(String uid, String body, String type) {
        // A message with no uid or no body is rejected before any type mapping or refresh.
        if (CommonUtil.empty(uid) || CommonUtil.empty(body)) {
            return false;
        }
        Log.i(TAG, "Incoming new notification type:" + type + " for user:" + uid);
        int notifyType;

        switch (type) {
            case "moment":
                notifyType = TYPE_MOMENT;
                break;
            case "like":
                notifyType = TYPE_MESSAGE;
                break;
            case "at":
                notifyType = TYPE_LINK;
                break;
            case "rose":
                notifyType = TYPE_PROFILE;
                break;
            case "match":
                notifyType = 0;
                break;
            case "fav":
                notifyType = 5;
                break;
            case "album_request":
                notifyType = 6;
                break;
            default:
                // Unknown types get -1, which skips the overview refresh, but the method still
                // returns true. For example, type "gift" with uid and body set still shows a
                // notification.
                notifyType = -1;
                break;
        }

        // Every mapped code from 0 to 6 triggers the same refresh, so here the mapping only
        // separates known types from unknown ones.
        switch (notifyType) {
            case 0:
            case TYPE_MOMENT:
            case TYPE_MESSAGE:
            case TYPE_LINK:
            case TYPE_PROFILE:
            case 5:
            case 6:
                ProfileHelper.getUserOverview();
                break;
            default:
                break;
        }
        return true;
    }
}
