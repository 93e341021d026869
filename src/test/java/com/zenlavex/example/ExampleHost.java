package com.zenlavex.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.android.billingclient.api.PlayStore;
import com.zenlavex.library.IAP;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The start: the example host app on a device with the Play Store, its products published.
 * Prints what the host's native side and its screen receive; it pays for nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    /** The device and the store as the app finds them. */
    public static void setUpDevice() {
        HostNative.received.clear();
        PlayStore.reset();
        installPackage("com.android.vending", true);
        PlayStore.setCountry("DE");
        PlayStore.publishOneTime(HostNative.CONSUMABLE, "100 Coins", "A bag of coins", "0,99 €", 990000, "EUR");
        PlayStore.publishOneTime(HostNative.NON_CONSUMABLE, "Remove Ads", "No more ads", "4,99 €", 4990000, "EUR");
        PlayStore.publishSubscription(HostNative.SUBSCRIPTION, "VIP", "Monthly VIP pass", "vip-monthly-offer", "P1M", "2,99 €", 2990000, "EUR");
    }

    public static void installPackage(String packageName, boolean enabled) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.enabled = enabled;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Starts the host Activity, with a public key for a verified set-up when one is given. */
    public static ActivityController<HostActivity> startHost(String... publicKey) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HostActivity.class);
        if (publicKey.length > 0) intent.putExtra(HostActivity.EXTRA_PUBLIC_KEY, publicKey[0]);
        return Robolectric.buildActivity(HostActivity.class, intent).setup();
    }

    /** Waits for the set-up: the details fetched and the first inventory refresh done. */
    public static void awaitSetUp() {
        await(() -> !IAP.getTitle(HostNative.SUBSCRIPTION).isEmpty() && HostNative.received.contains("onSubscriptionEnd " + HostNative.SUBSCRIPTION));
    }

    /** Runs the main looper, 100 ms of its clock at a time, until the condition holds; ten seconds at most. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out; received " + HostNative.received);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void start() {
        setUpDevice();
        startHost();
        awaitSetUp();
        for (String id : new String[] {HostNative.CONSUMABLE, HostNative.NON_CONSUMABLE, HostNative.SUBSCRIPTION}) {
            System.out.println(id + ": " + IAP.getTitle(id) + ", " + IAP.getPrice(id) + ", " + IAP.getPriceValue(id, false)
                    + " micros, " + IAP.getPriceCurrency());
        }
        System.out.println("country: " + IAP.getCurrentCountryCode());
        IAP.purchase(HostNative.NON_CONSUMABLE);
        await(() -> HostNative.received.contains("onPurchaseCancel"));
        IAP.restoreSubs();
        await(() -> ShadowToast.shownToastCount() > 0);
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        assertEquals("We apologize, there is no Purchase to Restore", ShadowToast.getTextOfLatestToast());
    }
}
