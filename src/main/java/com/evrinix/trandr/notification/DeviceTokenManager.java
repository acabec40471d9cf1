/*
 * Registers this device for push messages. sendToken starts a background task that asks InstanceID
 * for a token under the project number resource with the GCM scope. It then posts that token,
 * together with the current session id, to the server's msg/device path. The token fetch runs
 * inside AsyncTask's doInBackground, off the main thread.
 */
package com.evrinix.trandr.notification;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.loopj.android.http.RequestParams;
import com.evrinix.trandr.R;
import com.evrinix.trandr.SessionManager;
import com.evrinix.trandr.network.NetworkService;

import java.io.IOException;

public class DeviceTokenManager {
    private final static String TAG = "DeviceTokenManager";

    public static void sendToken(Context context) {
        new SendTokenTask().execute(context);
    }

    private static class SendTokenTask extends AsyncTask<Context, Void, Void> {
        @Override
        protected Void doInBackground(Context... contexts) {
            try {
                InstanceID instanceID = InstanceID.getInstance(contexts[0]);
                String token = instanceID.getToken(contexts[0].getResources().getString(R.string.project_number), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
                postTokenToServer(token);
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, "Send device token to server failed: " + e.getMessage());
            }
            return null;
        }
    }

    private static void postTokenToServer(String token) {
        RequestParams para = new RequestParams();
        para.put("device_token", token);
        para.put("token", SessionManager.getSessionId());
        Log.i(TAG, "send toke to server: " + token);
        // The null third argument means no response is handled here.
        NetworkService.getInstance().submitRequest("msg/device", para, null);
    }
}
