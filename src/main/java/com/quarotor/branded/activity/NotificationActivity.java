/*
 * Turns a notification tap into an ACTION_PUSH_OPEN broadcast carrying the tap's extras, then
 * closes at once. ParseReceiver, as the tests show, then logs the tap and opens MainActivity.
 */
package com.quarotor.branded.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.parse.ParsePushBroadcastReceiver;
import com.quarotor.branded.parsepush.ParseReceiver;

/**
 * Opened by a tap on a push notification. It shows nothing and hands the push on to
 * ParseReceiver.onPushOpen, as the Parse SDK does, so that the tap is logged and handled once.
 */
public class NotificationActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Naming the receiver class makes the broadcast explicit, so only ParseReceiver gets it.
        Intent openIntent = new Intent(this, ParseReceiver.class);
        openIntent.setAction(ParsePushBroadcastReceiver.ACTION_PUSH_OPEN);
        // A tap without extras still sends the broadcast, only with no push data.
        if (getIntent().getExtras() != null)
        {
            openIntent.putExtras(getIntent().getExtras());
        }
        sendBroadcast(openIntent);
        // Finishing right away keeps this empty screen off the back stack.
        finish();
    }
}
