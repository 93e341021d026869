package com.zenlavex.library;

import com.android.billingclient.api.PlayStore;
import com.zenlavex.example.ExampleHost;
import com.zenlavex.example.HostActivity;
import com.zenlavex.example.HostNative;

import org.json.JSONException;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/** Tests run the example host on a device with the Play Store and the host's products published. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    static final String CONSUMABLE = HostNative.CONSUMABLE, NON_CONSUMABLE = HostNative.NON_CONSUMABLE, SUBSCRIPTION = HostNative.SUBSCRIPTION;
    static final long HOUR = 3_600_000L;

    @Before
    public void device() { ExampleHost.setUpDevice(); }

    /** Starts the host, with a public key for a verified set-up when one is given, and waits for the set-up. */
    static ActivityController<HostActivity> start(String... publicKey) {
        ActivityController<HostActivity> host = ExampleHost.startHost(publicKey);
        ExampleHost.awaitSetUp();
        settle();
        return host;
    }

    /** Waits until the host receives nothing more: the refreshes started by the start have ended. */
    static void settle() {
        int[] last = {-1};
        await(() -> {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            return last[0] == (last[0] = HostNative.received.size());
        });
    }

    static void await(BooleanSupplier condition) { ExampleHost.await(condition); }

    static boolean got(String line) { return HostNative.received.contains(line); }

    static long count(String regex) {
        synchronized (HostNative.received) {
            return HostNative.received.stream().filter(line -> line.matches(regex)).count();
        }
    }

    static String purchaseJson(String productId, String token, long purchaseTime) {
        return "{\"orderId\":\"GPA." + token + "\",\"productId\":\"" + productId + "\",\"purchaseTime\":" + purchaseTime
                + ",\"purchaseState\":0,\"purchaseToken\":\"" + token + "\",\"quantity\":2,\"acknowledged\":false}";
    }

    /** Pays the store's next flow with an unsigned purchase, then buys the product. */
    static void buy(String productId, String token, long purchaseTime) throws JSONException {
        PlayStore.payNextPurchase(purchaseJson(productId, token, purchaseTime), "");
        IAP.purchase(productId);
    }

    /** Buys a product that the host is told of (not a consumable) and waits for onPurchaseSuccess. */
    static void own(String productId, String token, long purchaseTime) throws JSONException {
        buy(productId, token, purchaseTime);
        await(() -> got("onPurchaseSuccess " + token + " " + productId + " GPA." + token));
    }
}
