/*
 * Callback reporting whether a purchase was verified, with a message.
 */
package com.evrinix.trandr.billing;

public interface OnPurchaseResultListener {
    void onPurchaseDone(boolean purchaseResult, String message);
}
