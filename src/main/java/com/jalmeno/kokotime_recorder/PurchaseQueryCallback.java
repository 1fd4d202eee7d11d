/*
 * Acts on the result of the purchase query that BillingStateCallback starts. A subscription
 * purchase is restored through the server, and any other successful result resets and
 * reinitialises local data. A failure shows the billing error, ends the billing connection and
 * clears it from the activity.
 */
package com.jalmeno.kokotime_recorder;

import com.android.billingclient.api.Purchase;
import com.jalmeno.kokotime_recorder.billing.BillingManager;

class PurchaseQueryCallback implements BillingManager.QueryCallback {
    final BillingStateCallback listener;
    PurchaseQueryCallback(BillingStateCallback listener) {
        this.listener=listener;
    }
    @Override
    public void onResult(int code, String listMsg, Purchase purchase) {

        if (code == 0) {
            if (BillingManager.isSubscriptionPurchase(purchase)) {
                listener.activity.restorePurchase(purchase, listener.apiClient);
            } else {
                listener.activity.resetAndInitialize();
            }
        } else {
            listener.activity.showGooglePlayError(code);
            listener.activity.mBillingHelper.endConnection();
            listener.activity.mBillingHelper=null;
        }
    }
}
