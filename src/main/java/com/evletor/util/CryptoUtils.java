/*
 * Static helpers for Base64 without line breaks, hex digests of strings, iterated MD5, and random
 * tokens or ints. The hashing methods chain together: each MD5 round feeds its hex output into the
 * next.
 */
package com.evletor.util;

import android.util.Base64;

import com.evletor.log.RemoteLogger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

@SuppressWarnings("unused")
public class CryptoUtils {
    public static String encodeBase64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public static String encodeBase64(String value) {
        return encodeBase64(value.getBytes());
    }

    public static String decodeBase64(byte[] bytes) {
        return new String(Base64.decode(bytes, Base64.NO_WRAP));
    }

    public static String decodeBase64(String value) {
        return decodeBase64(value.getBytes());
    }

    /**
     * Returns the digest as a hex string from TextUtil.toHex, or logs the error and returns ""
     * when the algorithm is unknown.
     */
    public static String hashString(String algorithm, String value) {
        String result;
        try {
            final MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
            messageDigest.update(value.getBytes());
            result = TextUtil.toHex(messageDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            RemoteLogger.error("JSCipher", e);
            result = "";
        }
        return result;
    }

    /**
     * Runs iterations + 1 MD5 rounds, each over the previous hex text; for example, iterations = 2
     * gives MD5(MD5(MD5(value))), and 0 gives a single hash.
     */
    public static String hashIterated(String value, int iterations) {
        String result = hashString("MD5", value);
        for (int i = 0; i < iterations; i++) {
            result = hashString("MD5", result);
        }
        return result;
    }

    public static String encodeHashIterated(String value, int iterations) {
        return encodeBase64(hashIterated(value, iterations));
    }

    /**
     * Base64 output is ceil(n/3)*4 characters long, so 16 random bytes give a 24-character token.
     */
    public static String randomToken(int lengthInBytes) {
        byte[] buffer = new byte[lengthInBytes];
        final SecureRandom random = new SecureRandom();
        random.nextBytes(buffer);
        return encodeBase64(buffer);
    }

    /**
     * Returns a value from startingValue to startingValue + rangeEnd - 1; for example (5, 3)
     * yields 5, 6 or 7. Random.nextInt throws when rangeEnd is not positive.
     */
    public static int randomInt(int startingValue, int rangeEnd) {
        final Random random = new Random();
        return random.nextInt(rangeEnd) + startingValue;
    }
}
