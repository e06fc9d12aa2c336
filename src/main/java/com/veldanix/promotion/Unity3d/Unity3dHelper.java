/*
 * Exposes static entry points that Unity calls to load promotion data, handle the GDPR consent
 * gate, show or hide the interstitial video and square ads, and build waterfall URLs. Interstitial
 * and square work is passed to the two static managers created when the class first loads; consent
 * work goes to the GdprHelper singleton, whose activity is reset to the current Unity activity
 * before each call. Most entry points catch any exception, report it through RaiseError to the
 * optional errorCallback and Logcat, then rethrow it, so the caller still sees the failure.
 */
package com.veldanix.promotion.Unity3d;

import android.util.DisplayMetrics;
import android.util.Log;

import com.veldanix.promotion.CallbackHandler;
import com.veldanix.promotion.CustomInterstitial;
import com.veldanix.promotion.DownloadCallback;
import com.veldanix.promotion.GDPROptInStatus;
import com.veldanix.promotion.GdprHelper;
import com.veldanix.promotion.PromotionManager;
import com.veldanix.promotion.Result;
import com.veldanix.promotion.SquareManager;
import com.veldanix.promotion.URLs;
import com.veldanix.promotion.Utils;
import com.veldanix.promotion.Waterfall;
import com.unity3d.player.UnityPlayer;

public class Unity3dHelper {
    /**
     * Both managers are constructed once, at class initialization, with whatever activity Unity
     * has current at that moment.
     */
    private static PromotionManager pm = new PromotionManager(UnityPlayer.currentActivity);
    private static SquareManager sm = new SquareManager(UnityPlayer.currentActivity);

    /**
     * Loads consent data synchronously first, then starts both ad fetches; initialCallback fires
     * when the interstitial fetch completes, whether it succeeded, failed or timed out, and the
     * square fetch result is ignored.
     */
    public static void LoadInitialData(final SimpleCallback initialCallback) {
        GetInitialData();
        pm.FetchInterstitialAds(UnityPlayer.currentActivity, new DownloadCallback<Waterfall>() {
            @Override
            public void onComplete(Result<Waterfall> result) {
                initialCallback.OnCallback();
            }
        });
        sm.FetchSquareAds(UnityPlayer.currentActivity, new DownloadCallback<Waterfall>() {
            @Override
            public void onComplete(Result<Waterfall> result) {
            }
        });
    }

    public static void ShowPromotion(final IntResultCallback callback,
                                     final SimpleCallback promoClosedCallback,
                                     final EventResultCallback clickActionCallback) {
        // Three outcomes: first launch with the window available shows the consent window; first
        // launch without it marks the user as outside GDPR and reports refused; any other consent
        // state tries to show the video.
        try {
            if (Unity3dHelper.IsVeldanixGdprOptin() == GDPROptInStatus.GDPR_FIRST_LAUNCH.GetValue()) {
                if (Unity3dHelper.isPolicyWindowEnabled()) {
                    Log.d("GDPR displayed", "GDPR displayed");

                    Unity3dHelper.OpenVeldanixGdprWindow(new BoolResultCallback() {
                        @Override
                        public void OnResult(boolean result) {
                            if (result) {
                                callback.OnResult(PromotionResultEnum.__PROMOTION_GDPR_ACCEPTED.GetValue());
                            } else {
                                callback.OnResult(PromotionResultEnum.__PROMOTION_GDPR_REFUSED.GetValue());
                            }
                            // The close callback runs after either consent answer, so Unity
                            // resumes even though no video was shown.
                            promoClosedCallback.OnCallback();
                        }
                    });
                    // Returning here skips the trailing log line; the callback result arrives
                    // later from the consent window.
                    return;
                } else {
                    Log.d("GDPR not displayed", "GDPR not displayed");
                    Unity3dHelper.SetNotGDPRCountry();
                    // On this path promoClosedCallback is never called and no video is attempted.
                    callback.OnResult(PromotionResultEnum.__PROMOTION_GDPR_REFUSED.GetValue());
                }
            } else {
                Log.d("ShowPromotion", "Trying to show promotion");
                // The close callback is stored on the shared CallbackHandler singleton, replacing
                // any earlier one, before the display is requested.
                CallbackHandler.getInstance().onPromoClosed = promoClosedCallback;
                pm.DownloadIfNecessaryAndDisplayVideo(UnityPlayer.currentActivity, clickActionCallback, new DownloadCallback<CustomInterstitial>() {
                    @Override
                    public void onComplete(Result<CustomInterstitial> result) {
                        // Success reports nothing through callback; only Error and TimeOut report
                        // __PROMOTION_NOT_DISPLAYED.
                        if (result instanceof Result.Success) {
                            Log.d("CrossPromotion", "Video displayed successfully");
                        }
                        if (result instanceof Result.Error) {
                            Log.d("CrossPromotion", "Video not displayed : error");
                            callback.OnResult(PromotionResultEnum.__PROMOTION_NOT_DISPLAYED.GetValue());
                        }
                        if (result instanceof Result.TimeOut) {
                            Log.d("CrossPromotion", "Video not displayed : timeout");
                            callback.OnResult(PromotionResultEnum.__PROMOTION_NOT_DISPLAYED.GetValue());
                        }
                    }
                });
            }
            Log.d("ShowPromotion", "ShowPromotion Method");
        } catch (Exception e) {
            // Rethrowing after RaiseError means both the error handler and the caller see the same
            // exception.
            RaiseError("Native SDK Unhandled Exception !\n" + e.getMessage() + "\nStacktrace : \n" + Log.getStackTraceString(e));
            throw e;
        }
    }

    private static void SetNotGDPRCountry() {
        try {
            GdprHelper.getInstance().setActivity(UnityPlayer.currentActivity);
            GdprHelper.getInstance().setNotGDPRCountry();
        } catch (Exception e) {
            RaiseError("Native SDK Unhandled Exception !\n" + e.getMessage() + "\nStacktrace : \n" + Log.getStackTraceString(e));
            throw e;
        }
    }

    /**
     * Returns the enum's int value, which ShowPromotion compares against
     * GDPR_FIRST_LAUNCH.GetValue().
     */
    public static int IsVeldanixGdprOptin() {
        try {
            GdprHelper.getInstance().setActivity(UnityPlayer.currentActivity);
            return GdprHelper.getInstance().isVeldanixGdprOptin().GetValue();
        } catch (Exception e) {
            RaiseError("Native SDK Unhandled Exception !\n" + e.getMessage() + "\nStacktrace : \n" + Log.getStackTraceString(e));
            throw e;
        }
    }

    public static boolean isPolicyWindowEnabled() {
        try {
            GdprHelper.getInstance().setActivity(UnityPlayer.currentActivity);
            return GdprHelper.getInstance().isFirstPopUpAvailable();
        } catch (Exception e) {
            RaiseError("Native SDK Unhandled Exception !\n" + e.getMessage() + "\nStacktrace : \n" + Log.getStackTraceString(e));
            throw e;
        }
    }

    public static void GetInitialData() {
        try {
            GdprHelper.getInstance().setActivity(UnityPlayer.currentActivity);
            GdprHelper.getInstance().getInitialData();
        } catch (Exception e) {
            RaiseError("Native SDK Unhandled Exception !\n" + e.getMessage() + "\nStacktrace : \n" + Log.getStackTraceString(e));
            throw e;
        }
    }

    public static int ReturnGDPRAge() {
        try {
            GdprHelper.getInstance().setActivity(UnityPlayer.currentActivity);
            return GdprHelper.getInstance().returnGDPRAge();
        } catch (Exception e) {
            RaiseError("Native SDK Unhandled Exception !\n" + e.getMessage() + "\nStacktrace : \n" + Log.getStackTraceString(e));
            throw e;
        }
    }

    /**
     * If the policy window is not enabled the callback is never invoked, so callers relying on it
     * get no answer.
     */
    public static void OpenVeldanixGdprWindow(BoolResultCallback callback) {
        try {
            if (callback == null) {
                // Thrown inside the try, so a null callback is also reported through RaiseError
                // before propagating.
                throw new NullPointerException("You are trying to pass null callback.");
            }
            if (isPolicyWindowEnabled()) {
                GdprHelper.getInstance().setActivity(UnityPlayer.currentActivity);
                GdprHelper.getInstance().openUnityVeldanixGdprWindow(callback);
            }
        } catch (Exception e) {
            RaiseError("Native SDK Unhandled Exception !\n" + e.getMessage() + "\nStacktrace : \n" + Log.getStackTraceString(e));
            throw e;
        }
    }

    public static void FetchSquare(final SimpleCallback onLoadCallback) {
        // Unlike most entry points this check is outside any try, so the exception bypasses
        // RaiseError.
        if (onLoadCallback == null) {
            throw new NullPointerException("You are trying to pass null onLoadCallback.");
        }

        sm.RequestSquare(onLoadCallback);
    }

    /**
     * x and y are treated as the square's center and become its top-left corner by subtracting
     * half the unscaled size, while width and height alone are scaled per axis. Example:
     * densityDpi 480 and xdpi 400 give Xmultiplier 1.2, so width 100 at x 300 yields left edge 250
     * and drawn width 120.
     */
    public static void ShowSquare(float x, float y, float width, float height, boolean normalized, final EventResultCallback clickActionCallback) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Ratio of logical density to physical dpi on each axis
        float Xmultiplier = (float) displayMetrics.densityDpi / (float) displayMetrics.xdpi;
        float Ymultiplier = (float) displayMetrics.densityDpi / (float) displayMetrics.ydpi;

        sm.ShowSquare(x - width / 2, y - height / 2, width * Xmultiplier, height * Ymultiplier, clickActionCallback);
    }

    public static void RemoveSquare() {
        sm.HideSquare();
    }

    /**
     * Builds the URL as the WATERFALL_LINK_INTERSTITIAL prefix followed directly by the app's
     * package name, with no separator added.
     */
    public static String GetCrossPromoInterstitialURL() {
        try {
            String bundleId = Utils.getPackageName(UnityPlayer.currentActivity);
            return URLs.WATERFALL_LINK_INTERSTITIAL + bundleId;
        } catch (Exception e) {
            RaiseError("Native SDK Unhandled Exception !\n" + e.getMessage() + "\nStacktrace : \n" + Log.getStackTraceString(e));
            throw e;
        }
    }

    /**
     * Same construction as the interstitial URL, using the square prefix.
     */
    public static String GetCrossPromoSquareURL() {
        try {
            String bundleId = Utils.getPackageName(UnityPlayer.currentActivity);
            return URLs.WATERFALL_LINK_SQUARE + bundleId;
        } catch (Exception e) {
            RaiseError("Native SDK Unhandled Exception !\n" + e.getMessage() + "\nStacktrace : \n" + Log.getStackTraceString(e));
            throw e;
        }
    }

    /**
     * Null by default, in which case errors are only written to Logcat.
     */
    public static OnErrorCallback errorCallback = null;

    public interface OnErrorCallback {
        void OnError(String error);
    }

    private static void RaiseError(String error) {
        Log.e("VeldanixNativeSDK", "Raising Error : " + error);
        // Reading the field once into a local means the null check and the call use the same
        // handler even if the field is reassigned in between.
        OnErrorCallback callback = errorCallback;
        if (callback != null)
            callback.OnError(error);
    }
}
