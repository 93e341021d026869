/*
 * Checks IAP's set-up and its getters: details fetched for every registered id, and prices and
 * descriptions, with empty or zero answers for unknown ids. Also covers the dialogs shown when the
 * Play Store is disabled or missing, repeated and new registrations, and the debug log tag.
 * Finally it checks the date setters and getters, and CreativeWrapper's loading dialog and
 * connectivity check. Most tests start the host through HostTest.start and read IAP's static
 * getters directly.
 */
package com.zenlavex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Log;

import com.zenlavex.example.ExampleHost;
import com.zenlavex.example.HostActivity;
import com.zenlavex.example.HostNative;
import com.zenlavex.wrapper.CreativeWrapper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class SetUpTest extends HostTest {

    @Test
    public void initFetchesEveryRegisteredProductAndRefreshes() {
        start();
        assertEquals("100 Coins", IAP.getTitle(CONSUMABLE));
        assertEquals("Remove Ads", IAP.getTitle(NON_CONSUMABLE));
        assertEquals("VIP", IAP.getTitle(SUBSCRIPTION));
        assertEquals("DE", IAP.getCurrentCountryCode());
        assertTrue(got("onSubscriptionEnd vip_monthly"));
    }

    @Test
    public void productInfoComesFromTheDetails() {
        start();
        assertEquals("4,99 €", IAP.getPrice(NON_CONSUMABLE));
        assertEquals("2,99 €", IAP.getPrice(SUBSCRIPTION));
        assertEquals("EUR", IAP.getPriceCurrency());
        assertEquals("2990000", IAP.getPriceValue(SUBSCRIPTION, false));
        // true gives a whole amount instead of micros: 4990000 micros reads as "4", the fraction
        // dropped.
        assertEquals("4", IAP.getPriceValue(NON_CONSUMABLE, true));
        assertEquals("No more ads", IAP.getDescription(NON_CONSUMABLE));
        assertEquals("", IAP.getPrice("ghost"));
        // Unknown ids give "" for every text and "0" for the price value.
        assertEquals("0", IAP.getPriceValue("ghost", false));
        assertEquals("", IAP.getTitle("ghost"));
        assertEquals("", IAP.getDescription("ghost"));
    }

    @Test
    public void playStoreDisabledOrMissingAsksForIt() {
        ExampleHost.installPackage("com.android.vending", false);
        HostActivity activity = ExampleHost.startHost().get();
        // With the store disabled, no details are fetched, and the latest alert asks to enable the
        // store.
        assertEquals("", IAP.getPrice(NON_CONSUMABLE));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Google Play Store is not enabled on your device. Please enable it to use in-app purchases.",
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the click's posted work on the main looper before the started Intent is read; it
        // points at the store package's details.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("package:com.android.vending", shadowOf(activity).getNextStartedActivity().getDataString());

        // Once the package is deleted, the alert switches to the install message, and its negative
        // button finishes the host Activity.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage("com.android.vending");
        assertEquals("", IAP.getTitle(NON_CONSUMABLE));
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Google Play Store is not installed on your device. Please install it to use in-app purchases.",
                shadowOf(dialog).getMessage().toString());
        assertEquals("Install", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void registerSkuTypesAndRepeats() {
        start();
        // New type 2 id plus repeats of known ids: one refresh must give exactly two
        // onSubscriptionEnd lines, one for season_pass and one for vip_monthly, so a repeat adds
        // no second vip_monthly end.
        IAP.registerSKU(2, "season_pass");
        IAP.registerSKU(1, SUBSCRIPTION);
        IAP.registerSKU(0, CONSUMABLE);
        HostNative.received.clear();
        IAP.refreshInventory();
        await(() -> got("onSubscriptionEnd season_pass"));
        assertEquals(1, count("onSubscriptionEnd vip_monthly"));
        assertEquals(2, count("onSubscriptionEnd .*"));
    }

    @Test
    public void debugLogGoesToLogcatUnderItsTag() {
        // Enabled before start, so the set-up's own messages are logged at DEBUG under NIMBUSLOG.
        IAP.enableDebugLog();
        start();
        assertFalse(ShadowLog.getLogsForTag("NIMBUSLOG").isEmpty());
        assertEquals(Log.DEBUG, ShadowLog.getLogsForTag("NIMBUSLOG").get(0).type);
    }

    @Test
    public void datesAreSetAndRead() {
        IAP.setSubscriptionPeriod(new GregorianCalendar(2031, Calendar.APRIL, 15).getTime());
        assertEquals(2031, IAP.getYearSubscriptionEnd());
        // Month getters use Calendar's zero-based months, so April compares as Calendar.APRIL, 3.
        assertEquals(Calendar.APRIL, IAP.getMonthSubscriptionEnd());
        assertEquals(15, IAP.getDaySubscriptionEnd());
        assertEquals(Long.toString(new GregorianCalendar(2031, Calendar.APRIL, 15).getTimeInMillis()), IAP.getTimePurchaseExpired());
        // One hour before the year changes: the getters must read 2030, DECEMBER and 31 in the
        // same default zone that built the time.
        long bought = new GregorianCalendar(2030, Calendar.DECEMBER, 31, 23, 0).getTimeInMillis();
        IAP.setYearPurchase(bought);
        IAP.setMonthPurchase(bought);
        IAP.setDayPurchase(bought);
        assertEquals(2030, IAP.getYearPurchase());
        assertEquals(Calendar.DECEMBER, IAP.getMonthPurchase());
        assertEquals(31, IAP.getDayPurchase());
    }

    @Test
    public void creativeWrapperDialogFromAnyThreadAndConnectivity() throws Exception {
        // Shown from a plain thread: showLoadingDialog posts to the UI thread, so await idles the
        // main looper until the dialog shows.
        CreativeWrapper.init(ExampleHost.startHost().get());
        Thread background = new Thread(() -> CreativeWrapper.showLoadingDialog("Store", "Loading.."));
        background.start();
        background.join();
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Loading..", shadowOf(dialog).getMessage().toString());
        // The cast picks the shadowOf overload for Dialog, whose shadow reports isCancelable.
        assertFalse(shadowOf((Dialog) dialog).isCancelable());
        background = new Thread(CreativeWrapper::hideLoadingDialog);
        background.start();
        background.join();
        await(() -> !dialog.isShowing());

        assertTrue(CreativeWrapper.hasInternetAccess());
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, hasInternetAccess is false.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(CreativeWrapper.hasInternetAccess());
    }
}
