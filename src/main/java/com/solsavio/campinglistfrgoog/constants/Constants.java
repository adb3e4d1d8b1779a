/*
 * Holds two mutable statics shared across the app: a key string that stays null until assigned,
 * and an integer purchase-status code that starts at 0.
 */
package com.solsavio.campinglistfrgoog.constants;

public class Constants {

    // Google Play license public key; unset here, so SolsavioPurchasingHelper puts its placeholder in.
    public static String DOODLY_APP;

    // 0 not yet known, 1 bought, 2 billing ready, 3 billing unavailable or not bought, 4 status query failed
    public static int GOOGLE_IAP_STATUS = 0;
}
