/*
 * Callback for reporting progress, text messages and level values.
 */
package com.galdavex.createvideostatus.progress;

public interface ProgressListener {

    void onProgress(final float progress);

    void onMessage(final String message);

    void onLevel(final float level);

}
