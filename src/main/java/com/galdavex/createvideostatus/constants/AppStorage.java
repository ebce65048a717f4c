package com.galdavex.createvideostatus.constants;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.Locale;

/**
 * The app's folders on external storage: storageDir holds the videos the user made (My
 * Creations), templatesDir the downloaded templates, workDir the frames of a render in progress.
 */
public class AppStorage {

    public static final File storageDir = new File(Environment.getExternalStorageDirectory(), "Vidtok/My Creations");
    public static final File templatesDir = new File(Environment.getExternalStorageDirectory(), "Vidtok/.templates");
    public static final File workDir = new File(Environment.getExternalStorageDirectory(), "Vidtok/.work");

    /**
     * The ffmpeg binary that renders the video; the system property "ffmpeg" overrides the
     * machine's default one.
     */
    public static String getFfmpegPath(Context context) {
        return System.getProperty("ffmpeg", "/usr/bin/ffmpeg");
    }

    /** Formats a duration in milliseconds as minutes and seconds, e.g. "01:05". */
    public static String formatDuration(long millis) {
        long seconds = millis / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /** Deletes a file, or a folder with everything in it. */
    public static boolean deleteFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        return file.delete();
    }
}
