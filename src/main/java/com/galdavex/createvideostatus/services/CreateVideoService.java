/*
 * Turns the frame images listed in AppState into one video with an ffmpeg binary on the
 * IntentService worker thread. onHandleIntent prepares a progress notification and calls
 * createVideo, which waits for ImageCreatorService.ready, writes the concat list through
 * appendToVideoList and runs ffmpeg with the template's overlay.webm laid over the images. Each
 * stderr line passes through parseProgress, which updates the notification and, via
 * reportProgress, the AppState listener on the main thread. Afterwards the file goes to MediaStore
 * and a media scan, a notification that opens it appears, and the listener gets the output path.
 */
package com.galdavex.createvideostatus.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.galdavex.createvideostatus.AppState;
import com.galdavex.createvideostatus.R;
import com.galdavex.createvideostatus.activity.VideoPreviewActivity;
import com.galdavex.createvideostatus.constants.AppStorage;
import com.galdavex.createvideostatus.constants.ProcessUtils;
import com.galdavex.createvideostatus.constants.TemplateUtils;
import com.galdavex.createvideostatus.model.VideoModelLive;
import com.galdavex.createvideostatus.progress.ProgressListener;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CreateVideoService extends IntentService {
    /**
     * Set on every call to appendToVideoList and read by createVideo as the ffmpeg concat input,
     * so the list must be written before the command is built.
     */
    private static File videoListFile;
    AppState helper;
    private Notification.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Target video length in whole seconds, taken from the selected video. parseProgress and
     * reportProgress divide by it, so createVideo sets it before ffmpeg starts.
     */
    private float totalSeconds;
    /**
     * Matches ffmpeg status text such as "time=00:00:04.50". The dot is unescaped, so any
     * character may sit before the last two digits.
     */
    String timePattern = "\\btime=\\b\\d\\d:\\d\\d:\\d\\d.\\d\\d";
    /**
     * The last percentage parseProgress computed. It is returned again for stderr lines that carry
     * no time field, so the notification bar keeps its place on those lines.
     */
    int lastProgress = 0;

    public CreateVideoService() {
        this(CreateVideoService.class.getName());
    }

    public CreateVideoService(String name) {
        super(name);
    }

    /**
     * Appends one line plus a newline to video.txt in the work directory, creating the directory
     * and file first if needed. The writer opens in append mode, so lines pile up across calls
     * until the file is deleted. An I/O error is printed and that line is dropped.
     */
    public static void appendToVideoList(String line) {
        if (!AppStorage.workDir.exists()) {
            AppStorage.workDir.mkdirs();
        }
        videoListFile = new File(AppStorage.workDir, "video.txt");
        if (!videoListFile.exists()) {
            try {
                videoListFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(videoListFile, true));
            bufferedWriter.append(line);
            bufferedWriter.newLine();
            bufferedWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void showNotification(String videoPath) {
        Intent intent = new Intent(this, VideoPreviewActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(Intent.EXTRA_TEXT, videoPath);
        // Request code 0 and the fixed notification id mean each new video replaces the previous
        // one's notification and tap target, whose path is updated to the new video.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Resources resources = getResources();
        Notification.Builder builder = new Notification.Builder(this);
        builder.setContentIntent(pendingIntent).setSmallIcon(R.mipmap.ic_launcher).setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher)).setWhen(System.currentTimeMillis()).setAutoCancel(true).setContentTitle(getResources().getString(R.string.app_name)).setContentText("Video Created");
        Notification notification = builder.build();
        notification.defaults |= Notification.DEFAULT_ALL;
        this.notificationManager.notify(1001, notification);
    }

    private void createVideo() {
        long startTime = System.currentTimeMillis();
        AppState appState = this.helper;
        if (appState != null) {
            VideoModelLive videoModelLive = AppState.selectedVideo;
            // Without a selected video or its length, the whole encode is skipped and the service
            // only stops.
            if (videoModelLive != null && videoModelLive.getVideoSecond() != null) {
                // intValue drops any fraction, so a 10.7 s video counts as 10 s for both the frame
                // rate and the progress.
                this.totalSeconds = AppState.selectedVideo.getVideoSecond().intValue();
                // Wait until the frame images have been written
                while (!ImageCreatorService.ready) {
                }
                Log.e("createVideo", "video create start");
                // Deleting first makes the concat list start empty, since appendToVideoList only
                // appends. Each image path then becomes one "file '...'" line in order, the format
                // ffmpeg's concat demuxer reads.
                new File(AppStorage.workDir, "video.txt").delete();
                for (int i = 0; i < AppState.imagePaths.size(); i++) {
                    appendToVideoList(String.format("file '%s'", AppState.imagePaths.get(i)));
                }
                AppStorage.storageDir.mkdirs();
                String outputPath = new File(AppStorage.storageDir, generateFileName()).getAbsolutePath();
                // Frame rate is the image count times 30 over the length. With 15 images and 10
                // seconds this gives 15 * 30 / 10 = 45, and integer division drops any remainder.
                int frameRate = (this.helper.getImages().size() * 30) / ((int) this.totalSeconds);
                String templateDir = TemplateUtils.getVideoDir(TemplateUtils.buildZipUrl(AppState.selectedVideo.getZip_url())).getAbsolutePath();
                // -safe 0 lets the concat list hold absolute paths. The template's overlay.webm is
                // the second input, and the overlay filter draws it over the image sequence.
                String[] command = {AppStorage.getFfmpegPath(this), "-r", "" + frameRate, "-f", "concat", "-safe", "0", "-i", videoListFile.getAbsolutePath(), "-strict", "experimental", "-c:v", "libvpx", "-i", templateDir + "/overlay.webm", "-filter_complex", "overlay", "-preset", "ultrafast", "-pix_fmt", "yuv420p", outputPath};
                Log.e("TAG", "ffmpeg Arr : " + Arrays.toString(command));
                System.gc();
                Process process = null;
                try {
                    process = Runtime.getRuntime().exec(command);
                    // Read ffmpeg's progress output from stderr until the process ends
                    while (!ProcessUtils.isFinished(process)) {
                        // Reading stderr to end of stream drains ffmpeg's output, so the process
                        // cannot stall on a full pipe. After end of stream, the outer check
                        // normally sees the process finished.
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                        while (true) {
                            String readLine = bufferedReader.readLine();
                            if (readLine == null) {
                                break;
                            }
                            Log.e("process", "" + readLine);
                            // Encoding fills the last 75 points of the bar after an offset of 25.
                            // A parsed 40 percent gives 40 * 75 / 100 + 25 = 55.
                            this.notificationBuilder.setProgress(100, ((int) ((parseProgress(readLine) * 75.0f) / 100.0f)) + 25, false);
                            this.notificationManager.notify(1001, this.notificationBuilder.build());
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // ffmpeg never ran, so no video exists to report.
                    stopSelf();
                    return;
                } finally {
                    // Runs on every path out of the try, including a null handle when exec threw.
                    ProcessUtils.close(process);
                }
                long endTime = System.currentTimeMillis();
                // setProgress(0, 0, false) removes the bar, so the notification shows only the
                // elapsed time text.
                this.notificationBuilder.setContentText("Video created :" + AppStorage.formatDuration(endTime - startTime)).setProgress(0, 0, false);
                this.notificationManager.notify(1001, this.notificationBuilder.build());
                try {
                    long length = new File(outputPath).length();
                    Resources resources = getResources();
                    String text = (String) resources.getText(R.string.artist_name1);
                    ContentValues contentValues = new ContentValues();
                    // Registers the output in MediaStore under its file path, with its size,
                    // artist text from resources and duration in milliseconds. Any failure here is
                    // ignored and the steps below still run.
                    contentValues.put("_data", outputPath);
                    contentValues.put("_size", Long.valueOf(length));
                    contentValues.put("mime_type", "video/mp4");
                    contentValues.put("artist", text);
                    contentValues.put("duration", Float.valueOf(this.totalSeconds * 1000.0f));
                    getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);
                } catch (Exception e) {
                }
                try {
                    // A media scan broadcast for the same file is sent as well, whether or not the
                    // MediaStore insert worked.
                    sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(new File(outputPath))));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                this.helper.saveState(getApplicationContext());
                // Uses id 1001 like the progress notification, so the finished notice replaces it
                // and opens VideoPreviewActivity with the output path.
                showNotification(outputPath);
                // Listener calls go through the main looper because this method runs on the worker
                // thread. Temp files are cleaned only when a listener is registered; that listener
                // then receives 100 and the output path.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        ProgressListener listener = CreateVideoService.this.helper.getListener();
                        if (listener != null) {
                            CreateVideoService.this.cleanTempFiles();
                            listener.onLevel(100);
                            listener.onMessage(outputPath);
                        }
                    }
                });
                // Set once the main-thread task has been queued, so it can take effect before the
                // listener hears of completion.
                this.helper.setCreationStatus(-1);
            }
        }
        stopSelf();
    }

    /**
     * Deletes children depth first, then the file itself, and returns false for a missing file or
     * when anything was left. After the first child that fails, short-circuiting skips the
     * remaining children, and the directory itself is then kept.
     */
    public static boolean deleteRecursively(File file) {
        if (!file.exists()) {
            return false;
        }
        boolean allDeleted = true;
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                if (!allDeleted || !deleteRecursively(child)) {
                    allDeleted = false;
                } else {
                    allDeleted = true;
                }
            }
        }
        if (!allDeleted || !file.delete()) {
            return false;
        }
        return true;
    }

    /**
     * Removes the concat list and the AppState.tempFolder directory under the work directory.
     * Errors are printed and ignored.
     */
    private void cleanTempFiles() {
        try {
            File file = new File(AppStorage.workDir, "video.txt");
            if (file.exists()) {
                file.delete();
            }
            File tempDir = new File(AppStorage.workDir, AppState.tempFolder.toString());
            deleteRecursively(tempDir);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts each time= match in a line to a percentage of totalSeconds, reports it, and returns
     * the last one. "time=00:00:04.50" splits into 00, 00 and 04.50, giving 4.5 s, which is 45
     * when totalSeconds is 10. A line with time= but no full match returns 0 and resets
     * lastProgress.
     */
    private int parseProgress(String progressStatus) {
        Matcher matcher = Pattern.compile(timePattern).matcher(progressStatus);
        // Lines without time=, such as ffmpeg's header output, keep the previous value.
        if (TextUtils.isEmpty(progressStatus) || !progressStatus.contains("time=")) {
            Log.e("TAGKKKKKK time", "not contain time " + progressStatus);
            return lastProgress;
        }
        int maxValue = 0;
        while (matcher.find()) {
            String group = matcher.group();
            String split[] = group.substring(group.lastIndexOf('=') + 1).split(":");
            Log.e("TAGKKKKKK", "" + Arrays.toString(split));
            float seconds = (Float.valueOf(split[0]) * 3600)
                    + (Float.valueOf(split[1]) * 60) + Float.valueOf(split[2]);
            Log.e("TAGKKKKKK time", "totalSecond:" + totalSeconds + " hour:" + seconds);
            maxValue = (int) (100.0f * seconds / totalSeconds);
            reportProgress(seconds);
            Log.e("TAGKKKKKK progress", "totalProgress:" + maxValue);
        }
        lastProgress = maxValue;
        return maxValue;
    }

    /**
     * Names the output from the current time down to the second, with English month abbreviations
     * whatever the device locale. Two videos made within the same second get the same name.
     */
    private String generateFileName() {
        return "video_" + new SimpleDateFormat("yyyy_MMM_dd_HH_mm_ss", Locale.ENGLISH)
                .format(new Date()) + ".mp4";
    }

    /**
     * Sends the percentage of encoded time to the listener as a float on the main thread, while
     * the notification gets the value mapped to 25 to 100. For 4.5 s of 10 the listener receives
     * 45.0.
     */
    private void reportProgress(final float seconds) {
        final double per = seconds * 100.0 / totalSeconds;

        new Handler(Looper.getMainLooper()).post(() -> {
            ProgressListener listener = helper.getListener();
            if (listener != null) {
                Log.e("timeToatal", "progress __" + per);
                listener.onLevel((float) per);
            }
        });
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A fresh AppState is made for each intent. The builder is prepared before createVideo
        // because its progress updates reuse it.
        this.helper = new AppState();
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        this.notificationBuilder = new Notification.Builder(this);
        this.notificationBuilder.setContentTitle("Creating Video")
                .setContentText("Making in progress").setSmallIcon(R.mipmap.ic_launcher);
        createVideo();
    }

}
