/*
 * Covers listing, playback, the read-permission flow, deleting and sharing in My Creations, using
 * mp4 files that Fixtures writes into AppStorage.storageDir. Read access is granted before each
 * test, and a test that needs it missing denies it again. Row helpers idle the main looper so the
 * adapter has bound its rows, and playback checks wait until ExoPlayer reports it is ready.
 */
package com.galdavex.createvideostatus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.galdavex.createvideostatus.Fixtures;
import com.galdavex.createvideostatus.R;
import com.galdavex.createvideostatus.constants.AppStorage;
import com.galdavex.createvideostatus.constants.TemplateUtils;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MyCreationsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Fixtures.pinExternalStorage();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private static View row(MyCreationActivity creations, int position, int viewId) {
        // Without scrolling, only positions that are already laid out have a view holder; other
        // positions throw here.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = creations.findViewById(R.id.rv_videolist);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(viewId);
    }

    private static void awaitPlaying(PlayerView view, long millis) throws InterruptedException {
        // After the player reports ready, it must be set to play, and its duration must match
        // within 200 ms.
        Fixtures.idleUntil(() -> view.getPlayer().getPlaybackState() == Player.STATE_READY, 30);
        assertTrue(view.getPlayer().getPlayWhenReady());
        assertEquals(millis, view.getPlayer().getDuration(), 200);
    }

    @Test
    public void myCreationsListsNewestFirstAndPlaysInTheAppAndFullScreen() throws Exception {
        // The two names differ only in the seconds; the one ending in 09 is newer and is expected
        // at position 0.
        Fixtures.video(new File(AppStorage.storageDir, "video_2024_Jan_05_10_00_00.mp4"));
        File newest = Fixtures.video(new File(AppStorage.storageDir, "video_2024_Jan_05_10_00_09.mp4"));
        MyCreationActivity creations = Robolectric.buildActivity(MyCreationActivity.class, new Intent().putExtra("From", "Home")).setup().get();
        assertEquals(2, ((RecyclerView) creations.findViewById(R.id.rv_videolist)).getAdapter().getItemCount());

        row(creations, 0, R.id.thumbnail).performClick();
        Intent play = shadowOf(creations).getNextStartedActivity();
        assertEquals(newest.getPath(), play.getStringExtra("selectedVideoPath"));
        VideoPlayActivity player = Robolectric.buildActivity(VideoPlayActivity.class, play).setup().get();
        PlayerView playerView = player.findViewById(R.id.video_view);
        awaitPlaying(playerView, 1000);

        // A tap on the controller opens full screen, and a tap there closes full screen again.
        playerView.findViewById(R.id.exo_controller).performClick();
        Intent full = shadowOf(player).getNextStartedActivity();
        assertEquals(FullScreenViewAct.class.getName(), full.getComponent().getClassName());
        assertEquals(newest.getPath(), full.getStringExtra("video"));
        FullScreenViewAct fullScreen = Robolectric.buildActivity(FullScreenViewAct.class, full).setup().get();
        awaitPlaying(fullScreen.findViewById(R.id.video_view), 1000);
        fullScreen.findViewById(R.id.exo_controller).performClick();
        assertTrue(fullScreen.isFinishing());
    }

    @Test
    public void withoutReadAccessTheListAsksAndShowsTheCreationsOnceAllowed() throws Exception {
        String[] read = {Manifest.permission.READ_EXTERNAL_STORAGE};
        shadowOf(app).denyPermissions(read);
        // The cached paths are cleared so the list cannot be filled from an earlier test's
        // results.
        TemplateUtils.mp4Paths.clear();
        Fixtures.video(new File(AppStorage.storageDir, "video_2024_Jan_05_10_00_00.mp4"));
        MyCreationActivity creations = Robolectric.buildActivity(MyCreationActivity.class, new Intent().putExtra("From", "Home")).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(creations).getLastRequestedPermission();
        assertEquals(5, asked.requestCode);
        // The request is interrupted, then refused for good: the screen stays, and asks no more.
        creations.onRequestPermissionsResult(5, new String[0], new int[0]);
        creations.onRequestPermissionsResult(5, read, new int[]{PackageManager.PERMISSION_DENIED});
        // assertSame shows that no new request was made after the refusal.
        assertSame(asked, shadowOf(creations).getLastRequestedPermission());

        // A new activity gets the grant and then the result, and its list must show the video
        // instead of the empty text.
        creations = Robolectric.buildActivity(MyCreationActivity.class, new Intent().putExtra("From", "Home")).setup().get();
        shadowOf(app).grantPermissions(read);
        creations.onRequestPermissionsResult(5, read, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(View.GONE, creations.findViewById(R.id.txtNoVideo).getVisibility());
        assertTrue(row(creations, 0, R.id.thumbnail).isShown());
    }

    @Test
    public void aCreationIsSharedAndDeletedOnlyAfterConfirm() throws Exception {
        File video = Fixtures.video(new File(AppStorage.storageDir, "video_2024_Jan_05_10_00_00.mp4"));
        MyCreationActivity creations = Robolectric.buildActivity(MyCreationActivity.class, new Intent().putExtra("From", "Home")).setup().get();

        // The share goes through the media scanner, which hands the chooser the scanned file.
        row(creations, 0, R.id.ivShare).performClick();
        // The file's path reaching the media scanner is the proof that sharing started.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(video.getPath()));

        row(creations, 0, R.id.ivDelete).performClick();
        // The negative button cancels, so the file must still exist afterwards.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(video.exists());
        row(creations, 0, R.id.ivDelete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(creations.getString(R.string.txt_are_you_sure_to_delete), shadowOf(confirm).getMessage());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(video.exists());
        // Removing the only item empties the list and shows the no-video toast.
        assertEquals(0, ((RecyclerView) creations.findViewById(R.id.rv_videolist)).getAdapter().getItemCount());
        assertEquals(creations.getString(R.string.txt_no_video_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theShareButtonsSendTheVideoToEachAppAndSayWhenOneIsMissing() throws Exception {
        File video = Fixtures.video(new File(AppStorage.storageDir, "video_2024_Jan_05_10_00_00.mp4"));
        // Each package gets an activity that accepts ACTION_SEND for video/mp4, so these two share
        // intents can be resolved.
        for (String app : new String[]{"com.whatsapp", "com.facebook.katana"}) {
            ComponentName share = new ComponentName(app, app + ".Share");
            shadowOf(this.app.getPackageManager()).addActivityIfNotPresent(share);
            IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataType("video/mp4");
            shadowOf(this.app.getPackageManager()).addIntentFilterForActivity(share, filter);
        }
        // With activity checking on, starting an intent that no activity resolves throws, which is
        // what sets off the not-installed toast for the third button.
        shadowOf(app).checkActivities(true);
        VideoPlayActivity player = Robolectric.buildActivity(VideoPlayActivity.class,
                new Intent().putExtra("selectedVideoPath", video.getPath())).setup().get();

        int[] buttons = {R.id.imgWhatsApp, R.id.imgFacebook};
        String[] packages = {"com.whatsapp", "com.facebook.katana"};
        for (int i = 0; i < buttons.length; i++) {
            player.findViewById(buttons[i]).performClick();
            Intent sent = shadowOf(player).getNextStartedActivity();
            assertEquals(packages[i], sent.getPackage());
            assertEquals(video.getName(), ((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
            // The receiving app must be granted read access to the stream URI.
            assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        }
        player.findViewById(R.id.imgInstagram).performClick();
        assertEquals(player.getString(R.string.instagram_not_installed), ShadowToast.getTextOfLatestToast());

        // Checking is turned off so that the chooser intent can start without a matching activity.
        shadowOf(app).checkActivities(false);
        player.findViewById(R.id.imgShare).performClick();
        Intent chooser = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(video.getName(), ((Uri) shared.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
    }
}
