/*
 * Runs on PurchaseManager's executor to re-check in-app purchases. It refuses with -10 while
 * subscriptions are enabled, makes sure the manager holds a KokoTimeDatabase, then hands the
 * billing query to InAppCommitCallback.
 */
package com.jalmeno.kokotime_recorder.util;

import com.jalmeno.kokotime_recorder.billing.BillingManager;
import com.jalmeno.kokotime_recorder.data.KokoTimeDatabase;
import com.jalmeno.kokotime_recorder.data.SubsDatabase;

class InAppCommitTask implements Runnable {
    final PurchaseManager manager;
    final PurchaseManager.PurchaseStatusCallback callback;
    final BillingManager billingManager;

    InAppCommitTask(PurchaseManager manager, PurchaseManager.PurchaseStatusCallback callback, BillingManager billingManager) {
        this.manager = manager;
        this.callback = callback;
        this.billingManager = billingManager;
    }

    @Override
    public void run() {
        if (AppPrefs.getInstance().isSubscriptionEnabled()) {
            manager.notifyCallback(callback, -10, null);
            return;
        }

        // InAppCommitCallback later saves the purchase through manager.database, so a SubsDatabase
        // left by a subscription migration is replaced before the query starts.
        if (manager.database instanceof SubsDatabase) {
            manager.database = new KokoTimeDatabase(AppPrefs.getInstance().getContext());
        }

        billingManager.queryAllPurchases(new InAppCommitCallback(this));
    }
}
