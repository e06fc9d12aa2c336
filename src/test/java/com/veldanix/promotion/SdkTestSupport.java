package com.veldanix.promotion;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.unity3d.player.UnityPlayer;
import com.veldanix.promotion.Unity3d.Unity3dHelper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import promoserver.PromoServer;

/**
 * The game's side in tests: a fresh launch of the game's activity with the SDK's singletons as a
 * new process has them, the ad server stand-in on a folder the test writes, and the device's part
 * that Robolectric leaves out (media info, surfaceCreated).
 */
public final class SdkTestSupport {
    static final String MEDIA = "https://api.promo-games.example/media/";

    public static PromotionManager pm;
    public static SquareManager sm;

    public static Activity StartGame() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        Unity3dHelper.errorCallback = null;
        SetStatic(GdprHelper.class, "instance", null);
        SetStatic(CallbackHandler.class, "instance", null);
        pm = new PromotionManager(activity);
        sm = new SquareManager(activity);
        SetStatic(Unity3dHelper.class, "pm", pm);
        SetStatic(Unity3dHelper.class, "sm", sm);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        return activity;
    }

    /** Starts the ad server stand-in (once per JVM) on a new folder. */
    public static File ServeFolder(File _dir) throws Exception {
        System.setProperty("promo.dir", _dir.getPath());
        PromoServer.Start();
        return _dir;
    }

    /** Writes <type>.json with one entry per bundle, and each entry's media files. */
    public static void WriteFeed(File _dir, String _type, String... _bundles) throws Exception {
        StringBuilder feed = new StringBuilder("{\"WaterfallData\":[");
        new File(_dir, "media").mkdirs();
        for (int i = 0; i < _bundles.length; i++) {
            String b = _bundles[i];
            feed.append(i > 0 ? "," : "").append("{\"Id\":\"").append(i + 1).append("\",\"Bundle\":\"").append(b)
                    .append("\",\"Video\":\"").append(MEDIA).append(b).append(".mp4\",\"HeaderImage\":\"").append(MEDIA).append(b)
                    .append("-header.png\",\"LogoImage\":\"").append(MEDIA).append(b).append("-logo.png\",\"PlayImage\":\"")
                    .append(MEDIA).append(b).append("-play.png\",\"Repeat\":\"3\",\"AdName\":\"Ad-").append(b).append("\"}");
            for (String media : new String[]{".mp4", "-header.png", "-logo.png", "-play.png"}) {
                Files.copy(new File("stubs/promo-sample/media", media.equals(".mp4") ? "sample.mp4" : "logo_a.png").toPath(),
                        new File(_dir, "media/" + b + media).toPath());
            }
        }
        Files.write(new File(_dir, _type + ".json").toPath(), feed.append("]}").toString().getBytes());
    }

    /** Runs the main looper, its clock moving on, until the condition holds, within ten seconds. */
    public static void WaitFor(BooleanSupplier _condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!_condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue("condition not met in time", _condition.getAsBoolean());
    }

    /** Fires surfaceCreated as the device does once the surface exists. */
    public static void CreateSurface(SurfaceView _surfaceView) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(_surfaceView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
    }

    /** The MediaPlayer that a VideoDisplayer wraps. */
    public static MediaPlayer Player(VideoDisplayer _videoDisplayer) throws Exception {
        Field field = VideoDisplayer.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(_videoDisplayer);
    }

    private static void SetStatic(Class<?> _class, String _name, Object _value) throws Exception {
        Field field = _class.getDeclaredField(_name);
        field.setAccessible(true);
        field.set(null, _value);
    }
}
