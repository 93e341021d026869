package com.zenlavex.library;

import com.zenlavex.example.HostNative;

import org.junit.Test;

/** In a JVM of its own: onPurchaseChange(..., 1) is sent once a process. */
public class OlderHostTest extends HostTest {

    @Test
    public void paidSubscriptionIsActivatedWhenTheHostLacksOnPurchaseChange() throws Exception {
        HostNative.withoutOnPurchaseChange = true;
        start();
        own(SUBSCRIPTION, "tok-vip", System.currentTimeMillis() - HOUR);
    }
}
