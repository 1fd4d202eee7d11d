/*
 * Last step after a purchase is consumed: a successful purchase query reports 0 to the original
 * callback, and any other response reports -6 with BillingManager's error text. The returned
 * purchase is not examined.
 */
package com.jalmeno.kokotime_recorder.util;

import com.android.billingclient.api.Purchase;
import com.jalmeno.kokotime_recorder.billing.BillingManager;

class PurchaseResultListener implements BillingManager.QueryCallback {
    final BillingSetupListener listener;

    PurchaseResultListener(BillingSetupListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResult(int responseCode, String skuType, Purchase purchase) {
        if (responseCode == 0) {
            listener.manager.notifyCallback(listener.callback, 0, null);
        } else {
            listener.manager.notifyCallback(listener.callback, -6, listener.billingManager.onError(responseCode));
        }
    }

}
