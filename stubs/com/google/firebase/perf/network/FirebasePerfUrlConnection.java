// Stand-in for Firebase Performance Monitoring's FirebasePerfUrlConnection: network traces are not
// recorded here; connections and streams pass through unchanged.
package com.google.firebase.perf.network;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class FirebasePerfUrlConnection {

    private FirebasePerfUrlConnection() {
    }

    /**
     * Returned unwrapped; the SDK wraps it to time requests.
     */
    public static Object instrument(Object connection) throws IOException {
        return connection;
    }

    public static InputStream openStream(URL url) throws IOException {
        return url.openStream();
    }
}
