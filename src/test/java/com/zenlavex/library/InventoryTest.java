/*
 * Checks what an inventory refresh, a restore and checkActiveSubscription report to the host's
 * native side after purchases paid through PlayStore. Also checks how the subscription end date
 * follows from the purchase time and billing period. Each test starts the host, buys with own or
 * buy, and clears received. It then triggers the call and waits on received lines or on IAP's date
 * getters.
 */
package com.zenlavex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.android.billingclient.api.PlayStore;
import com.zenlavex.example.HostNative;

import org.junit.Test;

import java.util.Calendar;
import java.util.Date;

public class InventoryTest extends HostTest {

    @Test
    public void refreshReportsOwnedProductsAndTheNewestTransaction() throws Exception {
        start();
        // Bought two hours and one hour ago, so the subscription is the newer transaction that
        // getLastSkuTransaction must name.
        own(NON_CONSUMABLE, "tok-ads", System.currentTimeMillis() - 2 * HOUR);
        own(SUBSCRIPTION, "tok-vip", System.currentTimeMillis() - HOUR);
        HostNative.received.clear();
        IAP.refreshInventory();
        await(() -> got("setOwnedSKU remove_ads") && got("setOwnedSKU vip_monthly"));
        settle();
        // A monthly subscription bought an hour ago is still running, so no end may be reported.
        assertFalse(got("onSubscriptionEnd vip_monthly"));
        assertEquals(SUBSCRIPTION, IAP.getLastSkuTransaction());
        HostNative.received.clear();
        // With true the refresh reports owned purchases again through onPurchaseSuccess; the wait
        // ends when exactly one such line has arrived.
        IAP.refreshInventory(true);
        await(() -> count("onPurchaseSuccess .*") == 1);
    }

    @Test
    public void restoreReportsOwnedProducts() throws Exception {
        start();
        own(NON_CONSUMABLE, "tok-ads", 1);
        IAP.restoreSubs();
        await(() -> got("setOwnedSKU remove_ads"));
    }

    static int subscribeState() {
        HostNative.received.clear();
        IAP.checkActiveSubscription();
        // Reads the first line with no wait, so checkActiveSubscription must call
        // setSubscribeState before it returns.
        return Integer.parseInt(HostNative.received.get(0).substring("setSubscribeState ".length()));
    }

    /** Clears the end date, refreshes, and waits until the refresh has set it again. */
    static void refreshSubscriptionEnd(Runnable refresh) {
        // Date(0) makes getTimePurchaseExpired read "0", so the wait below ends only once the
        // refresh has stored a new end.
        IAP.setSubscriptionPeriod(new Date(0));
        refresh.run();
        await(() -> !"0".equals(IAP.getTimePurchaseExpired()));
    }

    @Test
    public void checkActiveSubscriptionCountsCollectedOfferTokens() throws Exception {
        start();
        own(SUBSCRIPTION, "tok-vip", System.currentTimeMillis() - HOUR);
        int[] before = new int[1];
        // subscribeState serves as the refresh here; the count read after the end date is set is
        // expected to be one higher than the count read as the refresh began.
        refreshSubscriptionEnd(() -> before[0] = subscribeState());
        assertEquals(before[0] + 1, subscribeState());
    }

    @Test
    public void endDateSteppedByBillingPeriod() throws Exception {
        String[] periods = {"P1W", "P1M", "P3M", "P6M", "P1Y", "P2M"};
        // Steps pair with periods by index. P2M adds nothing, leaving the end at the purchase
        // time. Bought ten days ago on P1W, for example, the end is 14 days later, four days from
        // now.
        int[][] steps = {{Calendar.DAY_OF_MONTH, 14}, {Calendar.MONTH, 1}, {Calendar.MONTH, 3}, {Calendar.MONTH, 6}, {Calendar.YEAR, 1}, {Calendar.YEAR, 0}};
        Calendar bought = Calendar.getInstance();
        bought.add(Calendar.DAY_OF_MONTH, -10);
        for (int i = 0; i < periods.length; i++) {
            // Each round republishes only the subscription with the next period and restarts the
            // host, so the details carry that period.
            PlayStore.reset();
            PlayStore.publishSubscription(SUBSCRIPTION, "VIP", "", "offer", periods[i], "2,99 €", 2990000, "EUR");
            HostNative.received.clear();
            start();
            String token = "tok-" + periods[i];
            own(SUBSCRIPTION, token, bought.getTimeInMillis());
            refreshSubscriptionEnd(IAP::refreshInventory);
            Calendar end = (Calendar) bought.clone();
            end.add(steps[i][0], steps[i][1]);
            assertEquals(periods[i], Long.toString(end.getTimeInMillis()), IAP.getTimePurchaseExpired());
        }
    }

    @Test
    public void purchaseYearOutside2000To2038IsSkipped() throws Exception {
        start();
        // The deprecated Date constructor counts years from 1900, so 99 gives 1 June 1999.
        buy(SUBSCRIPTION, "tok-old", new Date(99, Calendar.JUNE, 1).getTime());
        IAP.setSubscriptionPeriod(new Date(0));
        HostNative.received.clear();
        // Each refresh is awaited until it has reported the subscription once more, so both
        // refreshes have run before the checks below.
        for (int refreshes = 1; refreshes <= 2; refreshes++) {
            IAP.refreshInventory();
            long expected = refreshes;
            await(() -> count("(setOwnedSKU|onPurchaseSuccess) .*vip_monthly.*") == expected);
        }
        settle();
        // The cleared end stays "0" and no end is reported: a purchase dated 1999 neither dates
        // nor ends the subscription.
        assertEquals("0", IAP.getTimePurchaseExpired());
        assertFalse(got("onSubscriptionEnd vip_monthly"));
    }
}
