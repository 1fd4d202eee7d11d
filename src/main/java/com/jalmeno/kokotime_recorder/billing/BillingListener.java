/*
 * Callbacks through which the billing code reports connection loss, purchase outcomes with an
 * optional purchase, and connection-setup codes, success included.
 */
package com.jalmeno.kokotime_recorder.billing;

import androidx.annotation.Nullable;

import com.android.billingclient.api.Purchase;

public interface BillingListener {
    void onDisconnect();

    void onPurchase(int responseCode, @Nullable Purchase purchase);

    void onError(int responseCode);
}
