/*
 * Runs the photo-to-video pipeline under Robolectric with native graphics, so frames are really
 * drawn and can be decoded again. A template and photos are placed in the shared AppState, the
 * preview activity starts ImageCreatorService, and the tests run that service by hand, wait until
 * it starts the next service, and then run CreateVideoService, which calls ffmpeg on the host.
 * ffprobe then measures the output. The checks cover frame files and pixels, progress text, the
 * output file, notification 1001, the player and share intents, and the rating dialog shown when
 * the AppState listener receives a path.
 */
package com.galdavex.createvideostatus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.galdavex.createvideostatus.AppState;
import com.galdavex.createvideostatus.Fixtures;
import com.galdavex.createvideostatus.R;
import com.galdavex.createvideostatus.constants.AppStorage;
import com.galdavex.createvideostatus.custom.TransitionPreset;
import com.galdavex.createvideostatus.services.CreateVideoService;
import com.galdavex.createvideostatus.services.ImageCreatorService;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MakeVideoTest {

    /**
     * Each test gets its own folder for photos, which is removed afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Fixtures.pinExternalStorage();
    }

    private static double probeSeconds(File video) throws Exception {
        // ffprobe must be on the PATH; with these options it prints only the container duration,
        // as a bare number on one line.
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", video.getPath()).start();
        return Double.parseDouble(new BufferedReader(new InputStreamReader(probe.getInputStream())).readLine());
    }

    @Test
    public void doneRendersTheArrangedPhotosOnTheTemplateAndThePreviewPlaysIt() throws Exception {
        AppState.selectedVideo = Fixtures.downloadedTemplate(2, "shinezoom");
        AppState.selectedImages.addAll(Fixtures.photos(tmp.newFolder("DCIM"), 6));
        ArrangePhotoActivity arrange = Robolectric.buildActivity(ArrangePhotoActivity.class).setup().get();
        shadowOf(arrange).clickMenuItem(R.id.action_done);
        Intent previewIntent = shadowOf(arrange).getNextStartedActivity();
        assertEquals(VideoPreviewActivity.class.getName(), previewIntent.getComponent().getClassName());
        VideoPreviewActivity preview = Robolectric.buildActivity(VideoPreviewActivity.class, previewIntent).setup().get();

        // The frames: 30 a photo, in order, with the template's theme.
        Intent framesIntent = shadowOf(app).getNextStartedService();
        // The template named "shinezoom" maps to the ShineZoom preset passed to the frame service.
        assertEquals(TransitionPreset.ShineZoom, framesIntent.getSerializableExtra("selected_theme"));
        // Robolectric does not run started services by itself, so each one is built and started
        // here with its start id.
        Robolectric.buildService(ImageCreatorService.class, framesIntent).create().startCommand(0, 1);
        Fixtures.idleUntil(() -> shadowOf(app).peekNextStartedService() != null, 120);
        // 6 photos times 30 frames each gives 180 frame paths.
        assertEquals(180, AppState.imagePaths.size());
        for (String frame : AppState.imagePaths) {
            assertTrue(new File(frame).length() > 0);
        }
        int centre = BitmapFactory.decodeFile(AppState.imagePaths.get(0)).getPixel(240, 427);
        // A red photo has a high red value and low green and blue values at the frame centre,
        // which shows that the first frame shows the first photo.
        assertTrue("the first photo is red", Color.red(centre) > 200 && Color.green(centre) < 60 && Color.blue(centre) < 60);
        shadowOf(Looper.getMainLooper()).idle();
        // Idling the main looper lets the preview apply the final progress before its text is
        // read.
        assertEquals("100 %", ((TextView) preview.findViewById(R.id.tvSubMessage)).getText().toString());

        // The video: ffmpeg lays the overlay over the frames for the template's length.
        Intent renderIntent = shadowOf(app).getNextStartedService();
        assertEquals(CreateVideoService.class.getName(), renderIntent.getComponent().getClassName());
        Robolectric.buildService(CreateVideoService.class, renderIntent).create().startCommand(0, 2);
        // A non-empty generatedVideoPath marks the moment the preview has received the finished
        // video.
        Fixtures.idleUntil(() -> !preview.generatedVideoPath.isEmpty(), 120);
        assertEquals("Generating Video : (2/2)", ((TextView) preview.findViewById(R.id.tvMessage)).getText().toString());
        File video = new File(preview.generatedVideoPath);
        assertEquals(AppStorage.storageDir, video.getParentFile());
        // The template was created with a length of 2, so the video must last 2.0 seconds, give or
        // take 0.2.
        assertEquals(2.0, probeSeconds(video), 0.2);
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1001);
        assertEquals("Video Created", notification.extras.getString(Notification.EXTRA_TEXT));

        // The preview plays it and shares that file.
        PlayerView playerView = preview.findViewById(R.id.video_view);
        assertEquals(View.GONE, preview.findViewById(R.id.linProgress).getVisibility());
        Fixtures.idleUntil(() -> playerView.getPlayer().getPlaybackState() == Player.STATE_READY, 30);
        // ExoPlayer reports the duration in milliseconds, so 2000 ± 200 matches the 2-second
        // template.
        assertEquals(2000, playerView.getPlayer().getDuration(), 200);
        preview.findViewById(R.id.imgWhatsApp).performClick();
        Intent share = shadowOf(preview).getNextStartedActivity();
        assertEquals("com.whatsapp", share.getPackage());
        // The shared stream URI must end with the rendered file's name.
        assertEquals(video.getName(), ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
    }

    /** Runs the frames and then the video for the preview last started; gives the video service. */
    private CreateVideoService render() throws Exception {
        // The frame service must run and start the render service before the render service can be
        // built from the next started intent.
        Robolectric.buildService(ImageCreatorService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Fixtures.idleUntil(() -> shadowOf(app).peekNextStartedService() != null, 120);
        return Robolectric.buildService(CreateVideoService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 2).get();
    }

    @Test
    public void aRollInTurnTemplateTurnsThePhotosTheWayItsNameSays() throws Exception {
        AppState.selectedVideo = Fixtures.downloadedTemplate(1, "RollInTurn_RL");
        AppState.selectedImages.addAll(Fixtures.photos(tmp.newFolder("DCIM"), 2));
        // Building the preview directly, without ArrangePhotoActivity, still starts the frame
        // service from AppState.
        Robolectric.buildActivity(VideoPreviewActivity.class).setup();
        Robolectric.buildService(ImageCreatorService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Fixtures.idleUntil(() -> shadowOf(app).peekNextStartedService() != null, 120);
        // Halfway through, the red first photo is leaving on the left and the yellow next one
        // comes in from the right.
        Bitmap halfway = BitmapFactory.decodeFile(AppState.imagePaths.get(22));
        // Red has little green and yellow has a lot, so low green on the left and high green on
        // the right place the two photos mid-transition.
        assertTrue(Color.green(halfway.getPixel(50, 350)) < 60);
        assertTrue(Color.green(halfway.getPixel(430, 350)) > 150);
    }

    @Test
    public void aVideoMadeWhileAwayPlaysOnReturnAndTheNotificationOpensTheNewestOne() throws Exception {
        AppState.selectedVideo = Fixtures.downloadedTemplate(1, "Alpha");
        AppState.selectedImages.addAll(Fixtures.photos(tmp.newFolder("DCIM"), 2));
        ActivityController<VideoPreviewActivity> first = Robolectric.buildActivity(VideoPreviewActivity.class).setup();
        first.pause();
        render();
        Fixtures.idleUntil(() -> !first.get().generatedVideoPath.isEmpty(), 120);
        PlayerView playerView = first.get().findViewById(R.id.video_view);
        // While the activity is paused, no player is attached even though the video is ready;
        // resuming attaches one that starts playing.
        assertNull(playerView.getPlayer());
        first.resume();
        assertTrue(playerView.getPlayer().getPlayWhenReady());

        // Waiting one second makes the second render start in a different second, which the
        // differing paths below depend on.
        Thread.sleep(1000);
        VideoPreviewActivity second = Robolectric.buildActivity(VideoPreviewActivity.class).setup().get();
        render();
        Fixtures.idleUntil(() -> !second.generatedVideoPath.isEmpty(), 120);
        assertNotEquals(first.get().generatedVideoPath, second.generatedVideoPath);
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1001);
        // The notification's content intent carries the newest video path in EXTRA_TEXT.
        assertEquals(second.generatedVideoPath, shadowOf(notification.contentIntent).getSavedIntent().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void withoutFfmpegNoVideoIsReportedAsMade() throws Exception {
        AppState.selectedVideo = Fixtures.downloadedTemplate(1, "Alpha");
        AppState.selectedImages.addAll(Fixtures.photos(tmp.newFolder("DCIM"), 2));
        VideoPreviewActivity preview = Robolectric.buildActivity(VideoPreviewActivity.class).setup().get();
        // The property is pointed at a file that does not exist in the temporary folder; the
        // finally block clears it so later tests use the real binary.
        System.setProperty("ffmpeg", new File(tmp.getRoot(), "ffmpeg").getPath());
        try {
            CreateVideoService service = render();
            // The wait ends when the service stops itself after the failed run.
            Fixtures.idleUntil(() -> shadowOf(service).isStoppedBySelf(), 60);
        } finally {
            System.clearProperty("ffmpeg");
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(preview.generatedVideoPath.isEmpty());
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1001));
    }

    @Test
    public void theRatingDialogShowsOnTheFirstPreviewAndNotOnTheSecond() throws Exception {
        AppState.selectedVideo = Fixtures.downloadedTemplate(2, "Alpha");
        String video = Fixtures.video(new File(AppStorage.storageDir, "video_1.mp4")).getPath();
        Robolectric.buildActivity(VideoPreviewActivity.class).setup();
        // The path is delivered straight to the listener, so the preview reacts as if a render had
        // finished, without running one.
        new AppState().getListener().onMessage(video);
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(first.isShowing());
        assertTrue(first.findViewById(R.id.iv_rating) != null);

        Robolectric.buildActivity(VideoPreviewActivity.class).setup();
        new AppState().getListener().onMessage(video);
        // The second preview shows no new dialog, so the latest dialog is still the first one.
        assertEquals(first, ShadowAlertDialog.getLatestAlertDialog());
    }
}
