/*
 * Holds ad unit identifier strings and an ad endpoint as public static, non-final fields.
 */
package com.cyvinor.smarthistorynotify;

public class Constant {
    public static String BANNER_AD_PUB_ID = "YOUR_BANNER_AD_UNIT_ID";
    public static String INTRESTITIAL_AD_PUB_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID";
    public static String ad_main = "http://ads.example/desi_purje/get_desi_purje_ad_gift.php";
}
