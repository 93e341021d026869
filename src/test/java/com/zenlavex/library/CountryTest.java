package com.zenlavex.library;

import static org.junit.Assert.assertEquals;

import com.android.billingclient.api.PlayStore;

import org.junit.Test;

import java.util.Locale;

/** In a JVM of its own: the country code is kept for the whole process once known. */
public class CountryTest extends HostTest {

    @Test
    public void billingCountryElseTheLocales() {
        Locale.setDefault(Locale.FRANCE);
        PlayStore.setCountry(null);
        start();
        assertEquals("FR", IAP.getCurrentCountryCode());
        PlayStore.setCountry("AT");
        PlayStore.dropConnection(); // the reconnection reads the billing country again
        await(() -> "AT".equals(IAP.getCurrentCountryCode()));
    }
}
