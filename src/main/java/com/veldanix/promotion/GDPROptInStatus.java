package com.veldanix.promotion;

/**
 * The player's stored GDPR choice; GetValue is the int the game receives.
 */
public enum GDPROptInStatus {
    GDPR_FIRST_LAUNCH(0),
    GDPR_ACCEPTED(1),
    GDPR_REFUSED(2);

    private final int value;

    GDPROptInStatus(int _value) {
        value = _value;
    }

    public int GetValue() {
        return value;
    }
}
