/*
 * Sends a Google Play purchase to the app's server for verification and applies the result. It
 * posts the session token, the purchase's original JSON and its signature to
 * user/android_verify_receipt. A reply with vip_status 1 marks the user as VIP in both the
 * in-memory profile and the stored preferences, broadcasts a VipStatusChangeEvent and notifies the
 * listener. Any other reply, or a request failure, shows an error dialog instead.
 */
package com.evrinix.trandr.tool;

import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.loopj.android.http.RequestParams;
import com.evrinix.trandr.R;
import com.evrinix.trandr.SessionManager;
import com.evrinix.trandr.EvriNix;
import com.evrinix.trandr.UserInfoHolder;
import com.evrinix.trandr.billing.OnPurchaseResultListener;
import com.evrinix.trandr.event.VipStatusChangeEvent;
import com.evrinix.trandr.network.NetworkService;
import com.evrinix.trandr.presentation.widget.dialog.DialogFactory;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class BillingUtils {
    public static void verifySubscription(final Context context, final Purchase purchase, OnPurchaseResultListener listener) {
        final OnPurchaseResultListener l = listener;
        RequestParams params = new RequestParams();
        Log.i("Billing", "purchase: "+purchase.getOriginalJson());
        Log.i("Billing", "signature: "+purchase.getSignature());
        params.put("token", SessionManager.getSessionId());
        params.put("purchase_data", purchase.getOriginalJson());
        params.put("signature", purchase.getSignature());

        NetworkService.getInstance().submitRequest(context, "user/android_verify_receipt", params, new NetworkService.OnJsonHttpResponseCallBack() {
            @Override
            public void onSuccess(JSONObject object) {
                // optInt returns 0 when vip_status is missing or not a number, so such a reply
                // takes the failure path. The profile and the preference are both updated before
                // the event is posted, so subscribers read the new status.
                if (object.optInt("vip_status") == 1) {
                    UserInfoHolder.getInstance().getProfile().setVipStatus(1);
                    EvriNix.getSharedPreferenceUtils().updatePreference("profile", "vip_status", 1);
                    EventBus.getDefault().post(new VipStatusChangeEvent());
                    if (l != null) {
                        l.onPurchaseDone(true, "");
                    }
                } else {
                    // This routes to the same dialog as a network failure; the listener is not
                    // called on this path.
                    onFail(object);
                }
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onFail(JSONObject jsonError) {
                DialogFactory.showAlertDialog(context, context.getResources().getString(R.string.error), R.string.purchase_verify_fail);
            }
        });
    }
}
