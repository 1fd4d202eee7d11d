/*
 * Holds one in-app purchase as its token, raw JSON and a seat quantity worked out from its product
 * ids. It produces SQL statements for the Purchases table and a DataItem of type 3.
 */
package com.jalmeno.kokotime_recorder.data;

import android.database.DatabaseUtils;

import org.json.JSONException;
import org.json.JSONObject;

import com.jalmeno.kokotime_recorder.util.AppUtil;

/**
 * Represents a purchase.
 */
public class Purchase {
    private final String purchaseToken;

    private final String purchaseJson;
    private final int quantity;

    /**
     * Creates a purchase from the one delivered by the billing library.
     */
    public Purchase(com.android.billingclient.api.Purchase purchase) {
        this.purchaseToken = purchase.getPurchaseToken();

        this.purchaseJson = purchase.getOriginalJson();
        int q = 0;
        // Each ten.person.sku adds 10 and each one.person.sku adds 1, and the sum is multiplied by
        // the purchase quantity: products ten and one with quantity 2 give (10+1)*2 = 22. Unknown
        // products add nothing.
        for (String s : purchase.getProducts()) {
            if ("ten.person.sku".equals(s)) {
                q += 10;
            } else if ("one.person.sku".equals(s)) {
                q++;
            }
        }
        this.quantity = q * purchase.getQuantity();

    }

    /**
     * Creates a purchase from its JSON data.
     */
    public Purchase(String dataJson) throws JSONException {
        final JSONObject data = new JSONObject(dataJson);
        // getString throws JSONException when purchaseToken or productId is missing. Only the
        // single productId is read, and no quantity multiplier is applied.
        String s = data.getString("purchaseToken");
        this.purchaseToken = s;
        this.purchaseJson = dataJson;
        s = data.getString("productId");
        int q = 0;
        if ("ten.person.sku".equals(s)) {
            q += 10;
        } else if ("one.person.sku".equals(s)) {
            q++;
        }
        this.quantity = q;

    }

    public Purchase(String purchaseToken, String purchaseJson, int quant) {
        this.purchaseToken = purchaseToken;
        this.purchaseJson = purchaseJson;
        this.quantity = quant;

    }


    /**
     * Values are positional (token, JSON, quantity), so they must match the column order of the
     * Purchases table. sqlEscapeString quotes each string and doubles embedded quotes.
     */
    public String toInsertSql() {
        String result = "insert into Purchases values(" +
                DatabaseUtils.sqlEscapeString(this.purchaseToken) + "," +
                DatabaseUtils.sqlEscapeString(this.purchaseJson) + "," +
                quantity + ");";
        return result;
    }

    /**
     * The item's key stays 0 because only the id, type 3 and JSON are set.
     */
    public DataItem toDataItem() {
        DataItem item = null;
        try {
            item = new DataItem();
            item.setDataId(this.purchaseToken);
            item.setDataType(3);
            item.setDataJson(this.purchaseJson);

        } catch (Exception ex) {
            AppUtil.logException(ex);
            item = null;
        }
        return item;
    }

    public int getQuantity() {
        return quantity;
    }

    public String getPurchaseJson() {
        return purchaseJson;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getEscapedToken() {
        return DatabaseUtils.sqlEscapeString(this.purchaseToken);
    }

    public String toUpdateSql() {
        String result = "update Purchases set PurchaseJson=" +
                DatabaseUtils.sqlEscapeString(this.purchaseJson) +
                " where PurchaseToken=" +
                DatabaseUtils.sqlEscapeString(this.purchaseToken) + ";";
        return result;
    }


}
