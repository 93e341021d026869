package com.zenlavex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;

import com.android.billingclient.api.PlayStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

/** In a JVM of its own: once init(activity, key) has run, every purchase is checked for the whole process. */
public class VerifiedSetUpTest extends HostTest {
    /**
     * Made once in makeKeys and read by both publicKey() and sign(), so every test signs and
     * verifies with the same pair.
     */
    private static KeyPair keys;

    @BeforeClass
    public static void makeKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
    }

    /**
     * X.509 encoding of the public key in base64, the form that start and Security.verifyPurchase
     * are given here.
     */
    static String publicKey() { return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()); }

    static String sign(String data) throws Exception {
        // Signs the UTF-8 bytes of exactly this string; verifyPurchaseRules shows that
        // verifyPurchase accepts the result only for the same data.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signer.sign());
    }

    @Test
    public void signedPurchaseIsGrantedBadSignatureIsNot() throws Exception {
        start(publicKey());
        String good = purchaseJson(NON_CONSUMABLE, "tok-good", 1);
        PlayStore.payNextPurchase(good, sign(good));
        IAP.purchase(NON_CONSUMABLE);
        await(() -> got("onPurchaseSuccess tok-good remove_ads GPA.tok-good"));
        // The cast fails if the latest dialog is not a ProgressDialog.
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Validating purchase..", shadowOf(dialog).getMessage().toString());

        // The signature is genuine but was made over the good JSON, so it does not match tok-bad's
        // data.
        PlayStore.payNextPurchase(purchaseJson(CONSUMABLE, "tok-bad", 2), sign(good));
        IAP.purchase(CONSUMABLE);
        await(() -> "BAD Signature on Purchase".equals(ShadowToast.getTextOfLatestToast()));
        settle();
        // The pattern matches any consume success and tok-bad's purchase success; neither may
        // appear.
        assertEquals(0, count("onConsumeSuccess .*|onPurchaseSuccess tok-bad.*"));
    }

    @Test
    public void nullKeyFallsBackToTheEmptyPubKeyResource() throws Exception {
        // Under a null key the same correctly signed purchase is refused with the bad-signature
        // toast.
        start((String) null);
        String good = purchaseJson(NON_CONSUMABLE, "tok-good", 1);
        PlayStore.payNextPurchase(good, sign(good));
        IAP.purchase(NON_CONSUMABLE);
        await(() -> "BAD Signature on Purchase".equals(ShadowToast.getTextOfLatestToast()));
        settle();
        assertFalse(got("onPurchaseSuccess tok-good remove_ads GPA.tok-good"));
    }

    @Test
    public void verifyPurchaseRules() throws Exception {
        String data = purchaseJson(NON_CONSUMABLE, "tok", 1);
        String signature = sign(data);
        assertTrue(Security.verifyPurchase(publicKey(), data, signature));
        // Changing "tok" to "tik" in the signed data must make the check fail.
        assertFalse(Security.verifyPurchase(publicKey(), data.replace("tok", "tik"), signature));
        assertFalse(Security.verifyPurchase("", data, signature));
        assertFalse(Security.verifyPurchase(publicKey(), "", signature));
        assertFalse(Security.verifyPurchase(publicKey(), data, ""));
        assertFalse(Security.verifyPurchase(publicKey(), data, "not base64!"));
        // For this key string the test expects an IOException from verifyPurchase rather than a
        // false result.
        assertThrows(IOException.class, () -> Security.verifyPurchase("bm90IGEga2V5", data, signature));
    }
}
