/*
 * Builds the Retrofit client and caches it in a static field, using Gson for bodies. The base URL
 * is read from system properties on every call, and the client is rebuilt only when that URL
 * changes.
 */
package com.galdavex.createvideostatus.network;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The one Retrofit (Gson) client of the template server. Its address is the setting
 * "api.base.url", by default the template server on this machine at port "templateserver.port".
 */
public class ApiClient {

    private static Retrofit retrofit;

    public static Retrofit getRetrofitClient() {
        String baseUrl = System.getProperty("api.base.url",
                "http://127.0.0.1:" + System.getProperty("templateserver.port", "8085") + "/");
        // Comparing base URLs lets a later call with a different property, such as another server
        // port, get a new client rather than the old one.
        if (retrofit == null || !retrofit.baseUrl().toString().equals(baseUrl)) {
            // Answers reach the callbacks on the main thread, as Retrofit does on a device.
            Handler mainThread = new Handler(Looper.getMainLooper());
            retrofit = new Retrofit.Builder().baseUrl(baseUrl).callbackExecutor(mainThread::post)
                    .addConverterFactory(GsonConverterFactory.create()).build();
        }
        return retrofit;
    }
}
