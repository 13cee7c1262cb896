/*
 * Sends button broadcasts to the two player receivers, then runs the service command they produced
 * by hand with ServiceController, because Robolectric only records started services. Each URL is
 * registered with ShadowMediaPlayer.addMediaInfo before it is played. The create listener keeps
 * the last MediaPlayer made, so the tests can read its data source and state. Analytics lines are
 * read from the FirebaseAnalytics stub's log.
 */
package com.quarotor.branded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;
import com.quarotor.branded.service.PodcastService;
import com.quarotor.branded.service.StreamService;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

/**
 * Presses the lock-screen buttons as the system does and runs the player services they start.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerReceiversTest
{
    /**
     * Actions the notification buttons carry, matching StreamService.buildNotification.
     */
    private static final String PLAY = "com.quarotor.khmo.BROADCAST_PLAYER_PLAY";

    private static final String STOP = "com.quarotor.khmo.BROADCAST_PLAYER_STOP";

    private final BrandedApplication app = (BrandedApplication) RuntimeEnvironment.getApplication();

    /**
     * Last MediaPlayer created in the current test, set by the listener in recordPlayers.
     */
    private MediaPlayer player;

    @Before
    public void recordPlayers()
    {
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
    }

    /**
     * Sends a button's intent and returns the service command that it started, if any.
     */
    private Intent press(Intent button)
    {
        app.sendBroadcast(button);
        shadowOf(Looper.getMainLooper()).idle();
        // Pops the next recorded service start, or null if the receiver started nothing.
        return shadowOf(app).getNextStartedService();
    }

    private static Intent button(Service service, String label)
    {
        // actions[0] is the only button; its label shows which state the notification is in.
        Notification.Action action = shadowOf(service).getLastForegroundNotification().actions[0];
        assertEquals(label, action.title.toString());
        return shadowOf(action.actionIntent).getSavedIntent();
    }

    private static List<String> analytics()
    {
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void liveStreamButtonsPlayAndStopStreamService()
    {
        String url = app.getString(R.string.stream_url);
        // MediaInfo(60000, 0) gives a 60-second duration and no preparation delay, so prepareAsync
        // completes on the next looper idle.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));

        // Play on the live stream receiver starts StreamService with ACTION_PLAYER_PLAY and logs a
        // play from the lock screen.
        Intent play = press(new Intent(app, NotificationPlayerBroadcastReceiver.class).setAction(PLAY));
        assertEquals(StreamService.class.getName(), play.getComponent().getClassName());
        assertEquals(StreamService.ACTION_PLAYER_PLAY, play.getAction());
        assertEquals(List.of("streaming_player action=play source=lock screen"), analytics());

        // Start id 1. The idle below lets the prepare finish, so the prepared listener starts the
        // player.
        ServiceController<StreamService> controller = Robolectric.buildService(StreamService.class, play).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DataSource.toDataSource(url), shadowOf(player).getDataSource());
        assertEquals(State.STARTED, shadowOf(player).getState());

        // The button comes from the notification the service actually posted, so its wiring is
        // checked as well.
        Intent stop = press(button(controller.get(), "Stop"));
        assertEquals(StreamService.ACTION_PLAYER_STOP, stop.getAction());
        // Start id 2 on the same instance releases the player, putting it in END, and stops the
        // service.
        controller.withIntent(stop).startCommand(0, 2);
        assertEquals(State.END, shadowOf(player).getState());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        // Index 1, right after the play line; a stop is logged as pause.
        assertEquals("streaming_player action=pause source=lock screen", analytics().get(1));
        // After a stop, the notification that stays shows Play, and pressing it starts playing
        // again.
        assertEquals(StreamService.ACTION_PLAYER_PLAY, press(button(controller.get(), "Play")).getAction());
    }

    @Test
    public void podcastButtonsActOnlyOnSelectedPodcast()
    {
        Intent playButton = new Intent(app, NotificationPodcastPlayerBroadcastReceiver.class).setAction(PLAY);
        // With no podcast selected, both buttons start nothing and log nothing.
        assertNull(press(playButton));
        assertNull(press(new Intent(app, NotificationPodcastPlayerBroadcastReceiver.class).setAction(STOP)));
        assertTrue(analytics().isEmpty());

        String url = "http://localhost:8000/episode.mp3";
        app.setSelectedPodcast(new Podcast("Episode 1", url));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        Intent play = press(playButton);
        assertEquals(PodcastService.class.getName(), play.getComponent().getClassName());
        // Each podcast press logs a podcast event with a null origin, then the player event.
        assertEquals(List.of("podcast action=play origin=null podcast=Episode 1",
                "audio_playback podcast=Episode 1 source=lock screen"), analytics());

        ServiceController<PodcastService> controller = Robolectric.buildService(PodcastService.class, play).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DataSource.toDataSource(url), shadowOf(player).getDataSource());
        assertEquals(State.STARTED, shadowOf(player).getState());

        Intent stopButton = button(controller.get(), "Stop");
        // The button targets the podcast receiver, through PodcastService's getButtonReceiver.
        assertEquals(NotificationPodcastPlayerBroadcastReceiver.class.getName(), stopButton.getComponent().getClassName());
        Intent stop = press(stopButton);
        assertEquals(PodcastService.class.getName(), stop.getComponent().getClassName());
        // The stop action is StreamService's constant, which PodcastService inherits.
        assertEquals(StreamService.ACTION_PLAYER_STOP, stop.getAction());
        // subList(2, 4) skips the two play lines.
        assertEquals(List.of("podcast action=pause origin=null podcast=Episode 1",
                "audio_pause podcast=Episode 1 source=lock screen"), analytics().subList(2, 4));
    }
}
