/*
 * Shows a full-screen promotion built from files on disk. File paths and a store package id arrive
 * as extras on the launching intent, and three images are drawn into the layout. A VideoDisplayer
 * plays the video onto a SurfaceView, but only once that surface exists. Tapping the video opens
 * the store listing for the id. Closing notifies the closed callback held by CallbackHandler,
 * releases the player and finishes the activity.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import com.veldanix.promotion.Unity3d.EventResultCallback;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.io.IOException;

public class PromotionActivity extends Activity {
    /**
     * Lets the anonymous listeners and the displayer refer to the activity without qualifying
     * this.
     */
    PromotionActivity promotionActivity = this;
    VideoDisplayer vd;
    /**
     * The path fields start empty and keep these values only when the intent carries no extras at
     * all.
     */
    String videoFilePath = "";
    String ivHeaderFilePath = "";
    String ivLogoFilePath = "";
    String ivPlayFilePath = "";
    String bundleID = "";

    public static class PromotionActivityCallbacks {

        public PromotionClosedCallback onPromotionClosedCallback = null;
        public EventResultCallback onEventResultCallbackCallback = null;
    }

    public interface PromotionClosedCallback {
        void OnCallback();
    }

    public PromotionActivity()
    {
        // This runs before onCreate, so the path is still empty here; onCreate replaces vd with a
        // displayer built from the real path.
        vd = new VideoDisplayer(videoFilePath,promotionActivity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getIntent().getExtras();
        if(b != null)
        {
            videoFilePath = b.getString("videoFilePath");
            ivHeaderFilePath = b.getString("headerFilePath");
            ivLogoFilePath = b.getString("logoFilePath");
            ivPlayFilePath = b.getString("playFilePath");
            bundleID = b.getString("bundleId");
        }
        // The layout must be set before displayImage and findViewById look up views in it.
        setContentView(R.layout.interstitial_view);
        displayImage(R.id.ivHeader,ivHeaderFilePath);
        displayImage(R.id.ivLogo,ivLogoFilePath);
        displayImage(R.id.ivPlay,ivPlayFilePath);
        findViewById(R.id.closeBtn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The listener is told first, then the player is released, then the activity ends.
                CallbackHandler.getInstance().onPromoClosed.OnCallback();
                if(vd!= null)
                    vd.ReleaseMediaPlayer();
                finish();
            }
        });
        vd = new VideoDisplayer(videoFilePath,promotionActivity);
        // An IOException from setup is only printed, so the activity still shows its images and
        // close button.
        try {
            vd.SetupMediaPlayer(false);
        } catch (IOException e) {
            e.printStackTrace();
        }
        SurfaceView surfaceView = (SurfaceView)findViewById(R.id.surfaceView);
        final SurfaceHolder holder = surfaceView.getHolder();
        surfaceView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    safedk_PromotionActivity_startActivity_2433f302a468936b80add0554bb18f35(PromotionActivity.this, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+bundleID)));
                }
                catch (ActivityNotFoundException noMarket)
                {
                    safedk_PromotionActivity_startActivity_2433f302a468936b80add0554bb18f35(PromotionActivity.this, new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="+bundleID)));
                }
            }
        });
        holder.addCallback(new SurfaceHolder.Callback() {


            @Override
            public void surfaceCreated(final SurfaceHolder holder) {
                // Playback is tied to the surface: an already-prepared player starts at once on
                // this holder, otherwise preparation runs first and the holder is attached in
                // onPrepared.
                if(vd.isPrepared())
                    vd.StartMediaPlayer(holder);
                else
                {
                    vd.PrepareAndStartMediaPlayer(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp)
                        {
                            vd.InterstitialSetup(holder);
                        }
                    });
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

                Log.d("changed","changed");

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {

            }
        });

    }

    // Logs the call through SafeDK, then starts the activity unless the intent is null
    private static void safedk_PromotionActivity_startActivity_2433f302a468936b80add0554bb18f35(PromotionActivity _activity, Intent _intent)
    {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/veldanix/promotion/PromotionActivity;->startActivity(Landroid/content/Intent;)V");
        if (_intent == null)
            return;
        _activity.startActivity(_intent);
    }

    protected void onStop()
    {
        // Pausing here keeps the video from playing while the activity is not visible.
        vd.PauseMediaPlayer();
        super.onStop();
    }

    /**
     * Releases the player however the activity ends: close, back or the system.
     */
    protected void onDestroy()
    {
        vd.ReleaseMediaPlayer();
        super.onDestroy();
    }
    /**
     * Loads the image file into the view with the given id; a missing file leaves the view showing
     * whatever the layout gives it.
     */
    private void displayImage(int imageViewId, String iconPath){
        File file = new File(iconPath);
        if (file.exists())
        {

            // decodeFile returns null for a file it cannot decode, which leaves the view with no
            // image.
            Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
            ImageView imageView = (ImageView) findViewById(imageViewId);
            imageView.setImageBitmap(bmp);
        }
    }

}
