// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: the push server is not rebuilt here;
// a topic subscription succeeds at once and changes nothing.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<Void> subscribeToTopic(String topic) {
        return Tasks.forResult(null);
    }
}
