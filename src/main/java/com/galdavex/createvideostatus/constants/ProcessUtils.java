package com.galdavex.createvideostatus.constants;

/**
 * Helpers for the ffmpeg process CreateVideoService runs.
 */
public class ProcessUtils {

    /** True once the process has exited. */
    public static boolean isFinished(Process process) {
        try {
            process.exitValue();
            return true;
        } catch (IllegalThreadStateException e) {
            return false;
        }
    }

    /** Ends the process, if one was started. */
    public static void close(Process process) {
        if (process != null) {
            process.destroy();
        }
    }
}
