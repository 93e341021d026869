// Stand-in for the Play Billing library (not the real one): only what IAP calls, served by PlayStore.
package com.android.billingclient.api;

import com.android.billingclient.api.BillingClient.BillingResponseCode;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the device's Play Store, the side that serves BillingClient. With none of its calls
 * nothing is published, nothing is owned and every purchase flow ends unpaid (USER_CANCELED): only
 * a test's own call pays. It neither makes nor checks signatures.
 */
public final class PlayStore {
    private static final Map<String, ProductDetails> published = new LinkedHashMap<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static final List<Purchase> history = new ArrayList<>();
    private static final List<BillingClient> connected = new ArrayList<>();
    private static Purchase nextPurchase;
    private static boolean nextPending;
    private static int nextCode = BillingResponseCode.USER_CANCELED;
    private static int failingAcknowledgements;
    private static String country;

    private PlayStore() {}

    /** Back to a store where nothing is published, owned, set or connected. */
    public static synchronized void reset() {
        published.clear();
        owned.clear();
        history.clear();
        connected.clear();
        nextPurchase = null;
        nextPending = false;
        nextCode = BillingResponseCode.USER_CANCELED;
        failingAcknowledgements = 0;
        country = null;
    }

    public static synchronized void publishOneTime(String productId, String title, String description,
                                                   String formattedPrice, long priceMicros, String currencyCode) {
        published.put(productId, new ProductDetails(productId, BillingClient.ProductType.INAPP, title, description,
                new ProductDetails.OneTimePurchaseOfferDetails(formattedPrice, priceMicros, currencyCode), null));
    }

    /** Publishes a subscription, or adds one more offer (of one pricing phase) to a published one. */
    public static synchronized void publishSubscription(String productId, String title, String description, String offerToken,
                                                        String billingPeriod, String formattedPrice, long priceMicros, String currencyCode) {
        ProductDetails details = published.get(productId);
        if (details == null) {
            details = new ProductDetails(productId, BillingClient.ProductType.SUBS, title, description, null, new ArrayList<>());
            published.put(productId, details);
        }
        details.getSubscriptionOfferDetails().add(new ProductDetails.SubscriptionOfferDetails(offerToken,
                new ProductDetails.PricingPhases(Collections.singletonList(
                        new ProductDetails.PricingPhase(billingPeriod, formattedPrice, priceMicros, currencyCode)))));
    }

    /** For a test's own call: the next purchase flow is paid with this purchase (Play's JSON and its signature). */
    public static synchronized void payNextPurchase(String json, String signature) throws JSONException {
        nextPurchase = new Purchase(json, signature);
    }

    /** The next purchase flow ends with a pending purchase of the launched product. */
    public static synchronized void endNextPurchasePending() { nextPending = true; }

    /** The next purchase flow ends with this response code. */
    public static synchronized void failNextPurchase(int responseCode) { nextCode = responseCode; }

    /** The next count acknowledgements answer ERROR. */
    public static synchronized void failAcknowledgements(int count) { failingAcknowledgements = count; }

    public static synchronized void setCountry(String countryCode) { country = countryCode; }

    /** Drops every open connection: each client is told it is disconnected. */
    public static synchronized void dropConnection() {
        for (BillingClient client : connected) client.disconnected();
        connected.clear();
    }

    static synchronized void connect(BillingClient client) { connected.add(client); }

    static synchronized void disconnect(BillingClient client) { connected.remove(client); }

    static synchronized String country() { return country; }

    static synchronized ProductDetails product(String productId) { return published.get(productId); }

    /** The end of a purchase flow: the paid or pending Purchase, or a response code. */
    static synchronized Object flow(String productId) {
        Purchase paid = nextPurchase;
        boolean pending = nextPending;
        int code = nextCode;
        nextPurchase = null;
        nextPending = false;
        nextCode = BillingResponseCode.USER_CANCELED;
        for (Purchase purchase : owned) {
            if (purchase.getProducts().contains(productId)) return BillingResponseCode.ITEM_ALREADY_OWNED;
        }
        if (paid != null) {
            owned.add(paid);
            history.add(paid);
            return paid;
        }
        if (!pending) return code;
        try {
            return new Purchase(new JSONObject()
                    .put("orderId", "GPA." + UUID.randomUUID())
                    .put("productId", productId)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 4)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .toString(), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static synchronized List<Purchase> owned(String productType) { return ofType(owned, productType); }

    static synchronized List<Purchase> history(String productType) { return ofType(history, productType); }

    private static List<Purchase> ofType(List<Purchase> purchases, String productType) {
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : purchases) {
            ProductDetails details = published.get(purchase.getProducts().get(0));
            if (details != null && details.getProductType().equals(productType)) found.add(purchase);
        }
        return found;
    }

    private static Purchase ownedByToken(String purchaseToken) {
        for (Purchase purchase : owned) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) return purchase;
        }
        return null;
    }

    static synchronized int acknowledge(String purchaseToken) {
        Purchase purchase = ownedByToken(purchaseToken);
        if (purchase == null) return BillingResponseCode.ITEM_NOT_OWNED;
        if (failingAcknowledgements > 0) {
            failingAcknowledgements--;
            return BillingResponseCode.ERROR;
        }
        purchase.acknowledgedInStore = true;
        return BillingResponseCode.OK;
    }

    static synchronized int consume(String purchaseToken) {
        Purchase purchase = ownedByToken(purchaseToken);
        if (purchase == null) return BillingResponseCode.ITEM_NOT_OWNED;
        owned.remove(purchase);
        return BillingResponseCode.OK;
    }
}
