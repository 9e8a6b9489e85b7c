/*
 * Starts the Mint session at launch and keeps the application object as a static context that
 * getContext returns.
 */
package com.iot.tn.app.base;

import android.app.Application;
import android.content.Context;

import com.splunk.mint.Mint;

public class App extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        Mint.initAndStartSession(this, "YOUR_MINT_API_KEY");
        context = this;

    }

    /**
     * Returns null until onCreate has run.
     */
    public static Context getContext() {
        return context;
    }
}
