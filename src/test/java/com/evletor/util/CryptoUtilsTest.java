/*
 * Pins the lock-password hash. hashIterated(s, n) applies MD5 n + 1 times, each round over the hex
 * text of the round before, so n = 0 equals a single hash. encodeHashIterated is the Base64 of
 * that result; the loop from 0 through 1000 gives 1001 rounds for n = 1000.
 */
package com.evletor.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CryptoUtilsTest {
    @Test
    public void lockPasswordHashIsMd5OverHexTextIterationsPlusOneTimes() {
        String once = CryptoUtils.hashString("MD5", "secret");
        assertEquals("5ebe2294ecd0e0f08eab7690d2a6ee69", once);
        assertEquals(once, CryptoUtils.hashIterated("secret", 0));
        assertEquals(CryptoUtils.hashString("MD5", once), CryptoUtils.hashIterated("secret", 1));
        String expected = "secret";
        for (int i = 0; i <= 1000; i++) expected = CryptoUtils.hashString("MD5", expected);
        assertEquals(expected, CryptoUtils.hashIterated("secret", 1000));
        assertEquals(CryptoUtils.encodeBase64(expected), CryptoUtils.encodeHashIterated("secret", 1000));
    }
}
