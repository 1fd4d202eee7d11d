/*
 * Passes billing-connection events back to StartupActivity. Only onError acts: a zero code starts
 * a query of all purchases, and PurchaseQueryCallback handles its result using the activity and
 * ApiClient held here. A non-zero code shows the billing error.
 */
package com.jalmeno.kokotime_recorder;

import com.android.billingclient.api.Purchase;
import com.jalmeno.kokotime_recorder.api.ApiClient;
import com.jalmeno.kokotime_recorder.billing.BillingListener;

class BillingStateCallback implements BillingListener {
    final StartupActivity activity;
    final ApiClient apiClient;
    BillingStateCallback(StartupActivity activity,ApiClient apiClient) {
        this.activity=activity;
        this.apiClient=apiClient;
    }
    @Override
    public void onPurchase(int code, Purchase p) {

    }
    @Override
    public void onDisconnect() {

    }
    @Override
    public void onError(int code) {
        if (code==0) {
            activity.mBillingHelper.queryAllPurchases(new PurchaseQueryCallback(this));
        } else {
            activity.showGooglePlayError(code);
        }
    }
}
