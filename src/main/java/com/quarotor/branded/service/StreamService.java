/*
 * A started foreground service whose onStartCommand both plays and stops: the intent's action
 * picks which, and the notification is rebuilt to show the opposite button. Any earlier
 * MediaPlayer is released before a new one is made. Playback begins only when prepareAsync
 * finishes, through the prepared listener. Subclasses change the audio source and the button's
 * receiver through the two protected hooks that onStartCommand and buildNotification call. The
 * service holds at most one player, freed on stop and in onDestroy.
 */
package com.quarotor.branded.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import com.quarotor.branded.R;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;

import java.io.IOException;

/**
 * Plays the live stream in the foreground, with a lock-screen notification whose one button stops
 * or plays it again through NotificationPlayerBroadcastReceiver.
 */
public class StreamService extends Service
{
    /**
     * Actions of this service's start intents. Any other action, null included, is treated as
     * stop.
     */
    public static final String ACTION_PLAYER_PLAY = "com.quarotor.khmo.ACTION_PLAYER_PLAY";

    public static final String ACTION_PLAYER_STOP = "com.quarotor.khmo.ACTION_PLAYER_STOP";

    /**
     * A single id, so each startForeground replaces the same notification instead of adding one.
     */
    private static final int NOTIFICATION_ID = 1;

    private MediaPlayer mediaPlayer;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Calling equals on the constant makes a null action mean stop rather than throw.
        boolean play = ACTION_PLAYER_PLAY.equals(intent.getAction());
        // Started with startForegroundService, so startForeground must come at once, for stop too.
        startForeground(NOTIFICATION_ID, buildNotification(play));
        // Releasing first means a second Play replaces the player instead of stacking a second
        // one, and a stop frees it.
        releasePlayer();
        if (play)
        {
            mediaPlayer = new MediaPlayer();
            // prepareAsync returns at once; start runs in this callback, so sound begins only once
            // the stream is ready.
            mediaPlayer.setOnPreparedListener(MediaPlayer::start);
            try
            {
                mediaPlayer.setDataSource(getAudioUrl());
                mediaPlayer.prepareAsync();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            // The notification stays, so that its Play button can start the stream again.
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH);
            // Stopping leads to onDestroy, whose second release does nothing because the field is
            // already null.
            stopSelf();
        }
        // If the process is killed, the stream is not restarted on its own.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    /**
     * The live stream's URL from resources; PodcastService overrides this.
     */
    protected String getAudioUrl()
    {
        return getString(R.string.stream_url);
    }

    /**
     * The receiver that the notification's button goes to.
     */
    protected Class<?> getButtonReceiver()
    {
        return NotificationPlayerBroadcastReceiver.class;
    }

    /**
     * While playing, the button is Stop; after a stop it is Play.
     */
    private Notification buildNotification(boolean playing)
    {
        Intent buttonIntent = new Intent(this, getButtonReceiver());
        // These are the actions the button receivers take, not the ACTION_PLAYER_ ones this
        // service accepts.
        buttonIntent.setAction(playing ? "com.quarotor.khmo.BROADCAST_PLAYER_STOP" : "com.quarotor.khmo.BROADCAST_PLAYER_PLAY");
        // Play and Stop intents differ in action, so each gets its own PendingIntent.
        // FLAG_IMMUTABLE is required when targeting Android 12 or later.
        PendingIntent button = PendingIntent.getBroadcast(this, 0, buttonIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The channel created in BrandedApplication.onCreate, which the notification needs on
        // Android 8.0 and later.
        return new NotificationCompat.Builder(this, "branded_notification_channel")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(0, getString(playing ? R.string.stop : R.string.play), button)
                .build();
    }

    private void releasePlayer()
    {
        if (mediaPlayer != null)
        {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
