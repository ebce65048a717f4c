/*
 * Sets up the shared ground for the tests that make a video. It points Robolectric's external
 * storage at the fixed AppStorage root and clears the static AppState lists. It writes coloured
 * JPEG photos and places a template's folder, empty zip and a real WebM overlay where
 * TemplateUtils looks for them. It runs the ffmpeg on the machine and asserts that it succeeds.
 * idleUntil lets main-looper callbacks and background work move forward together until a condition
 * holds.
 */
package com.galdavex.createvideostatus;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.galdavex.createvideostatus.constants.AppPreferences;
import com.galdavex.createvideostatus.constants.AppStorage;
import com.galdavex.createvideostatus.constants.TemplateUtils;
import com.galdavex.createvideostatus.model.VideoModelLive;
import com.google.gson.Gson;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** What the make-a-video tests share: the user's photos, a downloaded template, ffmpeg. */
public class Fixtures {

    /**
     * AppStorage fixes its folders once per run; each test's external storage is pointed at the
     * same root, so the FileProvider and the app agree on it.
     */
    public static void pinExternalStorage() {
        // The root is two levels above storageDir, so AppStorage's own folders fall beneath it.
        ShadowEnvironment.setExternalStorageDirectory(AppStorage.storageDir.getParentFile().getParentFile().toPath());
        // The deletions here keep one test's files and paths from reaching the next.
        AppStorage.deleteFile(AppStorage.storageDir);
        // These lists are static, so they would otherwise keep the previous test's photos and
        // frames.
        AppState.selectedImages.clear();
        AppState.imagePaths.clear();
    }

    /** n photos of plain colours in dir, as a camera would leave them. */
    public static ArrayList<String> photos(File dir, int n) throws IOException {
        dir.mkdirs();
        ArrayList<String> paths = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
            // The hue steps by 50 degrees: photo 0 is red, photo 7 is at 350, and photo 8 wraps
            // round to 40, so the first 36 colours are all different.
            bitmap.eraseColor(Color.HSVToColor(new float[]{i * 50 % 360, 1, 1}));
            File file = new File(dir, "IMG_" + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            paths.add(file.getAbsolutePath());
        }
        return paths;
    }

    /** A template of the given length and theme, downloaded: its folder, zip and overlay.webm. */
    public static VideoModelLive downloadedTemplate(int seconds, String theme) throws Exception {
        // The zip base URL must be in preferences before buildZipUrl, which joins it to zip_url.
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).putString("baseUrlZip", "http://localhost/zips/");
        VideoModelLive video = new Gson().fromJson("{\"id\":5,\"title\":\"Birthday\",\"theme\":\"" + theme + "\",\"video_second\":"
                + seconds + ",\"zip_url\":\"birthday.zip\",\"media_table\":{\"url\":\"birthday.jpg\"}}", VideoModelLive.class);
        String zipUrl = TemplateUtils.buildZipUrl(video.getZip_url());
        // An empty zip file is enough for the template to count as downloaded, and the overlay is
        // the only real media.
        TemplateUtils.getVideoDir(zipUrl).mkdirs();
        TemplateUtils.getVideoFile(zipUrl).createNewFile();
        // A one-second 64×64 red clip encoded as VP8, which gives a valid overlay.webm.
        ffmpeg("-f", "lavfi", "-i", "color=c=red:s=64x64:d=1", "-c:v", "libvpx", TemplateUtils.getOverlayVideoFile(zipUrl).getPath());
        return video;
    }

    public static void ffmpeg(String... args) throws Exception {
        // -y overwrites existing outputs, and errors-only logging keeps test output short.
        ArrayList<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-loglevel", "error"));
        command.addAll(Arrays.asList(args));
        // The test fails unless ffmpeg, found on PATH, exits with 0.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    /** A short mp4 at path, as the render writes them. */
    public static File video(File file) throws Exception {
        file.getParentFile().mkdirs();
        // A one-second test pattern in yuv420p, at 160×120.
        ffmpeg("-f", "lavfi", "-i", "testsrc=s=160x120:d=1", "-pix_fmt", "yuv420p", file.getPath());
        return file;
    }

    /** Runs the main looper, in steps, until the condition holds (background threads meanwhile run). */
    public static void idleUntil(BooleanSupplier condition, int seconds) throws InterruptedException {
        // The limit is real wall-clock time, not looper time.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Each pass moves the looper clock on by 50 ms and then sleeps 20 ms of real time, so
            // worker threads can post results for the next pass.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }
}
