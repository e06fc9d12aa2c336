/*
 * Checks that WaterfallParser turns a feed string into AdData entries, and that Waterfall keeps
 * display counts in SharedPreferences keyed by entry Id. The feed has two entries; the second has
 * no image URLs and still parses.
 */
package com.veldanix.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WaterfallTest {
    private static final String FEED = "{\"WaterfallData\":["
            + "{\"Id\":\"7\",\"Bundle\":\"com.a\",\"Video\":\"https://h/a.mp4\",\"HeaderImage\":\"https://h/ah.png\","
            + "\"LogoImage\":\"https://h/al.png\",\"PlayImage\":\"https://h/ap.png\",\"Repeat\":\"4\",\"AdName\":\"AdA\"},"
            + "{\"Id\":\"8\",\"Bundle\":\"com.b\",\"Video\":\"https://h/b.mp4\",\"Repeat\":\"2\",\"AdName\":\"AdB\"}]}";

    @Test
    public void parserReadsAGoodFeed() {
        Waterfall waterfall = new WaterfallParser(FEED).parseJson();

        assertEquals(2, waterfall.getApps().size());
        Waterfall.AdData first = waterfall.getApps().get(0);
        assertEquals("7", first.getId());
        // Both name and package come from Bundle.
        assertEquals("com.a", first.getName());
        assertEquals("com.a", first.getPackageName());
        assertEquals("https://h/a.mp4", first.getVideoUrl());
        assertEquals("https://h/ah.png", first.getHeaderImageUrl());
        assertEquals("https://h/al.png", first.getLogoImageUrl());
        assertEquals("https://h/ap.png", first.getPlayImageUrl());
        // The string Repeat "4" becomes the display limit 4.
        assertEquals(4, first.getDisplayLimit());
        assertEquals("AdA", first.getWaterfallName());
        assertEquals("AdB", waterfall.getApps().get(1).getWaterfallName());
    }

    @Test
    public void parserDropsAFeedWhoseRepeatIsNotANumber() {
        // A non-numeric Repeat in any one entry makes the whole parse return null, not just drop
        // that entry.
        assertNull(new WaterfallParser(FEED.replace("\"Repeat\":\"2\"", "\"Repeat\":\"twice\"")).parseJson());
    }

    @Test
    public void displayCountsAreKeptInThePromotionPreferences() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Waterfall waterfall = new WaterfallParser(FEED).parseJson();
        // Syncing with the preferences comes before counting. After two increments, a fresh parse
        // and sync reads 2 back for that entry and 0 for the untouched one.
        waterfall.synchronizeWithPreferences(activity);
        Waterfall.AdData first = waterfall.getApps().get(0);
        waterfall.increaseDisplayCount(activity, first);
        waterfall.increaseDisplayCount(activity, first);

        Waterfall reloaded = new WaterfallParser(FEED).parseJson();
        reloaded.synchronizeWithPreferences(activity);
        assertEquals(2, reloaded.getApps().get(0).getDisplayCount());
        assertEquals(0, reloaded.getApps().get(1).getDisplayCount());

        // The file is named after the activity's package plus ".promotion", and keys are
        // "default-" plus the Id: Id 7 stores count 2 and limit 4 from Repeat, and Id 8 stores its
        // bundle.
        SharedPreferences preferences = activity.getSharedPreferences(activity.getPackageName() + ".promotion", Context.MODE_PRIVATE);
        assertEquals(2, preferences.getInt("default-7-displayCount", 0));
        assertEquals(4, preferences.getInt("default-7-displayLimit", 0));
        assertEquals("com.b", preferences.getString("default-8-package", null));
    }
}
