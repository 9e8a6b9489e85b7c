/*
 * Keeps one Retrofit instance for the app, built on first use, with a Gson converter for request
 * and reply bodies.
 */
package com.iot.tn.rest;

import android.os.Handler;
import android.os.Looper;

import com.iot.tn.R;
import com.iot.tn.app.base.App;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {
    private static Retrofit retrofit;

    /**
     * The server is the api_base_url setting of res/values/config.xml. Callbacks run on the main
     * thread.
     */
    public static Retrofit getClient() {
        if (retrofit == null) {
            // The base URL is read only here when the instance is first built, so later calls
            // reuse that URL.
            retrofit = new Retrofit.Builder()
                    .baseUrl(App.getContext().getString(R.string.api_base_url))
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                    .build();
        }
        return retrofit;
    }
}
