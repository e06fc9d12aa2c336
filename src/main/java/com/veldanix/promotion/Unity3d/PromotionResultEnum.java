package com.veldanix.promotion.Unity3d;

/**
 * Results that ShowPromotion hands to the game; GetValue is the int the game receives.
 */
public enum PromotionResultEnum {
    __PROMOTION_GDPR_ACCEPTED(1),
    __PROMOTION_GDPR_REFUSED(2),
    // The interstitial could not be loaded, so no video was shown.
    __PROMOTION_NOT_DISPLAYED(3);

    private final int value;

    PromotionResultEnum(int _value) {
        value = _value;
    }

    public int GetValue() {
        return value;
    }
}
