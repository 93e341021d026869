// Stand-in for the Play Billing library (not the real one): only what IAP calls, served by PlayStore.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A connection to the device's PlayStore; every answer reaches its listener on the main looper. */
public class BillingClient {

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface BillingResponseCode {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
        int NETWORK_ERROR = 12;
    }

    public @interface FeatureType {
        String SUBSCRIPTIONS_UPDATE = "subscriptionsUpdate";
    }

    private final Context context;
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private volatile boolean ready;
    BillingClientStateListener stateListener;

    private BillingClient(Context context, PurchasesUpdatedListener purchasesUpdatedListener) {
        this.context = context;
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) { return new Builder(context); }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) { this.context = context; }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * This is a no-op here, and build checks nothing. The library's build throws unless
         * pending purchases were enabled.
         */
        public Builder enablePendingPurchases() { return this; }

        public BillingClient build() { return new BillingClient(context, listener); }
    }

    private static BillingResult result(int code, String message) { return new BillingResult(code, message); }

    private static void post(Runnable answer) { new Handler(Looper.getMainLooper()).post(answer); }

    /** OK while connected, else SERVICE_DISCONNECTED. */
    private BillingResult status() {
        return ready ? result(BillingResponseCode.OK, "") : result(BillingResponseCode.SERVICE_DISCONNECTED, "Service is disconnected.");
    }

    /** The device's Play Store (com.android.vending) is installed and enabled. */
    private boolean storeEnabled() {
        try {
            return context.getPackageManager().getApplicationInfo("com.android.vending", 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void startConnection(BillingClientStateListener listener) {
        boolean connected = storeEnabled();
        post(() -> {
            if (!connected) {
                listener.onBillingSetupFinished(result(BillingResponseCode.BILLING_UNAVAILABLE, "Play Store is missing or disabled."));
                return;
            }
            stateListener = listener;
            ready = true;
            PlayStore.connect(this);
            listener.onBillingSetupFinished(status());
        });
    }

    public void endConnection() {
        ready = false;
        PlayStore.disconnect(this);
    }

    /** Called by the store when it drops the connection. */
    void disconnected() {
        ready = false;
        post(stateListener::onBillingServiceDisconnected);
    }

    public boolean isReady() { return ready; }

    /**
     * Answers OK for any feature while connected. The library answers per feature and can give
     * FEATURE_NOT_SUPPORTED.
     */
    public BillingResult isFeatureSupported(String feature) { return status(); }

    public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener listener) {
        String country = PlayStore.country();
        BillingResult status = status();
        post(() -> {
            if (status.getResponseCode() != BillingResponseCode.OK) listener.onBillingConfigResponse(status, null);
            else if (country == null) listener.onBillingConfigResponse(result(BillingResponseCode.ERROR, "No billing country."), null);
            else listener.onBillingConfigResponse(status, new BillingConfig(country));
        });
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        if (ready) for (QueryProductDetailsParams.Product product : params.productList) {
            ProductDetails details = PlayStore.product(product.productId);
            if (details != null && details.getProductType().equals(product.productType)) found.add(details);
        }
        BillingResult status = status();
        post(() -> listener.onProductDetailsResponse(status, found));
    }

    /**
     * No purchase screen is shown, and only the first product is used. The offer token is ignored,
     * and the outcome comes straight from PlayStore.flow. The library instead runs Play's purchase
     * UI.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult status = status();
        if (status.getResponseCode() != BillingResponseCode.OK) return status;
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        Object outcome = PlayStore.flow(productId);
        post(() -> {
            if (outcome instanceof Purchase) {
                purchasesUpdatedListener.onPurchasesUpdated(status, Collections.singletonList((Purchase) outcome));
            } else {
                purchasesUpdatedListener.onPurchasesUpdated(result((Integer) outcome, ""), null);
            }
        });
        return status;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        BillingResult status = status();
        List<Purchase> owned = ready ? PlayStore.owned(params.productType) : Collections.emptyList();
        post(() -> listener.onQueryPurchasesResponse(status, owned));
    }

    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener listener) {
        List<PurchaseHistoryRecord> records = new ArrayList<>();
        if (ready) for (Purchase purchase : PlayStore.history(params.productType)) {
            records.add(new PurchaseHistoryRecord(purchase.getProducts(), purchase.getPurchaseTime()));
        }
        BillingResult status = status();
        post(() -> listener.onPurchaseHistoryResponse(status, records));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        int code = ready ? PlayStore.acknowledge(params.purchaseToken) : BillingResponseCode.SERVICE_DISCONNECTED;
        post(() -> listener.onAcknowledgePurchaseResponse(result(code, "")));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        int code = ready ? PlayStore.consume(params.purchaseToken) : BillingResponseCode.SERVICE_DISCONNECTED;
        post(() -> listener.onConsumeResponse(result(code, ""), params.purchaseToken));
    }
}
