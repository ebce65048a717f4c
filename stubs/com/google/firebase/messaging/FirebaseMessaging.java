// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: the push server is not rebuilt here;
// a topic subscription succeeds at once and is kept in subscribedTopics, the topics this device
// would get pushes for.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    public final Set<String> subscribedTopics = new LinkedHashSet<String>();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /**
     * No topic-name check is made; the SDK rejects names outside its allowed pattern.
     */
    public Task<Void> subscribeToTopic(String topic) {
        subscribedTopics.add(topic);
        return Tasks.forResult(null);
    }
}
