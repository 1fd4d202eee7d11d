/*
 * Receives the purchase query started by InAppCommitTask. For an in-app purchase it saves the
 * purchase, uploads pending data and then consumes it, and it reports any stop to the task's
 * callback.
 */
package com.jalmeno.kokotime_recorder.util;

import com.android.billingclient.api.Purchase;
import com.jalmeno.kokotime_recorder.billing.BillingManager;

class InAppCommitCallback implements BillingManager.QueryCallback {
    final InAppCommitTask task;

    InAppCommitCallback(InAppCommitTask task) {
        this.task = task;
    }

    @Override
    public void onResult(int responseCode, String skuType, Purchase purchase) {
        // A failed query reports -5 with BillingManager's message and skips all local work.
        if (responseCode != 0) {
            task.manager.notifyCallback(task.callback, -5, task.billingManager.onError(responseCode));
            return;
        }

        // Another sku type or a null purchase means there is nothing to commit, so the check ends
        // with 0.
        if ("inapp".equals(skuType) && purchase != null) {
            com.jalmeno.kokotime_recorder.data.Purchase purchaseItem = new com.jalmeno.kokotime_recorder.data.Purchase(purchase);
            if (task.manager.database.savePurchaseItem(purchaseItem) < 0) {
                task.manager.notifyCallback(task.callback, -10, null);
                return;
            }
            // The purchase is consumed only when the upload returns 0; otherwise the upload's own
            // code, such as -2 for no network, goes to the callback and no consume is started.
            int result = task.manager.uploadPendingData();
            if (0 == result) {
                task.manager.acknowledgePurchase(purchase, task.billingManager, task.callback);
            } else {
                task.manager.notifyCallback(task.callback, result, null);
            }
        } else {
            task.manager.notifyCallback(task.callback, 0, null);
        }
    }
}
