/*
 * Runs ParseReceiver under Robolectric by broadcasting push intents to the app's package and
 * draining the main looper. It then checks the notifications posted, the broadcasts sent, the
 * activities started, and the analytics lines the FirebaseAnalytics stub writes to the log. Image
 * loads finish on worker threads, so the media test polls with awaitPosted instead of relying on
 * one idle.
 */
package com.quarotor.branded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.ParsePushBroadcastReceiver;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.activity.NotificationActivity;
import com.quarotor.branded.parsepush.ParseReceiver;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedMessageQueue;

/**
 * Delivers Parse pushes to the app as the Parse SDK does and checks what is posted, relayed,
 * logged and opened.
 */
@RunWith(RobolectricTestRunner.class)
public class ParseReceiverTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    private final NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Delivers a push the way the Parse SDK does: the JSON goes in KEY_PUSH_DATA, and setPackage
     * limits the broadcast to this app's receivers. Idling the main looper runs onReceive before
     * the method returns.
     */
    private void push(String action, String data)
    {
        Intent intent = new Intent(action);
        intent.setPackage(app.getPackageName());
        intent.putExtra(ParsePushBroadcastReceiver.KEY_PUSH_DATA, data);
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits for the image loader's worker threads, whose callbacks post on the main looper.
     */
    private List<Notification> awaitPosted(int count) throws InterruptedException
    {
        // Up to 200 tries of 25 ms, about 5 seconds, after which it returns whatever was posted
        // and the caller's count check reports the shortfall.
        for (int i = 0; i < 200 && shadowOf(notificationManager).getAllNotifications().size() < count; i++)
        {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadowOf(notificationManager).getAllNotifications();
    }

    /**
     * EXTRA_TEMPLATE holds the class name of the style the builder used, which is how the tests
     * tell BigText from BigPicture.
     */
    private static String style(Notification notification)
    {
        return notification.extras.getString(Notification.EXTRA_TEMPLATE);
    }

    /**
     * Each line is an event name followed by its sorted key=value pairs, as the stub formats them.
     */
    private static List<String> analytics()
    {
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void pushWithAlertPostsSummaryAndChildTitledWithAppName()
    {
        // A push without an alert posts nothing.
        push(ParsePushBroadcastReceiver.ACTION_PUSH_RECEIVE, "{\"title\":\"No alert\"}");
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());

        // One alert gives two notifications, the child and a group summary, both in
        // NOTIFICATION_GROUP_KEY, so exactly one carries FLAG_GROUP_SUMMARY.
        push(ParsePushBroadcastReceiver.ACTION_PUSH_RECEIVE, "{\"alert\":\"Hello\",\"sound\":\"push-sound.wav\"}");
        List<Notification> posted = shadowOf(notificationManager).getAllNotifications();
        assertEquals(2, posted.size());
        int summaries = 0;
        for (Notification notification : posted)
        {
            // The push has no title, so both take the app's name.
            assertEquals("Branded", notification.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Hello", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
            assertEquals("android.app.Notification$BigTextStyle", style(notification));
            assertEquals(ParseReceiver.NOTIFICATION_GROUP_KEY, notification.getGroup());
            summaries += (notification.flags & Notification.FLAG_GROUP_SUMMARY) != 0 ? 1 : 0;
        }
        assertEquals(1, summaries);
    }

    @Test
    public void mediaPushPostsPictureAndFallsBackToTextWhenImageFailsOrIsCancelled() throws Exception
    {
        String image = "file://" + new File("src/main/res/drawable/ic_notification.png").getAbsolutePath();
        String mediaPush = "{\"alert\":\"Look\",\"media-url\":\"" + image + "\"}";
        push(ParsePushBroadcastReceiver.ACTION_PUSH_RECEIVE, mediaPush);
        // Once the picture loads, both child and summary use the picture style.
        List<Notification> posted = awaitPosted(2);
        assertEquals(2, posted.size());
        assertEquals("android.app.Notification$BigPictureStyle", style(posted.get(0)));
        assertEquals("android.app.Notification$BigPictureStyle", style(posted.get(1)));

        notificationManager.cancelAll();
        // A file that does not exist makes the load fail, yet two notifications are still posted,
        // the first in text style.
        push(ParsePushBroadcastReceiver.ACTION_PUSH_RECEIVE, "{\"alert\":\"Look\",\"media-url\":\"file:///no/such/image.png\"}");
        posted = awaitPosted(2);
        assertEquals(2, posted.size());
        assertEquals("android.app.Notification$BigTextStyle", style(posted.get(0)));

        // The loader cancels the second of two loads of one image that overlap, so that push
        // falls back to text as well. Pausing the loader keeps both loads in flight, as a slow
        // network does, and both results are queued before the main looper runs either.
        notificationManager.cancelAll();
        ImageLoader.getInstance().pause();
        push(ParsePushBroadcastReceiver.ACTION_PUSH_RECEIVE, mediaPush);
        push(ParsePushBroadcastReceiver.ACTION_PUSH_RECEIVE, mediaPush);
        ShadowPausedMessageQueue queue = Shadow.extract(Looper.getMainLooper().getQueue());
        // Messages already queued, so the wait below can tell when both load results have arrived.
        int queued = queue.internalGetSize();
        ImageLoader.getInstance().resume();
        // Waits for the two results to reach the main queue without running them, so they are then
        // handled back to back.
        for (int i = 0; i < 200 && queue.internalGetSize() < queued + 2; i++)
        {
            Thread.sleep(25);
        }
        // Three, not four, so the two pushes share one summary.
        posted = awaitPosted(3);
        assertEquals(3, posted.size());
    }

    @Test
    public void chatPushIsRelayedOnlyWhileChatScreenIsOpen()
    {
        // The %20 in the deep link is decoded before relaying, as the check on "Some Show" shows.
        String chatPush = "{\"alert\":\"New message\",\"url\":\"app://chat/Some%20Show\"}";
        // While the flag is set, the push is relayed as ACTION_RESP_MESSAGE and nothing is posted.
        BrandedApplication.getContext().setOnChatScreen(true);
        push(ParsePushBroadcastReceiver.ACTION_PUSH_RECEIVE, chatPush);
        Intent relayed = null;
        // Keeps the last matching broadcast. If none matched, relayed stays null and the next
        // check throws.
        for (Intent broadcast : shadowOf(app).getBroadcastIntents())
        {
            if (ParseReceiver.ACTION_RESP_MESSAGE.equals(broadcast.getAction()))
            {
                relayed = broadcast;
            }
        }
        assertEquals("Some Show", relayed.getStringExtra("deepLinkShowName"));
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());

        BrandedApplication.getContext().setOnChatScreen(false);
        // With the flag cleared, the same push posts child and summary instead.
        push(ParsePushBroadcastReceiver.ACTION_PUSH_RECEIVE, chatPush);
        assertEquals(2, shadowOf(notificationManager).getAllNotifications().size());
    }

    @Test
    public void openedPushIsLoggedAndOpensMainActivity()
    {
        // Malformed JSON: the open is dropped, with no activity started and nothing logged.
        push(ParsePushBroadcastReceiver.ACTION_PUSH_OPEN, "{\"alert\":");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(analytics().isEmpty());

        // 120 characters, so the logged message is the first 97 followed by "...".
        String alert = "a".repeat(120);
        // pushStatusId is logged as alert_id, and a chat url adds a live_chat entry event after
        // the tap event.
        String data = "{\"alert\":\"" + alert + "\",\"url\":\"app://chat/Show\",\"pushStatusId\":\"p1\"}";
        push(ParsePushBroadcastReceiver.ACTION_PUSH_OPEN, data);
        assertEquals(List.of(
                "push_notification_tap alert_id=p1 message=" + alert.substring(0, 97) + "... source=push_notification url=app://chat/Show",
                "live_chat action=entry origin=message push"), analytics());
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // MainActivity receives the raw push JSON unchanged.
        assertEquals(data, opened.getStringExtra(ParsePushBroadcastReceiver.KEY_PUSH_DATA));
    }

    @Test
    public void tappedNotificationOpensNotificationActivityWhichOpensMainActivity()
    {
        // A url that is not a chat link logs only the tap event.
        String data = "{\"alert\":\"Hello\",\"url\":\"https://example.com/\"}";
        push(ParsePushBroadcastReceiver.ACTION_PUSH_RECEIVE, data);
        Notification posted = shadowOf(notificationManager).getAllNotifications().get(0);
        // The tap's PendingIntent opens NotificationActivity, not MainActivity directly.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(NotificationActivity.class.getName(), tap.getComponent().getClassName());

        // Creating the activity broadcasts ACTION_PUSH_OPEN to ParseReceiver; the idle delivers
        // it.
        Robolectric.buildActivity(NotificationActivity.class, tap).create();
        shadowOf(Looper.getMainLooper()).idle();
        // No alert_id here, as the push has no pushStatusId.
        assertEquals(List.of("push_notification_tap message=Hello source=push_notification url=https://example.com/"), analytics());
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(data, opened.getStringExtra(ParsePushBroadcastReceiver.KEY_PUSH_DATA));
    }
}
