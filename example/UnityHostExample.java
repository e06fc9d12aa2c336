/*
 * Plays the game's side of the SDK in order under Robolectric and prints a line per step. The
 * steps are the initial load, a first ShowPromotion that opens the GDPR window, a second that
 * launches the interstitial, the square, the URL and GDPR queries, and a listing of the cache.
 * Every callback appends to results, and Next hands those values out one at a time in arrival
 * order. Order matters: the window's play click stores the choice that lets the second
 * ShowPromotion go on to the video, and FetchSquare runs only once the square waterfall file is
 * cached.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;
import com.veldanix.promotion.GdprActivity;
import com.veldanix.promotion.PromotionActivity;
import com.veldanix.promotion.R;
import com.veldanix.promotion.SdkTestSupport;
import com.veldanix.promotion.SquareView;
import com.veldanix.promotion.Unity3d.Unity3dHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import promoserver.PromoServer;

/**
 * The game's part, as its C# scripts would play it, with Robolectric as the device and the ad
 * server stand-in serving promo.dir. Prints one line a step.
 * Run: mvn -B test -Dtest=UnityHostExample -Dpromo.dir=<folder>
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    private final List<String> results = new ArrayList<>();

    private void Step(String _line) {
        System.out.println("[game] " + _line);
    }

    /**
     * Index of the first unread entry in results; Next advances it so each value is printed once.
     */
    private int seen = 0;

    /** The next value that a callback handed back, once it is there. */
    private String Next() throws InterruptedException {
        // Blocks in SdkTestSupport.WaitFor until a callback has added an entry beyond seen.
        SdkTestSupport.WaitFor(() -> results.size() > seen);
        return results.get(seen++);
    }

    private static String Describe(Intent _intent) {
        // Explicit intents print their short class name and implicit ones their action and data,
        // so the store link prints as the VIEW action followed by its market URL.
        String text = _intent.getComponent() != null ? _intent.getComponent().getShortClassName() : _intent.getAction() + " " + _intent.getDataString();
        Bundle extras = _intent.getExtras();
        // Each extra is appended as key=value, which shows the promotion intent's bundleId and
        // file paths.
        if (extras != null) for (String key : extras.keySet()) text += " " + key + "=" + extras.get(key);
        return text;
    }

    @Test
    public void Run() throws Exception {
        PromoServer.Start();
        // Every media source gets a 1000 ms duration and no preparation delay, so the promotion
        // and square players can prepare.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = game;
        Unity3dHelper.errorCallback = error -> Step("errorCallback: " + error);
        Step("serving " + System.getProperty("promo.dir", "stubs/promo-sample"));

        Unity3dHelper.LoadInitialData(() -> results.add("ran"));
        Step("LoadInitialData callback: " + Next());

        // With no choice stored yet, this call opens the GDPR window instead of a video.
        Unity3dHelper.ShowPromotion(r -> results.add("result " + r), () -> results.add("closed"), results::add);
        Intent gdprIntent = shadowOf(game).getNextStartedActivity();
        Step("ShowPromotion on first launch started " + Describe(gdprIntent));
        GdprActivity gdpr = Robolectric.buildActivity(GdprActivity.class, gdprIntent).setup().get();
        Step("GDPR window title: " + ((TextView) gdpr.findViewById(R.id.title)).getText());
        gdpr.findViewById(R.id.play_button).performClick();
        // The play click yields the result callback first and the closed callback second, so the
        // two Next calls read them in that order.
        Step("play_button: result callback " + Next() + ", closed callback " + Next());

        Unity3dHelper.ShowPromotion(r -> results.add("result " + r), () -> results.add("closed"), results::add);
        Step("ShowPromotion click callback: " + Next());
        Intent promotionIntent = shadowOf(game).getNextStartedActivity();
        Step("started " + Describe(promotionIntent));
        PromotionActivity promotion = Robolectric.buildActivity(PromotionActivity.class, promotionIntent).setup().get();
        // The player is set up once the surface exists; creating the surface and idling the main
        // looper runs that work.
        SdkTestSupport.CreateSurface(promotion.findViewById(R.id.surfaceView));
        shadowOf(Looper.getMainLooper()).idle();
        promotion.findViewById(R.id.surfaceView).performClick();
        Step("video tapped: " + Describe(shadowOf(promotion).getNextStartedActivity()));
        promotion.findViewById(R.id.closeBtn).performClick();
        Step("closeBtn: " + Next() + " callback, finishing " + promotion.isFinishing());

        File squareWaterfall = new File(game.getCacheDir(), "square/waterfall/squareWaterfall.json");
        // The square waterfall is cached in the background after the load; the run waits for the
        // file, then runs 200 ms of main-looper time for posted work.
        SdkTestSupport.WaitFor(squareWaterfall::exists);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Unity3dHelper.FetchSquare(() -> results.add("square loaded"));
        Step("FetchSquare callback: " + Next());
        Unity3dHelper.ShowSquare(500, 400, 200, 200, false, results::add);
        // ShowSquare adds its view to the window manager; giving each SquareView a video surface
        // lets it play and report the impression read next.
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (view instanceof SquareView) SdkTestSupport.CreateSurface(((SquareView) view).GetVideoSurfaceView());
        }
        Step("ShowSquare impression: " + Next());
        Unity3dHelper.RemoveSquare();
        Step("RemoveSquare done");

        Step("GetCrossPromoInterstitialURL: " + Unity3dHelper.GetCrossPromoInterstitialURL());
        Step("GetCrossPromoSquareURL: " + Unity3dHelper.GetCrossPromoSquareURL());
        Step("IsVeldanixGdprOptin: " + Unity3dHelper.IsVeldanixGdprOptin() + ", ReturnGDPRAge: " + Unity3dHelper.ReturnGDPRAge());
        PrintFiles(game.getCacheDir(), game.getCacheDir());
    }

    private void PrintFiles(File _root, File _file) {
        File[] files = _file.listFiles();
        // listFiles returns null for a plain file, which ends the recursion and prints that file
        // relative to the cache root.
        if (files == null) Step("cached: " + _root.toPath().relativize(_file.toPath()) + " (" + _file.length() + " bytes)");
        else for (File child : files) PrintFiles(_root, child);
    }
}
