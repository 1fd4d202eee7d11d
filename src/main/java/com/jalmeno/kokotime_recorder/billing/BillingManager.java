/*
 * Wraps the Play Billing client for one owner and pushes every outcome to the BillingListener. The
 * constructor builds a client that reports purchase results back to this object, and
 * startConnection and reconnectIfDue open the connection, waiting five minutes after a failure
 * before reconnecting. A purchase goes from launchPurchase through a product-detail lookup (when
 * not cached) to the billing flow. Its final result arrives asynchronously in onPurchasesUpdated,
 * which records and reports each purchased item before notifying the listener. queryAllPurchases
 * checks subscriptions first and only then one-time products, consumePurchase releases a purchase
 * by token, and static helpers classify purchases by substrings of their product ids.
 */
package com.jalmeno.kokotime_recorder.billing;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;
import com.jalmeno.kokotime_recorder.KokotimeRecorderApplication;
import com.jalmeno.kokotime_recorder.R;
import com.jalmeno.kokotime_recorder.service.MainService;
import com.jalmeno.kokotime_recorder.util.AppPrefs;
import com.jalmeno.kokotime_recorder.util.AppUtil;
import com.jalmeno.kokotime_recorder.util.Crypto;
import com.jalmeno.kokotime_recorder.util.MailBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingManager implements PurchasesUpdatedListener {
    /**
     * Receives the outcome of a purchase query: the billing response code, the product type that
     * was queried, and the first purchased item found; the type and the purchase may each be null.
     */
    public interface QueryCallback {
        void onResult(int responceCode, @Nullable String productType,
                      @Nullable Purchase purchase);
    }

    /**
     * Receives the billing response code of a consume request.
     */
    public interface ConsumeCallback {
        void onResult(int responceCode);
    }

    public interface PurchaseCallback {
        void onResult(int responceCode, @Nullable Purchase purchase);
    }

    /**
     * True when any product id of the purchase contains ".subs.sku"; unlike isPersonPurchase the
     * purchase state is not checked, so a pending purchase also counts, while null gives false.
     */
    public static boolean isSubscriptionPurchase(@Nullable Purchase purchase) {
        if (purchase != null) {
            List<String> skuList = purchase.getProducts();
            for (String sku : skuList) {
                if (sku.contains(".subs.sku")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True only for a purchase in state 1 (PURCHASED) that has a product id containing
     * ".person.sku"; a pending purchase or null gives false.
     */
    public static boolean isPersonPurchase(@Nullable Purchase purchase) {
        if (purchase != null &&
                purchase.getPurchaseState() == 1) {
            List<String> skuList = purchase.getProducts();
            for (String sku : skuList) {
                if (sku.contains(".person.sku")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Maps a product id to a point count by prefix, so "n100.subs.sku.monthly" gives 100; the dot
     * after the number keeps "n500.subs.sku" from matching the "n50.subs.sku" test. Null, empty or
     * unmatched ids give 0.
     */
    public static int pointsForSku(String sku) {
        if (sku != null && !sku.isEmpty()) {
            if (sku.startsWith("n50.subs.sku")) {
                return 50;
            } else if (sku.startsWith("n100.subs.sku")) {
                return 100;
            } else if (sku.startsWith("n200.subs.sku")) {
                return 200;
            } else if (sku.startsWith("n300.subs.sku")) {
                return 300;
            } else if (sku.startsWith("n400.subs.sku")) {
                return 400;
            } else if (sku.startsWith("n500.subs.sku")) {
                return 500;
            }
        }
        return 0;
    }

    private static final String TAG = "a";
    private final BillingListener listener;
    private final BillingClient billingClient;
    private final Context context;
    /**
     * Earliest time in milliseconds at which reconnectIfDue may connect: -1 lets the first call
     * connect at once, 0 (set after a successful setup) lets every later call connect, and a
     * failure pushes it five minutes ahead.
     */
    private long retryTime = -1;

    /**
     * Product details keyed by product id, filled by queryProductDetails so that a later purchase
     * of the same id skips the lookup.
     */
    private final Map<String, ProductDetails> productDetails = new HashMap<>();

    public BillingManager(Context context,
                          BillingListener listener) {
        this.listener = listener;
        this.context = context;
        BillingClient.Builder builder = BillingClient.newBuilder(context);
        // Pending purchases are accepted, so purchases can arrive in the pending state; the
        // handlers below act only on state 1.
        builder.enablePendingPurchases();
        // Registering this object routes the result of every billing flow to onPurchasesUpdated.
        builder.setListener(this);
        billingClient = builder.build();
    }

    /**
     * Turns a billing response code into a message without notifying the listener: codes -2 to 8
     * map to string resources, 0 to the literal "OK", and any other code, for example 12, is
     * formatted into the unknown-result string.
     */
    public String onError(int error) {
        switch (error) {
            case -2:
                return context.getString(R.string.billing_result_feature_not_supported);
            case -1:
                return context.getString(R.string.billing_result_service_disconnected);
            case 0:
                return "OK";
            case 1:
                return context.getString(R.string.billing_result_user_canceled);
            case 2:
                return context.getString(R.string.billing_result_service_unavailable);
            case 3:
                return context.getString(R.string.billing_result_billing_unavailable);
            case 4:
                return context.getString(R.string.billing_result_item_unavailable);
            case 5:
                return context.getString(R.string.billing_result_developer_unavailable);
            case 6:
                return context.getString(R.string.billing_result_error);
            case 7:
                return context.getString(R.string.billing_result_item_already_owned);
            case 8:
                return context.getString(R.string.billing_result_item_not_owned);
            default:
                return context.getString(R.string.billing_result_unknown, error);
        }
    }

    /**
     * Exceptions from closing the client are logged rather than thrown.
     */
    public void endConnection() {
        if (billingClient == null)
            return;

        try {
            billingClient.endConnection();
        } catch (Exception e) {
            AppUtil.logException(e);
        }
    }

    /**
     * Starts a purchase of the given product id: cached details go straight to the billing flow,
     * otherwise the details are fetched first and the flow is launched from that query's callback.
     */
    public void launchPurchase(Activity parentActivity, String sku) {
        if (productDetails.containsKey(sku)) {
            ProductDetails productDetail = productDetails.get(sku);
            launchBillingFlow(parentActivity, productDetail);
        } else {
            queryProductDetails(parentActivity, sku);
        }
    }

    private void launchBillingFlow(Activity parentActivity, ProductDetails productDetail) {
        AppUtil.logDebug(TAG, "launchBillingFlow" + productDetail.getProductId());

        List<BillingFlowParams.ProductDetailsParams> productParams = new ArrayList<>();
        BillingFlowParams.ProductDetailsParams.Builder productParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder();
        productParamsBuilder.setProductDetails(productDetail);
        productParams.add(productParamsBuilder.build());
        BillingFlowParams.Builder billingFlowParamsBuilder = BillingFlowParams.newBuilder();
        billingFlowParamsBuilder.setProductDetailsParamsList(productParams);
        BillingFlowParams billingFlowParams = billingFlowParamsBuilder.build();
        // A nonzero code means the purchase screen did not open, so it is reported at once with a
        // null purchase; on 0 the result arrives later through onPurchasesUpdated.
        BillingResult result = billingClient.launchBillingFlow(parentActivity, billingFlowParams);
        int responceCode = result.getResponseCode();
        AppUtil.logDebug(TAG, "launchBillingFlow responseCode:" + responceCode);
        if (responceCode != 0) {
            listener.onPurchase(responceCode, null);
        }
    }

    /**
     * Looks the id up as a one-time ("inapp") product and caches every returned detail before
     * launching the flow; a null result or list is reported as -1, and a failed query passes its
     * own code through.
     */
    private void queryProductDetails(Activity parentActivity, String sku) {
        QueryProductDetailsParams.Product.Builder productBuilder = QueryProductDetailsParams.Product.newBuilder();
        productBuilder.setProductId(sku);
        productBuilder.setProductType("inapp");
        ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(productBuilder.build());
        QueryProductDetailsParams.Builder paramsBuilder = QueryProductDetailsParams.newBuilder();
        paramsBuilder.setProductList(productList);
        QueryProductDetailsParams params = paramsBuilder.build();
        billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult result,
                                                 List<ProductDetails> productDetailsList) {
                if (result == null || productDetailsList == null) {
                    listener.onPurchase(-1, null);
                    return;
                }

                int responseCode = result.getResponseCode();
                AppUtil.logDebug(TAG, "queryProductDetailsAsync responseCode:" + responseCode);
                if (responseCode != 0) {
                    listener.onPurchase(responseCode, null);
                    return;
                }

                for (ProductDetails productDetail : productDetailsList) {
                    String proSku = productDetail.getProductId();
                    productDetails.put(proSku, productDetail);
                }

                // The query can succeed yet return no entry for this id, which is reported as code
                // 4, the item-unavailable response.
                if (productDetails.containsKey(sku)) {
                    launchBillingFlow(parentActivity, productDetails.get(sku));
                } else {
                    listener.onPurchase(4, null);
                }
            }
        });
    }

    /**
     * Queries purchases of one product type and hands the callback the first entry in state 1,
     * skipping pending ones; on a failed query the purchase is null but the code and the type are
     * still passed on.
     */
    private void queryPurchases(final String productType,
                                final QueryCallback callback) {
        QueryPurchasesParams.Builder paramsBuilder = QueryPurchasesParams.newBuilder();
        paramsBuilder.setProductType(productType);
        billingClient.queryPurchasesAsync(paramsBuilder.build(), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult,
                                                 @NonNull List<Purchase> list) {
                int responseCode = billingResult.getResponseCode();
                Purchase purchase = null;
                if (responseCode == 0) {
                    for (Purchase tmp : list) {
                        if (tmp.getPurchaseState() == 1) {
                            purchase = tmp;
                            break;
                        }
                    }
                }

                callback.onResult(responseCode, productType, purchase);
            }
        });
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult,
                                   @Nullable List<Purchase> purchaseList) {
        int responseCode = billingResult.getResponseCode();
        AppUtil.logDebug(TAG, "onPurchasesUpdated responseCode:" + responseCode);

        Purchase purchase = null;
        if (responseCode == 0
                && purchaseList != null) {
            // Walks the purchases in order: each one in state 1 is stored as a record through
            // MainService and reported by mail, and the walk stops at the first one carrying a
            // ".person.sku" id, so purchases after it are not handled in this call.
            for (Purchase tmp : purchaseList) {
                if (tmp.getPurchaseState() == 1) {
                    MainService.getInstance().updateRecords(Collections.singletonList(new com.jalmeno.kokotime_recorder.data.Purchase(tmp)));
                    reportPurchaseToken(tmp);

                    List<String> skuList = tmp.getProducts();
                    for (String sku : skuList) {
                        if (sku.contains(".person.sku")) {
                            purchase = tmp;
                            break;
                        }
                    }
                    if (purchase != null) {
                        break;
                    }
                }
            }
        }
        // The listener gets that person purchase, or null when there was none, for instance when
        // only a subscription was bought or the flow failed.
        listener.onPurchase(responseCode, purchase);
    }

    // Encrypts the purchase data and mails it, with the product ids in the subject, to support.
    private void reportPurchaseToken(Purchase purchase) {
        // Encryption runs on the caller's thread and only the mailing is handed to the background
        // executor; a failure in either step is logged and never reaches the purchase flow.
        try {
            String originalJson = purchase.getOriginalJson();
            byte[] encrypted = Crypto.rsaEncryptToBase64(originalJson.getBytes("UTF-8"));
            // The Base64 output bytes are turned into text for the mail body.
            final String msg = new String(encrypted, "UTF-8");
            AppUtil.logDebug(TAG, "MSG:" + msg);

            KokotimeRecorderApplication.backgroundExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        MailBuilder mailbuilder = new MailBuilder(KokotimeRecorderApplication.getAppResources());
                        mailbuilder.setFrom("www.vendor.example", AppPrefs.getInstance().getString3("APPS_MAILADDRESS_KEY", ""));
                        mailbuilder.setRecipient("support@vendor.example", "USBTimeClock");
                        List<String> skuList = purchase.getProducts();
                        // Builds a quoted, comma-separated list, so ids a and b appear as "a","b"
                        // inside the subject brackets.
                        StringBuilder skus = new StringBuilder();
                        for (int i = 0; i < skuList.size(); ++i) {
                            if (i != 0)
                                skus.append(",");
                            skus.append('"');
                            skus.append(skuList.get(i));
                            skus.append('"');
                        }
                        mailbuilder.setSubject("Google Purchase Token [" + skus.toString() + "]");
                        mailbuilder.setMailText(msg, "");
                        mailbuilder.sendMail(KokotimeRecorderApplication.getAppResources(), 8);
                    } catch (Throwable e) {
                        AppUtil.logException(e);
                    }
                }
            });

        } catch (Throwable e) {
            AppUtil.logException(e);
        }
    }

    /**
     * Consumes a purchase by its token so it can be bought again; a null purchase returns without
     * calling the callback, and the callback itself may be null.
     */
    public void consumePurchase(@Nullable Purchase purchase,
                                @Nullable final ConsumeCallback callback) {
        if (purchase == null) {
            return;
        }
        ConsumeParams.Builder params = ConsumeParams.newBuilder();
        params.setPurchaseToken(purchase.getPurchaseToken());
        billingClient.consumeAsync(params.build(), new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(@NonNull BillingResult result,
                                          @NonNull String purchaseToken) {
                int responseCode = result.getResponseCode();
                AppUtil.logDebug(TAG, "onConsumeResponse:responseCode:" + responseCode);
                if (callback != null) {
                    callback.onResult(responseCode);
                }
            }
        });
        // Logged as soon as the request is queued; the response arrives later in
        // onConsumeResponse.
        AppUtil.logDebug(TAG, "do consumeAsync");
    }

    /**
     * Reports a purchased subscription if there is one, otherwise the first purchased one-time
     * product; the callback fires once, with the code of whichever query ran last.
     */
    public void queryAllPurchases(final QueryCallback callback) {
        // When the client is not connected the callback gets -1 (service disconnected) at once,
        // without querying.
        if (!billingClient.isReady()) {
            callback.onResult(-1, null, null);
            return;
        }

        queryPurchases("subs", new QueryCallback() {
            @Override
            public void onResult(int responceCode, @NonNull String productType, @Nullable Purchase subsPurchase) {
                if (responceCode == 0) {
                    if (subsPurchase != null) {
                        callback.onResult(responceCode, productType, subsPurchase);
                    } else {
                        // With no purchased subscription, the same callback is passed on so the
                        // one-time product result goes straight to the caller.
                        queryPurchases("inapp", callback);
                    }
                } else {
                    // A failed subscription query ends the chain without trying one-time products.
                    callback.onResult(responceCode, null, null);
                }
            }
        });
    }

    public boolean isReady() {
        return (billingClient != null && billingClient.isReady());
    }

    /**
     * Connects only once the wait stored in retryTime has passed; it does not consult isReady, so
     * once retryTime is 0 every call starts a new connection attempt.
     */
    public void reconnectIfDue() {
        try {
            if (retryTime < System.currentTimeMillis()) {
                startConnection();
            }
        } catch (Exception e) {
            AppUtil.logException(e);
        }
    }

    /**
     * The setup result, success (0) included, is forwarded to listener.onError, and a dropped
     * connection goes to listener.onDisconnect.
     */
    public void startConnection() {
        AppUtil.logDebug(TAG, "startConnection");
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                AppUtil.logDebug(TAG, "onBillingSetupFinished responseCode:" + responseCode);

                if (responseCode == 0) {
                    // A successful setup clears the wait, so reconnectIfDue is never held back
                    // afterwards.
                    retryTime = 0;
                } else {
                    setRetryTime();
                }
                listener.onError(responseCode);
            }

            @Override
            public void onBillingServiceDisconnected() {
                AppUtil.logDebug(TAG, "onBillingServiceDisconnected.");
                // A dropped connection also sets the five-minute wait before reconnectIfDue tries
                // again.
                setRetryTime();
                listener.onDisconnect();
            }
        });
    }

    /**
     * Sets the next allowed reconnect to now plus 300000 ms, five minutes, so a failure at time t
     * leaves reconnectIfDue idle until t + 300000.
     */
    private void setRetryTime() {
        AppUtil.logDebug(TAG, "setRetryTime");
        retryTime = System.currentTimeMillis() + 300000L;
    }
}
