/*
 * Reads the GDPR pop-up settings from the gdpr_settings.json asset, reads and stores the player's
 * choice, and opens GdprActivity. It passes the settings and the result callback to that activity
 * through static fields. One lazily created instance holds the activity and the parsed settings.
 * setActivity must come first because every other method goes through that activity, and until
 * getInitialData succeeds the settings checks return their empty defaults.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.GsonBuilder;
import com.veldanix.promotion.Dto.PopUpSettingsDto;
import com.veldanix.promotion.Unity3d.BoolResultCallback;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * The GDPR side of the SDK: the pop-up settings shipped in the assets, and the player's choice
 * that GdprActivity stores as "PlayerGDPROptIn" in the "<package>.promotion" preferences.
 */
public class GdprHelper {

    private static final String SETTINGS_FILE = "gdpr_settings.json";
    private static final String OPT_IN_KEY = "PlayerGDPROptIn";

    private static GdprHelper instance = null;

    public static GdprHelper getInstance() {
        if (instance == null) instance = new GdprHelper();
        return instance;
    }

    private Activity activity;
    private PopUpSettingsDto popUpSettingsDto;

    public void setActivity(Activity _activity) {
        activity = _activity;
    }

    /**
     * A missing or unreadable settings file leaves none loaded.
     */
    public void getInitialData() {
        try (Reader reader = new InputStreamReader(activity.getAssets().open(SETTINGS_FILE), StandardCharsets.UTF_8)) {
            popUpSettingsDto = new GsonBuilder().create().fromJson(reader, PopUpSettingsDto.class);
        } catch (Exception e) {
            Log.d("GDPR", "pop-up settings not loaded: " + e);
            popUpSettingsDto = null;
        }
    }

    public boolean isFirstPopUpAvailable() {
        return popUpSettingsDto != null;
    }

    public GDPROptInStatus isVeldanixGdprOptin() {
        SharedPreferences sharedPreferences = getPreferences();
        // Only the key's absence means first launch; once the key is stored, true reads as
        // accepted and false as refused.
        if (!sharedPreferences.contains(OPT_IN_KEY))
            return GDPROptInStatus.GDPR_FIRST_LAUNCH;
        return sharedPreferences.getBoolean(OPT_IN_KEY, false) ? GDPROptInStatus.GDPR_ACCEPTED : GDPROptInStatus.GDPR_REFUSED;
    }

    public void setNotGDPRCountry() {
        // Storing false makes later status reads return GDPR_REFUSED rather than first launch.
        getPreferences().edit().putBoolean(OPT_IN_KEY, false).apply();
    }

    public int returnGDPRAge() {
        return popUpSettingsDto == null ? 0 : popUpSettingsDto.GdprAge;
    }

    public void openUnityVeldanixGdprWindow(BoolResultCallback _callback) {
        // Android creates the activity instance, so its inputs go through these statics and must
        // be set before startActivity; settings not yet loaded are passed on as null.
        GdprActivity.popUpSettingsDto = popUpSettingsDto;
        GdprActivity.resultCallback = _callback;
        activity.startActivity(new Intent(activity, GdprActivity.class));
    }

    private SharedPreferences getPreferences() {
        return activity.getSharedPreferences(activity.getPackageName() + ".promotion", Context.MODE_PRIVATE);
    }
}
