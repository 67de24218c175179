// Stand-in for Google Play Billing's com.android.billingclient.api.Purchase: a purchase read from its
// JSON data (productId, orderId); a() is the library's shrunk name of getOrderId().
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Purchase {

    private final JSONObject parsedJson;

    public Purchase(String jsonPurchaseInfo) throws JSONException {
        parsedJson = new JSONObject(jsonPurchaseInfo);
    }

    public String getSku() {
        return parsedJson.optString("productId");
    }

    public String a() {
        return parsedJson.optString("orderId");
    }

    public static class PurchasesResult {

        private final List<Purchase> purchasesList;

        PurchasesResult(List<Purchase> purchasesList) {
            this.purchasesList = purchasesList;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
