/*
 * Handles Parse push broadcasts by parsing the JSON string stored under KEY_PUSH_DATA. On receipt,
 * a chat push that arrives while the chat screen is open is passed to that screen as a broadcast,
 * and any other push becomes a system notification, with an image fetched first when the payload
 * names one. On open, Firebase Analytics events are logged and MainActivity is started with the
 * push extras. generateNotification posts a group summary under a fixed id and a separate child
 * notification under a random id, and both open NotificationActivity. Whether a sound plays
 * depends on both the payload's "sound" key and the "PushSounds" shared preference.
 */
package com.quarotor.branded.parsepush;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.NotificationCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.parse.ParsePushBroadcastReceiver;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.activity.NotificationActivity;
import com.quarotor.branded.helper.Utility;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class ParseReceiver extends ParsePushBroadcastReceiver
{
    /**
     * Fixed id of the group summary, so each new summary replaces the previous one instead of
     * stacking up.
     */
    public static final int NOTIFICATION_ID = 888888;

    /**
     * Set on both the summary and each child so the system bundles them into one group.
     */
    public static final String NOTIFICATION_GROUP_KEY = "com.quarotor.khmo.NOTIFICATION_GROUP";

    /**
     * Action of the broadcast that onPushReceive sends in place of a notification when a chat push
     * arrives while the chat screen is showing.
     */
    public static final String ACTION_RESP_MESSAGE = "com.quarotor.intent.action.MESSAGE_RECEIVED";


    /**
     * Does nothing unless the extras hold a push data string; JSON that fails to parse is printed
     * and no activity is opened.
     */
    @Override
    protected void onPushOpen(Context context, Intent intent)
    {
        if (intent != null && intent.getExtras() != null && intent.getStringExtra(KEY_PUSH_DATA) != null)
        {
            try
            {
                JSONObject pushData = new JSONObject(intent.getStringExtra(KEY_PUSH_DATA));
                // optString returns an empty string rather than null for a missing key, so the
                // check below passes even when url or alert is absent, and the event is logged
                // with empty values.
                String url = pushData.optString("url");
                String alert = pushData.optString("alert");
                String pushStatusId = pushData.optString("pushStatusId");
                if (url != null && alert != null)
                {
                    Bundle bundle = new Bundle();
                    // Values go through Utility.truncate with 97 as the limit, which keeps them
                    // under Firebase Analytics' 100-character limit for parameter values.
                    bundle.putString("message", Utility.truncate(alert, 97));
                    bundle.putString("url", Utility.truncate(url, 97));
                    bundle.putString("source", "push_notification");
                    //adding pushStatus objectID to Firebase notification_tap analytics
                    if (pushStatusId != null && !pushStatusId.isEmpty())
                    {
                        bundle.putString("alert_id", pushStatusId);
                    }
                    FirebaseAnalytics.getInstance(context).logEvent("push_notification_tap", bundle);

                    //Let's add chat data
                    if(url.startsWith("app://chat")) {
                        bundle = new Bundle();
                        bundle.putString("action", "entry");
                        bundle.putString("origin", "message push");
                        FirebaseAnalytics.getInstance(context).logEvent("live_chat", bundle);
                    }
                }

                System.out.println("OPENING PUSH NOTIFICATION AND GOING TO MAIN ACTIVITY");
                // Open MainActivity with the push extras
                Intent openIntent = new Intent(context, MainActivity.class);
                if (intent.getExtras() != null)
                {
                    // Copying every extra lets MainActivity read the same push data that was
                    // parsed here.
                    openIntent.putExtras(intent.getExtras());
                }
                // NEW_TASK is needed because a receiver's context is not an Activity; CLEAR_TOP
                // brings an existing MainActivity forward and finishes the activities above it.
                openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                openIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(openIntent);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Either forwards the push to the open chat screen or posts a notification; it never does
     * both.
     */
    @Override
    protected void onPushReceive(final Context context, final Intent intent)
    {
        if (intent != null && intent.getExtras() != null && intent.getStringExtra(KEY_PUSH_DATA) != null)
        {
            try
            {
                JSONObject pushData = new JSONObject(intent.getStringExtra(KEY_PUSH_DATA));

                System.out.println("PUSH RECEIVED");

                // These are final and assigned exactly once in each branch so the anonymous image
                // listener below can capture them.
                final String title;
                final String message;
                final boolean sound;
                final boolean defaultSound;

                // The application flag is read when the push arrives, so a chat push posts a
                // normal notification whenever the chat screen is not showing at that moment.
                boolean isOnChatScreen = BrandedApplication.getContext().isOnChatScreen();

                String url = pushData.optString("url");
                if (url != null && url.startsWith("app://chat") && isOnChatScreen)
                {
                    // Chat is open: notify it by broadcast instead of showing a notification
                    Intent chatIntent = new Intent();
                    chatIntent.setAction(ACTION_RESP_MESSAGE);
                    chatIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    String[] urlParts = url.split("app://");
                    String[] pathParts = urlParts[1].split("/");
                    if (pathParts.length > 1)
                    {
                        if (!pathParts[1].isEmpty())
                        {
                            String dLink = pathParts[1];
                            try
                            {
                                // Every JVM must support UTF-8, so the catch is not expected to
                                // run; if it did, the extra would be omitted but the broadcast
                                // would still be sent.
                                dLink = URLDecoder.decode(dLink, "UTF-8");
                                chatIntent.putExtra("deepLinkShowName", dLink);
                            }
                            catch (UnsupportedEncodingException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                    context.sendBroadcast(chatIntent);
                }
                else
                {
                    if (pushData.has("title"))
                    {
                        title = pushData.getString("title");
                    }
                    else
                    {
                        title = null;
                    }
                    if (pushData.has("alert"))
                    {
                        message = pushData.getString("alert");
                    }
                    else
                    {
                        message = null;
                    }

                    // "push-sound.wav" selects the bundled raw sound, any other name selects the
                    // system defaults, and no key means no sound, which generateNotification turns
                    // into vibration only.
                    if (pushData.has("sound"))
                    {
                        String fileName = pushData.getString("sound");
                        if (fileName.equals("push-sound.wav"))
                        {
                            sound = true;
                            defaultSound = false;
                        }
                        else
                        {
                            sound = true;
                            defaultSound = true;
                        }
                    }
                    else
                    {
                        sound = false;
                        defaultSound = true;
                    }

                    if (pushData.has("media-url"))
                    {
                        // ARGB_8888 keeps full colour for the big picture; disk caching lets a
                        // repeated media URL load without fetching it again.
                        DisplayImageOptions options = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.ARGB_8888).cacheOnDisk(true).build();
                        String mediaUrl = pushData.getString("media-url");

                        // The image loads asynchronously and the notification is posted from the
                        // callback. A failed or cancelled load posts the text style.
                        ImageLoader.getInstance().loadImage(mediaUrl, options,
                                new SimpleImageLoadingListener() {
                                    @Override
                                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                        // A completed load that still yields no bitmap falls back
                                        // to the text style, as failure and cancellation do.
                                        if (loadedImage != null) {
                                            if (message != null)
                                            {
                                                generateNotification(context, intent, title, message, loadedImage, sound, defaultSound);
                                            }
                                        }
                                        else if (message != null)
                                        {
                                            generateNotification(context, intent, title, message, null, sound, defaultSound);
                                        }
                                    }

                                    @Override
                                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                        if (message != null)
                                        {
                                            generateNotification(context, intent, title, message, null, sound, defaultSound);
                                        }
                                    }

                                    @Override
                                    public void onLoadingCancelled(String imageUri, View view) {
                                        if (message != null)
                                        {
                                            generateNotification(context, intent, title, message, null, sound, defaultSound);
                                        }
                                    }
                                });
                    }
                    else if (message != null)
                    {
                        // A push without "alert" posts nothing on any path, including after an
                        // image load.
                        generateNotification(context, intent, title, message, null, sound, defaultSound);
                    }
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a summary notification and a child notification that share the title, text, style,
     * sound settings and tap intent, then posts them.
     */
    private void generateNotification(Context context, Intent intent, String title, String message,
                                      Bitmap loadedImage, boolean sound, boolean defaultSound)
    {
        Random random = new Random();
        Intent notificationIntent = new Intent(context, NotificationActivity.class);
        if (intent.getExtras() != null)
        {
            notificationIntent.putExtras(intent.getExtras());
        }
        // Restricting the intent to this package makes the tap open only this app's
        // NotificationActivity, which receives every push extra.
        notificationIntent.setPackage(context.getPackageName());

        PendingIntent pendingIntent;
        // nextInt(8999) gives 0 to 8998, so request codes run from 999 to 9997. Different codes
        // keep separate PendingIntents, so FLAG_UPDATE_CURRENT does not overwrite an earlier
        // notification's extras unless two random codes happen to match.
        int requestCode = random.nextInt(8999) + 999;
        // FLAG_IMMUTABLE exists from API 23; apps targeting Android 12 or later must state
        // mutability when creating a PendingIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            pendingIntent = PendingIntent.getActivity(context, requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        else
        {
            pendingIntent = PendingIntent.getActivity(context, requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (title == null)
        {
            // A push without "title" shows the app name as its title.
            title = context.getResources().getString(R.string.app_name);
        }

        NotificationCompat.Builder mBuilderSummary = new NotificationCompat.Builder(context, "branded_notification_channel")
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(context.getResources().getColor(R.color.link_color))
                .setContentTitle(title).setContentText(message)
                .setGroupSummary(true)
                .setGroup(NOTIFICATION_GROUP_KEY)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "branded_notification_channel")
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(context.getResources().getColor(R.color.link_color))
                .setContentTitle(title).setContentText(message)
                .setContentIntent(pendingIntent).setAutoCancel(true)
                .setGroup(NOTIFICATION_GROUP_KEY);

        if (loadedImage != null)
        {
            mBuilderSummary.setLargeIcon(loadedImage);
            // bigLargeIcon(null) hides the large icon when the notification is expanded, so the
            // image is not shown twice; without an image, BigTextStyle lets the full message show
            // when expanded.
            mBuilderSummary.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(loadedImage).bigLargeIcon(null));

            mBuilder.setLargeIcon(loadedImage);
            mBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(loadedImage).bigLargeIcon(null));
        }
        else
        {
            mBuilderSummary.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
            mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        }


        //Check SharedPreferences, by default push sounds are on
        boolean pushSounds = true;
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE);
        // A missing preference leaves sounds on; the false default passed to getBoolean is never
        // used because of the contains check.
        if(sharedPreferences.contains("PushSounds")) {
            pushSounds = sharedPreferences.getBoolean("PushSounds", false);
        }


        // Custom sound for "push-sound.wav", all defaults (sound, vibration, lights) for any other
        // sound name, and vibration only when the payload has no sound or the user turned push
        // sounds off.
        if(pushSounds) {
            if (sound && !defaultSound) {
                mBuilderSummary.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.push_sound));
                mBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.push_sound));
            } else if (sound && defaultSound) {
                mBuilderSummary.setDefaults(Notification.DEFAULT_ALL);
                mBuilder.setDefaults(Notification.DEFAULT_ALL);
            } else {
                mBuilderSummary.setDefaults(Notification.DEFAULT_VIBRATE);
                mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
            }
        } else {
            mBuilderSummary.setDefaults(Notification.DEFAULT_VIBRATE);
            mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
        }

        // Child ids fall in 1000 to 9998, so they never match NOTIFICATION_ID; two pushes that
        // draw the same id replace each other.
        int notId = random.nextInt(8999) + 1000;
        // The summary is posted only on Android 7.0 and later, where the system bundles grouped
        // notifications; on older versions only the child is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            mNotificationManager.notify(NOTIFICATION_ID, mBuilderSummary.build());
        }
        mNotificationManager.notify(notId, mBuilder.build());
    }
}
