package com.galdavex.createvideostatus;

import android.app.ActivityManager;
import android.content.Context;

import com.galdavex.createvideostatus.custom.TransitionPreset;
import com.galdavex.createvideostatus.model.VideoModelLive;
import com.galdavex.createvideostatus.progress.ProgressListener;

import java.util.ArrayList;

/**
 * The state of one video being made, shared by every screen and service that takes part: the
 * template in use, the photos picked and arranged, the frames written from them and the listener
 * that follows the render. Instances only give access to the same shared state.
 */
public class AppState {

    /** The template in use. */
    public static VideoModelLive selectedVideo;
    /** The photos picked in the gallery, in the order the video shows them. */
    public static ArrayList<String> selectedImages = new ArrayList<>();
    /** The frame images written from the photos, in order. */
    public static ArrayList<String> imagePaths = new ArrayList<>();
    /** The lowest position the arrangement changed at. */
    public static int minChangedIndex = Integer.MAX_VALUE;
    public static boolean orderChanged;
    /** Cleared before a template screen opens. */
    public static boolean showAdOnResume;
    public static boolean rewardEarned;
    public static boolean generationFlag;
    public static boolean isRunning;
    public static boolean selectionActive;
    /** The folder under AppStorage.workDir that holds the frames of the current render. */
    public static String tempFolder = "frames";

    private static ProgressListener listener;

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public void setProgressListener(ProgressListener progressListener) {
        listener = progressListener;
    }

    public ProgressListener getListener() {
        return listener;
    }

    public ArrayList<String> getImages() {
        return selectedImages;
    }

    public void removePhoto(int position) {
        selectedImages.remove(position);
    }

    /** Records that the video matches the arrangement: nothing is changed since. */
    public void saveState(Context context) {
        minChangedIndex = Integer.MAX_VALUE;
        orderChanged = false;
    }

    /** -1 once a render has ended. */
    public void setCreationStatus(int status) {
        isRunning = status >= 0;
    }

    /** The theme of the template in use, as the preset whose transitions the video shows. */
    public TransitionPreset getSelectedTheme(Context context) {
        for (TransitionPreset preset : TransitionPreset.values()) {
            if (preset.name().equalsIgnoreCase(selectedVideo.getTheme())) {
                return preset;
            }
        }
        return TransitionPreset.Shine;
    }
}
