/*
 * Sets up the image loader and the notification channel once, when the process starts. It also
 * keeps a static handle to itself, so code without a Context, such as PodcastService, can read the
 * state the screens share. That state is a chat-screen flag and a selected podcast, held as plain
 * unsynchronized fields that last only as long as the process: false and null again after a
 * restart.
 */
package com.quarotor.branded;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.quarotor.branded.model.Podcast;

/**
 * The app's Application: readies what a push needs and holds the state that the screens share.
 */
public class BrandedApplication extends Application
{
    /**
     * Set in onCreate. getContext returns null before that, so callers must run after the
     * Application is created.
     */
    private static BrandedApplication instance;

    private boolean onChatScreen;

    /**
     * Null until a podcast screen selects one. PodcastService reads it without a check, so it must
     * be set before that service starts.
     */
    private Podcast selectedPodcast;

    public static BrandedApplication getContext()
    {
        return instance;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set before anything else in onCreate, so code run during startup can already reach
        // getContext.
        instance = this;

        // ParseReceiver loads a push's picture through ImageLoader, which throws until it is set up.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        // From Android 8.0 a notification on a channel that does not exist is not shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // The id matches the one StreamService builds its player notification on, so that
            // notification can show on Android 8.0 and later.
            NotificationChannel channel = new NotificationChannel("branded_notification_channel",
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    public boolean isOnChatScreen()
    {
        return onChatScreen;
    }

    /**
     * Called by the chat screen as it shows and hides, so that a chat push is relayed to it.
     */
    public void setOnChatScreen(boolean onChatScreen)
    {
        this.onChatScreen = onChatScreen;
    }

    public Podcast getSelectedPodcast()
    {
        return selectedPodcast;
    }

    /**
     * Called by the podcast screen, so that the lock-screen buttons act on the chosen podcast.
     */
    public void setSelectedPodcast(Podcast selectedPodcast)
    {
        this.selectedPodcast = selectedPodcast;
    }
}
