/*
 * Turns the podcast notification's lock-screen stop and play broadcasts into ACTION_PLAYER_STOP
 * and ACTION_PLAYER_PLAY commands for PodcastService. It acts only while the application holds a
 * selected podcast, and each command logs two analytics events tagged with that podcast. Any other
 * action is ignored.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.PodcastService;

public class NotificationPodcastPlayerBroadcastReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (context != null && intent != null)
        {
            if (intent.getAction().equals("com.quarotor.khmo.BROADCAST_PLAYER_STOP"))
            {
                // With no selected podcast, nothing is sent and nothing is logged, so the
                // analytics calls below always receive a podcast.
                if (BrandedApplication.getContext().getSelectedPodcast() != null)
                {
                    Intent stopPlaybackActionIntent = new Intent(context, PodcastService.class);
                    stopPlaybackActionIntent.setAction("com.quarotor.khmo.ACTION_PLAYER_STOP");
                    // startForegroundService lets the command reach the service while the app is
                    // in the background on Android 8.0 and later; the service must then call
                    // startForeground promptly.
                    ContextCompat.startForegroundService(context, stopPlaybackActionIntent);

                    // Record analytics
                    Analytics.getInstance(context).trackFirebasePodcastEvent("pause", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                    // This is the second of two events: the general podcast event records "pause",
                    // and this player event records AUDIO_PAUSE with "lock screen" as its source.
                    Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PAUSE, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
                }
            }
            else if (intent.getAction().equals("com.quarotor.khmo.BROADCAST_PLAYER_PLAY"))
            {
                // Uses the same guard as the stop branch, so pressing play with no selected
                // podcast does nothing.
                if (BrandedApplication.getContext().getSelectedPodcast() != null)
                {
                    Intent startPlaybackActionIntent = new Intent(context, PodcastService.class);
                    startPlaybackActionIntent.setAction("com.quarotor.khmo.ACTION_PLAYER_PLAY");
                    ContextCompat.startForegroundService(context, startPlaybackActionIntent);

                    // Record analytics
                    Analytics.getInstance(context).trackFirebasePodcastEvent("play", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                    // Pairs with the "play" podcast event above, recording AUDIO_PLAYBACK from the
                    // lock screen.
                    Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PLAYBACK, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
                }
            }
        }
    }
}
