/*
 * Drives the square ad through the game-facing Unity3dHelper calls against the local feed server.
 * Each test writes a square feed, loads it, fetches videos into the cache, shows the square
 * window, and checks the player, the window layout, the impressions and the store intent. The
 * helpers must run in the order LoadInitialData, FetchSquare, ShowSquare, because showing before a
 * fetch adds no window. The tests share state through SdkTestSupport.sm, its cached
 * nextSquareVideo and the WaterfallSquareIndex preference.
 */
package com.veldanix.promotion;

import static com.veldanix.promotion.SdkTestSupport.ServeFolder;
import static com.veldanix.promotion.SdkTestSupport.WaitFor;
import static com.veldanix.promotion.SdkTestSupport.WriteFeed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.veldanix.promotion.Unity3d.Unity3dHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SquareTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Activity game;
    private File promoDir;

    @Before
    public void setUp() throws Exception {
        // StartGame must come first, so that UnityPlayer.currentActivity and the static pm and sm
        // are fresh before any Unity3dHelper call. The server starts only once per JVM, but it
        // reads promo.dir on each request, so this test's new folder takes effect.
        game = SdkTestSupport.StartGame();
        promoDir = ServeFolder(folder.newFolder());
    }

    private void LoadInitialData(String... _bundles) throws Exception {
        // The interstitial feed is written with no entries, and only the square feed gets the
        // bundles. The wait is on squareWaterfall becoming non-null rather than on the empty
        // callback.
        WriteFeed(promoDir, "interstitial");
        WriteFeed(promoDir, "square", _bundles);
        Unity3dHelper.LoadInitialData(() -> { });
        WaitFor(() -> SdkTestSupport.sm.squareWaterfall != null);
    }

    private boolean FetchSquare() throws InterruptedException {
        // A one-element array lets the lambda record the callback.
        boolean[] loaded = {false};
        Unity3dHelper.FetchSquare(() -> loaded[0] = true);
        // The wait ends either when the callback fires or when isSquareLoading drops, so a failed
        // fetch returns false instead of failing the ten-second wait. The idle afterwards runs
        // main-thread work posted by the fetch before the caller asserts.
        WaitFor(() -> loaded[0] || !SdkTestSupport.sm.isSquareLoading);
        shadowOf(game.getMainLooper()).idle();
        return loaded[0];
    }

    /**
     * This is the position the fetches advance in the waterfall; it reads 0 before any fetch has
     * stored one.
     */
    private int SquareIndex() {
        return game.getSharedPreferences("WaterfallPreferences", Context.MODE_PRIVATE).getInt("WaterfallSquareIndex", 0);
    }

    /**
     * Returns null when no square window has been added, which the tests use to prove that nothing
     * is shown.
     */
    private static SquareView ShownSquare() {
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (view instanceof SquareView) return (SquareView) view;
        }
        return null;
    }

    /**
     * The impression only arrives after surfaceCreated, which Robolectric never fires on its own,
     * so CreateSurface fires it. Counting first lets a second show on the same list wait for one
     * more impression.
     */
    private SquareView ShowSquare(List<String> _impressions) throws InterruptedException {
        Unity3dHelper.ShowSquare(500, 400, 200, 200, false, _impressions::add);
        SquareView square = ShownSquare();
        int before = _impressions.size();
        SdkTestSupport.CreateSurface(square.GetVideoSurfaceView());
        WaitFor(() -> _impressions.size() > before);
        return square;
    }

    /**
     * The displayer is a private field, so reflection is the only way to reach its player.
     */
    private MediaPlayer SquarePlayer() throws Exception {
        Field field = SquareManager.class.getDeclaredField("videoDisplayer");
        field.setAccessible(true);
        return SdkTestSupport.Player((VideoDisplayer) field.get(SdkTestSupport.sm));
    }

    @Test
    public void fetchSquareDownloadsTheNextVideoAndMovesOn() throws Exception {
        LoadInitialData("com.x.one", "com.x.two");

        assertTrue(FetchSquare());
        assertTrue(new File(game.getCacheDir(), "square/video/com.x.one.mp4").isFile());
        assertEquals("com.x.one", SdkTestSupport.sm.nextSquareVideo.adData.getPackageName());
        assertEquals(1, SquareIndex());

        assertTrue(FetchSquare());
        assertEquals("com.x.two", SdkTestSupport.sm.nextSquareVideo.adData.getPackageName());
        assertEquals(2, SquareIndex());

        // With two entries, index 2 is past the end, so the next fetch takes the first entry again
        // and stores index 1, not 3.
        assertTrue(FetchSquare());
        assertEquals("wraps at the end", "com.x.one", SdkTestSupport.sm.nextSquareVideo.adData.getPackageName());
        assertEquals(1, SquareIndex());

        // A null callback fails at once with NullPointerException rather than being ignored.
        assertThrows(NullPointerException.class, () -> Unity3dHelper.FetchSquare(null));
    }

    @Test
    public void aFailedDownloadFallsBackToAVideoCachedEarlier() throws Exception {
        LoadInitialData("com.x.one", "com.x.two");
        // Deleting the file makes the server answer 404 for the first entry's video.
        new File(promoDir, "media/com.x.one.mp4").delete();

        // Fetch 1 tries com.x.one, fails, and has no earlier file to fall back on. Fetch 2
        // downloads com.x.two. Fetch 3 is back on com.x.one, fails again, and keeps the cached
        // com.x.two.
        assertFalse("nothing cached yet", FetchSquare());
        assertTrue(FetchSquare());
        assertTrue("the cached video of the other entry", FetchSquare());
        assertEquals("com.x.two", SdkTestSupport.sm.nextSquareVideo.adData.getPackageName());
        assertEquals("com.x.two.mp4", SdkTestSupport.sm.nextSquareVideo.file.getName());
    }

    @Test
    public void showSquarePlaysOverTheGameSendsTheImpressionAndOpensTheStore() throws Exception {
        LoadInitialData("com.x.one");
        List<String> impressions = new ArrayList<>();
        Unity3dHelper.ShowSquare(500, 400, 200, 200, false, impressions::add);
        // Showing before any video is fetched adds no window.
        assertNull("no video loaded yet", ShownSquare());
        assertTrue(FetchSquare());

        SquareView square = ShowSquare(impressions);

        // The surface comes first and an image with a loaded drawable second.
        assertEquals(2, square.getChildCount());
        assertEquals(square.GetVideoSurfaceView(), square.getChildAt(0));
        assertNotNull(((ImageView) square.getChildAt(1)).getDrawable());
        // The window's x is the second ShowSquare argument, 400.
        assertEquals(400, ((WindowManager.LayoutParams) square.getLayoutParams()).x);
        MediaPlayer player = SquarePlayer();
        // After surfaceCreated the player is started, looping and muted.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertTrue(player.isLooping());
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
        JsonObject impression = JsonParser.parseString(impressions.get(0)).getAsJsonObject();
        assertEquals("2", impression.get("EventType").getAsString());
        assertEquals("Square", impression.get("Campaign").getAsString());
        assertEquals("com.veldanix.origame", impression.get("SourceValue").getAsString());
        assertEquals("com.x.one", impression.get("DestinationValue").getAsString());
        assertEquals("Ad-com.x.one", impression.get("AfAd").getAsString());

        // A tap on the video opens the store page for the entry's bundle.
        square.GetVideoSurfaceView().performClick();
        Intent store = shadowOf(game).getNextStartedActivity();
        assertEquals("market://details?id=com.x.one", store.getDataString());
    }

    @Test
    public void theSquareMovesIntoPlace300msAfterPlaybackWithoutBlockingTheLooper() throws Exception {
        LoadInitialData("com.x.one");
        assertTrue(FetchSquare());
        List<String> impressions = new ArrayList<>();
        Unity3dHelper.ShowSquare(500, 400, 200, 200, false, impressions::add);
        SquareView square = ShownSquare();
        SdkTestSupport.CreateSurface(square.GetVideoSurfaceView());
        MediaPlayer player = SquarePlayer();

        WaitFor(() -> shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED);
        // While the player runs, the square stays parked off screen at -99999 and no impression is
        // sent until 300 ms of looper time pass.
        assertEquals("not yet in place", -99999f, square.getX(), 0f);
        assertTrue(impressions.isEmpty());
        shadowOf(game.getMainLooper()).idleFor(Duration.ofMillis(300));

        assertEquals(0f, square.getX(), 0f);
        assertEquals(1, impressions.size());
    }

    @Test
    public void removeSquareReleasesThePlayerAndTheWindow() throws Exception {
        LoadInitialData("com.x.one");
        assertTrue(FetchSquare());
        List<String> impressions = new ArrayList<>();
        ShowSquare(impressions);
        MediaPlayer player = SquarePlayer();

        Unity3dHelper.RemoveSquare();
        // Idling runs the removal posted to the main thread before the checks.
        shadowOf(game.getMainLooper()).idle();

        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertNull(ShownSquare());
        // The same cached video can be shown again after removal, which adds a second impression.
        ShowSquare(impressions);
        assertEquals(2, impressions.size());

        // A square made for an activity already closed was never added as a window.
        Activity gone = Robolectric.buildActivity(Activity.class).setup().destroy().get();
        SquareManager late = new SquareManager(gone);
        late.SetSquareVideo(SdkTestSupport.sm.nextSquareVideo.file);
        // The test passes only if showing and hiding on a destroyed activity throw nothing.
        late.ShowSquare(0, 0, 100, 100, json -> { });
        late.HideSquare();
    }

    @Test
    public void squareControlsMovePauseAndReleaseTheShownSquare() throws Exception {
        LoadInitialData("com.x.one");
        assertTrue(FetchSquare());
        SquareView square = ShowSquare(new ArrayList<>());
        MediaPlayer player = SquarePlayer();

        // Margins are stored as given, and the width becomes the display width over 3.5,
        // truncated; a 1080-pixel display gives 308.
        SdkTestSupport.sm.SetSquareTransform(0.1f, 0.2f, 0, 0, true);
        WindowManager.LayoutParams params = square.getViewRootImpl().mWindowAttributes;
        assertEquals(0.1f, params.horizontalMargin, 0f);
        assertEquals(0.2f, params.verticalMargin, 0f);
        assertEquals((int) (game.getResources().getDisplayMetrics().widthPixels / 3.5f), params.width);

        // Only y and rotation are checked here; x is the value that the 300 ms placement manages.
        square.SetSquarePosition(10f, 20f, 30f);
        assertEquals(20f, square.getY(), 0f);
        assertEquals(30f, square.getRotation(), 0f);

        File shown = SdkTestSupport.sm.nextSquareVideo.file;
        // A file that does not exist leaves the current video in place.
        SdkTestSupport.sm.SetSquareVideo(new File(promoDir, "missing.mp4"));
        assertEquals("a missing file keeps the video", shown, SdkTestSupport.sm.nextSquareVideo.file);

        SdkTestSupport.sm.PauseVideoDisplayer();
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
        // Releasing ends the player but does not clear the showing flag.
        SdkTestSupport.sm.ReleaseVideoDisplayer();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertTrue("still showing", SdkTestSupport.sm.getIsShowingSquare());
    }
}
