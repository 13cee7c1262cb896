/*
 * Turns the player notification's lock-screen stop and play broadcasts into ACTION_PLAYER_STOP and
 * ACTION_PLAYER_PLAY commands for StreamService, and logs a Firebase player event ("pause" or
 * "play") with "lock screen" as the source. Any other action is ignored.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.StreamService;

public class NotificationPlayerBroadcastReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (context != null && intent != null)
        {
            if (intent.getAction().equals("com.quarotor.khmo.BROADCAST_PLAYER_STOP"))
            {
                Intent stopActionIntent = new Intent(context, StreamService.class);
                stopActionIntent.setAction("com.quarotor.khmo.ACTION_PLAYER_STOP");
                // startForegroundService lets the command reach the service while the app is in
                // the background on Android 8.0 and later; the service must then call
                // startForeground promptly.
                ContextCompat.startForegroundService(context, stopActionIntent);

                // Record analytics
                Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("pause", "lock screen", context);
            }
            else if (intent.getAction().equals("com.quarotor.khmo.BROADCAST_PLAYER_PLAY"))
            {
                // Mirrors the stop branch with the play action and a "play" analytics event.
                Intent playActionIntent = new Intent(context, StreamService.class);
                playActionIntent.setAction("com.quarotor.khmo.ACTION_PLAYER_PLAY");
                ContextCompat.startForegroundService(context, playActionIntent);

                // Record analytics
                Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("play", "lock screen", context);
            }
        }
    }
}
