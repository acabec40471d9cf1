/*
 * Wraps the Google Play Billing client for the app's three VIP subscription products, from loading
 * their details through purchase and server-side receipt verification. The constructor connects
 * and, on success, loads product details into skuDetailList and any owned subscription into
 * activePurchase. subscribe looks up a product and launches the purchase flow. Results come back
 * through onPurchasesUpdated, which acknowledges each purchased item and passes it to verifySubs.
 * verifySubs posts the receipt to the backend and, when the backend reports vip_status 1, marks
 * both the cached profile and the stored profile as VIP. curRespondCode gates subscribe, and
 * curPurchaseActivity picks the request context and dialog host for verification.
 */
package com.evrinix.trandr.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.loopj.android.http.RequestParams;
import com.evrinix.trandr.CallBack;
import com.evrinix.trandr.R;
import com.evrinix.trandr.SessionManager;
import com.evrinix.trandr.EvriNix;
import com.evrinix.trandr.UserInfoHolder;
import com.evrinix.trandr.event.VipStatusChangeEvent;
import com.evrinix.trandr.network.NetworkService;
import com.evrinix.trandr.presentation.widget.dialog.DialogFactory;
import com.evrinix.trandr.tool.CommonUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class BillingClientHelper implements PurchasesUpdatedListener {
    private static final String TAG = "BillingClient";

    /**
     * Product ids that querySkuDetailsAsync queries as subscriptions and that
     * getSkuDetails(String) matches against.
     */
    public static final String SKU_ONE_MONTH = "transdr_vip_1";
    public static final String SKU_THREE_MONTH = "transdr_vip_3_new";
    public static final String SKU_SIX_MONTH = "transdr_vip_6_new";

    public static final int REQ_SUB_SIX_MONTH = 8001;
    public static final int REQ_SUB_THREE_MONTH = 8002;
    public static final int REQ_SUB_ONE_MONTH = 8003;

    private List<SkuDetails> skuDetailList = new ArrayList<>();
    private Purchase activePurchase;

    private Context mContext;
    private BillingClient billingClient;

    /**
     * Response code of the latest product-details query. It starts at 0, which is
     * BillingResponseCode.OK, so the service check in subscribe passes before any query has
     * answered.
     */
    private int curRespondCode;
    /**
     * Set when a purchase flow is launched and kept afterwards. verifySubs uses it as the request
     * context and as the host for the result dialog.
     */
    private Activity curPurchaseActivity;

    public BillingClientHelper(Context context) {
        this.mContext = context;
        Log.i(TAG, "Starting billing client setup");
        // Registers this object as the receiver of purchase updates and enables pending purchases.
        billingClient = BillingClient
                .newBuilder(context)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                Log.i(TAG, "Billing client setup finished");
                // Only a successful setup loads product details and owned subscriptions. Otherwise
                // both stay empty until they are queried again.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    querySkuDetailsAsync(null);
                    queryPurchases();
                } else {
                    Log.e(TAG, "Failed setup billing client: " + billingResult.getDebugMessage());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.e(TAG, "Can not connect the Google billing service");
            }
        });
    }

    public void querySkuDetailsAsync(OnSkuDetailsResultListener onSkuDetailsResultListener) {
        List<String> productList = new ArrayList<>();
        productList.add(SKU_ONE_MONTH);
        productList.add(SKU_THREE_MONTH);
        productList.add(SKU_SIX_MONTH);

        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(productList)
                .setType(BillingClient.SkuType.SUBS)
                .build();

        // The callback runs later. A non-OK result still reaches curRespondCode, but it leaves the
        // previous list in place and the listener is not called.
        billingClient.querySkuDetailsAsync(params, (billingResult, list) -> {
            curRespondCode = billingResult.getResponseCode();
            if (curRespondCode == BillingClient.BillingResponseCode.OK) {
                skuDetailList = list;
                if (onSkuDetailsResultListener != null) onSkuDetailsResultListener.onResponse(list);
            }
        });
    }

    public void queryPurchases() {
        // Synchronous query for owned subscriptions.
        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            List<Purchase> purchaseList = result.getPurchasesList();
            if (!CommonUtil.empty(purchaseList)) {
                for (Purchase purchase : purchaseList) {
                    // When several purchases are in the PURCHASED state, the last one in the list
                    // becomes activePurchase.
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        Log.i(TAG, "Found canceled purchase: " + purchase);
                        activePurchase = purchase;
                    }
                }
            }
        }
    }

    /**
     * Searches the list from the last successful query. Returns null if the product was not
     * loaded, and the last match if ids repeat.
     */
    public SkuDetails getSkuDetails(String sku) {
        SkuDetails result = null;
        for (SkuDetails skuDetails : skuDetailList) {
            if (CommonUtil.isObjectEquals(skuDetails.getSku(), sku)) {
                result = skuDetails;
            }
        }
        return result;
    }

    public void subscribe(Activity activity, String sku) {
        // These three codes mean the last details query could not reach the service. In that case
        // a fresh query is started and an error dialog is shown instead of buying from the stale
        // list.
        if (curRespondCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED
                || curRespondCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE
                || curRespondCode == BillingClient.BillingResponseCode.SERVICE_TIMEOUT) {
            querySkuDetailsAsync(null);
            DialogFactory.showAlertDialog(activity,
                    activity.getString(R.string.error),
                    R.string.billing_service_unavailable);
            return;
        }

        SkuDetails skuDetails = getSkuDetails(sku);
        // An id not found in skuDetailList is dropped without any message.
        if (skuDetails != null) {
            subscribe(activity, skuDetails);
        }
    }

    public void subscribe(Activity activity, SkuDetails details) {
        // Nothing launches until the connection is ready. Otherwise an error dialog appears.
        if (billingClient.isReady()) {
            this.curPurchaseActivity = activity;
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(details)
                    .build();

            // An OK code only means the flow opened. The outcome arrives later through
            // onPurchasesUpdated.
            BillingResult billingResult = billingClient.launchBillingFlow(activity, flowParams);
            int code = billingResult.getResponseCode();
            // Codes not listed here, including OK, show no dialog.
            switch (code) {
                case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                    // Dialogs are posted 300 ms later on the current thread's looper instead of
                    // being shown at once.
                    new Handler().postDelayed(() ->
                            DialogFactory.showAlertDialog(activity,
                                    activity.getString(R.string.error),
                                    R.string.item_unavailable), 300);
                    break;
                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                    new Handler().postDelayed(() ->
                            DialogFactory.showAlertDialog(activity,
                                    activity.getString(R.string.error),
                                    R.string.owned_purchase), 300);
                    break;
                case BillingClient.BillingResponseCode.USER_CANCELED:
                    new Handler().postDelayed(() ->
                            DialogFactory.showAlertDialog(activity,
                                    activity.getString(R.string.notice),
                                    R.string.canceled), 300);
                    break;
            }
        } else {
            new Handler().postDelayed(() ->
                    DialogFactory.showAlertDialog(activity,
                            activity.getString(R.string.error),
                            R.string.billing_not_setup), 300);
        }
    }

    public List<SkuDetails> getSkuDetails() {
        return skuDetailList;
    }

    public Purchase getActivePurchase() {
        return activePurchase;
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
        int responseCode = billingResult.getResponseCode();
        // Non-OK results and null or empty lists are ignored.
        if (responseCode == BillingClient.BillingResponseCode.OK && !CommonUtil.empty(list)) {
            for (Purchase purchase : list) {
                handlePurchase(purchase);
            }
        }
    }

    private void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Acknowledgement is requested only for unacknowledged purchases and runs
            // independently of verification. Its result is only logged.
            if (!purchase.isAcknowledged()) {
                billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build(),
                        billingResult -> Log.i(TAG, "Acknowledge subs result: " + billingResult.getResponseCode()));
            }
            // VipStatusChangeEvent is posted whether verification succeeds or fails, so
            // subscribers must read the profile to learn the outcome.
            verifySubs(purchase, (success, message) -> EventBus.getDefault().post(new VipStatusChangeEvent()));
        }
    }

    public void verifySubs(Purchase purchase, OnPurchaseResultListener listener) {
        RequestParams params = new RequestParams();
        params.put("token", SessionManager.getSessionId());
        params.put("purchase_data", purchase.getOriginalJson());
        params.put("signature", purchase.getSignature());
        // Prefers the activity that launched the purchase as the request context, and falls back
        // to the context given to the constructor.
        NetworkService.getInstance().submitRequest((curPurchaseActivity != null) ? curPurchaseActivity : mContext,
                "user/android_verify_receipt", params, new NetworkService.OnJsonHttpResponseCallBack() {
                    @Override
                    public void onFail(JSONObject response) {
                        if (listener != null) {
                            listener.onPurchaseDone(false,
                                    mContext.getResources().getString(R.string.purchase_verify_fail));
                        }
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        // optInt yields 0 when vip_status is absent, and 0 counts as failure.
                        int vipStatus = response.optInt("vip_status");
                        if (vipStatus == 1) {
                            UserInfoHolder.getInstance().getProfile().setVipStatus(1);
                            EvriNix.getSharedPreferenceUtils().updatePreference("profile", "vip_status", 1);
                            if (listener != null) listener.onPurchaseDone(true, "");
                        } else {
                            // Routes a non-VIP answer through the same path as a network failure,
                            // so the listener sees false.
                            onFail(response);
                        }

                        // The dialog is shown only from onSuccess, so a network failure is
                        // reported through the listener alone. The dialog uses whichever activity
                        // last launched a purchase.
                        if (curPurchaseActivity != null) {
                            DialogFactory.showAlertDialog(curPurchaseActivity,
                                    mContext.getResources().getString((vipStatus == 1) ? R.string.done : R.string.error),
                                    mContext.getResources().getString((vipStatus == 1) ?
                                            R.string.vip_upgrade_success : R.string.purchase_verify_fail));
                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    public void checkPurchaseStatus(CallBack back) {
        // Only a purchase found by queryPurchases is re-verified, and only while the cached
        // profile is not VIP.
        if (activePurchase != null && !UserInfoHolder.getInstance().getProfile().isVip()) {
            Log.i(TAG, "There is active purchase to verify");
            verifySubs(activePurchase, (success, message) -> {
                // A failed verification leaves the callback uncalled.
                if (success) {
                    UserInfoHolder.getInstance().getProfile().setVipStatus(1);
                    if (back != null) back.process();
                }
            });
        }
    }
}
