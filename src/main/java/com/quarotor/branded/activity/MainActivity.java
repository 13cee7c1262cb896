/*
 * Asks, on Android 13 and later, for the notification permission each time the launcher screen is
 * created, without waiting for or reading the answer.
 */
package com.quarotor.branded.activity;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

/**
 * The launcher screen, which a tapped push also opens with the push's extras.
 */
public class MainActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // From Android 13 the push and player notifications show only once the user allows them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
        }
    }
}
