/*
 * Serves as the application object. It installs multidex support when its base context attaches
 * and initializes the Audience Network ad SDK on creation. It then publishes itself through static
 * fields, so other code can reach a Context and test connectivity without holding one.
 */
package com.galdavex.createvideostatus;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.facebook.ads.AudienceNetworkAds;

public class NetworkController extends MultiDexApplication {
    private static NetworkController instance;
    public static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    public static synchronized NetworkController getInstance() {
        return instance;
    }

    /**
     * Delegates to the stored instance, so it works only after onCreate has assigned that
     * instance.
     */
    public static boolean checkNetworkConnected() {
        return instance.isNetworkConnected();
    }

    public boolean isNetworkConnected() {
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // With no active network the info is null, which reports false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    protected void attachBaseContext(Context context) {
        // super must run first so this object has a base context before it is passed to MultiDex.install.
        super.attachBaseContext(context);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudienceNetworkAds.initialize(this);
        instance = this;
        appContext = this;
    }
}
