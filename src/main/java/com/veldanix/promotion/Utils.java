/*
 * Activity helpers for reading the package name and opening an app's store page.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

public class Utils {

    public static String getPackageName(Activity _activity) {
        return _activity.getPackageName();
    }

    /**
     * Opens the store app's page for packageName; without a store app, the web page.
     */
    public static void openStore(Activity _activity, String _packageName) {
        try {
            _activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + _packageName)));
        } catch (ActivityNotFoundException noMarket) {
            // Reached when no app handles the market scheme; the same id then goes to the store's
            // web page.
            _activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + _packageName)));
        }
    }
}
