/*
 * String constants for partner integration: two start modes (intent or web), a merchant code,
 * three status words and two type codes held as the text digits 2 and 1.
 */
package com.galvevik.utils;

@SuppressWarnings("text")
public class ConfigIntegrated {
    public static final String START_PARTNER_INTENT = "intent";
    public static final String START_PARTNER_WEB = "web";

    public static final String MERCHANT_PTI = "PTI";

    public static final String STATUS_ACTIVE = "ACTIVE";
    public static final String STATUS_SUSPENDED = "SUSPENDED";
    public static final String STATUS_DENIED = "DENIED";

    public static final String TYPE_APP2_SER2_SER2 = "2";
    public static final String TYPE_APP1_APP2_APP1 = "1";
}
