// Stand-in for Google Play Billing (BillingClient): a store that connects but sells nothing (unpaid).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BillingClient {
    /** Owned purchases by product type ("inapp", "subs"); empty unless test code fills it. */
    public static final Map<String, List<Purchase>> ownedPurchases = new HashMap<>();

    private static final int OK = 0, BILLING_UNAVAILABLE = 3, ITEM_NOT_OWNED = 8, SERVICE_DISCONNECTED = -1;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient() {
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * The listener is dropped, so onPurchasesUpdated never fires; Play Billing reports
         * purchase flows through it.
         */
        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        public BillingClient build() {
            return new BillingClient();
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener listener) {
        // Ready at once with OK; onBillingServiceDisconnected is never called, while Play Billing
        // must bind to the Play Store service.
        ready = true;
        handler.post(() -> listener.onBillingSetupFinished(new BillingResult(OK)));
    }

    public void endConnection() {
        ready = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        final List<ProductDetails> list = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            // Each requested id becomes a product without price or offers; Play Billing returns
            // only products set up for the app.
            list.add(new ProductDetails(product.productId));
        }
        final int code = ready ? OK : SERVICE_DISCONNECTED;
        handler.post(() -> listener.onProductDetailsResponse(new BillingResult(code), list));
    }

    /** Nothing can be bought here. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return new BillingResult(ready ? BILLING_UNAVAILABLE : SERVICE_DISCONNECTED);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        final List<Purchase> list;
        synchronized (ownedPurchases) {
            List<Purchase> owned = ownedPurchases.get(params.productType);
            list = owned == null ? new ArrayList<>() : new ArrayList<>(owned);
        }
        final int code = ready ? OK : SERVICE_DISCONNECTED;
        handler.post(() -> listener.onQueryPurchasesResponse(new BillingResult(code), list));
    }

    /** Consumes an owned purchase (removing it); any other token is not owned. */
    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        int code = ready ? ITEM_NOT_OWNED : SERVICE_DISCONNECTED;
        synchronized (ownedPurchases) {
            for (List<Purchase> owned : ownedPurchases.values()) {
                for (Iterator<Purchase> it = owned.iterator(); ready && it.hasNext(); ) {
                    if (it.next().getPurchaseToken().equals(params.purchaseToken)) {
                        it.remove();
                        code = OK;
                    }
                }
            }
        }
        final int result = code;
        handler.post(() -> listener.onConsumeResponse(new BillingResult(result), params.purchaseToken));
    }
}
