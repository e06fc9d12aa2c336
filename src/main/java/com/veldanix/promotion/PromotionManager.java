/*
 * Loads one promoted interstitial ad at a time and then opens a full-screen activity to show it.
 * FetchInterstitialAds downloads a waterfall, a list of ad entries, on its own executor and keeps
 * the latest good result in interWaterfall. DownloadIfNecessaryAndDisplayVideo needs that
 * waterfall first: it picks the entry at an index saved in shared preferences and starts four
 * downloads (video, header, logo and play image), and each completion handler clears one loading
 * flag. When the last flag clears, WhenEverythingIsLoaded advances and saves the index, reports an
 * event result and launches PromotionActivity. A video, logo or play failure advances the index
 * instead, so the next call tries the following entry.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.google.gson.GsonBuilder;
import com.veldanix.promotion.Unity3d.EventResultCallback;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PromotionManager {

    /**
     * Set once in the constructor; GetData builds a fresh Gson from it for every event it
     * serializes.
     */
    private GsonBuilder gsonBuilder;
    /**
     * The load in progress. It is replaced at the start of each load, and completion handlers
     * compare it with their own captured reference to tell whether they are stale.
     */
    CustomInterstitial customInterstitial;
    /**
     * Stays null until FetchInterstitialAds succeeds, and until then every display request ends in
     * an Error.
     */
    Waterfall interWaterfall;
    Activity activity;
    /**
     * A Handler built with no Looper argument binds to the looper of the thread that constructs
     * the manager, so every posted result runs on that thread; constructing on a thread without a
     * looper throws.
     */
    Handler resultHandler = new Handler();
    /**
     * Each executor runs one task at a time in submission order, so ad loads and waterfall fetches
     * never wait behind each other.
     */
    ExecutorService executorServiceDownloadVideo = Executors.newSingleThreadScheduledExecutor();
    ExecutorService executorServiceDownloadWaterfallForInter = Executors.newSingleThreadScheduledExecutor();
    /**
     * Guards a whole ad load. The four flags below track single assets and are only meaningful
     * while this flag is true.
     */
    boolean isInterstitialLoading = false;
    boolean isVideoLoading = false;
    boolean isIVHeaderLoading = false;
    boolean isLogoLoading = false;
    boolean isPlayLoading = false;
    /**
     * Guards FetchInterstitialAds the same way isInterstitialLoading guards an ad load.
     */
    boolean isWaterfallForInterLoading = false;
    /**
     * Position in interWaterfall's app list. It is mirrored to the "WaterfallInterIndex"
     * preference so the rotation through entries persists across manager instances.
     */
    int waterfallIndex = 0;
    private boolean isInitialized = false;
    public PromotionManager(Activity _activity)
    {
        activity = _activity;
        if(this.gsonBuilder == null) {
            this.gsonBuilder = new GsonBuilder();
        }
    }

    /**
     * Preferences, the device ID and the launch of PromotionActivity all go through this field, so
     * later calls use whichever activity was set last.
     */
    public void setActivity(Activity _activity){
        this.activity = _activity;
    }

    /**
     * Reports through loadCallback, posted on resultHandler: Success carries the filled
     * CustomInterstitial, and Error covers a missing or empty waterfall and failed downloads. On
     * success, PromotionActivity has already been started before the callback runs.
     */
    public void DownloadIfNecessaryAndDisplayVideo(Context context, EventResultCallback callback, DownloadCallback<CustomInterstitial> loadCallback){

        // load an inter video only if an other is not currently being loaded
        if(isInterstitialLoading) {
            // No callback is made here, so a caller that asks again while a load is running gets
            // no answer for the second request.
            return;
        }

        // if the waterfall is null, just report an error
        if(interWaterfall == null){
            Log.d("waterfall", "waterfall does not exist");
            resultHandler.post(() -> loadCallback.onComplete(new Result.Error<>(new Exception())));
            return;
        }

        // if the waterfall is empty (count is 0), just report an error
        if(interWaterfall.getApps().size() == 0){
            Log.d("waterfall", "waterfall is empty");
            resultHandler.post(() -> loadCallback.onComplete(new Result.Error<>(new Exception())));
            return;
        }

        // Stored in the shared CallbackHandler singleton, where WhenEverythingIsLoaded later reads
        // it back through GetCallbacks to send the event data.
        CallbackHandler.getInstance().callbacks.onEventResultCallbackCallback = callback;
        // declare when a video is loading
        isInterstitialLoading = true;
        // All four asset flags start as true, and each handler clears only its own, so success
        // fires once, in whichever handler finishes last.
        isVideoLoading = true;
        isIVHeaderLoading = true;
        isLogoLoading = true;
        isPlayLoading = true;
        customInterstitial = new CustomInterstitial();
        // Each completion handler below first checks that this load is still the running one: the
        // first failure ends it, and a new load replaces it, so late results of this one are dropped.
        final CustomInterstitial load = customInterstitial;

        // pick the waterfall entry to show, wrapping around at the end
        SharedPreferences sh = activity.getSharedPreferences("WaterfallPreferences", Context.MODE_PRIVATE);
        // The index is read from preferences on every call rather than taken from the field, so it
        // reflects what the last success or failure saved.
        waterfallIndex = sh.getInt("WaterfallInterIndex", 0);
        // With three entries, a saved index of 3 (after showing entry 2) or of 5 (after the list
        // shrank) both wrap to entry 0.
        if(waterfallIndex >= interWaterfall.getApps().size()){
            waterfallIndex = 0;
            Log.d("waterfall", "reset to first ad");
        }

        // The lambda reads interWaterfall and waterfallIndex when it runs on the executor, so both
        // must not change between this call and the task starting.
        executorServiceDownloadVideo.execute(() -> {
            Waterfall.AdData ad = interWaterfall.getApps().get(waterfallIndex);

            // Image files are named after the last path segment of their URL.
            String fileNameHeader = GetFileName(ad.getHeaderImageUrl());
            String fileNameLogo = GetFileName(ad.getLogoImageUrl());
            String fileNamePlay = GetFileName(ad.getPlayImageUrl());

            // Create the downloaders for the video and the images
            VideoDownloader videoDownloader = new VideoDownloader(context, resultHandler, ad.getVideoUrl(),ad.getName(),"/interstitial/video/");
            PhotoDownloader headerDownloader = new PhotoDownloader(context, resultHandler, ad.getHeaderImageUrl(), fileNameHeader,".png","/common/header/");
            Log.d("logo url :",ad.getLogoImageUrl());
            PhotoDownloader logoDownloader = new PhotoDownloader(context, resultHandler, ad.getLogoImageUrl(), fileNameLogo,".png","/common/logo/");
            PhotoDownloader playDownloader = new PhotoDownloader(context, resultHandler, ad.getPlayImageUrl(), fileNamePlay,".png","/common/play/");


            // Do the request
            Log.d("URL CONNECTION", "starting video");
            // Error and TimeOut both fall back to a cached video. Only the video has this
            // fallback; an image failure ends the load.
            videoDownloader.makeDownloadRequest(new DownloadCallback<File>() {
                @Override
                public void onComplete(Result<File> result) {
                    if (customInterstitial != load || !isInterstitialLoading) return;
                    if (result instanceof Result.Success) {
                        Log.d("inter waterfall", "downloaded or already in cache");


                        File file = ((Result.Success<File>) result).data;
                        // adData must be set before isVideoLoading clears, because the launch and
                        // the event data read it once all flags are clear.
                        customInterstitial.videoFile = file;
                        customInterstitial.adData = ad;
                        isVideoLoading = false;
                        Log.d("path", file.getPath());
                        if(isEverythingLoaded())
                        {
                            // Runs before the success callback is posted, so the index is saved
                            // and the activity started by the time the caller hears of it.
                            WhenEverythingIsLoaded(sh);
                            resultHandler.post(() -> loadCallback.onComplete(new Result.Success<>(customInterstitial)));
                        }
                    }

                    if (result instanceof Result.Error) {
                        Log.d("inter waterfall", "Download Failed");
                        // The cached file may belong to a different waterfall entry than the one
                        // chosen, so adData is taken from the entry whose package name matches the
                        // file name.
                        videoDownloader.TryToRetrieveFileInCache(new DownloadCallback<File>() {
                            @Override
                            public void onComplete(Result<File> result) {
                                if (customInterstitial != load || !isInterstitialLoading) return;
                                if (result instanceof Result.Success) {
                                    // Check the file name
                                    File file = ((Result.Success<File>) result).data;
                                    // A match requires the file name to equal packageName +
                                    // ".mp4"; for example "com.example.game.mp4" matches the entry
                                    // with package "com.example.game". The break keeps the first
                                    // match.
                                    for (int i = 0; i < interWaterfall.getApps().size(); i++)
                                    {
                                        Log.d("CP bundle id", interWaterfall.getApps().get(i).getPackageName());
                                        Log.d("CP bundle id", file.getName());
                                        if (file.getName().equals(interWaterfall.getApps().get(i).getPackageName() + ".mp4"))
                                        {
                                            Log.d("CP bundle id", interWaterfall.getApps().get(i).getPackageName());
                                            customInterstitial.adData = interWaterfall.getApps().get(i);
                                            break;
                                        }
                                    }
                                    if (customInterstitial.adData == null) {
                                        // The cached video belongs to no entry of this waterfall.
                                        IfAnythingGoesWrong(sh);
                                        resultHandler.post(() -> loadCallback.onComplete(new Result.Error<>(new Exception())));
                                        return;
                                    }

                                    customInterstitial.videoFile = file;
                                    isVideoLoading = false;
                                    Log.d("path", file.getPath());
                                    if(isEverythingLoaded())
                                    {
                                        WhenEverythingIsLoaded(sh);
                                        resultHandler.post(() -> loadCallback.onComplete(new Result.Success<>(customInterstitial)));
                                    }
                                }
                                // A failed cache lookup ends the load and moves the saved index on
                                // to the next entry.
                                if (result instanceof Result.Error) {
                                    IfAnythingGoesWrong(sh);
                                    resultHandler.post(() -> loadCallback.onComplete(new Result.Error<>(new Exception())));
                                }
                            }
                        });
                    }

                    if (result instanceof Result.TimeOut) {
                        Log.d("inter waterfall", "Download timed out");
                        Log.d("inter waterfall", "Trying to retreive video in cache folder ...");
                        // Handled exactly like Error above: the cache is searched and the entry is
                        // matched by file name.
                        videoDownloader.TryToRetrieveFileInCache(new DownloadCallback<File>() {
                            @Override
                            public void onComplete(Result<File> result) {
                                if (customInterstitial != load || !isInterstitialLoading) return;
                                if (result instanceof Result.Success) {

                                    // Check the file name
                                    File file = ((Result.Success<File>) result).data;
                                    for (int i = 0; i < interWaterfall.getApps().size(); i++)
                                    {
                                        Log.d("CP bundle id", interWaterfall.getApps().get(i).getPackageName());
                                        Log.d("CP bundle id", file.getName());
                                        if (file.getName().equals(interWaterfall.getApps().get(i).getPackageName() + ".mp4"))
                                        {
                                            Log.d("CP bundle id", interWaterfall.getApps().get(i).getPackageName());
                                            customInterstitial.adData = interWaterfall.getApps().get(i);
                                            break;
                                        }
                                    }
                                    if (customInterstitial.adData == null) {
                                        // The cached video belongs to no entry of this waterfall.
                                        IfAnythingGoesWrong(sh);
                                        resultHandler.post(() -> loadCallback.onComplete(new Result.Error<>(new Exception())));
                                        return;
                                    }

                                    customInterstitial.videoFile = file;
                                    isVideoLoading = false;
                                    Log.d("path", file.getPath());
                                    if(isEverythingLoaded())
                                    {
                                        WhenEverythingIsLoaded(sh);
                                        resultHandler.post(() -> loadCallback.onComplete(new Result.Success<>(customInterstitial)));
                                    }
                                }
                                if (result instanceof Result.Error) {
                                    IfAnythingGoesWrong(sh);
                                    resultHandler.post(() -> loadCallback.onComplete(new Result.Error<>(new Exception())));
                                }
                            }
                        });
                    }
                }
            });
            Log.d("URL CONNECTION", "starting header");

            // Unlike the logo and play handlers, a header failure or timeout only ends the load
            // and leaves the saved index where it is.
            headerDownloader.makeDownloadRequest(new DownloadCallback<File>() {
                @Override
                public void onComplete(Result<File> result) {
                    if (customInterstitial != load || !isInterstitialLoading) return;
                    if (result instanceof Result.Success) {

                        Log.d("inter waterfall", "downloaded or already in cache");
                        File file = ((Result.Success<File>) result).data;
                        Log.d("path", file.getPath());
                        customInterstitial.ivHeaderFile = file;
                        isIVHeaderLoading = false;
                        if(isEverythingLoaded())
                        {
                            WhenEverythingIsLoaded(sh);
                            resultHandler.post(() -> loadCallback.onComplete(new Result.Success<>(customInterstitial)));

                        }
                    }

                    if (result instanceof Result.Error) {
                        Log.d("inter waterfall", "Download Failed");
                        // Clearing this flag makes the guard in every other handler of this load
                        // drop its late results.
                        isInterstitialLoading = false;
                        resultHandler.post(() -> loadCallback.onComplete(new Result.Error<>(new Exception())));
                    }

                    if (result instanceof Result.TimeOut) {
                        Log.d("inter waterfall", "Download timed out");
                        isInterstitialLoading = false;
                        resultHandler.post(() -> loadCallback.onComplete(new Result.Error<>(new Exception())));
                    }
                }
            });
            Log.d("URL CONNECTION", "starting logo");
            logoDownloader.makeDownloadRequest(new DownloadCallback<File>() {
                @Override
                public void onComplete(Result<File> result) {
                    if (customInterstitial != load || !isInterstitialLoading) return;
                    if (result instanceof Result.Success) {

                        Log.d("inter waterfall", "ivlogo downloaded or already in cache");
                        File file = ((Result.Success<File>) result).data;
                        Log.d("path", file.getPath());
                        customInterstitial.ivLogoFile = file;
                        isLogoLoading = false;
                        if(isEverythingLoaded())
                        {
                            WhenEverythingIsLoaded(sh);
                            resultHandler.post(() -> loadCallback.onComplete(new Result.Success<>(customInterstitial)));
                        }
                    }

                    if (result instanceof Result.Error) {
                        // The result is cast back to Error only to log the exception's message.
                        Log.d("inter waterfall", "ivlogo Download Failed: " + ((Result.Error<File>) result).exception.getMessage());
                        IfAnythingGoesWrong(sh);
                        resultHandler.post(() -> loadCallback.onComplete(new Result.Error<>(new Exception())));

                    }

                    if (result instanceof Result.TimeOut) {
                        Log.d("inter waterfall", "ivlogo Download timed out");
                        IfAnythingGoesWrong(sh);
                        resultHandler.post(() -> loadCallback.onComplete(new Result.Error<>(new Exception())));
                    }
                }
            });
            Log.d("URL CONNECTION", "starting play");
            playDownloader.makeDownloadRequest(new DownloadCallback<File>() {
                @Override
                public void onComplete(Result<File> result) {
                    if (customInterstitial != load || !isInterstitialLoading) return;
                    if (result instanceof Result.Success) {
                        Log.d("inter waterfall", "ivplay downloaded or already in cache");
                        File file = ((Result.Success<File>) result).data;
                        Log.d("path", file.getPath());
                        customInterstitial.ivPlayFile = file;
                        isPlayLoading = false;
                        if(isEverythingLoaded())
                        {
                            WhenEverythingIsLoaded(sh);
                            resultHandler.post(() -> loadCallback.onComplete(new Result.Success<>(customInterstitial)));
                        }
                    }

                    if (result instanceof Result.Error) {
                        Log.d("inter waterfall", "ivplay Download Failed");
                        IfAnythingGoesWrong(sh);
                        resultHandler.post(() -> loadCallback.onComplete(new Result.Error<>(new Exception())));
                    }

                    if (result instanceof Result.TimeOut) {
                        Log.d("inter waterfall", "ivplay Download timed out");
                        IfAnythingGoesWrong(sh);
                        resultHandler.post(() -> loadCallback.onComplete(new Result.Error<>(new Exception())));
                    }
                }
            });
            Log.d("finished", "finished");
        });
    }

    /**
     * True only when all four asset flags are false. That holds only after each success handler
     * has stored its file, so the launch never sees a missing file.
     */
    final boolean isEverythingLoaded(){
        return !isVideoLoading && !isIVHeaderLoading && !isLogoLoading && !isPlayLoading;
    }

    private String GetFileName(String _url)
    {
        int slashIndex = _url.lastIndexOf('/');
        String fileName = "";
        // The test is > 0 rather than >= 0, so a string with no slash, or one whose only slash is
        // its first character such as "/logo.png", yields an empty name.
        if (slashIndex > 0) {
            fileName = _url.substring(slashIndex + 1);
        }
        return fileName;
    }

    /**
     * Runs once per load, from the handler that clears the last asset flag. For example, after
     * entry 2 is shown it saves 3, and with three entries the next load wraps to 0.
     */
    final void WhenEverythingIsLoaded(SharedPreferences _sh) {
        waterfallIndex = GetWaterfallIndex();
        waterfallIndex++;

        CommitSharedPreferences(_sh) ;

        PromotionActivity.PromotionActivityCallbacks callbacks = GetCallbacks();
        if(callbacks != null) {
            // An event is sent only when a callback object exists and the display request
            // registered a result callback on it.
            if (GetCallbacks().onEventResultCallbackCallback !=null) {
                String currentDateandTime = GetCurrentDateAndTime();
                String deviceID = GetDeviceId();
                String data = GetData(deviceID, currentDateandTime);
                OnResultCallback(callbacks, data);
            }
        }
        // The load flag is cleared only after the activity is started, so a new request that
        // arrives during the launch is ignored.
        SwitchToInterstitialActivity(customInterstitial);
        isInterstitialLoading = false;
    }

    private int GetWaterfallIndex()
    {
        return waterfallIndex;
    }

    private void CommitSharedPreferences(SharedPreferences _sh)
    {
        SharedPreferences.Editor shEdit = _sh.edit();
        shEdit.putInt("WaterfallInterIndex",waterfallIndex);
        // commit writes synchronously on the calling thread, so the next load already reads the
        // advanced index.
        shEdit.commit();
    }

    private PromotionActivity.PromotionActivityCallbacks GetCallbacks()
    {
        return CallbackHandler.getInstance().callbacks;
    }

    private String GetCurrentDateAndTime()
    {
        // Formats the current time in UTC with no zone suffix; Locale.US keeps the digits ASCII
        // whatever the device locale is.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(new Date());
    }

    private String GetDeviceId()
    {
        // The ANDROID_ID value from secure settings, used as the device identifier in the event
        // data.
        return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private void OnResultCallback(PromotionActivity.PromotionActivityCallbacks callbacks, String _data)
    {
        callbacks.onEventResultCallbackCallback.OnResult(_data);
    }

    private String GetData(String _deviceId, String _currentDateandTime)
    {
        // Serializes the chosen entry's package name (passed three times), its video URL, its
        // waterfall name, the device ID, the timestamp and the type "Inter" into one JSON string.
        return gsonBuilder.create().toJson(
                new EventResultCallback.NativeData(
                        "0",
                        _deviceId,
                        GetPackageName(),
                        GetPackageName(),
                        GetVideoUrl(),
                        _currentDateandTime,
                        GetPackageName(),
                        "Inter",
                        GetWaterfallName()
                )
        );
    }

    /**
     * These three helpers read adData of the current load, so they are only valid after the video
     * handler has set it.
     */
    private String GetPackageName()
    {
        return customInterstitial.adData.getPackageName();
    }

    private String GetVideoUrl()
    {
        return customInterstitial.adData.getVideoUrl();
    }

    private String GetWaterfallName()
    {
        return customInterstitial.adData.getWaterfallName();
    }
    /**
     * Increments the index that was read when the load started, so a failure on entry 1 saves 2.
     * The asset flags are left set; the next load resets them.
     */
    final void IfAnythingGoesWrong(SharedPreferences _sh) {
        waterfallIndex ++;
        SharedPreferences.Editor shEdit = _sh.edit();
        shEdit.putInt("WaterfallInterIndex",waterfallIndex);
        shEdit.commit();
        isInterstitialLoading = false;
    }

    /**
     * Only one fetch runs at a time, and a call made while one is running returns without a
     * callback. The request URL is a fixed prefix followed by the host app's package name.
     */
    public void FetchInterstitialAds(Context context, DownloadCallback<Waterfall> callback) {

        if(isWaterfallForInterLoading) {
            return;
        }
        isWaterfallForInterLoading = true;
        Log.d("app bundle:", activity.getPackageName());

        executorServiceDownloadWaterfallForInter.execute(() -> {
            String url = URLs.WATERFALL_LINK_INTERSTITIAL + activity.getPackageName();
            // The current interWaterfall, possibly null, is also handed to the downloader.
            WaterfallDownloader waterfallDownloader = new WaterfallDownloader(context, resultHandler, url, "interstitialWaterfall", interWaterfall, "/interstitial/waterfall/");
            waterfallDownloader.makeWaterfallRequest(new DownloadCallback<Waterfall>() {
                @Override
                public void onComplete(Result<Waterfall> result) {
                    if (result instanceof Result.Success) {
                        Log.d("downloaded", "waterfall inter downloaded or already in cache");
                        // Only a success replaces the stored waterfall; an Error or TimeOut keeps
                        // the previous one, so ad loads can go on using it.
                        interWaterfall = ((Result.Success<Waterfall>) result).data;
                        isWaterfallForInterLoading = false;
                        // The original result object is forwarded, so the caller sees Success,
                        // Error or TimeOut as received.
                        resultHandler.post(() -> callback.onComplete(result));
                    }

                    if (result instanceof Result.Error) {
                        Log.d("Fail", "waterfall inter Download Failed");
                        isWaterfallForInterLoading = false;
                        resultHandler.post(() -> callback.onComplete(result));
                    }
                    if (result instanceof Result.TimeOut) {
                        Log.d("TimeOut", "waterfall inter Download failed");
                        isWaterfallForInterLoading = false;
                        resultHandler.post(() -> callback.onComplete(result));
                    }
                }
            });
            Log.d("finished", " executorServiceDownloadWaterfallForInter finished");
        });
    }

    /**
     * Passes the four local file paths and the entry's package name to PromotionActivity as intent
     * extras.
     */
    private void SwitchToInterstitialActivity(CustomInterstitial customInterstitial)
    {
        Intent intent = new Intent(activity, PromotionActivity.class);
        intent.putExtra("videoFilePath", customInterstitial.videoFile.getPath());
        intent.putExtra("headerFilePath", customInterstitial.ivHeaderFile.getPath());
        intent.putExtra("logoFilePath", customInterstitial.ivLogoFile.getPath());
        intent.putExtra("playFilePath", customInterstitial.ivPlayFile.getPath());
        intent.putExtra("bundleId", customInterstitial.adData.getPackageName());
        Log.d("videoFilePath", customInterstitial.videoFile.getPath());
        Log.d("headerFilePath", customInterstitial.ivHeaderFile.getPath());
        Log.d("logoFilePath", customInterstitial.ivLogoFile.getPath());
        Log.d("playFilePath", customInterstitial.ivPlayFile.getPath());
        Log.d("bundleIDFilePath", customInterstitial.adData.getPackageName());

        safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(activity, intent);
        // Sets the fade_in animation for the entering activity and 0, meaning no animation, for
        // the outgoing one; it must follow the start call to apply to it.
        activity.overridePendingTransition(R.anim.fade_in, 0);
    }

    /**
     * Logs the call and then starts the activity; a null intent is skipped without starting
     * anything or reporting an error.
     */
    public static void safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(Activity activity, Intent intent)
    {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}
