// Stand-in for Google Play Billing's com.android.billingclient.api.BillingFlowParams: what to buy; the
// stand-in's store sells nothing, so it keeps none of it.
package com.android.billingclient.api;

public class BillingFlowParams {

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        public Builder setSku(String sku) {
            return this;
        }

        public Builder setType(String type) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }
}
