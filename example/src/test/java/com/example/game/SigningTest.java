/*
 * Checks SkyPayServer's signing against MD5 values computed here. A signature is the hex MD5 of
 * the query string followed by the key. getSignOrderString puts "merchantSign=" and that signature
 * in front of the query, and MerchantSigner must agree with getSignature.
 */
package com.example.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.mellario.pay.MerchantSigner;
import com.mellario.pay.PayUtil;
import com.mellario.pay.sdk.SkyPayServer;
import com.mellario.pay.sdk.SkyPaySignerInfo;

import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SigningTest {

    /**
     * Hashes the UTF-8 bytes and hex-encodes them with the SDK's own PayUtil.toHex, so the case of
     * the hex digits matches the SDK's.
     */
    static String md5(String text) throws Exception {
        return PayUtil.toHex(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")));
    }

    @Test
    public void orderStringIsSignedQueryWithEncodedValues() throws Exception {
        SkyPaySignerInfo info = new SkyPaySignerInfo();
        info.setMerchantPasswd("secret");
        info.setMerchantId("m1");
        info.setAppId("a1");
        info.setNotifyAddress("http://game.example/notify?x=1");
        info.setAppName("Game");
        info.setPrice("100");
        info.setOrderId("o1");
        // The boolean decides encoding: true URL-encodes "a b&c" to "a+b%26c", while false leaves
        // "a b" raw in the query.
        info.setReserved1("a b&c", true);
        info.setReserved2("a b", false);

        // The notify address is URL-encoded without any flag, and the password never appears in
        // the query; it is only appended before hashing.
        String query = "merchantId=m1&appId=a1&notifyAddress=http%3A%2F%2Fgame.example%2Fnotify%3Fx%3D1"
                + "&appName=Game&price=100&orderId=o1&reserved1=a+b%26c&reserved2=a b";
        assertEquals("merchantSign=" + md5(query + "secret") + "&" + query,
                SkyPayServer.getInstance().getSignOrderString(info));
    }

    @Test
    public void signatureCoversNonNullPairsInOrder() throws Exception {
        // Arguments after the key are name/value pairs; the pair with a null value is dropped,
        // giving md5("a=1&c=3" + "key").
        String sign = SkyPayServer.getInstance().getSignature("key", "a", "1", "b", null, "c", "3");
        assertEquals(md5("a=1&c=3key"), sign);
        assertEquals(sign, MerchantSigner.signParams("key", new Object[] { "a", "1", "c", "3" }));
        assertNotEquals(sign, MerchantSigner.signParams("other", new Object[] { "a", "1", "c", "3" }));
        assertNotEquals(sign, MerchantSigner.signParams("key", new Object[] { "a", "2", "c", "3" }));
        assertEquals("a=1&c=3", MerchantSigner.buildQueryString(new Object[] { "a", "1", "b", null, "c", "3" }));
    }
}
