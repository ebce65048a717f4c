// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: the push server is not rebuilt
// here, so nothing delivers messages or tokens; a run may call onMessageReceived itself.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /**
     * Gives null; the SDK's service returns its own binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }
}
