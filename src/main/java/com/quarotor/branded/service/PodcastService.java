/*
 * Reuses all of StreamService's playing and notification logic, changing only where the audio
 * comes from and which receiver the button targets.
 */
package com.quarotor.branded.service;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;

/**
 * Plays the selected podcast as StreamService plays the live stream, its button going to
 * NotificationPodcastPlayerBroadcastReceiver.
 */
public class PodcastService extends StreamService
{
    @Override
    protected String getAudioUrl()
    {
        // Read at each start command, so a new selection takes effect on the next Play. With
        // nothing selected this throws.
        return BrandedApplication.getContext().getSelectedPodcast().getAudioUrl();
    }

    @Override
    protected Class<?> getButtonReceiver()
    {
        return NotificationPodcastPlayerBroadcastReceiver.class;
    }
}
