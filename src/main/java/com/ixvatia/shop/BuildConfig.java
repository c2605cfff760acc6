package com.ixvatia.shop;

/**
 * Build-time constants for Ixvatia Shop.
 */
public final class BuildConfig {

    /** Entry URL of the storefront. */
    public static final String SHOP_URL = "https://shop.storefront.example/";

    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.ixvatia.shop";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "0.3.0";
    public static final int VERSION_CODE = 7;
}
