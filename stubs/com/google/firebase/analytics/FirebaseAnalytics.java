package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeSet;

/**
 * Stand-in for Firebase Analytics, which no registry here serves: it writes each event and its
 * parameters to android.util.Log under the tag "FirebaseAnalytics" instead of sending them.
 */
public class FirebaseAnalytics
{
    private static FirebaseAnalytics instance;

    public static synchronized FirebaseAnalytics getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * A null params throws here at params.keySet(), while Firebase's logEvent accepts a null
     * Bundle.
     */
    public void logEvent(String name, Bundle params)
    {
        StringBuilder line = new StringBuilder(name);
        // Sorted, so that a run's log reads the same each time.
        for (String key : new TreeSet<>(params.keySet()))
        {
            line.append(' ').append(key).append('=').append(params.get(key));
        }
        Log.i("FirebaseAnalytics", line.toString());
    }
}
