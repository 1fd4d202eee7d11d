// Stand-in for Google Play Billing (Purchase): a purchase read from its JSON, as the library's.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String originalJson;
    private final JSONObject json;

    /**
     * The signature is dropped; Play Billing's Purchase keeps it and returns it from getSignature.
     */
    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.json = new JSONObject(jsonPurchaseInfo);
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken", json.optString("token"));
    }

    /** 1 purchased, 2 pending (purchaseState 4 in the JSON), as the library maps it. */
    public int getPurchaseState() {
        return json.optInt("purchaseState", 0) == 4 ? 2 : 1;
    }

    public int getQuantity() {
        return json.optInt("quantity", 1);
    }

    public List<String> getProducts() {
        List<String> products = new ArrayList<>();
        JSONArray ids = json.optJSONArray("productIds");
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) {
                products.add(ids.optString(i));
            }
        } else if (json.has("productId")) {
            products.add(json.optString("productId"));
        }
        return products;
    }
}
