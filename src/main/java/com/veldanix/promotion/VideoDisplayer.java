/*
 * Wraps one MediaPlayer that plays a looping video from a URL onto a given SurfaceHolder. The
 * player's state machine sets the order: SetupMediaPlayer sets audio, mute and source, then
 * PrepareAndStartMediaPlayer prepares asynchronously, and only after the prepared callback may
 * InterstitialSetup or StartMediaPlayer start playback. After ReleaseMediaPlayer the field is
 * null, and only the release, reset, pause and display-removal methods check for that.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.SurfaceHolder;

import java.io.IOException;

public class VideoDisplayer {
    private MediaPlayer mediaPlayer;
    private Activity activity;
    private String url;
    private boolean isPrepared;
    private long currentPosition;



    public VideoDisplayer(String _url, Activity _activity)
    {
        currentPosition = 4000;
        mediaPlayer = new MediaPlayer();
        url = _url;
        activity = _activity;
        isPrepared = false;
    }

    /**
     * Only replaces the stored URL and activity. The new URL takes effect at the next
     * SetupMediaPlayer, whose setDataSource needs an idle player, either fresh or after
     * ResetMediaPlayer.
     */
    public void SetupVideoDisplayer(String _url, Activity _activity)
    {
        url = _url;
        activity = _activity;
    }

    public void SetupMediaPlayer(boolean isMuted) throws IOException {


        // Audio attributes exist from API 21, so older devices keep the default stream.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).setUsage(AudioAttributes.USAGE_GAME).build());
        }

        if(isMuted)
            mediaPlayer.setVolume(0, 0);

        mediaPlayer.setLooping(true);
        mediaPlayer.setDataSource(url);
    }

    public void InterstitialSetup(SurfaceHolder _sh)
    {
        // Starts at once, so it must come after the prepared callback, since MediaPlayer rejects
        // start before preparation.
        isPrepared = true;
        mediaPlayer.start();
        mediaPlayer.setDisplay(_sh);
    }

    public void SquareSetup(SurfaceHolder _sh)
    {
        mediaPlayer.setDisplay(_sh);
    }


    /**
     * Only prepares. Playback begins when the listener, or later code, calls a start method.
     */
    public void PrepareAndStartMediaPlayer(MediaPlayer.OnPreparedListener onPreparedListener)
    {
        mediaPlayer.setOnPreparedListener(onPreparedListener);
        mediaPlayer.prepareAsync();
    }

    public void ReleaseMediaPlayer()
    {
        if(mediaPlayer != null)
        {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void StopMediaPlayer()
    {
        mediaPlayer.stop();
    }

    public void ResetMediaPlayer()
    {
        if(mediaPlayer != null)
        {
            mediaPlayer.reset();
        }
    }

    public void StartMediaPlayer(SurfaceHolder sh)
    {
        mediaPlayer.setDisplay(sh);
        mediaPlayer.start();
    }

    public void PauseMediaPlayer()
    {
        if(mediaPlayer != null)
        {
            mediaPlayer.pause();
        }
    }



    /**
     * Becomes true only through InterstitialSetup; SquareSetup and StartMediaPlayer leave it
     * false.
     */
    public boolean isPrepared()
    {
        return isPrepared;
    }

    public void RemoveDisplayer()
    {
        if(mediaPlayer != null)
            mediaPlayer.setDisplay(null);
    }
}
