/*
 * Tests the interstitial path against a temporary folder passed through ServeFolder, which
 * WriteFeed fills with a waterfall JSON and its media. LoadInitialData fetches, parses and caches
 * both waterfalls, and ShowPromotion downloads the current entry's video and three images and
 * launches PromotionActivity. The cases cover a missing or cut-short feed falling back to the
 * cache, the stored index advancing and wrapping, missing files reported as not displayed, and
 * late results of a failed load being ignored. They also cover empty waterfalls and
 * PromotionActivity's playback, store link and player release. SDK state is read through
 * SdkTestSupport.pm and sm, and the choice and the index through SharedPreferences.
 */
package com.veldanix.promotion;

import static com.veldanix.promotion.SdkTestSupport.ServeFolder;
import static com.veldanix.promotion.SdkTestSupport.WaitFor;
import static com.veldanix.promotion.SdkTestSupport.WriteFeed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.veldanix.promotion.Unity3d.PromotionResultEnum;
import com.veldanix.promotion.Unity3d.Unity3dHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedMessageQueue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Activity game;
    private File promoDir;

    @Before
    public void setUp() throws Exception {
        game = SdkTestSupport.StartGame();
        promoDir = ServeFolder(folder.newFolder());
    }

    /**
     * Returns once the load callback has run, so the asserts that follow can read the parsed
     * waterfall.
     */
    private void LoadInitialData() throws InterruptedException {
        boolean[] loaded = {false};
        Unity3dHelper.LoadInitialData(() -> loaded[0] = true);
        WaitFor(() -> loaded[0]);
    }

    private Intent ShowPromotionAfterAChoice(List<String> _events) throws InterruptedException {
        // A stored opt-in skips the GDPR window, so the call goes straight to the video; commit
        // writes at once, before ShowPromotion reads the value.
        game.getSharedPreferences(game.getPackageName() + ".promotion", Context.MODE_PRIVATE)
                .edit().putBoolean("PlayerGDPROptIn", true).commit();
        int before = _events.size();
        Unity3dHelper.ShowPromotion(r -> { }, () -> _events.add("closed"), _events::add);
        // The launch also sends a click event as JSON into _events; once the list grows, the
        // started intent is read.
        WaitFor(() -> _events.size() > before);
        return shadowOf(game).getNextStartedActivity();
    }

    @Test
    public void loadInitialDataFetchesParsesAndCachesBothWaterfalls() throws Exception {
        WriteFeed(promoDir, "interstitial", "com.x.one", "com.x.two");
        WriteFeed(promoDir, "square", "com.x.square");

        LoadInitialData();

        // Each URL is its URLs prefix followed by the game's package name.
        assertEquals(URLs.WATERFALL_LINK_INTERSTITIAL + "com.veldanix.origame", Unity3dHelper.GetCrossPromoInterstitialURL());
        assertEquals(URLs.WATERFALL_LINK_SQUARE + "com.veldanix.origame", Unity3dHelper.GetCrossPromoSquareURL());
        assertEquals("com.x.two", SdkTestSupport.pm.interWaterfall.getApps().get(1).getPackageName());
        // The cached waterfall file holds exactly the served JSON.
        assertEquals(Files.readString(new File(promoDir, "interstitial.json").toPath()),
                Files.readString(new File(game.getCacheDir(), "interstitial/waterfall/interstitialWaterfall.json").toPath()));
        // The square waterfall is parsed in the background, so the test waits for it rather than
        // reading it at once.
        WaitFor(() -> SdkTestSupport.sm.squareWaterfall != null);
        assertEquals("com.x.square", SdkTestSupport.sm.squareWaterfall.getApps().get(0).getPackageName());
        assertTrue(new File(game.getCacheDir(), "square/waterfall/squareWaterfall.json").isFile());
    }

    @Test
    public void offlineTheCachedWaterfallIsUsed() throws Exception {
        WriteFeed(promoDir, "interstitial", "com.x.one");
        LoadInitialData();
        // With the feed gone, the next start's load cannot fetch it, and the entry comes from the
        // cached file.
        new File(promoDir, "interstitial.json").delete();

        game = SdkTestSupport.StartGame();
        LoadInitialData();

        assertEquals("com.x.one", SdkTestSupport.pm.interWaterfall.getApps().get(0).getPackageName());

        File cached = new File(game.getCacheDir(), "interstitial/waterfall/interstitialWaterfall.json");
        String good = Files.readString(cached.toPath());
        // This feed is truncated and cannot parse; the earlier entries stay in use and the cache
        // file is left as it was, as the next two asserts check.
        Files.writeString(new File(promoDir, "interstitial.json").toPath(), "{\"WaterfallData\":[");
        game = SdkTestSupport.StartGame();
        LoadInitialData();

        assertEquals("a cut-short feed", "com.x.one", SdkTestSupport.pm.interWaterfall.getApps().get(0).getPackageName());
        assertEquals(good, Files.readString(cached.toPath()));
    }

    @Test
    public void showPromotionOpensTheCurrentEntryAndMovesOn() throws Exception {
        WriteFeed(promoDir, "interstitial", "com.x.one", "com.x.two");
        LoadInitialData();
        List<String> events = new ArrayList<>();

        Intent intent = ShowPromotionAfterAChoice(events);

        assertEquals(PromotionActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("com.x.one", intent.getStringExtra("bundleId"));
        // Videos are cached as interstitial/video/<bundleId>.mp4 under the cache dir, and every
        // path extra names an existing file.
        assertEquals(new File(game.getCacheDir(), "interstitial/video/com.x.one.mp4").getPath(), intent.getStringExtra("videoFilePath"));
        for (String extra : new String[]{"videoFilePath", "headerFilePath", "logoFilePath", "playFilePath"}) {
            assertTrue(extra, new File(intent.getStringExtra(extra)).isFile());
        }
        // The launch uses the fade_in enter animation.
        assertEquals(R.anim.fade_in, shadowOf(game).getPendingTransitionEnterAnimationResourceId());
        JsonObject event = JsonParser.parseString(events.get(0)).getAsJsonObject();
        // The click event carries EventType "0", Campaign "Inter", AfAd built as "Ad-" plus the
        // bundle, and the bundle as DestinationStoreId.
        assertEquals("0", event.get("EventType").getAsString());
        assertEquals("Inter", event.get("Campaign").getAsString());
        assertEquals("Ad-com.x.one", event.get("AfAd").getAsString());
        assertEquals("com.x.one", event.get("DestinationStoreId").getAsString());
        // Showing entry 0 stores index 1 in WaterfallPreferences, so the next call shows com.x.two
        // and the one after wraps back to com.x.one.
        assertEquals(1, game.getSharedPreferences("WaterfallPreferences", Context.MODE_PRIVATE).getInt("WaterfallInterIndex", 0));

        assertEquals("com.x.two", ShowPromotionAfterAChoice(events).getStringExtra("bundleId"));
        assertEquals("wraps at the end", "com.x.one", ShowPromotionAfterAChoice(events).getStringExtra("bundleId"));
    }

    @Test
    public void aVideoThatCannotBeHadIsReportedAsNotDisplayed() throws Exception {
        WriteFeed(promoDir, "interstitial", "com.x.one");
        // Only this entry's video is removed from the served folder. The .mp4 planted below
        // belongs to no entry, so a cached video exists but not the one needed.
        new File(promoDir, "media/com.x.one.mp4").delete();
        LoadInitialData();
        File earlier = new File(game.getCacheDir(), "interstitial/video/com.x.gone.mp4");
        earlier.getParentFile().mkdirs();
        Files.write(earlier.toPath(), new byte[]{1});
        game.getSharedPreferences(game.getPackageName() + ".promotion", Context.MODE_PRIVATE)
                .edit().putBoolean("PlayerGDPROptIn", true).commit();
        List<Integer> results = new ArrayList<>();

        Unity3dHelper.ShowPromotion(results::add, () -> { }, json -> { });
        WaitFor(() -> !results.isEmpty());

        assertEquals("the cached video is of no entry", PromotionResultEnum.__PROMOTION_NOT_DISPLAYED.GetValue(), (int) results.get(0));
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    /** Waits, the looper still, until the four downloads of a load have handed in their results. */
    private static void AwaitTheFourResults() throws InterruptedException {
        // Polls up to 1000 times at 10 ms, about ten seconds, without running the looper. It stops
        // once four messages are queued on the main thread: the video and the header, logo and
        // play images.
        for (int i = 0; i < 1000 && ((ShadowPausedMessageQueue) shadowOf(Looper.getMainLooper().getQueue())).internalGetSize() < 4; i++) Thread.sleep(10);
    }

    @Test
    public void aFailedLoadReportsOnceAndANewLoadIgnoresItsLateResults() throws Exception {
        WriteFeed(promoDir, "interstitial", "com.x.one", "com.x.two", "com.x.three");
        // Entries one and two each lose their logo and play images, while entry three keeps all
        // its files.
        for (String missing : new String[]{"one-logo", "one-play", "two-logo", "two-play"}) {
            new File(promoDir, "media/com.x." + missing + ".png").delete();
        }
        LoadInitialData();
        game.getSharedPreferences(game.getPackageName() + ".promotion", Context.MODE_PRIVATE)
                .edit().putBoolean("PlayerGDPROptIn", true).commit();
        List<Integer> results = new ArrayList<>();
        List<String> events = new ArrayList<>();

        Unity3dHelper.ShowPromotion(results::add, () -> { }, events::add);
        AwaitTheFourResults();
        WaitFor(() -> !results.isEmpty());
        // Two failed downloads in one load still report NOT_DISPLAYED (3) only once.
        assertEquals("two images missing, one failure", List.of(PromotionResultEnum.__PROMOTION_NOT_DISPLAYED.GetValue()), results);
        // The failed entry still moves the index on, to 1.
        assertEquals(1, game.getSharedPreferences("WaterfallPreferences", Context.MODE_PRIVATE).getInt("WaterfallInterIndex", 0));

        Unity3dHelper.ShowPromotion(results::add, () -> { }, events::add);
        // The second load, for com.x.two, has its four results queued. The looper runs them one at
        // a time only until isInterstitialLoading clears after the first failure. The rest stay
        // queued when the third call starts loading com.x.three.
        AwaitTheFourResults();
        while (SdkTestSupport.pm.isInterstitialLoading) shadowOf(Looper.getMainLooper()).runOneTask();
        // The game asks again once the load has failed, while the rest of its results wait their turn.
        Unity3dHelper.ShowPromotion(results::add, () -> { }, events::add);
        WaitFor(() -> !events.isEmpty());

        // The first and second loads each reported once, and the leftover results of the second
        // add nothing.
        assertEquals(2, results.size());
        // Three loads move the index three steps.
        assertEquals(3, game.getSharedPreferences("WaterfallPreferences", Context.MODE_PRIVATE).getInt("WaterfallInterIndex", 0));
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals("com.x.three", intent.getStringExtra("bundleId"));
        assertTrue(intent.getStringExtra("videoFilePath").endsWith("com.x.three.mp4"));
        // Only the third load's results start an activity.
        assertNull("launched once", shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void withoutAWaterfallOrWithAnEmptyOneTheLoadCallbackGetsAnError() throws Exception {
        List<Result<CustomInterstitial>> results = new ArrayList<>();
        // Before any load there is no waterfall, so the load callback gets a Result.Error.
        SdkTestSupport.pm.DownloadIfNecessaryAndDisplayVideo(game, json -> { }, results::add);
        WaitFor(() -> results.size() == 1);

        // A feed with no bundles parses to an empty list, which also ends in an error.
        WriteFeed(promoDir, "interstitial");
        LoadInitialData();
        SdkTestSupport.pm.DownloadIfNecessaryAndDisplayVideo(game, json -> { }, results::add);
        WaitFor(() -> results.size() == 2);

        assertTrue(results.get(0) instanceof Result.Error);
        assertTrue(results.get(1) instanceof Result.Error);
        assertEquals(0, SdkTestSupport.pm.interWaterfall.getApps().size());
    }

    @Test
    public void promotionActivityShowsPlaysOpensTheStoreAndCloses() throws Exception {
        WriteFeed(promoDir, "interstitial", "com.x.one");
        LoadInitialData();
        List<String> events = new ArrayList<>();
        Intent intent = ShowPromotionAfterAChoice(events);

        PromotionActivity promotion = Robolectric.buildActivity(PromotionActivity.class, intent).setup().get();
        for (int id : new int[]{R.id.ivHeader, R.id.ivLogo, R.id.ivPlay}) {
            // The header, logo and play images are decoded into their views when the activity is
            // created.
            assertNotNull(((ImageView) promotion.findViewById(id)).getDrawable());
        }
        // The player is taken before playback so its state can be checked after release.
        MediaPlayer player = SdkTestSupport.Player(promotion.vd);

        SdkTestSupport.CreateSurface(promotion.findViewById(R.id.surfaceView));
        // Once the surface exists, the player prepares and starts.
        WaitFor(() -> promotion.vd.isPrepared());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());

        promotion.findViewById(R.id.surfaceView).performClick();
        Intent store = shadowOf(promotion).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.x.one", store.getDataString());

        // checkActivities(true) makes startActivity throw ActivityNotFoundException for unresolved
        // intents. Only the web URL gets a resolver, so the market intent fails and openStore
        // falls back to the web page.
        shadowOf(promotion.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.x.one"));
        shadowOf(promotion.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        promotion.findViewById(R.id.surfaceView).performClick();
        assertEquals("without a store app, the web page", web.getDataString(), shadowOf(promotion).getNextStartedActivity().getDataString());

        promotion.findViewById(R.id.closeBtn).performClick();
        assertEquals("closed", events.get(events.size() - 1));
        // Close reports closed, releases the player to END and finishes the activity.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertTrue(promotion.isFinishing());
    }

    @Test
    public void leavingThePromotionByBackReleasesThePlayer() throws Exception {
        WriteFeed(promoDir, "interstitial", "com.x.one");
        LoadInitialData();
        ActivityController<PromotionActivity> controller = Robolectric.buildActivity(PromotionActivity.class, ShowPromotionAfterAChoice(new ArrayList<>())).setup();
        PromotionActivity promotion = controller.get();
        MediaPlayer player = SdkTestSupport.Player(promotion.vd);
        SdkTestSupport.CreateSurface(promotion.findViewById(R.id.surfaceView));
        WaitFor(() -> promotion.vd.isPrepared());

        // Back, then pause, stop and destroy, also leaves the player released, in END.
        promotion.onBackPressed();
        controller.pause().stop().destroy();

        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }
}
