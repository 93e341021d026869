/*
 * Follows one host through its lifecycle. With the Play Store disabled, onResume reports nothing.
 * Once set up, onResume and a dropped connection each rerun the refresh, and destroy clears the
 * product details. An Activity re-created without the store gets no refresh. The steps share one
 * test because the set-up state lasts for the process.
 */
package com.zenlavex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.PlayStore;
import com.zenlavex.example.ExampleHost;
import com.zenlavex.example.HostActivity;
import com.zenlavex.example.HostNative;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** In a JVM of its own: the set-up, once done, stays done for the whole process. */
public class LifecycleTest extends HostTest {

    @Test
    public void onResumeRefreshesOnlyAfterSetUpLostConnectionIsRetriedOnDestroyEnds() throws Exception {
        ExampleHost.installPackage("com.android.vending", false);
        // Drives onResume before any set-up; the sleep and settle give a stray callback time to
        // arrive before received is checked.
        ExampleHost.startHost().pause().resume();
        Thread.sleep(200);
        settle();
        assertTrue(HostNative.received.isEmpty());

        ExampleHost.installPackage("com.android.vending", true);
        ActivityController<HostActivity> host = start();
        HostNative.received.clear();
        host.pause().resume();
        await(() -> got("onSubscriptionEnd vip_monthly"));

        HostNative.received.clear();
        PlayStore.dropConnection();
        // The reconnection refreshes again and keeps the fetched details, so the price is still
        // read.
        await(() -> got("onSubscriptionEnd vip_monthly"));
        assertEquals("4,99 €", IAP.getPrice(NON_CONSUMABLE));

        host.pause().stop().destroy();
        // After onDestroy the details are gone and the price reads as empty.
        assertEquals("", IAP.getPrice(NON_CONSUMABLE));

        ExampleHost.installPackage("com.android.vending", false);
        HostNative.received.clear();
        ExampleHost.startHost(); // re-created, its connection not set up: its onResume refreshes nothing
        Thread.sleep(200);
        settle();
        assertTrue(HostNative.received.isEmpty());
    }
}
