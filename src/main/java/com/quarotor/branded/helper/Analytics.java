/*
 * Each track method builds a Bundle of string parameters and hands it to FirebaseAnalytics from
 * the context passed in. The event name is fixed, except for the podcast player, where it is the
 * enum constant's name in lower case. The one lazily made instance holds no state, so every call
 * stands alone.
 */
package com.quarotor.branded.helper;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quarotor.branded.model.Podcast;

import java.util.Locale;

/**
 * Logs the players' events to Firebase Analytics, named in snake_case like ParseReceiver's.
 */
public class Analytics
{
    /**
     * Podcast player events, each logged under its name in lower case.
     */
    public enum PodcastPlayerEvent
    {
        AUDIO_PLAYBACK,
        AUDIO_PAUSE
    }

    private static Analytics instance;

    public static synchronized Analytics getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new Analytics();
        }
        return instance;
    }

    /**
     * Both strings go into the bundle as given, null included.
     */
    public void trackFirebaseStreamingPlayerEvent(String action, String source, Context context)
    {
        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        bundle.putString("source", source);
        FirebaseAnalytics.getInstance(context).logEvent("streaming_player", bundle);
    }

    /**
     * podcast and its title must be non-null, since the title is truncated. A null origin is put
     * in as is, and the tests see it logged as origin=null.
     */
    public void trackFirebasePodcastEvent(String action, Podcast podcast, String origin, Context context)
    {
        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        // Cut to stay under Firebase Analytics' 100-character limit for parameter values.
        bundle.putString("podcast", Utility.truncate(podcast.getTitle(), 97));
        bundle.putString("origin", origin);
        FirebaseAnalytics.getInstance(context).logEvent("podcast", bundle);
    }

    public void trackFirebasePodcastPlayerEvent(PodcastPlayerEvent event, String source, Podcast podcast, Context context)
    {
        Bundle bundle = new Bundle();
        bundle.putString("source", source);
        bundle.putString("podcast", Utility.truncate(podcast.getTitle(), 97));
        FirebaseAnalytics.getInstance(context).logEvent(event.name().toLowerCase(Locale.ROOT), bundle);
    }
}
