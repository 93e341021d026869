// Stand-in for the Play Billing library (not the real one): only what IAP calls, served by PlayStore.
package com.android.billingclient.api;

public interface BillingConfigResponseListener {
    void onBillingConfigResponse(BillingResult billingResult, BillingConfig billingConfig);
}
