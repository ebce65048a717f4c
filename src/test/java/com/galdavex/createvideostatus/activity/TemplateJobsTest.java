/*
 * Runs template download, share and delete flows end to end, from a launched HomeActivity against
 * the template server that HomeFeedTest starts once per class and shares through its static
 * fields. Each test launches the home screen and grants storage, either silently or by answering
 * the screen's own permission request. It then taps row controls and uses waitFor to poll for
 * results the app finishes asynchronously: progress views, files under external storage, chooser
 * intents, toasts and the server's per-template counters. Two tests add throwaway local HTTP
 * servers whose responses break off early or are held back.
 */
package com.galdavex.createvideostatus.activity;

import static com.galdavex.createvideostatus.activity.HomeFeedTest.feed;
import static com.galdavex.createvideostatus.activity.HomeFeedTest.launch;
import static com.galdavex.createvideostatus.activity.HomeFeedTest.row;
import static com.galdavex.createvideostatus.activity.HomeFeedTest.server;
import static com.galdavex.createvideostatus.activity.HomeFeedTest.text;
import static com.galdavex.createvideostatus.activity.HomeFeedTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galdavex.createvideostatus.Fixtures;
import com.galdavex.createvideostatus.R;
import com.galdavex.createvideostatus.constants.AppPreferences;
import com.galdavex.createvideostatus.constants.AppStorage;
import com.galdavex.createvideostatus.constants.TemplateUtils;
import com.galdavex.createvideostatus.network.ApiClient;
import com.galdavex.createvideostatus.network.ApiService;
import com.galdavex.createvideostatus.network.ResponseParser;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** From the app's start against the template server: a template's download and share, and the Downloaded tab's delete. */
@RunWith(RobolectricTestRunner.class)
public class TemplateJobsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Reuses HomeFeedTest's server, so templates added by a test must be removed again before
        // the class moves on.
        HomeFeedTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        HomeFeedTest.stopServer();
    }

    @Before
    public void device() {
        // Applies HomeFeedTest's per-test device setup, then pins external storage so the template
        // folders and the Vidtok videos resolve to known places.
        new HomeFeedTest().device();
        Fixtures.pinExternalStorage();
    }

    /**
     * Grants both storage permissions on the shadow application. A non-zero code also hands the
     * screen a granted result for that request, which is how the tests continue a flow that
     * stopped to ask. Zero only grants ahead of time, so later taps find permission already held
     * and ask nothing.
     */
    static void grantStorage(HomeActivity home, int requestCode) {
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (requestCode != 0) {
            home.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    new int[]{PackageManager.PERMISSION_GRANTED});
        }
    }

    /**
     * Reads the feed fragment's list, whose row 0 holds the nested category list and whose later
     * rows are templates.
     */
    static RecyclerView homeList(HomeActivity home) {
        return feed(home).getView().findViewById(R.id.recVideos);
    }

    static int shown(View row, int id) {
        return row.findViewById(id).getVisibility();
    }

    @Test
    public void useNowDownloadsAndUnpacksTheZipWithProgressThenTheRowIsDownloadedListedAndCounted() throws Exception {
        // Removing t12's folder first makes the Surprise row start as not downloaded, whatever an
        // earlier test left on disk.
        AppStorage.deleteFile(TemplateUtils.getVideoDir("t12.zip"));
        HomeActivity home = launch();
        View row = row(homeList(home), 1);
        int before = server.count(12, "downloads");
        row.findViewById(R.id.relMainUseNow).performClick();
        // With permission not yet held, the tap stops at a permission request with code 111, and
        // the download begins only once that code's granted result is delivered.
        assertEquals(111, shadowOf(home).getLastRequestedPermission().requestCode);
        grantStorage(home, 111);
        assertEquals(View.VISIBLE, shown(row, R.id.relProgressViewUseNow));

        // The use-now button reappearing marks the end of download and unpack, after which the
        // progress text must read 100% and the overlay must have been unpacked with some content.
        waitFor(() -> shown(row, R.id.tvBtnUseNow) == View.VISIBLE);
        assertEquals("100%", text(row, R.id.tvProgressUseNow));
        assertTrue(TemplateUtils.getOverlayVideoFile("t12.zip").length() > 0);
        // The server's download count may be reported after the UI finishes, so it is polled
        // rather than checked once.
        waitFor(() -> server.count(12, "downloads") == before + 1);
        // Page 1 is the Downloaded tab, which must now list exactly the template just fetched.
        home.pager.setCurrentItem(1);
        RecyclerView downloaded = home.pages[1].getView().findViewById(R.id.recVideos);
        waitFor(() -> downloaded.getAdapter().getItemCount() == 1);
        assertEquals("Surprise", text(row(downloaded, 0), R.id.tvName));
    }

    @Test
    public void withTheServerGoneUseNowShowsTheFailureToastAndTheRowStaysNotDownloaded() throws Exception {
        // The server is already gone after the launch, so the row's download fails. The row must
        // fall back to its not-downloaded look, with the use-now icon shown and the button hidden,
        // and must leave no overlay for t11.
        HomeActivity home = HomeFeedTest.launchThenLoseTheServer();
        grantStorage(home, 0);
        View row = row(homeList(home), 2);
        row.findViewById(R.id.relMainUseNow).performClick();
        waitFor(() -> "Download failed, please try again".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, shown(row, R.id.ivUseNow));
        assertEquals(View.GONE, shown(row, R.id.tvBtnUseNow));
        assertFalse(TemplateUtils.getOverlayVideoFile("t11.zip").exists());
    }

    static void assertChooserSends(HomeActivity home, String path) {
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.galdavex.createvideostatus.provider/external/" + path, stream.toString());
    }

    @Test
    public void shareDownloadsTheVideoIntoVidtokWithProgressThenASecondShareSendsItWithoutDownloading() throws Exception {
        HomeActivity home = launch();
        grantStorage(home, 0);
        RecyclerView list = homeList(home);
        View row = row(list, 1);
        int downloads = server.count(12, "downloads");
        int shares = server.count(12, "share");
        row.findViewById(R.id.ivShare).performClick();
        assertEquals(View.VISIBLE, shown(row, R.id.relProgressViewShare));
        // The chooser is started only once the video is on disk, so peeking for it is the wait for
        // the whole download.
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertChooserSends(home, "Vidtok/12.mp4");
        File video = new File(Environment.getExternalStorageDirectory(), "Vidtok/12.mp4");
        assertTrue(video.length() > 0);

        // The row is looked up again at adapter position 1 rather than reused, so the check reads
        // whichever view is bound there now.
        waitFor(() -> shown(list.findViewHolderForAdapterPosition(1).itemView, R.id.tvBtnShare) == View.VISIBLE);
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tvBtnShare).performClick();
        assertChooserSends(home, "Vidtok/12.mp4");
        // Across both taps the server counts one more share and one more download than at the
        // start, so the second tap sends the file already kept in Vidtok.
        waitFor(() -> server.count(12, "share") == shares + 1);
        assertEquals(downloads + 1, server.count(12, "downloads"));
    }

    /**
     * Clicks a button of the latest AlertDialog and waits until that dialog stops showing, so the
     * caller's assertions see the state after the answer.
     */
    static void answer(int button) throws InterruptedException {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void downloadedTabUsesAfterTheGrantAndDeletesAfterConfirmSoTheHomeRowIsNoLongerDownloaded() throws Exception {
        // An empty zip and overlay inside t10's folder are enough for the home row at position 4
        // to show as downloaded.
        File dir = TemplateUtils.getVideoDir("t10.zip");
        dir.mkdirs();
        new File(dir, "t10.zip").createNewFile();
        new File(dir, "overlay.webm").createNewFile();
        HomeActivity home = launch();
        assertEquals(View.VISIBLE, shown(row(homeList(home), 4), R.id.tvBtnUseNow));
        // Fetches page 1 of the live videos straight from the server, parses it, and marks entry
        // 2, Candles, as downloaded. That entry is what the Downloaded tab then lists.
        TemplateUtils.markTemplateDownloaded(home, ResponseParser.parseLiveVideos(ApiClient.getRetrofitClient()
                .create(ApiService.class).getAllLiveVideos(1, 10, 1).execute().body()).get(2));
        home.pager.setCurrentItem(1);
        RecyclerView downloaded = home.pages[1].getView().findViewById(R.id.recVideos);
        waitFor(() -> downloaded.getAdapter().getItemCount() == 1);
        View entry = row(downloaded, 0);
        assertEquals("Candles", text(entry, R.id.tvName));

        entry.findViewById(R.id.relMainUseNow).performClick();
        // Use-now on the Downloaded tab asks with its own request code, 112. Once granted, it
        // opens VideoActivity for template 10.
        assertEquals(112, shadowOf(home).getLastRequestedPermission().requestCode);
        grantStorage(home, 112);
        Intent use = shadowOf(home).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), use.getComponent().getClassName());
        assertEquals(10, use.getIntExtra("VideoId", 0));

        // On a Downloaded tab entry the share icon asks to delete. Negative keeps both the entry
        // and the folder; positive removes the folder, drops Candles from the stored list and
        // shows the removal toast.
        entry.findViewById(R.id.ivShare).performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, downloaded.getAdapter().getItemCount());
        assertTrue(dir.exists());
        entry.findViewById(R.id.ivShare).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, downloaded.getAdapter().getItemCount());
        assertFalse(dir.exists());
        assertFalse(AppPreferences.getInstance(home).getString("downloadedTemplateList").contains("Candles"));
        assertEquals("Video Id 10 Removed", ShadowToast.getTextOfLatestToast());
        RecyclerView list = homeList(home);
        // The deletion must also reach the home feed, whose row 4 turns back to the not-downloaded
        // use-now icon.
        waitFor(() -> shown(list.findViewHolderForAdapterPosition(4).itemView, R.id.ivUseNow) == View.VISIBLE);
    }

    @Test
    public void theCategoryListDownloadsATemplateAndSharesItsVideo() throws Exception {
        HomeActivity home = launch();
        grantStorage(home, 0);
        // Item 1 of the category list nested in row 0 starts SearchVideoActivity. That screen is
        // then built by hand from the started intent, because Robolectric does not launch it.
        row(row(homeList(home), 0).findViewById(R.id.recyclerViewLanguage), 1).performClick();
        SearchVideoActivity search = Robolectric.buildActivity(SearchVideoActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        RecyclerView list = search.findViewById(R.id.mRecyclerViewVideo);
        waitFor(() -> list.getAdapter().getItemCount() == 7);
        View together = row(list, 1);
        assertEquals("Together", text(together, R.id.tvName));
        int before = server.count(9, "downloads");
        together.findViewById(R.id.relMainUseNow).performClick();
        assertEquals(View.VISIBLE, shown(together, R.id.relProgressViewUseNow));
        waitFor(() -> shown(together, R.id.tvBtnUseNow) == View.VISIBLE);
        assertTrue(TemplateUtils.getOverlayVideoFile("t9.zip").length() > 0);
        // A download from the category screen must also add the template to the stored downloaded
        // list, the same list the home flow fills.
        assertTrue(AppPreferences.getInstance(home).getString("downloadedTemplateList").contains("Together"));
        waitFor(() -> server.count(9, "downloads") == before + 1);

        together.findViewById(R.id.ivShare).performClick();
        waitFor(() -> shadowOf(search).peekNextStartedActivity() != null);
        Intent send = shadowOf(search).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content://com.galdavex.createvideostatus.provider/external/Vidtok/9.mp4",
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    /** Taps share on the row and waits for its outcome: the failure toast, or a started chooser. */
    static void shareThatFails(Activity activity, View row) throws InterruptedException {
        ShadowToast.reset();
        row.findViewById(R.id.ivShare).performClick();
        // Waiting for either outcome lets a wrongly started chooser fail the next assertion at
        // once instead of running out the wait. Resetting the toasts first keeps an earlier toast
        // from ending the wait.
        waitFor(() -> ShadowToast.getLatestToast() != null || shadowOf(activity).peekNextStartedActivity() != null);
        assertNull(shadowOf(activity).peekNextStartedActivity());
        assertEquals(activity.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aShareWhoseConnectionDropsMidwayFailsAndKeepsNoPartOfTheVideo() throws Exception {
        // Bound to port 0 for any free port. Each response promises 64 KiB, sends only 32 KiB and
        // closes, so every video download breaks off partway.
        HttpServer dropping = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        dropping.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 64 * 1024);
            exchange.getResponseBody().write(new byte[32 * 1024]);
            exchange.close();
        });
        dropping.start();
        try {
            HomeActivity home = launch();
            grantStorage(home, 0);
            // Only the video base URL is pointed at the dropping server, so template lists still
            // come from the shared server.
            AppPreferences.getInstance(home).putString("baseUrlVideo", "http://127.0.0.1:" + dropping.getAddress().getPort() + "/");
            File video = new File(Environment.getExternalStorageDirectory(), "Vidtok/11.mp4");
            video.delete();
            shareThatFails(home, row(homeList(home), 2));
            assertFalse(video.exists());

            row(row(homeList(home), 0).findViewById(R.id.recyclerViewLanguage), 1).performClick();
            SearchVideoActivity search = Robolectric.buildActivity(SearchVideoActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
            RecyclerView list = search.findViewById(R.id.mRecyclerViewVideo);
            waitFor(() -> list.getAdapter().getItemCount() == 7);
            assertEquals("Sweet Love", text(row(list, 0), R.id.tvName));
            // The category screen's share takes the same failing path, and the same Vidtok file
            // must still be absent afterwards.
            shareThatFails(search, row(list, 0));
            assertFalse(video.exists());
        } finally {
            // Stopped with no delay even when an assertion fails, so the next test starts without
            // this server.
            dropping.stop(0);
        }
    }

    @Test
    public void aDownloadThatEndsAfterAPullToRefreshListsTheTemplateThatWasTapped() throws Exception {
        // Builds in memory a zip holding one 1024-byte overlay.webm, the file an unpacked template
        // is checked for.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("overlay.webm"));
            out.write(new byte[1024]);
        }
        CountDownLatch release = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request blocks on the latch, so the tapped template's zip download stays in flight
        // until the test releases it.
        slow.createContext("/", exchange -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            exchange.sendResponseHeaders(200, zip.size());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(zip.toByteArray());
            }
        });
        slow.start();
        // A copy of the first template with new id, title, zip name and a far-future created time.
        // After the refresh it must appear at list position 1, where Surprise was tapped.
        JsonObject newest = server.templates.get(0).deepCopy();
        newest.addProperty("id", 200);
        newest.addProperty("title", "Brand New");
        newest.addProperty("created", "2099-01-01T10:00:00.000Z");
        newest.addProperty("zip_url", "t200.zip");
        try {
            AppStorage.deleteFile(TemplateUtils.getVideoDir("t12.zip"));
            HomeActivity home = launch();
            grantStorage(home, 0);
            // Only zip downloads go to the slow server, so the refresh that follows is served at
            // once.
            AppPreferences.getInstance(home).putString("baseUrlZip", "http://127.0.0.1:" + slow.getAddress().getPort() + "/");
            RecyclerView list = homeList(home);
            assertEquals("Surprise", text(row(list, 1), R.id.tvName));
            row(list, 1).findViewById(R.id.relMainUseNow).performClick();

            server.templates.add(newest);
            SwipeRefreshLayout refresh = feed(home).getView().findViewById(R.id.swipe_refresh);
            ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
            waitFor(() -> list.getAdapter().getItemCount() == 13);
            assertEquals("Brand New", text(row(list, 1), R.id.tvName));
            // The download is let through only once position 1 shows Brand New. Its result must
            // still go to Surprise, the template that was tapped, and never to whatever holds the
            // position now.
            release.countDown();
            waitFor(() -> !AppPreferences.getInstance(home).getString("downloadedTemplateList").isEmpty());
            String listed = AppPreferences.getInstance(home).getString("downloadedTemplateList");
            assertTrue(listed.contains("Surprise"));
            assertFalse(listed.contains("Brand New"));
        } finally {
            // Counting down again frees a handler still blocked if the test failed before release.
            // Removing the added template restores the shared server's list for the tests that
            // follow.
            release.countDown();
            server.templates.remove(newest);
            slow.stop(0);
        }
    }
}
