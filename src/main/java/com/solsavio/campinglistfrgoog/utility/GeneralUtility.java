/*
 * Small static helpers: text and float checks built around the NO_VALUE marker, lenient float
 * parsing, the current time in milliseconds, random UUID strings and MD5 hex digests.
 */
package com.solsavio.campinglistfrgoog.utility;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class GeneralUtility {

    // Marks a quantity or measurement amount that was never given (the I_QTY and I_MSR_A default).
    public static final float NO_VALUE = -1999999.0F;

    public static boolean isValid(String value) {
        // Whitespace-only text counts as missing, so "  " is invalid while " a " is valid.
        return value != null && !value.trim().isEmpty();
    }

    public static boolean isValid(float value) {
        // Compares exactly with NO_VALUE, so 0.0F and NaN both count as valid.
        return value != NO_VALUE;
    }

    public static float getFloatValue(String value) {
        if (!isValid(value)) {
            return NO_VALUE;
        }
        try {
            // Trims before parsing, so " 2.5 " gives 2.5F. "abc" gives NO_VALUE, and so does
            // "-1999999", which parses to exactly NO_VALUE.
            return Float.parseFloat(value.trim());
        } catch (NumberFormatException e) {
            return NO_VALUE;
        }
    }

    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    public static String getUUID() {
        return UUID.randomUUID().toString();
    }

    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // Signum 1 keeps the digest non-negative and %032x pads with leading zeros, so the
            // result is always 32 lowercase hex digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
