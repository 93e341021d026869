// Stand-in for the Play Billing library (not the real one): only what IAP calls, served by PlayStore.
package com.android.billingclient.api;

public final class GetBillingConfigParams {
    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        public GetBillingConfigParams build() { return new GetBillingConfigParams(); }
    }
}
