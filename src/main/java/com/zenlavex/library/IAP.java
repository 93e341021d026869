package com.zenlavex.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.zenlavex.library.libiapbillingv3.R;
import com.zenlavex.wrapper.CreativeWrapper;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Static wrapper around the Play Billing client for one Activity. All state lives in static
 * fields, and results reach the app through the native methods at the bottom. Those methods throw
 * UnsatisfiedLinkError when they are not linked; every call site but getSKUList in init catches
 * it.
 */
public class IAP {

    private static boolean logActive = false;
    private static final String TAG = "NIMBUSLOG";
    private static void log(String message) {
        if(!logActive) return;
        Log.d(TAG, message);
    }
    public static void enableDebugLog() { logActive = true; }

    private static Activity activity = null;
    private static BillingClient billingClient;

    /**
     * Fixed at init; handlePurchaseSuccess drops ids that are not in this list.
     */
    private static ArrayList<String> ALL_PRODUCT_ID_REQUEST; // ONE_TIME_PRODUCT_ID + SUBS
    private static ArrayList<String> ONE_TIME_PRODUCT_ID;
    /**
     * Consumable ids, also present in ONE_TIME_PRODUCT_ID; purchases of these never enter
     * STORED_PURCHASE.
     */
    private static ArrayList<String> ONE_TIME_PRODUCT_ID_CONSUME;
    private static ArrayList<String> SUBS;
    /**
     * Purchased non-consumable purchases, rebuilt by each refreshInventory and also added by
     * handlePurchase for subscriptions.
     */
    private static List<Purchase> STORED_PURCHASE;
    private static List<ProductDetails> STORED_PRODUCT_DETAIL;

    private static String CURRENT_COUNTRY_CODE = "";
    private static String CURRENT_CURRENCY = "";
    private static String CURRENT_SKU = "";
    /**
     * Offer tokens of owned subscriptions; its size is what checkActiveSubscription reports.
     */
    private static final List<String> subscriptionOfferToken = new ArrayList<>();
    /**
     * Filled from the purchase history of both INAPP and SUBS products.
     */
    private static String LAST_SUBS_SKU_TRANSACTION = "";

    /**
     * Month fields use Calendar.MONTH, which is 0-based (January is 0).
     */
    private static int
            mYear, mYearEnd,
            mMonth, mMonthEnd,
            mDay, mDayEnd;
    /**
     * Milliseconds since the epoch.
     */
    private static long timePurchase;
    private static long timePurchaseExpired;
    /**
     * True only after init(activity, publicKey).
     */
    private static boolean mustVerify = false;
    private static String publicKey = "";
    private static boolean billingSetupComplete = false;
    /**
     * Allows one onPurchaseChange(..., 1) per process from processStoredPurchases or
     * handlePurchase; nothing sets it back to true.
     */
    private static boolean openAppDataSend = true;
    /**
     * Allows at most one consume request in flight.
     */
    private static boolean isConsuming = false;
    /**
     * True for purchases from a fresh flow, which get onPurchaseSuccess; false gives setOwnedSKU.
     * Cleared by handlePurchaseSuccess.
     */
    private static boolean needToRefreshView = false;
    /**
     * A single thread, so processStoredPurchases runs never overlap one another.
     */
    private static final ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * Turns on signature checks for every purchase. A null or empty key falls back to
     * R.string.pub_key.
     */
    public static void init(Activity activity, String publicKey) {
        IAP.publicKey = publicKey;
        mustVerify = true;
        init(activity);
    }

    /**
     * Recreates every list, so a second call drops registered ids, stored purchases and product
     * details. getSKUList must call registerSKU synchronously. If getSKUList is not linked, its
     * error leaves init before the billing client is built.
     */
    public static void init(Activity activity) {
        IAP.activity = activity;
        ALL_PRODUCT_ID_REQUEST = new ArrayList<>();
        ONE_TIME_PRODUCT_ID = new ArrayList<>();
        ONE_TIME_PRODUCT_ID_CONSUME = new ArrayList<>();
        SUBS = new ArrayList<>();
        // Read by processStoredPurchases and handlePurchase off the UI thread while the UI thread
        // changes them, so each loop runs over a snapshot.
        STORED_PURCHASE = new CopyOnWriteArrayList<>();
        STORED_PRODUCT_DETAIL = new CopyOnWriteArrayList<>();

        if (IAP.publicKey == null || IAP.publicKey.isEmpty()) {
            IAP.publicKey = activity.getString(R.string.pub_key);
        }

        getSKUList();

        // Built once, after getSKUList. Ids registered later are missing here, so
        // handlePurchaseSuccess ignores their purchases.
        ALL_PRODUCT_ID_REQUEST.addAll(ONE_TIME_PRODUCT_ID);
        ALL_PRODUCT_ID_REQUEST.addAll(SUBS);

        billingClient = BillingClient.newBuilder(IAP.activity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();

        // The connection is started on the UI thread; reconnects are posted to the main looper as
        // well.
        IAP.activity.runOnUiThread(IAP::startConnection);
    }

    /**
     * The count is read right after the refresh is started. The refresh is asynchronous, so the
     * count reflects offer tokens collected by earlier processing.
     */
    public static void checkActiveSubscription() {
        log("IAP.checkActiveSubscription");
        activity.runOnUiThread(() -> {
            refreshInventory();
            try { setSubscribeState(subscriptionOfferToken.size()); }
            catch (UnsatisfiedLinkError e) { methodNotFound(e); }
        });
    }

    public static String getLastSkuTransaction() {
        log("getLastSkuTransaction --> " + LAST_SUBS_SKU_TRANSACTION);
        return LAST_SUBS_SKU_TRANSACTION;
    }

    /**
     * Starts two independent chains: INAPP then SUBS purchases, followed by
     * processStoredPurchases; and purchase history for LAST_SUBS_SKU_TRANSACTION.
     */
    public static void refreshInventory() {
        log("refreshInventory ..");
        // Cleared at once, so readers see an empty or partial list until both queries have
        // returned.
        STORED_PURCHASE.clear();

        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                (billingResult, purchaseList) -> {

                    log("refreshInventory --> queryPurchasesAsync.INAPP");

                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchaseList != null) {
                        log("refreshInventory --> queryPurchasesAsync.INAPP --> BillingResponseCode.OK ..");
                        for (Purchase purchase : purchaseList) {
                            log("refreshInventory --> queryPurchasesAsync.INAPP --> BillingResponseCode.OK\n\t" +
                                    "orderId: "+purchase.getOrderId()+"\n\t" +
                                    "state: "+purchase.getPurchaseState()+"\n\t" +
                                    "orgJson: "+purchase.getOriginalJson());
                            // State 1 is PURCHASED; pending purchases (state 2) are not stored.
                            if(purchase.getPurchaseState() == 1) {
                                // A bad signature only shows a toast, and the purchase stays out
                                // of STORED_PURCHASE.
                                if (mustVerify && isReceiptInvalid(purchase.getOriginalJson(), purchase.getSignature())) {
                                    log("queryPurchasesAsync.INAPP > Signature Purchase: " + purchase);
                                    showToast("BAD Signature on Purchase", true);
                                }
                                else {
                                    registerPurchase(purchase);
                                }
                            }
                        }
                    } else {
                        log("refreshInventory --> queryPurchasesAsync.INAPP --> Problem getting purchases: " + billingResult.getDebugMessage());
                    }

                    // Nested so that SUBS results are appended after INAPP and processing waits
                    // for both.
                    billingClient.queryPurchasesAsync(
                            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                            (billingResult1, purchaseList1) -> {

                                log("refreshInventory --> queryPurchasesAsync.SUBS ..");

                                if (billingResult1.getResponseCode() == BillingClient.BillingResponseCode.OK && purchaseList1 != null) {
                                    for (Purchase purchase : purchaseList1) {
                                        String orgJson = purchase.getOriginalJson();
                                        log("refreshInventory --> queryPurchasesAsync.SUBS --> BillingResponseCode.OK\n\t" +
                                                "orderId: "+purchase.getOrderId()+"\n\t" +
                                                "state: "+purchase.getPurchaseState()+"\n\t" +
                                                "isAcknowledged: "+purchase.isAcknowledged()+"\n\t" +
                                                "isAutoRenewing: "+purchase.isAutoRenewing()+"\n\t" +
                                                "orgJson: "+orgJson);
                                        if(purchase.getPurchaseState() == 1) {
                                            if (mustVerify && isReceiptInvalid(purchase.getOriginalJson(), purchase.getSignature())) {
                                                log("refreshInventory --> queryPurchasesAsync.SUBS --> Signature Purchase: " + purchase);
                                                hideLoading();
                                                showToast("BAD Signature on Purchase", true);
                                            }
                                            else {
                                                registerPurchase(purchase);
                                            }
                                        }
                                    }
                                } else {
                                    log("refreshInventory --> queryPurchasesAsync.SUBS --> Problem getting subscriptions: " + billingResult1.getDebugMessage());
                                    hideLoading();
                                }

                                // Runs even when one or both queries failed, over whatever was
                                // stored.
                                processStoredPurchasesAsync();
                            });

                });

        // Save last purchased product id
        billingClient.queryPurchaseHistoryAsync(
                QueryPurchaseHistoryParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                (billingResult, purchaseHistoryRecords) -> {

                    // Collects history records of both product types; a failed query adds nothing.
                    List<PurchaseHistoryRecord> mPurchaseHistoryRecord = new ArrayList<>();

                    log("refreshInventory --> queryPurchaseHistoryAsync.INAPP ..");

                    if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchaseHistoryRecords != null) {
                        mPurchaseHistoryRecord.addAll(purchaseHistoryRecords);
                    } else {
                        log("refreshInventory --> queryPurchaseHistoryAsync.SUBS --> Problem getting subscriptions: " + billingResult.getDebugMessage());
                    }

                    billingClient.queryPurchaseHistoryAsync(
                            QueryPurchaseHistoryParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                            (billingResult1, purchaseHistoryRecordList1) -> {

                                log("refreshInventory --> queryPurchaseHistoryAsync.SUBS ..");

                                if(billingResult1.getResponseCode() == BillingClient.BillingResponseCode.OK && purchaseHistoryRecordList1 != null) {
                                    mPurchaseHistoryRecord.addAll(purchaseHistoryRecordList1);
                                } else {
                                    log("refreshInventory --> queryPurchaseHistoryAsync.SUBS --> Problem getting subscriptions: " + billingResult1.getDebugMessage());
                                }

                                if(!mPurchaseHistoryRecord.isEmpty()) {
                                    // Newest first: a record with purchaseTime 1700 sorts before
                                    // one with 1600.
                                    Collections.sort(mPurchaseHistoryRecord, (ph1, ph2) -> Long.compare(ph2.getPurchaseTime(), ph1.getPurchaseTime()));
                                    for(PurchaseHistoryRecord purchaseHistory : mPurchaseHistoryRecord) {
                                        for(String product : purchaseHistory.getProducts()) {
                                            log("refreshInventory --> queryPurchaseHistoryAsync --> PRODUCT_ID history : " + product);
                                        }
                                    }
                                    // First product of the newest record of either type. When both
                                    // history queries return nothing, the previous value is kept.
                                    String productIdOfPurchase = mPurchaseHistoryRecord.get(0).getProducts().get(0);
                                    log("refreshInventory --> queryPurchaseHistoryAsync --> last purchased product ID: " + productIdOfPurchase);
                                    LAST_SUBS_SKU_TRANSACTION = productIdOfPurchase;
                                }

                            });

                });

    }

    /**
     * Sets needToRefreshView before refreshing, so the first purchase this refresh activates is
     * reported through onPurchaseSuccess.
     */
    public static void refreshInventory(boolean bol) {
        needToRefreshView = true;
        refreshInventory();
    }

    /**
     * Duplicates are detected with Purchase.equals. A purchase that contains any consumable id is
     * never stored, so hasPurchase never blocks buying a consumable again.
     */
    private static void registerPurchase(Purchase purchase) {
        log("registerPurchase --> register");
        boolean isPurchaseExists = false;
        for (Purchase pc : STORED_PURCHASE) {
            if(purchase.equals(pc)) {
                isPurchaseExists = true;
                break;
            }
        }

        String consumableSku = "";
        for (String sku : ONE_TIME_PRODUCT_ID_CONSUME) {
            for (String productId : purchase.getProducts()) {
                if (productId.equals(sku)) {
                    consumableSku = sku;
                    break;
                }
            }
            if (!consumableSku.isEmpty()) break;
        }

        if(!isPurchaseExists && consumableSku.isEmpty()) {
            log("registerPurchase --> registering.. " + purchase);
            STORED_PURCHASE.add(purchase);
        }
    }

    /**
     * Type -1 goes into both one-time lists, and any value other than -1 or 0 counts as a
     * subscription. Repeated ids are ignored. The lists exist only after init has created them, so
     * a call before init throws NullPointerException.
     */
    public static void registerSKU(int type, String productId) {
        /*
        type:
            -1 for consumable ,
            0 for non-consumable
            1 for subscription
         */
        log("registerSKU : " + productId);
        if(type == -1 || type == 0) {
            if(!ONE_TIME_PRODUCT_ID.contains(productId))
                ONE_TIME_PRODUCT_ID.add(productId);
            if(type == -1 && !ONE_TIME_PRODUCT_ID_CONSUME.contains(productId))
                ONE_TIME_PRODUCT_ID_CONSUME.add(productId);
        }
        else
        {
            if(!SUBS.contains(productId))
                SUBS.add(productId);
        }

    }

    /**
     * Gathers both types even if one query fails; a failed query contributes nothing.
     */
    public static void restoreSubs() {
        log("restoreSubs ..");
        if(inEligibleForPurchase()) return;

        List<Purchase> purchaseList = new ArrayList<>();

        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                (billingResult, purchaseList1) -> {
                    if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchaseList1 != null) {
                        purchaseList.addAll(purchaseList1);
                    }
                    billingClient.queryPurchasesAsync(
                            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                            (billingResult1, purchaseList2) -> {
                                if(billingResult1.getResponseCode() == BillingClient.BillingResponseCode.OK && purchaseList2 != null) {
                                    purchaseList.addAll(purchaseList2);
                                }
                                restoreCallback(purchaseList);
                            });
                });
    }

    /**
     * Only starts the purchase flow; the item is consumed by handleConsume once the purchase
     * arrives.
     */
    public static void consumePurchase(String productId) {
        log("consumePurchase --> with SKU " + productId);
        purchase(productId);
    }

    public static void purchase(String productId) {
        log("purchase w/ SKU: " + productId);
        if(inEligibleForPurchase()) return;
        // Set before the ownership check so that handlePurchaseSuccess can hide the loading dialog
        // for this id.
        CURRENT_SKU = productId;
        // Owned non-consumables and subscriptions are not bought again; the refresh reports
        // ownership instead.
        if(hasPurchase(productId)) {
            log("purchase --> PROHIBITED, caused by SKU has been Purchased!!");
            refreshInventory();
            return;
        }
        log("purchase --> PURCHASING...");

        ProductDetails productDetails = null;
        for (ProductDetails pd : STORED_PRODUCT_DETAIL) {
            if(pd.getProductId().equals(productId)) {
                productDetails = pd;
                break;
            }
        }

        // Details come from fetchAvailableProducts. Until that query has returned OK for this id,
        // purchase stops here with a toast.
        if (productDetails == null) {
            if(ONE_TIME_PRODUCT_ID_CONSUME.contains(productId)) {
                log("purchase --> SKU FOUND, but not registered properly: " + productId);
                showToast("Purchase error! \nProduct not registered properly!", true);
            } else {
                log("purchase --> SKU NOT FOUND : " + productId);
                showToast("Purchase error! \nUnknown product item!", true);
            }
            return;
        }

        log("purchase --> launchingBillingFlow: " + productId);
        BillingFlowParams.ProductDetailsParams.Builder pdpb = BillingFlowParams.ProductDetailsParams.newBuilder();
        pdpb.setProductDetails(productDetails);
        if(productDetails.getProductType().equals(BillingClient.ProductType.SUBS)) {
            String offerToken = "";
            List<ProductDetails.SubscriptionOfferDetails> subsDetails = productDetails.getSubscriptionOfferDetails();
            if(subsDetails != null) {
                for(ProductDetails.SubscriptionOfferDetails subsOfferDetail : subsDetails) {
                    log("purchase --> launchingBillingFlow --> _offerDetail : " + subsOfferDetail);

                    // The last non-empty offer token wins. If there is none, no offer token is
                    // set.
                    if(subsOfferDetail.getOfferToken().isEmpty()) continue;
                    offerToken = subsOfferDetail.getOfferToken();
                }
            }
            if(!offerToken.isEmpty()) {
                pdpb.setOfferToken(offerToken);
            }
        }

        ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = ImmutableList.of(
                pdpb.build()
        );
        BillingResult billingResult = billingClient.launchBillingFlow(
                activity,
                BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .build()
        );
        // Only the launch result is checked; the outcome arrives in purchasesUpdatedListener.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            showToast("Sorry, we are unable to make transaction right now!. " + billingResult.getDebugMessage(), true);
        }
    }

    /**
     * Does nothing before billing setup has finished. Saved unacknowledged tokens are retried here
     * on every resume.
     */
    public static void onResume() {
        log("onResume");
        if(activity != null && billingSetupComplete) {
            activity.runOnUiThread(() -> {
                CURRENT_SKU = "";
                refreshInventory();
                checkUnacknowledgedPurchases();
            });
        }
    }

    /**
     * The ended connection is no longer set up, so onResume waits for the next one.
     */
    public static void onDestroy() {
        if(billingClient != null) billingClient.endConnection();
        billingSetupComplete = false;
    }

    /**
     * Example: an end date of 15 April gives mYearEnd of the year, mMonthEnd 3 and mDayEnd 15.
     */
    public static void setSubscriptionPeriod(Date date) {
        log("setSubscriptionPeriod: " + date.toString());
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        mYearEnd = calendar.get(Calendar.YEAR);
        mMonthEnd = calendar.get(Calendar.MONTH);
        mDayEnd = calendar.get(Calendar.DAY_OF_MONTH);
        timePurchaseExpired = calendar.getTimeInMillis();
    }

    public static void setYearPurchase(long purchaseDate) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(purchaseDate);
        mYear = calendar.get(Calendar.YEAR);
    }
    public static void setMonthPurchase(long purchaseDate) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(purchaseDate);
        mMonth = calendar.get(Calendar.MONTH);
    }
    public static void setDayPurchase(long purchaseDate) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(purchaseDate);
        mDay = calendar.get(Calendar.DAY_OF_MONTH);
    }
    public static int getYearPurchase() { return mYear; }
    public static int getMonthPurchase() { return mMonth; }
    public static int getDayPurchase() { return mDay; }
    public static int getYearSubscriptionEnd() { return mYearEnd; }
    public static int getMonthSubscriptionEnd() { return mMonthEnd; }
    public static int getDaySubscriptionEnd() { return mDayEnd; }

    public static String getTimePurchase() {
        return Long.toString(timePurchase);
    }
    /**
     * Sorts STORED_PURCHASE in place, newest first, and returns the newest matching time, or "0"
     * when no stored purchase has the id.
     */
    public static String getTimePurchase(String productId) {
        log("getTimePurchase --> productId: " + productId);
        long timePurchase = 0;
        if(!STORED_PURCHASE.isEmpty()) {
            Collections.sort(STORED_PURCHASE, (ph1, ph2) -> Long.compare(ph2.getPurchaseTime(), ph1.getPurchaseTime()));
            for (Purchase purchase : STORED_PURCHASE) {
                if (purchase.getProducts().contains(productId)) {
                    timePurchase = purchase.getPurchaseTime();
                    log("getTimePurchase --> FOUND w/ data: " +
                            "\n\tproductId:  " + productId +
                            "\n\tpurchaseTime:  " + timePurchase +
                            "\n\tjsonOrg:  " + purchase.getOriginalJson());
                    break;
                }
            }
        }
        return Long.toString(timePurchase);
    }
    public static String getTimePurchaseExpired() { return Long.toString(timePurchaseExpired); }

    /* Get price of product with formatted string, including the currency sign such as :
        On english (EN) locale : $4.99
        On indonesian (INDO) locale : Rp. 21000
     */
    public static String getPrice(String productId) {
        String price = "";

        // Returns "" when billing is unsupported or the id has no loaded details.
        if (billingNOTSupported() || STORED_PRODUCT_DETAIL == null) return price;

        // get price of product based on locale
        log("getPrice --> w/ skuname: " + productId);
        for (ProductDetails pd : STORED_PRODUCT_DETAIL) {
            if (pd == null) continue;

            if (pd.getProductId().equals(productId)) {
                if(pd.getProductType().equals(BillingClient.ProductType.INAPP)) {
                    ProductDetails.OneTimePurchaseOfferDetails offerDetails = pd.getOneTimePurchaseOfferDetails();
                    if(offerDetails != null) {
                        price = offerDetails.getFormattedPrice();
                        log(String.format("getPrice > type: INAPP >\n\t" +
                                "_productDetails.productId: %s,\n\t" +
                                "price: %s,\n\t" +
                                "currencyCode: %s", pd.getProductId(), price, offerDetails.getPriceCurrencyCode()));
                    }
                } else {
                    List<ProductDetails.SubscriptionOfferDetails> subsDetails = pd.getSubscriptionOfferDetails();
                    if (subsDetails != null) {
                        log("getPrice > type:SUBS > _subsDetails: " + subsDetails);
                        // Each offer overwrites price, so a subscription shows the first phase of
                        // the last offer.
                        for (ProductDetails.SubscriptionOfferDetails subs : subsDetails) {
                            if (subs == null) continue;
                            List<ProductDetails.PricingPhase> mPhaseList = subs.getPricingPhases().getPricingPhaseList();
                            log("\n\t\tPricingPhaseList: " + mPhaseList);
                            for (ProductDetails.PricingPhase phase : mPhaseList) {
                                if (phase == null) continue;
                                price = phase.getFormattedPrice();
                                break;
                            }
                        }
                    }
                }
            }
        }

        return price;
    }

    public static String getPriceCurrency() {
        if(billingNOTSupported() || STORED_PRODUCT_DETAIL == null) return "";

        log("getPriceCurrency ..");
        // Cached once non-empty. Each product overwrites the value, so the last product in the
        // list decides it.
        if(CURRENT_CURRENCY.isEmpty()) {
            for (ProductDetails pd : STORED_PRODUCT_DETAIL) {

                if (pd == null) continue;

                if(pd.getProductType().equals(BillingClient.ProductType.INAPP)) {
                    ProductDetails.OneTimePurchaseOfferDetails offerDetails = pd.getOneTimePurchaseOfferDetails();
                    if(offerDetails != null) {
                        CURRENT_CURRENCY = offerDetails.getPriceCurrencyCode();
                    }
                } else {
                    List<ProductDetails.SubscriptionOfferDetails> subsDetails = pd.getSubscriptionOfferDetails();
                    if (subsDetails != null) {
                        log("getPriceCurrency > type:SUBS > _subsDetails: " + subsDetails);
                        for (ProductDetails.SubscriptionOfferDetails subs : subsDetails) {
                            if (subs == null) continue;
                            List<ProductDetails.PricingPhase> mPhaseList = subs.getPricingPhases().getPricingPhaseList();
                            log("\n\t\tPricingPhaseList: " + mPhaseList);
                            for (ProductDetails.PricingPhase phase : mPhaseList) {
                                if (phase == null) continue;
                                CURRENT_CURRENCY = phase.getPriceCurrencyCode();
                                break;
                            }
                        }
                    }
                }
            }
        }
        return CURRENT_CURRENCY;
    }

    /**
     * Amounts are in micros. Returns "0" when the id has no loaded details and "" when billing is
     * unsupported.
     */
    public static String getPriceValue(String productId, boolean wholeUnits) {
        if(billingNOTSupported() || STORED_PRODUCT_DETAIL == null) return "";

        long price = 0;

        for (ProductDetails pd : STORED_PRODUCT_DETAIL) {
            if(pd.getProductId().equals(productId)) {
                if(pd.getProductType().equals(BillingClient.ProductType.INAPP)) {
                    ProductDetails.OneTimePurchaseOfferDetails offerDetails = pd.getOneTimePurchaseOfferDetails();
                    if(offerDetails != null) {
                        price = offerDetails.getPriceAmountMicros();
                        log("getPriceValue.INAPP --> price: " + price);
                    }
                } else {
                    List<ProductDetails.SubscriptionOfferDetails> subsDetails = pd.getSubscriptionOfferDetails();
                    if(subsDetails != null) {
                        for(ProductDetails.SubscriptionOfferDetails subs : subsDetails) {
                            for(ProductDetails.PricingPhase phase : subs.getPricingPhases().getPricingPhaseList()) {
                                price = phase.getPriceAmountMicros();
                                log("getPriceValue.SUBS --> price: " + price);
                                break;
                            }
                        }
                    }
                }
                break;
            }
        }

        // micros to whole currency units
        if (wholeUnits) {
            // Integer division truncates: 4990000 micros gives "4".
            price = price / 1000000 ;
        }

        String finalPrice = Long.toString(price);

        log("getPriceValue --> price: " + price + ", finalPrice: " + finalPrice);
        return finalPrice;
    }

    /**
     * The last matching detail wins; returns "" when none matches.
     */
    public static String getTitle(String productId) {
        log("IAP.IAP.getTitle");
        if(billingNOTSupported() || STORED_PRODUCT_DETAIL == null) return "";

        String title = "";
        for (ProductDetails pd : STORED_PRODUCT_DETAIL) {
            log("IAP.IAP.getTitle : skuDetails.getTitle() : " + pd.getTitle());
            if (pd.getProductId().equals(productId)) {
                title = pd.getTitle();
            }
        }
        log("IAP.IAP.getTitle : " + title);
        log("IAP. ");
        log("IAP. ");

        return title;
    }

    public static String getDescription(String productId) {
        log("\n\n");
        log("getDescription ..");
        if(billingNOTSupported() || STORED_PRODUCT_DETAIL == null) return "";

        String description = "";

        for (ProductDetails pd : STORED_PRODUCT_DETAIL) {
            log("IAP.IAP.getDescription : skuDetails.getDescription() : " + pd.getDescription());
            if (pd.getProductId().equals(productId)) {
                description = pd.getDescription();
            }
        }

        log("getDescription : " + description);

        log("\n\n");

        return description;
    }

    public static String getCurrentCountryCode() {
        log("getCurrentCountryCode ..");
        // Falls back to the device locale. If the locale has no country, the value stays empty and
        // is tried again on the next call. startBillingConfiguration may overwrite it later.
        if(CURRENT_COUNTRY_CODE.isEmpty()) {
            log("getCurrentCountryCode --> Billing Configurations is NOT ready, getting from 'Locale'!");
            CURRENT_COUNTRY_CODE = Locale.getDefault().getCountry().toUpperCase();
        }

        return CURRENT_COUNTRY_CODE;
    }


    private static final PurchasesUpdatedListener purchasesUpdatedListener =
            (billingResult, purchaseList) -> {

                log("\n\n\npurchasesUpdatedListener.onPurchasesUpdated: " + billingResult.getDebugMessage() + "\n\n\n");

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchaseList != null) {

                    log("onPurchasesUpdated --> BillingResponseCode.OK.A");

                    // Marks a fresh purchase flow, so handlePurchaseSuccess calls
                    // onPurchaseSuccess rather than setOwnedSKU. Only a purchased non-consumable
                    // reaches handlePurchaseSuccess, which clears the mark, so a consumable or a
                    // pending purchase sets none.
                    for (Purchase purchase : purchaseList) {
                        if (purchase.getPurchaseState() == 1 && !ONE_TIME_PRODUCT_ID_CONSUME.containsAll(purchase.getProducts())) {
                            needToRefreshView = true;
                        }
                    }

                    for (Purchase purchase : purchaseList) {
                        if (mustVerify && isReceiptInvalid(purchase.getOriginalJson(), purchase.getSignature())) {
                            log("onPurchasesUpdated --> BAD Signature Purchase: " + purchase);
                            showToast("BAD Signature on Purchase", true);
                        } else if (isMalwareInstalled()) {
                            if(purchase.getPurchaseToken().length() < 25) {
                                hideLoading();
                                showToast("Purchase Incorrect. Contact : support@nimbus.example if you believe this is an error", true);
                                return;
                            }
                            log("onPurchasesUpdated --> BillingResponseCode.OK.B");
                            handlePurchase(purchase);
                        } else {
                            log("onPurchasesUpdated --> BillingResponseCode.OK.C");
                            // Otherwise each purchase is handled after 1000 ms on its own Timer
                            // thread, not on the UI thread.
                            Timer mTimer = new Timer("_sch");
                            mTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    handlePurchase(purchase);
                                }
                            }, 1000);
                        }
                    }

                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                    try { onPurchaseCancel(); }
                    catch (UnsatisfiedLinkError e) { methodNotFound(e); }
                    log("onPurchasesUpdated --> user canceled: " + billingResult.getDebugMessage());
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    log("onPurchasesUpdated --> PRODUCT ALREADY OWNED");
                    // The refresh re-reports the products the user already owns.
                    IAP.activity.runOnUiThread(IAP::refreshInventory);
                } else {
                    String message = billingResult.getDebugMessage();
                    // Fallback text is used only when the debug message is empty. Any other
                    // code leaves the message empty.
                    if(message.isEmpty()) {
                        int errorCode = billingResult.getResponseCode();
                        switch (errorCode) {
                            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                                message = "We are Sorry, this feture is not supported yet!";
                                break;
                            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                                message = "We are Sorry, service is disconnected. Please try again later!";
                                break;
                            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                                message = "Sorry, billing is unavailable right now. Please try again later!";
                                break;
                            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                                message = "We are Sorry, service unavailable right now. Please try again later!";
                                break;
                            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                                message = "We are Sorry, this item is unavailable for right now!";
                                break;
                            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                                message = "We are Sorry, something went wrong. Please contact our Developer! [Code:5]";
                                break;
                            case BillingClient.BillingResponseCode.ERROR:
                                message = "We are Sorry, something went wrong. Please contact our Developer! [Code:6]";
                                break;
                            case BillingClient.BillingResponseCode.NETWORK_ERROR:
                                message = "Failed connect to Playstore. Make sure device connected to internet!";
                                break;
                            default:
                                break;
                        }
                    }
                    log("onPurchasesUpdated --> ERROR w/ message: " + message + ", code: " + billingResult.getResponseCode());
                    showToast("We apologize, " + message, false);
                    try { onPurchaseError(); }
                    catch (UnsatisfiedLinkError e) { methodNotFound(e); }
                }
            };

    /**
     * Called once per queried id; a non-OK result leaves that id without details, so purchase()
     * rejects it.
     */
    private static final ProductDetailsResponseListener productDetailsListener =
            (billingResult, productDetailsList) -> {

                String debugMessage = billingResult.getDebugMessage();

                log("onSkuDetailsResponse --> message : " + debugMessage);
                for (ProductDetails pDetails : productDetailsList) {
                    log("onSkuDetailsResponse --> type : " + pDetails.getProductType() + " -->  " + billingResult.getResponseCode());
                }

                int responseCode = billingResult.getResponseCode();
                switch (responseCode) {
                    case BillingClient.BillingResponseCode.OK:
                        log("onSkuDetailsResponse : " + responseCode + " " + debugMessage);
                        if (productDetailsList.isEmpty()) {
                            log("onSkuDetailsResponse: " +
                                    "Found null or empty SkuDetails. " +
                                    "Check to see if the SKUs you requested are correctly published " +
                                    "in the Google Play Console.");
                        } else {
                            for (ProductDetails productDetails : productDetailsList) {
                                registerProductDetail(productDetails);
                            }
                        }
                        break;
                    default:
                        log("onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                }

            };

    /**
     * One query per id, so one unpublished id does not fail the others. Does nothing before setup
     * has finished.
     */
    private static void fetchAvailableProducts() {
        log("fetchAvailableProducts");

        if(!billingSetupComplete) return;

        log("fetchAvailableProducts.ITEM : " + ONE_TIME_PRODUCT_ID);
        for(String idItem : ONE_TIME_PRODUCT_ID) {
            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(
                                    ImmutableList.of(
                                            QueryProductDetailsParams.Product.newBuilder()
                                                    .setProductId(idItem)
                                                    .setProductType(BillingClient.ProductType.INAPP)
                                                    .build()))
                            .build();
            billingClient.queryProductDetailsAsync(
                    queryProductDetailsParams, productDetailsListener);
        }

        log("fetchAvailableProducts.SUBS : " + SUBS);
        for(String idSub : SUBS) {
            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(
                                    ImmutableList.of(
                                            QueryProductDetailsParams.Product.newBuilder()
                                                    .setProductId(idSub)
                                                    .setProductType(BillingClient.ProductType.SUBS)
                                                    .build()))
                            .build();
            billingClient.queryProductDetailsAsync(
                    queryProductDetailsParams, productDetailsListener);
        }

    }

    /**
     * Returns false when billing is unsupported.
     */
    private static boolean hasPurchase(String productId) {
        log("hasPurchase w/ SKU: " + productId);
        if(billingNOTSupported() || STORED_PURCHASE == null) return false;
        boolean bol = false;
        for(Purchase purchase : STORED_PURCHASE) {
            for (String id : purchase.getProducts()) {
                if (id.equals(productId)) {
                    bol = true;
                    break;
                }
            }
        }
        return bol;
    }

    /**
     * True means reject; an IOException also counts as invalid. The finally block hides the
     * loading dialog, including one shown before this call.
     */
    private static boolean isReceiptInvalid(String orgJson, String signature) {
        CreativeWrapper.showLoadingDialog("", "Validating purchase..");
        boolean isVerifySuccessful;
        try {
            isVerifySuccessful = Security.verifyPurchase(publicKey, orgJson, signature);
        } catch (IOException e) {
            log("IAP.Got an exception trying to validate a purchase: " + e);
            return true;
        }
        finally {
            hideLoading();
        }
        return !isVerifySuccessful;
    }

    private static void processStoredPurchasesAsync() {
        executorService.execute(() -> {
            log("Running processStoredPurchases in background...");
            processStoredPurchases();
        });
    }

    private static void processStoredPurchases() {
        // Acknowledges and activates the stored purchases, computes the subscription end date
        // and reports every registered subscription as ended when none is active.

        log("refreshInventory --> queryPurchasesAsync --> processStoredPurchases");
        boolean isSubscriptionExists = false;
        for (Purchase sPc : STORED_PURCHASE) {

            log("refreshInventory --> queryPurchasesAsync --> STORED_PURCHASE..\n\t" +
                    "orderId: "+sPc.getOrderId()+"\n\t" +
                    "state: "+sPc.getPurchaseState()+"\n\t" +
                    "orgJson: "+sPc.getOriginalJson());

            // Purchased but unacknowledged items are acknowledged here too; the result is only
            // logged.
            if (sPc.getPurchaseState() == 1 && !sPc.isAcknowledged()) {
                // Acknowledge purchase
                log("processStoredPurchases: Found unacknowledged purchase, acknowledging now...");
                AcknowledgePurchaseParams params =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(sPc.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(params, billingResult -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        log("processStoredPurchases: Successfully acknowledged purchase.");
                    } else {
                        log("processStoredPurchases: Failed to acknowledge purchase: " + billingResult.getDebugMessage());
                    }
                });
            }

            for (String productId : sPc.getProducts()) {

                // Consumables and ids that were never registered are skipped.
                if (!ONE_TIME_PRODUCT_ID_CONSUME.contains(productId) && (ONE_TIME_PRODUCT_ID.contains(productId) || SUBS.contains(productId))) {
                    log("processStoredPurchases --> activating productID : " + productId);

                    handlePurchaseSuccess(sPc, productId);

                    if (ONE_TIME_PRODUCT_ID.contains(productId)) {

                        if (openAppDataSend) {
                            log("processStoredPurchases --> INAPP --> calling onPurchaseChange --> SENDING DATA");
                            openAppDataSend = false;
                            activity.runOnUiThread(() -> {
                                try { onPurchaseChange(sPc.getPurchaseToken(), productId, sPc.getOrderId(), 1); }
                                catch (UnsatisfiedLinkError e) { methodNotFound(e); }
                            });
                        }

                    } else {
                        isSubscriptionExists = true;
                        setTimePurchase(sPc.getPurchaseTime());

                        // Product details are fetched just before the first refresh and arrive
                        // asynchronously. If they are not stored yet, this subscription gets no
                        // offer token and no end date on this run.
                        for (ProductDetails sd : STORED_PRODUCT_DETAIL) {
                            if (sd.getProductId().equals(productId)) {
                                List<ProductDetails.SubscriptionOfferDetails> subsDetails = sd.getSubscriptionOfferDetails();
                                if(subsDetails != null) {
                                    for(ProductDetails.SubscriptionOfferDetails subsOfferDetail : subsDetails) {
                                        log("refreshInventory --> queryPurchasesAsync.SUBS --> _offerDetail : " + subsOfferDetail);
                                        if(subsOfferDetail.getOfferToken().isEmpty()) continue;
                                        subscriptionOfferToken.add(subsOfferDetail.getOfferToken());
                                    }
                                }

                                Date dateTimeNow = new Date(); //Get your current time
                                Date dateTimePurchaseInformation = new Date(sPc.getPurchaseTime());

                                Calendar calendar = Calendar.getInstance();
                                calendar.setTime(dateTimePurchaseInformation);

                                List<ProductDetails.SubscriptionOfferDetails> subsDetails1 = sd.getSubscriptionOfferDetails();
                                log("refreshInventory --> queryPurchasesAsync.SUBS --> with prodID[" + productId + "] contain SubscriptionOfferDetails\n\t-->" + subsDetails1);

                                if (subsDetails1 != null) {
                                    for (ProductDetails.SubscriptionOfferDetails subs : subsDetails1) {
                                        List<ProductDetails.PricingPhase> mPhaseList = subs.getPricingPhases().getPricingPhaseList();

                                        log("refreshInventory --> queryPurchasesAsync.SUBS\n--> Subs Details: " + subsDetails1 + "\n\t--> PricingPhaseList: " + mPhaseList);

                                        for (ProductDetails.PricingPhase phase : mPhaseList) {

                                            // validating max year purchase rational number
                                            if (calendar.get(Calendar.YEAR) < 2000 || calendar.get(Calendar.YEAR) > 2038) {
                                                // Returning here leaves processStoredPurchases
                                                // entirely, so the remaining stored purchases and
                                                // the onSubscriptionEnd pass are skipped.
                                                log("refreshInventory --> Invalid purchase date detected, skipping...");
                                                return;
                                            }

                                            int loopIterations = 0;

                                            // Steps forward one billing period at a time until the
                                            // date is no longer in the past. Example: bought 15
                                            // Jan, P1M, now 20 Mar gives 15 Feb, 15 Mar, then 15
                                            // Apr as the end. The 100-step cap means a weekly plan
                                            // older than about 100 weeks keeps an end date in the
                                            // past.
                                            while (calendar.getTime().before(dateTimeNow) && loopIterations < 100) {
                                                loopIterations++;

                                                int purchaseState = -1;

                                                // Billing periods are ISO 8601 durations. Any value
                                                // other than these five, such as "P2M" or "P3D",
                                                // leaves the calendar unchanged, so the loop runs
                                                // all 100 times and the end equals the purchase
                                                // time.
                                                String a = phase.getBillingPeriod();
                                                switch (a) {
                                                    case "P1W": purchaseState = 0; break; // Week
                                                    case "P1M": purchaseState = 1; break; // 1Month
                                                    case "P3M": purchaseState = 2; break; // 3Month
                                                    case "P6M": purchaseState = 3; break; // 6Month
                                                    case "P1Y": purchaseState = 4; break; // 1Year
                                                }

                                                switch(purchaseState) {
                                                    case 4: calendar.add(Calendar.YEAR, 1); break;
                                                    case 3: calendar.add(Calendar.MONTH, 6); break;
                                                    case 2: calendar.add(Calendar.MONTH, 3); break;
                                                    case 1: calendar.add(Calendar.MONTH, 1); break;
                                                    // 168 hours is 7 days.
                                                    case 0: calendar.add(Calendar.HOUR, 168); break;
                                                }
                                            }
                                            if (loopIterations >= 100) {
                                                log("refreshInventory --> Warning: Loop terminated to prevent ANR.");
                                            }

                                            setSubscriptionPeriod(calendar.getTime());

                                            if (openAppDataSend) {
                                                openAppDataSend = false;
                                                log("processStoredPurchases --> SUBS --> calling onPurchaseChange --> SENDING DATA");
                                                activity.runOnUiThread(() -> {
                                                    try { onPurchaseChange(sPc.getPurchaseToken(), productId, sPc.getOrderId(), 1); }
                                                    catch (UnsatisfiedLinkError e) { methodNotFound(e); }
                                                });
                                            }

                                            log("refreshInventory --> queryPurchasesAsync.SUBS --> afterCalling 'setSubscriptionPeriod()'");
                                            // Only the first pricing phase of each offer is used.
                                            // The calendar is shared across offers, so a later
                                            // offer only moves it if the date is still before now.
                                            break;
                                        }
                                    }
                                }
                                break;
                            }
                        }
                    }
                }
            }
            handleConsume(sPc); // will check consumables
        }

        // When no stored purchase is a registered subscription, every id in SUBS is reported as
        // ended. This includes runs where both purchase queries failed and nothing was stored.
        if(!isSubscriptionExists) {
            log("processStoredPurchases --> SUBSCRIPTION LIST => EMPTY!");
            activity.runOnUiThread(() -> {
                for(String endSub : IAP.SUBS) {
                    try {
                        log("refreshInventory --> queryPurchasesAsync.SUBS --> SUBSCRIPTION EMPTY --> Going To End: " + endSub);
                        onSubscriptionEnd(endSub);
                    } catch (UnsatisfiedLinkError e) {
                        methodNotFound(e);
                    }
                }
            });
        }
    }

    /**
     * The first details stored for an id are kept; later responses for the same id are ignored.
     */
    private static void registerProductDetail(ProductDetails productDetails) {
        log("registerProductDetail --> register");

        boolean isProductDetailExists = false;
        for (ProductDetails detail : STORED_PRODUCT_DETAIL) {
            if(productDetails.getProductId().equals(detail.getProductId())) {
                isProductDetailExists = true;
                break;
            }
        }

        if(!isProductDetailExists) {
            log("registerProductDetail --> registering.. " + productDetails);
            STORED_PRODUCT_DETAIL.add(productDetails);
        }
    }

    /**
     * Pending purchases and those with a bad signature are skipped. Every product goes to
     * handlePurchaseSuccess, which drops unregistered ids.
     */
    private static void restoreCallback(List<Purchase> skuActives) {
        log("restoreCallback --> restoring...");
        if(activity == null) {
            log("restoreCallback --> CAPTURED, because activity is NULL!");
            return;
        }
        log("restoreCallback --> skuActives : " + skuActives);
        if(skuActives.isEmpty()) {
            log("restoreCallback --> CAPTURED, because THERE-IS-NO Active Purchases!");
            showToast("We apologize, there is no Purchase to Restore", true);
            return;
        }
        for(Purchase sPc : skuActives) {
            if(sPc.getPurchaseState() != 1) continue;
            if(mustVerify && isReceiptInvalid(sPc.getOriginalJson(), sPc.getSignature())) {
                log("restoreCallback --> BAD Signature Purchase: " + sPc);
                showToast("BAD Signature on Purchase", true);
                continue;
            }
            for(String productId : sPc.getProducts()) {
                log("restoreCallback --> restoring: " + productId + " w/ orderID: " + sPc.getOrderId());
                handlePurchaseSuccess(sPc, productId);
            }
        }
    }

    /**
     * Each disconnect schedules one retry after 3000 ms on the main looper.
     */
    private static void retryBillingConnection() {
        log("retryBillingConnection, retrying billing client connection ..");
        // Retry connection after a delay
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (activity != null && billingClient != null) {
                startConnection();
            } else {
                log("retryBillingConnection --> activity or mBillingClient is null");
            }
        }, 3000); // Retry after 3 seconds
    }

    private static void setTimePurchase(long time) {
        IAP.timePurchase = time;
        setYearPurchase(time);
        setMonthPurchase(time);
        setDayPurchase(time);
    }

    private static void startConnection() {
        log("startConnection ..");

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                log("startConnection | onBillingSetupFinished: " +
                        billingResult.getDebugMessage());
                // A non-OK result leaves billingSetupComplete false and schedules no retry.
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    // This doesn't mean that your app is set up correctly in the console -- it just
                    // means that you have a connection to the Billing service.
                    billingSetupComplete = true;
                    startBillingConfiguration();
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                log("startConnection | onBillingServiceDisconnected");
                billingSetupComplete = false;
                retryBillingConnection();
            }

        });
    }

    /**
     * Products are fetched and inventory refreshed whether or not the billing config arrives.
     */
    private static void startBillingConfiguration() {
        log("startBillingConfiguration ..");
        GetBillingConfigParams params = GetBillingConfigParams.newBuilder().build();
        billingClient.getBillingConfigAsync(params, (billingResult, billingConfig) -> {
            if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && billingConfig != null) {
                CURRENT_COUNTRY_CODE = billingConfig.getCountryCode();
                log("startBillingConfiguration --> OK! CURRENT_COUNTRY_CODE is " + CURRENT_COUNTRY_CODE);
            } else {
                log("startBillingConfiguration --> FAILED, " + billingResult.getDebugMessage());
            }

            fetchAvailableProducts();
            refreshInventory();
        });
    }

    /**
     * Runs the app callback on the UI thread. Ids missing from ALL_PRODUCT_ID_REQUEST are dropped.
     * A fresh purchase (needToRefreshView) goes to onPurchaseSuccess, and a restored or refreshed
     * one goes to setOwnedSKU.
     */
    static void handlePurchaseSuccess(Purchase purchase, String productId) {

        log("handlePurchaseSuccess");
        if(!ALL_PRODUCT_ID_REQUEST.contains(productId)) {
            log("handlePurchaseSuccess --> PROHIBITED, current Product ID not Registered!! --> " + productId);
            return;
        }
        activity.runOnUiThread(() -> {
            log("handlePurchaseSuccess --> in Ui Thread");
            if(needToRefreshView) {
                if (openAppDataSend) openAppDataSend = false;

                try {
                    onPurchaseSuccess(purchase.getPurchaseToken(), productId, purchase.getOrderId());
                } catch (UnsatisfiedLinkError e) {
                    // Falls back to the one-argument callback when the three-argument native
                    // method is not linked.
                    try {
                        onPurchaseSuccess(productId);
                        if(logActive) showToast("Billing System\nDear beloved Nimbus Devs, u are using old 'onPurchaseSuccess'. \nConsider upgrade!", true);
                    } catch (UnsatisfiedLinkError e1) {
                        methodNotFound(e1);
                    }
                }

            } else {
                try {
                    setOwnedSKU(productId);
                } catch (UnsatisfiedLinkError e) {
                    methodNotFound(e);
                }
            }
            // The flag is cleared by the first purchase handled here, so later purchases from the
            // same batch are reported through setOwnedSKU.
            needToRefreshView = false;
            // The loading dialog is hidden only for the id that purchase() started; onResume
            // clears CURRENT_SKU so a stale id cannot match.
            if(CURRENT_SKU.equals(productId)) {
                log("handlePurchaseSuccess --> hideLoading");
                hideLoading();
            }
        });
    }

    private static void hideLoading() { CreativeWrapper.hideLoadingDialog(); }

    private static boolean isAppInstalled(String packageName) {
        PackageManager pm = activity.getPackageManager();
        try {
            pm.getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return false;
    }

    /**
     * True means the action must stop. Checks run in order: internet access, the first package in
     * the isMalwareInstalled list, then billing support.
     */
    private static boolean inEligibleForPurchase() {
        if(!CreativeWrapper.hasInternetAccess()) {
            showToast("The device must be connected to the internet to complete this action!", true);
            log("isEligibleForPurchase --> PROHIBITED, caused there's no internet connection!");
            return true;
        }
        if(isAppInstalled("cc.madkite.freedom")) {
            showToast("Uups! \nBilling intercepted by malicious app.", true);
            log("isEligibleForPurchase --> There is malicious app!");
            return true;
        }
        if(billingNOTSupported()) {
            showToast("Billing is not supported, please update your Google Play to latest version", true);
            log("isEligibleForPurchase --> Google IAP BILLING is NOT SUPPORTED!!");
            return true;
        }

        return false;
    }

    /**
     * True means unsupported. Both subscription features must report OK, even for one-time
     * products, and any exception counts as unsupported. As a side effect, isGooglePlayInstalled
     * may show a dialog, so getters like getPrice can show it too.
     */
    private static boolean billingNOTSupported() {
        log("isBillingSupported ..");
        if (activity == null || billingClient == null) {
            log("isBillingSupported --> activity or mBillingClient is null");
            return true;
        }

        if(!isGooglePlayInstalled(activity)) {
            log("isBillingSupported --> NO! Google Play Billing cannot be opened!");
            return true;
        }

        boolean isReady;
        try {
            isReady = billingClient.isReady() &&
                    billingClient.isFeatureSupported("subscriptions").getResponseCode() == BillingClient.BillingResponseCode.OK &&
                    billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS_UPDATE).getResponseCode() == BillingClient.BillingResponseCode.OK;
        }
        catch(Exception e) {
            isReady = false;
            log("isBillingSupported .. --> NO!");
        }

        return !isReady;
    }

    /**
     * Shows the dialog on every call while the Play Store is missing or disabled.
     */
    private static boolean isGooglePlayInstalled(Context context) {
        log("isGooglePlayInstalled ..");
        // -1: not installed, 0: installed but disabled, 1: installed and enabled
        int installed = -1;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo("com.android.vending", 0);
            installed = info.enabled ? 1 : 0;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        if(installed != 1) {
            showGooglePlayMissingDialog(context, installed == 0);
        }
        return installed == 1;
    }

    private static boolean isMalwareInstalled() {
        return isAppInstalled("cc.madkite.freedom") || isAppInstalled("com.dimonvideo.luckypatcher")
                || isAppInstalled("com.chelpus.lackypatch") || isAppInstalled("com.android.vending.billing.InAppBillingService.LACK")
                || isAppInstalled("com.android.vending.billing.InAppBillingService.CLON")
                || isAppInstalled("com.android.vending.billing.InAppBillingService.CRAC")
                || isAppInstalled("com.android.vending.billing.InAppBillingService.COIN");
    }

    private static void methodNotFound(UnsatisfiedLinkError e) {
        Log.d(TAG, "\n\n====================================");
        Log.d(TAG, "Here he is : " + e.getMessage());
        Log.d(TAG, "====================================\n\n");
        if(logActive) showToast("BILLING : Dear beloved Nimbus Devs, we cannot find your native method. Please take a look at cat!",false);
    }

    /**
     * The context must be an Activity, because Exit casts it to one to finish it. The dialog
     * cannot be cancelled.
     */
    private static void showGooglePlayMissingDialog(Context context, boolean needToEnable) {
        log("showGooglePlayMissingDialog ..");

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Google Play Store Required");
            builder.setCancelable(false);

            builder.setNegativeButton("Exit", (dialog, which) -> {
                dialog.dismiss();
                ((Activity) context).finish();
            });

            if (needToEnable) {
                // need to enable in settings
                builder.setMessage("Google Play Store is not enabled on your device. Please enable it to use in-app purchases.");
                builder.setPositiveButton("Open Settings", (dialog, which) -> {
                    Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    settingsIntent.setData(Uri.parse("package:com.android.vending"));
                    context.startActivity(settingsIntent);
                });

            } else {
                // need to install
                builder.setMessage("Google Play Store is not installed on your device. Please install it to use in-app purchases.");
                builder.setPositiveButton("Install", (dialog, which) -> {
                    Intent playStoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.android.vending"));
                    context.startActivity(playStoreIntent);
                });
            }

            builder.show();
    }

    /**
     * Posts to the UI thread, so it can be called from any thread. Does nothing before init.
     */
    private static void showToast(String message, boolean longDuration) {
        if(activity == null) return;
        activity.runOnUiThread(()->{
            Toast.makeText(IAP.activity, message, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Grants a purchase to the buyer: verifies the signature when required, activates
     * subscriptions, acknowledges the purchase and consumes consumable items.
     * Purchases that are not in the PURCHASED state are reported through onPurchaseChange().
     * @param purchase : purchase
     */

    private static void handlePurchase(Purchase purchase) {

        log("\n\n\n");
        log("\n\n\n==========================================================");
        log("\n\n");
        log("handlePurchase > purchase: " + purchase);
        log("\n\n");
        AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
        log("handlePurchase > purchase.AccountIdentifiers: " + accountIdentifiers);
        log("\n\n");
        if(accountIdentifiers != null) log("handlePurchase > purchase.AccountIdentifiers: " + accountIdentifiers.getObfuscatedAccountId());
        log("\n\n");
        if(accountIdentifiers != null) log("handlePurchase > purchase.AccountIdentifiers: " + accountIdentifiers.getObfuscatedProfileId());
        log("\n\n");
        log("\n\n\n==========================================================");
        log("\n\n\n");

        // State 1 is PURCHASED.
        if (purchase.getPurchaseState() == 1) {
            log("\n\n\n");
            log("handlePurchase > STATE:PURCHASED");
            log("handlePurchase > STATE:PURCHASED > purchase: " + purchase);
            log("\n\n\n");

            if (mustVerify) {
                log("handlePurchase > STATE:PURCHASED > mustVerify");
                if(isReceiptInvalid(purchase.getOriginalJson(), purchase.getSignature())) {
                    hideLoading();
                    showToast("BAD Signature on Purchase", true);
                    log("handlePurchase > STATE:PURCHASED > mustVerify - Signature Purchase:" + purchase);
                    return;
                }
            }
            // All items has same CallBack
            for (String productId : purchase.getProducts()) {

                log("handlePurchase > STATE:PURCHASED --> Transacstion Active: " + productId + " (" + purchase.getOrderId() + ")");

                // Consumables are not activated here; handleConsume handles them after
                // acknowledgment.
                boolean isConsumable = ONE_TIME_PRODUCT_ID_CONSUME.contains(productId);

                if (!isConsumable) {
                    log("handlePurchase > STATE:PURCHASED > productId not recorded in CONSUME list, prodId: " + productId);
                    boolean isSubs = SUBS.contains(productId);
                    // Ids registered as subscriptions are stored and dated here; every non-consumable id is
                    // then activated.
                    if(isSubs) {

                        // Stored at once so hasPurchase blocks buying the subscription again
                        // before the next refresh.
                        registerPurchase(purchase);

                        setTimePurchase(purchase.getPurchaseTime());

                        log("handlePurchase > STATE:PURCHASED --> ACTIVE SUBSCRIPTIONS : " + productId + " (" + purchase.getOrderId() + ")");

                        for (ProductDetails sd : IAP.STORED_PRODUCT_DETAIL) {
                            if (sd.getProductId().equals(productId)) {

                                Date dateTimePurchaseInformation = new Date(purchase.getPurchaseTime());
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTime(dateTimePurchaseInformation);

                                //Get your current time
                                Date dateTimeNow = new Date();

                                List<ProductDetails.SubscriptionOfferDetails> subsDetails = sd.getSubscriptionOfferDetails();

                                log("handlePurchase > STATE:PURCHASED --> with prodID[" + productId + "] contain SubscriptionOfferDetails\n\t-->" + subsDetails);

                                if(subsDetails != null) {

                                    for(ProductDetails.SubscriptionOfferDetails subs : subsDetails) {

                                        List<ProductDetails.PricingPhase> mPhaseList = subs.getPricingPhases().getPricingPhaseList();

                                        log("handlePurchase > STATE:PURCHASED -->\n--> Subs Details: " + subsDetails + "\n\t--> PricingPhaseList: " + mPhaseList);

                                        // A purchase year outside 2000–2038 returns from
                                        // handlePurchase, so this purchase is neither activated,
                                        // acknowledged nor consumed.
                                        if (calendar.get(Calendar.YEAR) < 2000 || calendar.get(Calendar.YEAR) > 2038) {
                                            log("Invalid purchase date detected in handlePurchase, skipping...");
                                            return;
                                        }

                                        for (ProductDetails.PricingPhase phase : mPhaseList) {

                                            int loopIterations = 0;

                                            while (calendar.getTime().before(dateTimeNow) && loopIterations < 100) {
                                                loopIterations++;

                                                int purchaseState = -1;

                                                String a = phase.getBillingPeriod();
                                                switch (a) {
                                                    case "P1W": purchaseState = 0; break; // Week
                                                    case "P1M": purchaseState = 1; break; // 1Month
                                                    case "P3M": purchaseState = 2; break; // 3Month
                                                    case "P6M": purchaseState = 3; break; // 6Month
                                                    case "P1Y": purchaseState = 4; break; // 1Year
                                                }

                                                switch(purchaseState) {
                                                    case 4: calendar.add(Calendar.YEAR, 1); break;
                                                    case 3: calendar.add(Calendar.MONTH, 6); break;
                                                    case 2: calendar.add(Calendar.MONTH, 3); break;
                                                    case 1: calendar.add(Calendar.MONTH, 1); break;
                                                    case 0: calendar.add(Calendar.HOUR, 168); break;
                                                }
                                            }
                                            if (loopIterations >= 100) {
                                                log("Warning: Loop terminated in handlePurchase to prevent ANR.");
                                            }

                                            setSubscriptionPeriod(calendar.getTime());

                                            if (openAppDataSend) {
                                                openAppDataSend = false;
                                                log("handlePurchase --> calling onPurchaseChange --> SENDING DATA");
                                                // Called directly on the current thread, which is
                                                // the Timer thread when the purchase came from the
                                                // delayed path. processStoredPurchases posts the
                                                // same call to the UI thread instead.
                                                try { onPurchaseChange(purchase.getPurchaseToken(), productId, purchase.getOrderId(), 1); }
                                                catch (UnsatisfiedLinkError e) { methodNotFound(e); }
                                            }

                                            log("handlePurchase > STATE:PURCHASED --> afterCalling 'setSubscriptionPeriod()'");
                                            break;
                                        }
                                    }

                                }
                                break;
                            }
                        }
                    }
                    handlePurchaseSuccess(purchase, productId);
                }
            }
            // Acknowledgment comes after activation. Consumption waits for the acknowledge
            // callback and runs whether it succeeded or failed.
            if (!purchase.isAcknowledged()) {
                log("handlePurchase > STATE:PURCHASED > purchase not acknowledged yet!");
                // Acknowledge purchase and handle consume if any
                AcknowledgePurchaseParams ackPurchase =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(ackPurchase, billingResult -> {
                    log("acknowledgePurchase");
                    hideLoading();
                    if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        log("acknowledgePurchase.OK");
                    } else {
                        log("acknowledgePurchase.ERROR: " + billingResult.getDebugMessage());
                        // Schedule a retry for acknowledgment
                        retryAcknowledgePurchase(purchase);
                    }
                    handleConsume(purchase);
                });
            } else {
                handleConsume(purchase);
                log("handlePurchase > purchase.isAcknowledged()");
            }
        } else {

            // Other states, such as 0 (unspecified) or 2 (pending), are passed to the app per
            // product with the raw state value.
            if (activity != null) {

                for (String productId : purchase.getProducts()) {
                    activity.runOnUiThread(() -> {
                        // get current state back to the app, handle PENDING and PURCHASED condition manually
                        try {
                            onPurchaseChange(purchase.getPurchaseToken(), productId, purchase.getOrderId(), purchase.getPurchaseState());
                        } catch (UnsatisfiedLinkError e) {
                            methodNotFound(e);
                        }
                    });
                }

            }


            if (purchase.getPurchaseState() == 2) {
                log("handlePurchase > STATE:PENDING");
                hideLoading();
                showToast("Your purchase is on Pending state and will be processed soon. Please wait and/or restart app", true);
            }
        }
    }

    /**
     * One retry after 5000 ms. If it fails again, the token is saved for onResume.
     */
    private static void retryAcknowledgePurchase(Purchase purchase) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if(!purchase.isAcknowledged()) {
                log("Retrying acknowledge purchase...");
                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                billingClient.acknowledgePurchase(params, billingResult -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        log("acknowledgePurchase.OK after retry");
                        // Remove from storage once acknowledged
                        removeSavedUnacknowledgedPurchase(purchase.getPurchaseToken());
                    } else {
                        log("acknowledgePurchase failed again: " + billingResult.getDebugMessage());
                        // Save the unacknowledged purchase for future retry
                        saveUnacknowledgedPurchase(purchase.getPurchaseToken());
                    }
                });
            }
        }, 5000); // Retry after 5 seconds
    }

    /**
     * apply() writes to disk asynchronously.
     */
    private static void saveUnacknowledgedPurchase(String purchaseToken) {
        SharedPreferences prefs = activity.getSharedPreferences("IAP_PREFS", Context.MODE_PRIVATE);
        // copy: the set returned by getStringSet must not be modified
        Set<String> unacknowledgedPurchases = new HashSet<>(prefs.getStringSet("UNACK_PURCHASES", new HashSet<>()));
        unacknowledgedPurchases.add(purchaseToken);
        prefs.edit().putStringSet("UNACK_PURCHASES", unacknowledgedPurchases).apply();
        log("saveUnacknowledgedPurchase: Saved token " + purchaseToken);
    }

    private static List<String> getSavedUnacknowledgedPurchases() {
        SharedPreferences prefs = activity.getSharedPreferences("IAP_PREFS", Context.MODE_PRIVATE);
        Set<String> unacknowledgedPurchases = prefs.getStringSet("UNACK_PURCHASES", new HashSet<>());
        log("getSavedUnacknowledgedPurchases: Found " + unacknowledgedPurchases.size() + " unacknowledged purchases.");
        return new ArrayList<>(unacknowledgedPurchases);
    }

    private static void removeSavedUnacknowledgedPurchase(String purchaseToken) {
        SharedPreferences prefs = activity.getSharedPreferences("IAP_PREFS", Context.MODE_PRIVATE);
        // copy: the set returned by getStringSet must not be modified
        Set<String> unacknowledgedPurchases = new HashSet<>(prefs.getStringSet("UNACK_PURCHASES", new HashSet<>()));
        if (unacknowledgedPurchases.contains(purchaseToken)) {
            unacknowledgedPurchases.remove(purchaseToken);
            prefs.edit().putStringSet("UNACK_PURCHASES", unacknowledgedPurchases).apply();
            log("removeSavedUnacknowledgedPurchase: Removed token " + purchaseToken);
        }
    }

    /**
     * Each saved token stays saved until an acknowledgment returns OK.
     */
    private static void checkUnacknowledgedPurchases() {
        List<String> unacknowledgedTokens = getSavedUnacknowledgedPurchases();
        for (String token : unacknowledgedTokens) {
            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(token)
                    .build();
            billingClient.acknowledgePurchase(params, billingResult -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    log("Acknowledged purchase successfully on app restart: " + token);
                    removeSavedUnacknowledgedPurchase(token);
                } else {
                    log("Failed to acknowledge purchase on app restart: " + billingResult.getDebugMessage());
                }
            });
        }
    }

    /**
     * Only ids in ONE_TIME_PRODUCT_ID_CONSUME are consumed. While a consume is in flight, further
     * ones are skipped, not queued, and wait for a later call. A purchase has one token, so every
     * product shares the same params.
     */
    private static void handleConsume(Purchase purchase) {
        log("consumePurchase > consuming purchase > " + purchase);
        ConsumeParams params =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        for(String productId : purchase.getProducts()) {
            if(!ONE_TIME_PRODUCT_ID_CONSUME.contains(productId)) continue;
            if(isConsuming) {
                log("consumePurchase > consuming purchase > " + productId + " > Consuming PROHIBITED caused by another consume process!");
                continue;
            }
            log("consumePurchase > consuming purchase: " + productId + " (" + purchase.getOrderId() + ")");

            // Clears the in-flight flag and calls onConsumeSuccess with the purchase quantity on
            // both success and error.
            ConsumeResponseListener listener = (billingResult, purchaseToken) -> {
                hideLoading();
                isConsuming = false;
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    log("consumePurchase > consuming purchase > consumeAsync > onConsumeResponse.OK");

                } else {
                    log("consumePurchase > consuming purchase > consumeAsync > onConsumeResponse.ERROR: " + billingResult.getDebugMessage());
                }
                try {
                    onConsumeSuccess(productId, purchase.getQuantity());
                } catch (UnsatisfiedLinkError e) {
                    methodNotFound(e);
                }
            };

            log("consumePurchase > consuming purchase > consumeAsync > Start of Consume flow.");
            // Set before consumeAsync so any call made before the listener runs sees the consume
            // in progress.
            isConsuming = true;
            billingClient.consumeAsync(params, listener);

        }

    }

    /**
     * Lets the app register its products through registerSKU().
     */
    public static native void getSKUList();

    /**
     * Callback for a consumable purchase, called when the consume request has finished.
     * Pending or missed transactions are reported through onPurchaseChange().
     *
     * @param productId    ;
     * @param accumulation ;
     */
    public static native void onConsumeSuccess(String productId, int accumulation);

    /**
     * Reports the state of a purchase back to the app.
     *
     * @param purchaseToken ;
     * @param productId     ;
     * @param transactionId ;
     * @param state         ;
     */
    public static native void onPurchaseChange(String purchaseToken, String productId, String transactionId, int state);

    /**
     * will be called always when purchase activity canceled
     */
    public static native void onPurchaseCancel();

    /**
     * will be called when a purchase error occurred
     */
    public static native void onPurchaseError();

    /**
     * Older success callback, used when the three-argument onPurchaseSuccess() is not available.
     *
     * @param productId : the productID of the product that've been purchased
     */
    public static native void onPurchaseSuccess(String productId);

    /**
     * Callback for a successful purchase of an in-app product or a subscription.
     *
     * @param purchaseToken : token of the purchase, usable for server-side validation
     * @param productId     :
     * @param transactionId :
     */
    public static native void onPurchaseSuccess(String purchaseToken, String productId, String transactionId);

    /**
     * Will be called for every registered subscription when no active subscription is found
     *
     * @param productId : the productID of the expired Subscription
     */
    public static native void onSubscriptionEnd(String productId);

    /**
     * To indicates which product is owned by the user.
     *
     * @param productId : the productID of the product that've been purchased
     */
    public static native void setOwnedSKU(String productId);

    /**
     * Gives the number of collected subscription offer tokens.
     *
     * @param subscribeStateCount : number of subscription offer tokens
     */
    public static native void setSubscribeState(int subscribeStateCount);



}
