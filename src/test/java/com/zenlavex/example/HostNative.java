/*
 * Under Robolectric, @Implements makes each @Implementation here run in place of IAP's native
 * method of the same name. Each one prints the call as one line and appends it to received, so
 * tests can read the callbacks in the order they arrived. getSKUList answers IAP's request for
 * products by registering the three product ids, each with a type number. withoutOnPurchaseChange
 * makes onPurchaseChange throw UnsatisfiedLinkError, the error a missing native method raises.
 */
package com.zenlavex.example;

import com.zenlavex.library.IAP;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The example host's native side: IAP's native methods, as the host app implements them. */
@Implements(IAP.class)
public class HostNative {
    public static final String CONSUMABLE = "coins_100", NON_CONSUMABLE = "remove_ads", SUBSCRIPTION = "vip_monthly";
    /** Every line received, in order, for the tests to read. */
    public static final List<String> received = Collections.synchronizedList(new ArrayList<>());
    /** Set by a test: the native side lacks onPurchaseChange, as an older host's does. */
    public static boolean withoutOnPurchaseChange;

    /**
     * received is a synchronized list, so lines added from any thread keep one order; code that
     * streams over it must hold its lock, as HostTest.count does.
     */
    private static void receive(String line) {
        System.out.println(line);
        received.add(line);
    }

    @Implementation
    protected static void getSKUList() {
        // The tests pair -1 with the consumable, 0 with the non-consumable and 1 with the
        // subscription; SetUpTest also registers type 2 and repeats ids.
        IAP.registerSKU(-1, CONSUMABLE);
        IAP.registerSKU(0, NON_CONSUMABLE);
        IAP.registerSKU(1, SUBSCRIPTION);
    }

    @Implementation
    protected static void onConsumeSuccess(String productId, int accumulation) { receive("onConsumeSuccess " + productId + " " + accumulation); }

    @Implementation
    protected static void onPurchaseChange(String purchaseToken, String productId, String transactionId, int state) {
        // Throws before recording, so no onPurchaseChange line arrives while the flag is set; the
        // flag is static and setUpDevice never clears it, so it lasts for the rest of the process.
        if (withoutOnPurchaseChange) throw new UnsatisfiedLinkError("onPurchaseChange");
        receive("onPurchaseChange " + purchaseToken + " " + productId + " " + transactionId + " " + state);
    }

    @Implementation
    protected static void onPurchaseCancel() { receive("onPurchaseCancel"); }

    @Implementation
    protected static void onPurchaseError() { receive("onPurchaseError"); }

    @Implementation
    protected static void onPurchaseSuccess(String purchaseToken, String productId, String transactionId) {
        receive("onPurchaseSuccess " + purchaseToken + " " + productId + " " + transactionId);
    }

    @Implementation
    protected static void onSubscriptionEnd(String productId) { receive("onSubscriptionEnd " + productId); }

    @Implementation
    protected static void setOwnedSKU(String productId) { receive("setOwnedSKU " + productId); }

    /**
     * InventoryTest.subscribeState parses the count back out of this exact line.
     */
    @Implementation
    protected static void setSubscribeState(int subscribeStateCount) { receive("setSubscribeState " + subscribeStateCount); }
}
