/*
 * Drives IAP.purchase and consumePurchase through the scripted PlayStore and checks what the
 * native side and the toasts report. It covers the delay before a paid product is reported,
 * consuming and buying again, refusals before any flow, and the cancel, error and pending
 * outcomes. It also covers owned products, and acknowledgements that fail and wait in shared
 * preferences for a later onResume.
 */
package com.zenlavex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.PlayStore;
import com.zenlavex.example.ExampleHost;
import com.zenlavex.example.HostActivity;
import com.zenlavex.example.HostNative;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Set;

public class PurchaseTest extends HostTest {

    /**
     * Compares only the latest toast, so each expected text in a test must differ from the one
     * shown before it.
     */
    static void awaitToast(String text) { await(() -> text.equals(ShadowToast.getTextOfLatestToast())); }

    @Test
    public void paidNonConsumableIsReportedAboutASecondLater() throws Exception {
        start();
        long bought = System.currentTimeMillis();
        own(NON_CONSUMABLE, "tok-ads", bought);
        // The test expects at least one second between paying and onPurchaseSuccess.
        assertTrue(System.currentTimeMillis() - bought >= 1000);
    }

    @Test
    public void paidConsumableIsConsumedAndCanBeBoughtAgain() throws Exception {
        start();
        own(NON_CONSUMABLE, "tok-ads", 1);
        // The scripted purchase has quantity 2, which onConsumeSuccess later reports as its
        // accumulation: "onConsumeSuccess coins_100 2".
        PlayStore.payNextPurchase(purchaseJson(CONSUMABLE, "tok-coins-1", 1), "");
        IAP.consumePurchase(CONSUMABLE);
        HostNative.received.clear();
        IAP.refreshInventory(); // the store owns it until it is consumed, a second later: IAP never stores it
        await(() -> got("onSubscriptionEnd vip_monthly"));
        assertTrue(got("setOwnedSKU remove_ads")); // the consumable's flow makes no owned product look bought
        // "0" is getTimePurchase's answer for a product with no stored purchase.
        assertEquals("0", IAP.getTimePurchase(CONSUMABLE));
        await(() -> got("onConsumeSuccess coins_100 2"));
        buy(CONSUMABLE, "tok-coins-2", 2);
        // The count reaches two only once the second purchase has also been consumed.
        await(() -> count("onConsumeSuccess coins_100 2") == 2);
    }

    @Test
    public void refusedBeforeTheFlow() {
        start();
        // An id that getSKUList never registered is refused before any flow starts.
        IAP.purchase("ghost");
        awaitToast("Purchase error! \nUnknown product item!");
        ExampleHost.installPackage("cc.madkite.freedom", true);
        IAP.purchase(NON_CONSUMABLE);
        awaitToast("Uups! \nBilling intercepted by malicious app.");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The extra package is still installed, yet the internet toast is expected, so
        // connectivity is checked before installed packages.
        shadowOf(cm).setActiveNetworkInfo(null);
        IAP.purchase(NON_CONSUMABLE);
        awaitToast("The device must be connected to the internet to complete this action!");
    }

    @Test
    public void consumableWithoutDetailsIsRefused() {
        // Only the subscription is published, so the consumable that getSKUList registers gets no
        // details.
        PlayStore.reset();
        PlayStore.publishSubscription(SUBSCRIPTION, "VIP", "", "offer", "P1M", "2,99 €", 2990000, "EUR");
        start();
        IAP.purchase(CONSUMABLE);
        awaitToast("Purchase error! \nProduct not registered properly!");
    }

    @Test
    public void flowOutcomes() throws Exception {
        start();
        IAP.purchase(NON_CONSUMABLE);
        await(() -> got("onPurchaseCancel"));
        // The toast carries the response code: BillingResponseCode.ERROR is 6.
        PlayStore.failNextPurchase(BillingResponseCode.ERROR);
        IAP.purchase(NON_CONSUMABLE);
        await(() -> got("onPurchaseError"));
        assertEquals("We apologize, We are Sorry, something went wrong. Please contact our Developer! [Code:6]", ShadowToast.getTextOfLatestToast());
        PlayStore.endNextPurchasePending();
        IAP.purchase(NON_CONSUMABLE);
        awaitToast("Your purchase is on Pending state and will be processed soon. Please wait and/or restart app");
        // A pending purchase reaches onPurchaseChange with state 2 and an order id of the form
        // GPA. plus token, as purchaseJson builds it.
        await(() -> count("onPurchaseChange \\S+ remove_ads GPA\\.\\S+ 2") == 1);
    }

    @Test
    public void ownedItemIsReportedInsteadOfBought() throws Exception {
        start();
        own(NON_CONSUMABLE, "tok-ads", 1);
        IAP.purchase(NON_CONSUMABLE); // IAP has not stored it yet: the store answers ITEM_ALREADY_OWNED
        await(() -> got("setOwnedSKU remove_ads"));
        HostNative.received.clear();
        IAP.purchase(NON_CONSUMABLE); // now stored: refreshed without a flow
        await(() -> got("setOwnedSKU remove_ads"));
        // Neither purchase of the owned product may end in onPurchaseCancel.
        assertFalse(got("onPurchaseCancel"));
    }

    @Test
    public void failedAcknowledgementIsRetriedThenSavedUntilOnResume() throws Exception {
        ActivityController<HostActivity> host = start();
        // The next two acknowledgements fail; the token is then kept under UNACK_PURCHASES, and
        // the onResume from pause().resume() is expected to acknowledge it and remove it.
        PlayStore.failAcknowledgements(2);
        buy(NON_CONSUMABLE, "tok-ack", 1);
        await(() -> prefs().getStringSet("UNACK_PURCHASES", Set.of()).contains("tok-ack"));
        host.pause().resume();
        await(() -> !prefs().getStringSet("UNACK_PURCHASES", Set.of()).contains("tok-ack"));
    }

    static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("IAP_PREFS", Context.MODE_PRIVATE);
    }
}
