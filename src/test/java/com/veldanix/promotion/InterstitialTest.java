package com.veldanix.promotion;

import static com.veldanix.promotion.SdkTestSupport.ServeFolder;
import static com.veldanix.promotion.SdkTestSupport.WaitFor;
import static com.veldanix.promotion.SdkTestSupport.WriteFeed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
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

    private void LoadInitialData() throws InterruptedException {
        boolean[] loaded = {false};
        Unity3dHelper.LoadInitialData(() -> loaded[0] = true);
        WaitFor(() -> loaded[0]);
    }

    private Intent ShowPromotionAfterAChoice(List<String> _events) throws InterruptedException {
        game.getSharedPreferences(game.getPackageName() + ".promotion", Context.MODE_PRIVATE)
                .edit().putBoolean("PlayerGDPROptIn", true).commit();
        int before = _events.size();
        Unity3dHelper.ShowPromotion(r -> { }, () -> _events.add("closed"), _events::add);
        WaitFor(() -> _events.size() > before);
        return shadowOf(game).getNextStartedActivity();
    }

    @Test
    public void loadInitialDataFetchesParsesAndCachesBothWaterfalls() throws Exception {
        WriteFeed(promoDir, "interstitial", "com.x.one", "com.x.two");
        WriteFeed(promoDir, "square", "com.x.square");

        LoadInitialData();

        assertEquals(URLs.WATERFALL_LINK_INTERSTITIAL + "com.veldanix.origame", Unity3dHelper.GetCrossPromoInterstitialURL());
        assertEquals(URLs.WATERFALL_LINK_SQUARE + "com.veldanix.origame", Unity3dHelper.GetCrossPromoSquareURL());
        assertEquals("com.x.two", SdkTestSupport.pm.interWaterfall.getApps().get(1).getPackageName());
        assertEquals(Files.readString(new File(promoDir, "interstitial.json").toPath()),
                Files.readString(new File(game.getCacheDir(), "interstitial/waterfall/interstitialWaterfall.json").toPath()));
        WaitFor(() -> SdkTestSupport.sm.squareWaterfall != null);
        assertEquals("com.x.square", SdkTestSupport.sm.squareWaterfall.getApps().get(0).getPackageName());
        assertTrue(new File(game.getCacheDir(), "square/waterfall/squareWaterfall.json").isFile());
    }

    @Test
    public void offlineTheCachedWaterfallIsUsed() throws Exception {
        WriteFeed(promoDir, "interstitial", "com.x.one");
        LoadInitialData();
        new File(promoDir, "interstitial.json").delete();

        game = SdkTestSupport.StartGame();
        LoadInitialData();

        assertEquals("com.x.one", SdkTestSupport.pm.interWaterfall.getApps().get(0).getPackageName());
    }

    @Test
    public void showPromotionOpensTheCurrentEntryAndMovesOn() throws Exception {
        WriteFeed(promoDir, "interstitial", "com.x.one", "com.x.two");
        LoadInitialData();
        List<String> events = new ArrayList<>();

        Intent intent = ShowPromotionAfterAChoice(events);

        assertEquals(PromotionActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("com.x.one", intent.getStringExtra("bundleId"));
        assertEquals(new File(game.getCacheDir(), "interstitial/video/com.x.one.mp4").getPath(), intent.getStringExtra("videoFilePath"));
        for (String extra : new String[]{"videoFilePath", "headerFilePath", "logoFilePath", "playFilePath"}) {
            assertTrue(extra, new File(intent.getStringExtra(extra)).isFile());
        }
        assertEquals(R.anim.fade_in, shadowOf(game).getPendingTransitionEnterAnimationResourceId());
        JsonObject event = JsonParser.parseString(events.get(0)).getAsJsonObject();
        assertEquals("0", event.get("EventType").getAsString());
        assertEquals("Inter", event.get("Campaign").getAsString());
        assertEquals("Ad-com.x.one", event.get("AfAd").getAsString());
        assertEquals("com.x.one", event.get("DestinationStoreId").getAsString());
        assertEquals(1, game.getSharedPreferences("WaterfallPreferences", Context.MODE_PRIVATE).getInt("WaterfallInterIndex", 0));

        assertEquals("com.x.two", ShowPromotionAfterAChoice(events).getStringExtra("bundleId"));
        assertEquals("wraps at the end", "com.x.one", ShowPromotionAfterAChoice(events).getStringExtra("bundleId"));
    }

    @Test
    public void withoutAWaterfallOrWithAnEmptyOneTheLoadCallbackGetsAnError() throws Exception {
        List<Result<CustomInterstitial>> results = new ArrayList<>();
        SdkTestSupport.pm.DownloadIfNecessaryAndDisplayVideo(game, json -> { }, results::add);
        WaitFor(() -> results.size() == 1);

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
            assertNotNull(((ImageView) promotion.findViewById(id)).getDrawable());
        }
        MediaPlayer player = SdkTestSupport.Player(promotion.vd);

        SdkTestSupport.CreateSurface(promotion.findViewById(R.id.surfaceView));
        WaitFor(() -> promotion.vd.isPrepared());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());

        promotion.findViewById(R.id.surfaceView).performClick();
        Intent store = shadowOf(promotion).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.x.one", store.getDataString());

        shadowOf(promotion.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.x.one"));
        shadowOf(promotion.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        promotion.findViewById(R.id.surfaceView).performClick();
        assertEquals("without a store app, the web page", web.getDataString(), shadowOf(promotion).getNextStartedActivity().getDataString());

        promotion.findViewById(R.id.closeBtn).performClick();
        assertEquals("closed", events.get(events.size() - 1));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertTrue(promotion.isFinishing());
    }
}
