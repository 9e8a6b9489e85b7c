/*
 * Stand-in for Splunk Mint crash reporting, which can't be had here: it only logs.
 */
package com.splunk.mint;

import android.content.Context;
import android.util.Log;

public class Mint {
    private static final String TAG = "Mint";

    public static void initAndStartSession(Context context, String apiKey) {
        Log.i(TAG, "session started");
    }

    public static void logException(String key, String value, Exception exception) {
        Log.e(TAG, key + "=" + value, exception);
    }
}
