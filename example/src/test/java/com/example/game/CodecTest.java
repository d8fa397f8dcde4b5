/*
 * Compares Base64Codec with the JDK encoder in both directions, checks that the DataProcess cipher
 * round-trips, and checks that Base64Codec returns null for malformed input.
 */
package com.example.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.mellario.pay.Base64Codec;
import com.mellario.payment.android.util.DataProcess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CodecTest {

    @Test
    public void base64RoundTripsEveryRemainder() throws Exception {
        // Byte lengths 0, 1, 2 and 3 cover every length modulo 3, so each padding case is hit; the
        // last string adds multi-byte UTF-8 characters.
        for (String text : new String[] { "", "a", "ab", "abc", "支付插件\u00ff" }) {
            byte[] data = text.getBytes("UTF-8");
            String encoded = Base64Codec.encode(data);
            assertEquals(java.util.Base64.getEncoder().encodeToString(data), encoded);
            assertArrayEquals(data, Base64Codec.decode(encoded));
        }
    }

    @Test
    public void dataProcessRoundTripsThroughTheNativeCipher() throws Exception {
        String text = "orderId=1&errMsg=支付";
        String encrypted = DataProcess.encryptText(text);
        // The ciphertext must differ from plain double Base64, which shows that encryptText does
        // more than encode twice.
        assertNotEquals(Base64Codec.encode(Base64Codec.encode(text.getBytes("UTF-8")).getBytes("UTF-8")), encrypted);
        assertEquals(text, DataProcess.decryptText(encrypted));
        // Null input gives null, not an exception.
        assertNull(DataProcess.encryptText(null));
    }

    @Test
    public void base64RefusesBadInput() {
        // These inputs are refused in turn: a length that is not a multiple of four, a character
        // outside the alphabet, padding before the end, and non-zero leftover bits after the last
        // whole byte.
        assertNull(Base64Codec.decode("abc"));
        assertNull(Base64Codec.decode("ab!d"));
        assertNull(Base64Codec.decode("ab=c"));
        assertNull(Base64Codec.decode("YR=="));
    }
}
