/*
 * Passes the connectivity question straight to NetworkController's static check.
 */
package com.galdavex.createvideostatus.progress;

import com.galdavex.createvideostatus.NetworkController;

/**
 * Connectivity check for screens that have no context at hand; it asks the application.
 */
public class NetworkUtils {

    public static boolean isConnected() {
        return NetworkController.checkNetworkConnected();
    }
}
