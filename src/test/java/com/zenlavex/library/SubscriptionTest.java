/*
 * Buys the monthly subscription ten days back and checks its single onPurchaseChange with state 1,
 * the stored purchase times, and the end date one month after purchase. A second purchase of it
 * must only refresh, with no further onPurchaseChange.
 */
package com.zenlavex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Calendar;

/** In a JVM of its own: onPurchaseChange(..., 1) is sent once a process. */
public class SubscriptionTest extends HostTest {

    @Test
    public void paidSubscriptionIsStoredDatedAndReportedOnce() throws Exception {
        start();
        Calendar bought = Calendar.getInstance();
        bought.add(Calendar.DAY_OF_MONTH, -10);
        long time = bought.getTimeInMillis();
        own(SUBSCRIPTION, "tok-vip", time);
        assertTrue(got("onPurchaseChange tok-vip vip_monthly GPA.tok-vip 1"));
        // Both the overall and the per-product purchase time hold the purchase's own time in
        // milliseconds.
        assertEquals(Long.toString(time), IAP.getTimePurchase());
        assertEquals(Long.toString(time), IAP.getTimePurchase(SUBSCRIPTION));
        assertEquals("0", IAP.getTimePurchase("ghost"));
        assertEquals(bought.get(Calendar.DAY_OF_MONTH), IAP.getDayPurchase());
        // The end is one month after purchase, matching the P1M period ExampleHost publishes:
        // bought on 5 March, it ends on 5 April.
        bought.add(Calendar.MONTH, 1);
        assertEquals(Long.toString(bought.getTimeInMillis()), IAP.getTimePurchaseExpired());
        assertEquals(bought.get(Calendar.MONTH), IAP.getMonthSubscriptionEnd());

        IAP.purchase(SUBSCRIPTION); // stored: refreshed, not bought again
        await(() -> got("setOwnedSKU vip_monthly"));
        settle();
        // Exactly one onPurchaseChange arrived across both purchases, so the subscription is
        // reported once.
        assertEquals(1, count("onPurchaseChange .*"));
    }
}
