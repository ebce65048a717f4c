/*
 * Renders the JPEG frame sequence that the video encoder consumes. It fits each photo into a
 * 480×854 black canvas, then writes the still once and adds its path once per frame it fills. For
 * every photo but the last, it draws fifteen blended frames toward the next photo. After each
 * photo it posts progress to the main thread. It flips the static ready flag only after every path
 * has been added, and then starts the encoding service.
 */
package com.galdavex.createvideostatus.services;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import com.galdavex.createvideostatus.AppState;
import com.galdavex.createvideostatus.constants.AppStorage;
import com.galdavex.createvideostatus.custom.TransitionEffect;
import com.galdavex.createvideostatus.custom.TransitionEffect.Transition;
import com.galdavex.createvideostatus.custom.TransitionPreset;
import com.galdavex.createvideostatus.progress.ProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Writes the frames of the video from the arranged photos: 30 a photo, each photo still and then
 * carried into the next one by the "selected_theme" preset's transitions, taken in turn. A still
 * is written once and listed as often as it shows. The frame paths go to AppState.imagePaths in
 * order; then ready is set and CreateVideoService, which waits for it, is started.
 */
public class ImageCreatorService extends IntentService {
    /**
     * Volatile so that another thread polling it sees the write made on this worker thread.
     */
    public static volatile boolean ready;
    public static final int WIDTH = 480, HEIGHT = 854;
    /**
     * For every photo but the last, 15 of its 30 frames are transition frames; so 3 photos give
     * 15+15, 15+15 and 30, which is 90 paths.
     */
    static final int FRAMES_PER_PHOTO = 30, TRANSITION_FRAMES = 15;

    public ImageCreatorService() {
        super(ImageCreatorService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cleared first, so a waiter cannot take a finished earlier run for this one.
        ready = false;
        AppState appState = new AppState();
        ArrayList<Transition> transitions = ((TransitionPreset) intent.getSerializableExtra("selected_theme")).getTransitions();
        File folder = new File(AppStorage.workDir, AppState.tempFolder);
        // Old frames are deleted, so leftover files from an earlier run can't mix with this one.
        AppStorage.deleteFile(folder);
        folder.mkdirs();
        ArrayList<String> photos = appState.getImages();
        Bitmap frame = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        // Precondition: at least one photo, or get(0) throws; only two fitted bitmaps are held at
        // a time.
        Bitmap current = fitPhoto(photos.get(0));
        for (int i = 0; i < photos.size(); i++) {
            boolean last = i == photos.size() - 1;
            String still = writeFrame(current, new File(folder, String.format("img_%03d.jpg", i)));
            // The last photo keeps all 30 of its frames, because no transition follows it.
            for (int f = 0; f < FRAMES_PER_PHOTO - (last ? 0 : TRANSITION_FRAMES); f++) {
                AppState.imagePaths.add(still);
            }
            if (!last) {
                Bitmap next = fitPhoto(photos.get(i + 1));
                // Transitions are taken in turn by modulo; with 2 transitions, photo 2 uses
                // transition 0 again. An empty list would make this a division by zero.
                Transition transition = transitions.get(i % transitions.size());
                for (int f = 1; f <= TRANSITION_FRAMES; f++) {
                    // The fraction runs from 1/16 to 15/16, never 0 or 1, so no blended frame is a
                    // plain copy of either photo.
                    TransitionEffect.drawFrame(canvas, transition, current, next, f / (float) (TRANSITION_FRAMES + 1));
                    // The shared frame bitmap is redrawn for each step, so it must be written out
                    // before the next draw.
                    AppState.imagePaths.add(writeFrame(frame, new File(folder, String.format("img_%03d_%02d.jpg", i, f))));
                }
                // The outgoing photo is recycled only after its last blended frame, and then the
                // next photo takes its place.
                current.recycle();
                current = next;
            }
            // The value is captured in a final local for the lambda; with 4 photos the steps are
            // 25, 50, 75 and 100.
            final float progress = (i + 1) * 100f / photos.size();
            new Handler(Looper.getMainLooper()).post(() -> {
                // The listener is read when the post runs, so a listener set after this point
                // still gets the update.
                ProgressListener listener = appState.getListener();
                if (listener != null) {
                    listener.onProgress(progress);
                }
            });
        }
        // Set only after every path is in AppState.imagePaths, so a waiter that sees it can read
        // the full list.
        ready = true;
        startService(new Intent(this, CreateVideoService.class));
    }

    /** The photo scaled to fit the frame, centred on black. */
    private Bitmap fitPhoto(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode reads only the size, so the real decode can be subsampled.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // For example, a 4000×3000 photo gives min(8, 3) = 3, while any photo smaller than the
        // frame gets 1.
        options.inSampleSize = Math.max(1, Math.min(options.outWidth / WIDTH, options.outHeight / HEIGHT));
        options.inJustDecodeBounds = false;
        Bitmap photo = BitmapFactory.decodeFile(path, options);
        Bitmap fitted = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(fitted);
        canvas.drawColor(Color.BLACK);
        // Scales to fit inside the frame; a 320×240 photo scales by min(1.5, 3.56) = 1.5 to
        // 480×360 and is drawn from y = 247.
        float scale = Math.min(WIDTH / (float) photo.getWidth(), HEIGHT / (float) photo.getHeight());
        float w = photo.getWidth() * scale, h = photo.getHeight() * scale;
        canvas.drawBitmap(photo, null, new RectF((WIDTH - w) / 2, (HEIGHT - h) / 2, (WIDTH + w) / 2, (HEIGHT + h) / 2), new Paint(Paint.FILTER_BITMAP_FLAG));
        photo.recycle();
        return fitted;
    }

    private String writeFrame(Bitmap bitmap, File file) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The path is returned even if writing failed, so the list can name a file that was not
        // written.
        return file.getAbsolutePath();
    }
}
