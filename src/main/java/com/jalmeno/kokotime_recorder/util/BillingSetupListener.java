/*
 * Handles the result of consuming a purchase. On success it queries all purchases through a
 * PurchaseResultListener, which sends the final code; on failure it reports -4 with
 * BillingManager's error text to the waiting PurchaseStatusCallback.
 */
package com.jalmeno.kokotime_recorder.util;

import com.jalmeno.kokotime_recorder.billing.BillingManager;

class BillingSetupListener implements BillingManager.ConsumeCallback {
    final PurchaseManager manager;
    final BillingManager billingManager;
    final PurchaseManager.PurchaseStatusCallback callback;

    BillingSetupListener(PurchaseManager manager, BillingManager billingManager, PurchaseManager.PurchaseStatusCallback callback) {
        this.manager = manager;
        this.billingManager = billingManager;
        this.callback = callback;
    }

    @Override
    public void onResult(int responseCode) {
        if (responseCode == 0) {
            billingManager.queryAllPurchases(new PurchaseResultListener(this));
        } else {
            manager.notifyCallback(callback, -4, billingManager.onError(responseCode));
        }
    }
}
