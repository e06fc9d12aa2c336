/*
 * Manages a single video square ad for an Android activity: it fetches a waterfall list of ads,
 * downloads one ad's video per request, and plays that video in an overlay view. FetchSquareAds
 * must succeed first, because DownloadIfNecessary fails while squareWaterfall is null.
 * RequestSquare or DownloadIfNecessary then fills nextSquareVideo, and ShowSquare plays it.
 * Downloads run on two single-thread executors, and every result is posted back through
 * resultHandler to the thread that built the manager. The position in the waterfall is kept in
 * SharedPreferences, and HideSquare tears down the view and player so the square can be shown
 * again.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;

import com.veldanix.promotion.Unity3d.EventResultCallback;
import com.veldanix.promotion.Unity3d.SimpleCallback;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SquareManager {

    /**
     * Built with no Looper argument, so it binds to the Looper of the thread running the
     * constructor. Every callback below is posted through it, so callers hear results on that
     * thread rather than on an executor thread.
     */
    Handler resultHandler = new Handler();
    /**
     * Has one worker thread, so video download tasks run one at a time in submission order.
     */
    ExecutorService executorServiceDownloadVideo = Executors.newSingleThreadScheduledExecutor();
    /**
     * Has its own single thread, so a waterfall fetch never waits behind a video download.
     */
    ExecutorService executorServiceDownloadWaterfallForSquare = Executors.newSingleThreadScheduledExecutor();
    /**
     * Set when a fetch starts and cleared on every outcome; while it is set, FetchSquareAds
     * returns without calling its callback.
     */
    boolean isWaterfallForSquareLoading = false;
    private SquareView squareView = null;
    /**
     * Follows the same rule for video downloads: DownloadIfNecessary returns silently while this
     * is true, and each branch of the download result clears it.
     */
    boolean isSquareLoading = false;
    /**
     * Holds the next ad to try. It is reloaded from SharedPreferences on every download, so the
     * stored value is the one that counts.
     */
    int waterfallIndex = 0;
    /**
     * Holds the index of the ad whose video last downloaded, captured before waterfallIndex
     * advances.
     */
    int squareDisplayedWaterfallIndex = 0;
    /**
     * A single object reused for every download; its file and adData are overwritten in place
     * rather than replaced.
     */
    CustomSquare nextSquareVideo = new CustomSquare();
    /**
     * Once playback starts, this points at the same object as nextSquareVideo, so a later download
     * also changes what it holds.
     */
    private CustomSquare currentSquareVideo = new CustomSquare();
    /**
     * Holds the last geometry passed to a ShowSquare call that got past its checks; the
     * no-argument ShowSquare reuses it.
     */
    private float x = 100;
    private float y = 100;
    private float width = 50;
    private float height = 100;
    /**
     * True only while a video is on screen; ShowSquare refuses to run again until HideSquare
     * clears it.
     */
    private boolean isShowingSquare = false;
    public boolean shouldShowSquareWhenActivityRestarted = false;
    /**
     * Starts with an empty path. Each surface creation in ShowSquare replaces it with a displayer
     * for the current file.
     */
    private VideoDisplayer videoDisplayer;
    /**
     * Null until FetchSquareAds succeeds.
     */
    Waterfall squareWaterfall;
    private Activity activity;
    private JSONLoader jsonLoader;


    public  boolean getIsShowingSquare() {
        return isShowingSquare;
    }

    /**
     * The jsonLoader check always passes here, because the field starts as null.
     */
    public SquareManager(Activity _activity) {
        activity = _activity;
        if (jsonLoader == null) jsonLoader = new JSONLoader();
        videoDisplayer = new VideoDisplayer("", activity);
        Log.d("CP Square", "SquareManagerConstructer");
    }

    /**
     * Later preference reads, view creation, store opening and package-name lookups all use the
     * new activity.
     */
    public void setActivity(Activity _activity) {
        activity = _activity;

    }


    /**
     * Picks one ad from the waterfall, downloads its video on executorServiceDownloadVideo, and
     * reports a CustomSquare through callback on resultHandler's thread. A missing or empty
     * waterfall gives an Error, and a call made while a download is in flight gets no callback at
     * all.
     */
    public void DownloadIfNecessary(final Context context, final DownloadCallback<CustomSquare> callback) {
        if (isSquareLoading) {
            return;
        }

        if (squareWaterfall == null) {
            Log.d("waterfall", "waterfall does not exist");
            resultHandler.post(() -> callback.onComplete(new Result.Error<CustomSquare>(new Exception())));
            return;
        }

        if (squareWaterfall.getApps().size() == 0) {
            Log.d("waterfall", "waterfall is empty");
            resultHandler.post(() -> callback.onComplete(new Result.Error<CustomSquare>(new Exception())));
            return;
        }

        // The index persisted under "WaterfallPreferences" lets each call resume where the last
        // one left off.
        final SharedPreferences sharedPreferences = activity.getSharedPreferences("WaterfallPreferences", Context.MODE_PRIVATE);
        waterfallIndex = sharedPreferences.getInt("WaterfallSquareIndex", 0);

        // Wraps the rotation: with three ads and a stored index of 3, the index becomes 0 and the
        // first ad is tried again.
        if (waterfallIndex >= squareWaterfall.getApps().size())
        {
            waterfallIndex = 0;
            Log.d("waterfall", "reset to first ad");
        }

        // Set before the task is queued, so a second call made meanwhile returns at the first
        // check.
        isSquareLoading = true;

        executorServiceDownloadVideo.execute(()
                -> {

            Waterfall.AdData adData = squareWaterfall.getApps().get(waterfallIndex);
            final VideoDownloader videoDownloader = new VideoDownloader(context, resultHandler, adData.getVideoUrl(), adData.getName(), "/square/video/");
            videoDownloader.makeDownloadRequest(new DownloadCallback<File>() {
                @Override
                public void onComplete(Result<File> result) {
                    if (result instanceof Result.Success) {
                        Log.d("square waterfall", "downloaded or already in cache");

                        File file =((Result.Success<File>)result).data;
                        Log.d("path",file.getPath());
                        // Keeps the index of the ad just loaded, then advances. The saved next
                        // index may equal the list size, which the wrap check resets on the next
                        // call.
                        squareDisplayedWaterfallIndex = waterfallIndex;
                        waterfallIndex++;

                        final SharedPreferences.Editor ed = sharedPreferences.edit();
                        ed.putInt("WaterfallSquareIndex", waterfallIndex);
                        // commit writes synchronously, so the new index is saved before the
                        // callback is posted.
                        ed.commit();
                        isSquareLoading = false;
                        nextSquareVideo.file = file;
                        // Finds the ad whose package name plus ".mp4" equals the file name; if
                        // nothing matches, adData keeps its previous value.
                        for (int i =  0;i < squareWaterfall.getApps().size();i++) {
                            Log.d("CP bundle id", squareWaterfall.getApps().get(i).getPackageName());
                            Log.d("CP bundle id", file.getName());
                            if (file.getName().equals(squareWaterfall.getApps().get(i).getPackageName() + ".mp4")) {
                                Log.d("CP bundle id", squareWaterfall.getApps().get(i).getPackageName());
                                nextSquareVideo.adData = squareWaterfall.getApps().get(i);
                                break;
                            }


                        }
                        resultHandler.post(()-> callback.onComplete(new Result.Success<CustomSquare>(nextSquareVideo)));
                    }
                    if (result instanceof Result.Error) {
                        Log.d("square waterfall", "Download Failed");
                        // A failed download still advances the index, so the next call tries the
                        // next ad instead of retrying this one.
                        waterfallIndex++;

                        final SharedPreferences.Editor ed = sharedPreferences.edit();
                        ed.putInt("WaterfallSquareIndex", waterfallIndex);
                        ed.commit();
                        // Fall back to a previously cached video
                        videoDownloader.TryToRetrieveFileInCache(new DownloadCallback<File>() {
                            @Override
                            public void onComplete(Result<File> result) {
                                // If the cache lookup finds a file, the caller gets Success just
                                // as for a fresh download, with adData matched the same way.
                                if (result instanceof Result.Success) {

                                    File file = ((Result.Success<File>) result).data;
                                    for (int i = 0; i < squareWaterfall.getApps().size(); i++) {
                                        Log.d("CP bundle id", squareWaterfall.getApps().get(i).getPackageName());
                                        Log.d("CP bundle id", file.getName());
                                        if (file.getName().equals(squareWaterfall.getApps().get(i).getPackageName() + ".mp4")) {
                                            Log.d("CP bundle id", squareWaterfall.getApps().get(i).getPackageName());
                                            nextSquareVideo.adData = squareWaterfall.getApps().get(i);
                                            break;
                                        }
                                    }
                                    nextSquareVideo.file = file;
                                    isSquareLoading = false;
                                    Log.d("path", file.getPath());
                                    resultHandler.post(()-> callback.onComplete(new Result.Success<CustomSquare>(nextSquareVideo)));
                                }
                                // The caller gets an Error only when neither the download nor the
                                // cache yields a file; the failure detail is not passed on.
                                if (result instanceof Result.Error) {
                                    isSquareLoading = false;
                                    resultHandler.post(()-> callback.onComplete(new Result.Error<CustomSquare>(new Exception())));
                                }
                            }
                        });

                    }
                    // A timeout is handled exactly like an Error: advance the index, save it, then
                    // fall back to the cache.
                    if (result instanceof Result.TimeOut) {
                        Log.d("square waterfall", "Download timed out");
                        waterfallIndex++;

                        final SharedPreferences.Editor ed = sharedPreferences.edit();
                        ed.putInt("WaterfallSquareIndex", waterfallIndex);
                        ed.commit();
                        // Fall back to a previously cached video
                        videoDownloader.TryToRetrieveFileInCache(new DownloadCallback<File>() {
                            @Override
                            public void onComplete(Result<File> result) {
                                if (result instanceof Result.Success) {

                                    File file = ((Result.Success<File>) result).data;
                                    for (int i = 0; i < squareWaterfall.getApps().size(); i++) {
                                        Log.d("CP bundle id", squareWaterfall.getApps().get(i).getPackageName());
                                        Log.d("CP bundle id", file.getName());
                                        if (file.getName().equals(squareWaterfall.getApps().get(i).getPackageName() + ".mp4")) {
                                            Log.d("CP bundle id", squareWaterfall.getApps().get(i).getPackageName());
                                            nextSquareVideo.adData = squareWaterfall.getApps().get(i);
                                            break;
                                        }
                                    }
                                    nextSquareVideo.file = file;
                                    isSquareLoading = false;
                                    Log.d("path", file.getPath());
                                    resultHandler.post(()-> callback.onComplete(new Result.Success<CustomSquare>(nextSquareVideo)));
                                }
                                if (result instanceof Result.Error) {
                                    isSquareLoading = false;
                                    resultHandler.post(()-> callback.onComplete(new Result.Error<CustomSquare>(new Exception())));
                                }
                            }
                        });
                    }
                }
            });

            Log.d("finished", "finished");
        });

    }


    /**
     * Downloads the square waterfall for this app on its own executor and posts the raw Result
     * back to callback. The request URL is URLs.WATERFALL_LINK_SQUARE followed by the activity's
     * package name.
     */
    public void FetchSquareAds(final Context context, final DownloadCallback<Waterfall> callback) {
        if (isWaterfallForSquareLoading == true) {
            return;
        }
        isWaterfallForSquareLoading = true;
        Log.d("app bundle:", activity.getPackageName());
        executorServiceDownloadWaterfallForSquare.execute(() ->
        {
            WaterfallDownloader waterfallDownloader = new WaterfallDownloader(context, resultHandler, URLs.WATERFALL_LINK_SQUARE + activity.getPackageName(), "squareWaterfall", squareWaterfall, "/square/waterfall/");
            waterfallDownloader.makeWaterfallRequest(new DownloadCallback<Waterfall>() {
                @Override
                public void onComplete(Result<Waterfall> result) {
                    if (result instanceof Result.Success) {
                        Log.d("downloaded", "waterfall square downloaded or already in cache");
                        // Only a Success replaces squareWaterfall; Error and TimeOut leave the
                        // previous list in place for DownloadIfNecessary.
                        squareWaterfall = ((Result.Success<Waterfall>) result).data;
                        isWaterfallForSquareLoading = false;
                        SquareManager.this.resultHandler.post(() -> callback.onComplete(result));
                    }
                    if (result instanceof Result.Error) {
                        Log.d("Fail", "waterfall square Download Failed");
                        // Each outcome clears the flag, so a later call can fetch again.
                        isWaterfallForSquareLoading = false;
                        SquareManager.this.resultHandler.post(() -> callback.onComplete(result));
                    }
                    if (result instanceof Result.TimeOut) {
                        Log.d("TimeOut", "waterfall square Download failed");
                        isWaterfallForSquareLoading = false;
                        SquareManager.this.resultHandler.post(() -> callback.onComplete(result));
                    }
                }
            });
            Log.d("finished", " executorServiceDownloadWaterfallForSquare finished");
        });
    }


    /**
     * Shows the square with the last stored geometry and a callback that ignores the impression
     * JSON.
     */
    public void ShowSquare()
    {
        ShowSquare(x, y, width, height, new EventResultCallback() {
            @Override
            public void OnResult(String result) {

            }
        });
    }

     /**
      * Builds the square view, then, once its surface exists, plays nextSquareVideo and sends an
      * impression. It returns silently, with no callback, when a square is already showing or no
      * downloaded file is present.
      */
     public void ShowSquare(float _x, float _y, float _width, float _height, final EventResultCallback eventCallback) {
        if (this.isShowingSquare) {
            Log.d("CP Square", "already showing square");
            return;
        }

        if (nextSquareVideo.file == null) {
            Log.d("CP Square", "square video is null");
            return;
        }

        if (!nextSquareVideo.file.exists()) {
            Log.d("CP Square", "Video does not exist");
            return;
        }
        // Geometry is stored only after the checks pass, so a refused call leaves the old values.
        squareView = new SquareView(activity, _x, _y, _width, _height);
        x = _x;
        y = _y;
        width = _width;
        height = _height;
        squareView.VideoSurfaceAndImageViewSetup();
        // Clicks read nextSquareVideo.adData at the moment they happen, so a download finishing
        // during playback changes which store page opens.
        squareView.GetVideoSurfaceView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.openStore(activity, nextSquareVideo.adData.getPackageName());

            }
        });
        // Playback setup waits for surfaceCreated, because the media player needs a live
        // SurfaceHolder.
        squareView.GetVideoSurfaceView().getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                // Creates a fresh displayer for each surface, pointing at whichever file
                // nextSquareVideo holds when the surface appears.
                videoDisplayer = new VideoDisplayer(nextSquareVideo.file.getAbsolutePath(), activity);

                try {
                    videoDisplayer.SetupMediaPlayer(true);
                }
                catch (IOException e) {
                    Log.d("CP Square", "Video failed to setup");
                    e.printStackTrace();
                    // On setup failure the view stays up with no video, and isShowingSquare stays
                    // false.
                    return;
                }
                videoDisplayer.SquareSetup(surfaceHolder);
                Log.d("CP square","Preparing video");
                videoDisplayer.PrepareAndStartMediaPlayer(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(final MediaPlayer mp) {

                        // The 40 ms delay and the null check below let a HideSquare made in
                        // between stop playback from starting.
                        squareView.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                // Assigned before the null check, so currentSquareVideo is set
                                // even when the square was already hidden.
                                currentSquareVideo = nextSquareVideo;
                                if (squareView == null) return;
                                mp.start();

                                // Moves the view into place 300 ms after starting playback, posted
                                // so that the UI thread goes on meanwhile. squareView is checked
                                // again then.
                                squareView.postDelayed(() -> {
                                    if (squareView != null) {


                                        // isShowingSquare becomes true only here, once the video
                                        // plays.
                                        squareView.SetSquarePosition(0.0F, 0.0F, 0.0F);
                                        isShowingSquare = true;
                                        Log.d("CP square","Displaying video");
                                        // The impression reads currentSquareVideo, the object that
                                        // just started playing.
                                        sendImpression(eventCallback);

                                    }
                                }, 300);
                            }
                        }, 40);
                    }

                });
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            }
        });
    }

    /**
     * Formats the current time in UTC to the second, with no zone suffix; Locale.US keeps the
     * digits and separators fixed whatever the device language is. The device's ANDROID_ID is read
     * only when a callback is given, and the JSON built by jsonLoader is handed to it
     * synchronously.
     */
    private void sendImpression(EventResultCallback onEventResultCallbackCallback) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        TimeZone tz = TimeZone.getTimeZone("UTC");
        sdf.setTimeZone(tz);
        String gmtTime = sdf.format(new Date());
        String bundleId = activity.getPackageName();

        if (onEventResultCallbackCallback != null) {
            String device_id = android.provider.Settings.Secure.getString(activity.getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID);
            onEventResultCallbackCallback.OnResult(
                    jsonLoader.getJsonFromEvent(
                            new EventResultCallback.NativeData("2", device_id, bundleId, currentSquareVideo.adData.getPackageName(),
                                    currentSquareVideo.adData.getVideoUrl(), gmtTime, currentSquareVideo.adData.getPackageName(), "Square", currentSquareVideo.adData.getWaterfallName())));

        }
    }

    /**
     * Acts once a square has been made, whether or not its video plays yet. Clearing
     * videoDisplayer means the next ShowSquare starts with a fresh player.
     */
    public void HideSquare() {
        // Before any ShowSquare has built a view, this returns without touching the player.
        if (squareView == null) {
            return;
        }

        Log.d("CP Square", "mediaPlayer is released");
        // Releases the player before the view is removed, then nulls it so that
        // ReleaseVideoDisplayer and PauseVideoDisplayer do nothing afterwards.
        if (videoDisplayer != null) {
            videoDisplayer.ReleaseMediaPlayer();
            videoDisplayer = null;
        }

        squareView.HideSquare();
        // Nulling the view makes any pending delayed playback or positioning runnable from
        // ShowSquare return without acting.
        squareView = null;
        // Clearing the flag lets ShowSquare run again.
        isShowingSquare = false;
    }

    /**
     * Downloads the next square video and calls onLoadCallback only on Success. Errors, time-outs
     * and calls made while a download is running never reach it.
     */
    public void RequestSquare(final SimpleCallback onLoadCallback) {

        DownloadIfNecessary(activity, new DownloadCallback<CustomSquare>() {
            @Override
            public void onComplete(Result<CustomSquare> result) {
                if (result instanceof Result.Success) {
                    Log.d("Square", "waterfall square downloaded or already in cache");
                    try {
                        // The file is the one already placed in nextSquareVideo, so this re-checks
                        // that it still exists before signalling.
                        SetSquareVideo(((Result.Success<CustomSquare>) result).data.file);
                        onLoadCallback.OnCallback();
                    } catch (IOException e) {
                        // If SetSquareVideo throws, onLoadCallback is skipped.
                        e.printStackTrace();
                    }
                }
                if (result instanceof Result.Error) {
                    Log.d("Square", "waterfall square Download Failed");
                }
                if (result instanceof Result.TimeOut) {
                    Log.d("Square", "waterfall square Download failed");
                }
            }
        });
    }

    /**
     * Replaces the file only when it exists on disk; otherwise the previous file stays and only an
     * error is logged.
     */
    public void SetSquareVideo(File _squareVideo) throws IOException {
        if (_squareVideo.exists()) {
            nextSquareVideo.file = _squareVideo;
        }
        else Log.e("CP Square", "Square does not exist");
    }


    /**
     * Reuses the existing player for nextSquareVideo's file, and does nothing when no displayer
     * exists, such as after HideSquare.
     */
    private void ResetSquareVideo() throws IOException {
        if (videoDisplayer != null) {
            Log.d("Square CP", "Reseting Square video");
            videoDisplayer.ResetMediaPlayer();
            videoDisplayer.SetupVideoDisplayer(nextSquareVideo.file.getAbsolutePath(), activity);
            videoDisplayer.SetupMediaPlayer(true);
        }
    }

    /**
     * Needs a square view, so it can only be called between a ShowSquare that passed its checks
     * and the next HideSquare.
     */
    public void SetSquareTransform(float x, float y, int w, int h, boolean setByPercentage)
    {
        squareView.SetTransform(x,y,w,h,setByPercentage);
    }

    /**
     * Unlike HideSquare, keeps the displayer reference and leaves the view and isShowingSquare as
     * they are.
     */
    public void ReleaseVideoDisplayer() {
        if (videoDisplayer != null) {
            videoDisplayer.ReleaseMediaPlayer();
        }
    }

    /**
     * Pauses without releasing, so the playback state stays in the player.
     */
    public void PauseVideoDisplayer() {
        if (videoDisplayer != null) {

            videoDisplayer.PauseMediaPlayer();
        }
    }

}
