/*
 * Holds two waterfall request address prefixes, one square and one interstitial, each ending where
 * a bundle id is appended.
 */
package com.veldanix.promotion;

public class URLs {

    public static final String WATERFALL_LINK_SQUARE = "https://api.promo-games.example/crosspromo/GetWaterfall?os=android&waterfallType=square&deviceType=phone&bundleId=";
    public static final String WATERFALL_LINK_INTERSTITIAL = "https://api.promo-games.example/CrossPromo/GetWaterfall?os=android&waterfallType=interstitial&deviceType=phone&bundleId=";

}
