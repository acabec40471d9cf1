/*
 * Callback receiving subscription product details after a successful query.
 */
package com.evrinix.trandr.billing;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

public interface OnSkuDetailsResultListener {
    void onResponse(List<SkuDetails> list);
}
