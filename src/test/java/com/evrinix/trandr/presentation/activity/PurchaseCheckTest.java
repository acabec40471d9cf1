/*
 * Checks that a freshly logged-in user with no purchase has no active purchase, is not VIP and
 * sees no restore-purchase row in settings. It also checks that a receipt sent through the billing
 * helper's verifySubs comes back unpaid and does not make the user VIP.
 */
package com.evrinix.trandr.presentation.activity;

import android.view.View;

import com.android.billingclient.api.Purchase;
import com.evrinix.trandr.Backend;
import com.evrinix.trandr.EvriNix;
import com.evrinix.trandr.R;
import com.evrinix.trandr.UserInfoHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class PurchaseCheckTest {
    @Test
    public void logInWithNoPurchaseLeavesTheUserUnpaid() throws Exception {
        String email = Backend.newEmail("buyer");
        Backend.addUser(email, "secret1", "nickname", "Cy", "sexuality", "1", "birthday", "1990-01-01");
        Backend.logIn(email, "secret1");
        // Runs the work the login posted to the main thread before the billing and VIP state is
        // read.
        ShadowLooper.idleMainLooper();
        assertNull(EvriNix.getBillingHelper().getActivePurchase());
        assertFalse(UserInfoHolder.getInstance().getProfile().isVip());
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(View.GONE, settings.findViewById(R.id.setting_restore_purchase).getVisibility());

        // A receipt the server can't check with Google Play is never taken as paid.
        Purchase receipt = new Purchase("{\"orderId\":\"GPA.0\",\"productId\":\"transdr_vip_1\",\"purchaseState\":0,"
                + "\"purchaseToken\":\"token\",\"acknowledged\":true}", "signature");
        // A one-slot array lets the callback lambda store the result; it stays null until the
        // callback runs, which is what the wait below tests.
        Boolean[] paid = {null};
        EvriNix.getBillingHelper().verifySubs(receipt, (success, message) -> paid[0] = success);
        Backend.waitFor("the receipt check", () -> paid[0] != null);
        assertFalse(paid[0]);
        assertFalse(UserInfoHolder.getInstance().getProfile().isVip());
    }
}
