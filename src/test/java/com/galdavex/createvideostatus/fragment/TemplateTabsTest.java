/*
 * Checks the Downloaded and Favorites tabs by seeding their stored lists through TemplateUtils,
 * hosting one fragment, then clicking rows and answering dialogs while asserting the adapter, the
 * files on disk, the preference lists and the broadcasts sent. Before each test an in-process
 * HttpServer starts on a free local port, and its address is saved as the baseUrlZip preference so
 * the downloads the tabs start go to it. Downloads finish off the main thread, so those tests poll
 * with waitFor, which sleeps and idles the paused main looper in turn; plain idle() only runs work
 * already posted there. The last test builds the real HomeActivity and VideoActivity to check that
 * an activity result refreshes the Favorites tab.
 */
package com.galdavex.createvideostatus.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.galdavex.createvideostatus.R;
import com.galdavex.createvideostatus.activity.HomeActivity;
import com.galdavex.createvideostatus.activity.VideoActivity;
import com.galdavex.createvideostatus.constants.AppPreferences;
import com.galdavex.createvideostatus.constants.TemplateUtils;
import com.galdavex.createvideostatus.model.VideoModelLive;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The Downloaded and Favorites tabs, each hosted in a plain activity, against a local template server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class TemplateTabsTest {

    /**
     * Started fresh in serveZips and stopped in stopServer; one test stops it early to make a
     * download fail.
     */
    private HttpServer server;
    private AppCompatActivity activity;

    @Before
    public void serveZips() throws IOException {
        // The good body is a real zip, built in memory, with one entry named overlay.webm holding
        // 64 * 1024 = 65,536 zero bytes.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("overlay.webm"));
            out.write(new byte[64 * 1024]);
        }
        byte[] good = zip.toByteArray();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Tests name a template bad, so its zip request path holds "bad" and gets the nine
            // bytes "not a zip" instead of an archive; every other path gets the good zip.
            byte[] body = exchange.getRequestURI().getPath().contains("bad") ? "not a zip".getBytes() : good;
            // Passing the exact length sends a fixed Content-Length; 0 here would switch
            // HttpServer to a chunked body.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        AppPreferences.getInstance(RuntimeEnvironment.getApplication())
                .putString("baseUrlZip", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        // Grants write access and reports external storage as mounted, so a check of either in the
        // code under test sees storage available.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // setup() runs create, start and resume, so host() can commit fragments into its content
        // view at once.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @After
    public void stopServer() {
        // stop(0) closes the server with no grace delay, so the next test's server never meets a
        // lingering one.
        server.stop(0);
    }

    @Test
    public void downloadedTabListsAddsOnBroadcastAndDeletesAfterConfirm() throws IOException {
        // Marked downloaded and also given its files by install, so the folder check at the end
        // can see it deleted.
        VideoModelLive kept = template(1, "tabKept");
        TemplateUtils.markTemplateDownloaded(activity, kept);
        install(kept);
        RecyclerView list = host(new DownloadedTemplatesFragment());
        assertEquals(1, list.getAdapter().getItemCount());

        // Marked while the tab is already shown; after idling, the new entry must appear at the
        // top, ahead of the older one, with no re-hosting.
        VideoModelLive added = template(2, "tabAdded");
        TemplateUtils.markTemplateDownloaded(activity, added);
        idle();
        assertEquals("tabAdded", name(list, 0));
        assertEquals("tabKept", name(list, 1));

        // In this tab ivShare opens a confirm dialog for removal, as the two answers below show.
        row(list, 1).findViewById(R.id.ivShare).performClick();
        // Negative dismisses with nothing removed: still two rows and the kept folder still on
        // disk.
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, list.getAdapter().getItemCount());
        assertTrue(zipDir(kept).exists());

        row(list, 1).findViewById(R.id.ivShare).performClick();
        // Positive removes the row, the template's folder and its entry in the stored downloaded
        // list.
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, list.getAdapter().getItemCount());
        assertFalse(zipDir(kept).exists());
        assertFalse(AppPreferences.getInstance(activity).getString("downloadedTemplateList").contains("tabKept"));
        // The newest broadcast must be actionTemplateRemoved, carrying the removed template (id 1)
        // as a serializable extra.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent removed = sent.get(sent.size() - 1);
        assertEquals("actionTemplateRemoved", removed.getAction());
        assertEquals(1, ((VideoModelLive) removed.getSerializableExtra("keyTemplateRemoved")).getId().intValue());
    }

    @Test
    public void favoritesTabListsNewestFirstRefreshesOnPullAndDeletesAfterConfirm() {
        // Added in the order one, two; the tab lists newest first, so favTwo is row 0.
        TemplateUtils.addFavorite(activity, template(1, "favOne"));
        TemplateUtils.addFavorite(activity, template(2, "favTwo"));
        RecyclerView list = host(new FavoritesFragment());
        assertEquals("favTwo", name(list, 0));
        assertEquals("favOne", name(list, 1));

        // A favourite added while the tab is shown appears only after a refresh.
        TemplateUtils.addFavorite(activity, template(3, "favThree"));
        SwipeRefreshLayout swipe = ((View) list.getParent()).findViewById(R.id.swipe_refresh);
        // The registered listener is read from SwipeRefreshLayout's private field mListener and
        // called directly, doing what a pull gesture triggers; the test depends on that field
        // name.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        idle();
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("favThree", name(list, 0));

        // Removes the newest favourite after confirming, so favTwo is back at the top and favThree
        // leaves the stored favourites list.
        row(list, 0).findViewById(R.id.ivShare).performClick();
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("favTwo", name(list, 0));
        assertFalse(AppPreferences.getInstance(activity).getString("favoritedTemplateList").contains("favThree"));
    }

    /** From Favorites: a download shows progress, ends downloaded, and "Use now" then opens the editor. */
    @Test
    public void favoritesDownloadEndsDownloadedThenUseNowOpensTheEditor() {
        // Not installed, so the row shows ivUseNow until a download completes.
        VideoModelLive video = template(5, "favGet");
        TemplateUtils.addFavorite(activity, video);
        RecyclerView list = host(new FavoritesFragment());
        View row = row(list, 0);
        assertTrue(row.findViewById(R.id.ivUseNow).isShown());

        // The progress view must show right after the click, before the download thread ends.
        row.findViewById(R.id.relMainUseNow).performClick();
        assertTrue(row.findViewById(R.id.relProgressViewUseNow).isShown());
        // The download runs off the main thread; waitFor polls until the row swaps to its
        // tvBtnUseNow state.
        waitFor(() -> row.findViewById(R.id.tvBtnUseNow).isShown());
        assertEquals("100%", ((TextView) row.findViewById(R.id.tvProgressUseNow)).getText().toString());
        assertDownloaded(video, true);
        assertTrue(AppPreferences.getInstance(activity).getString("downloadedTemplateList").contains("favGet"));

        // A second click on the same view, now that both files exist, starts VideoActivity with
        // the template's id (5) as VideoId.
        row.findViewById(R.id.relMainUseNow).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(5, started.getIntExtra("VideoId", 0));
    }

    /** Favorites: two downloads at once each end on their own row, and only the good one is listed downloaded. */
    @Test
    public void favoritesTwoDownloadsAtOnceEachEndOnTheirOwnRow() {
        // favBoth is added last, so it is row 0 and the bad template row 1; both clicks happen
        // before either download ends.
        TemplateUtils.addFavorite(activity, template(7, "bad"));
        TemplateUtils.addFavorite(activity, template(11, "favBoth"));
        RecyclerView list = host(new FavoritesFragment());
        View row = row(list, 0);
        View badRow = row(list, 1);
        row.findViewById(R.id.relMainUseNow).performClick();
        badRow.findViewById(R.id.relMainUseNow).performClick();
        // Waits for both ends: the good row showing tvBtnUseNow and the bad row back on ivUseNow
        // after its failed download.
        waitFor(() -> row.findViewById(R.id.tvBtnUseNow).isShown() && badRow.findViewById(R.id.ivUseNow).isShown());
        String listed = AppPreferences.getInstance(activity).getString("downloadedTemplateList");
        assertTrue(listed.contains("favBoth"));
        // Searching for bad with its quotes matches a whole quoted value only, not the letters
        // inside a longer word.
        assertFalse(listed.contains("\"bad\""));
    }

    /** From Downloaded: a template whose files are gone downloads again; a bad zip or a gone server fails. */
    @Test
    public void downloadedTabDownloadsAgainAndFailsOnBadZipOrGoneServer() {
        // Both are listed downloaded but never installed, so each row must download again; bad,
        // marked last, is row 0.
        VideoModelLive again = template(6, "again");
        VideoModelLive bad = template(7, "bad");
        TemplateUtils.markTemplateDownloaded(activity, again);
        TemplateUtils.markTemplateDownloaded(activity, bad);
        RecyclerView list = host(new DownloadedTemplatesFragment());

        View badRow = row(list, 0);
        View row = row(list, 1);
        badRow.findViewById(R.id.relMainUseNow).performClick();
        row.findViewById(R.id.relMainUseNow).performClick();
        // Waits until the bad download has toasted and the good row has finished.
        waitFor(() -> ShadowToast.getLatestToast() != null && row.findViewById(R.id.tvBtnUseNow).isShown());
        assertEquals("Download failed, please try again", ShadowToast.getTextOfLatestToast());
        assertDownloaded(bad, false);
        assertTrue(badRow.findViewById(R.id.ivUseNow).isShown());
        assertDownloaded(again, true);

        // With the server gone, the request itself fails; clearing the earlier toast makes waitFor
        // wait for a new one.
        server.stop(0);
        ShadowToast.reset();
        badRow.findViewById(R.id.relMainUseNow).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertDownloaded(bad, false);
    }

    /** Home's Favorites tab: a favourite dropped on the template screen is gone from the tab on return, with no pull. */
    @Test
    public void favoriteChangedOnTheTemplateScreenShowsInHomesFavoritesTabOnReturn() throws IOException {
        // favDropped is added last, so it is row 0, and installed, so its Use now click opens the
        // editor at once instead of downloading.
        VideoModelLive dropped = template(9, "favDropped");
        TemplateUtils.addFavorite(activity, template(8, "favKept"));
        TemplateUtils.addFavorite(activity, dropped);
        install(dropped);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ViewPager) home.findViewById(R.id.viewPager)).setCurrentItem(2);
        idle();
        Fragment favorites = home.getSupportFragmentManager().getFragments().get(2);
        RecyclerView list = favorites.getView().findViewById(R.id.recVideos);
        assertEquals("favDropped", name(list, 0));

        row(list, 0).findViewById(R.id.relMainUseNow).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        // Builds the editor from the very intent Home started, so it sees the same template.
        VideoActivity screen = Robolectric.buildActivity(VideoActivity.class, started).setup().get();
        // RoboMenuItem gives a menu item with only the favourite id, enough to drive the toggle
        // that drops this favourite.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_favorite));
        // Back press sets the editor's result, which receiveResult then delivers to Home as if the
        // editor had returned.
        screen.onBackPressed();
        shadowOf(home).receiveResult(started, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        idle();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("favKept", name(list, 0));
    }

    /**
     * Gson's fromJson reads leniently, so unquoted keys and single quotes parse; for (1,
     * "tabKept") the url is tabKept.mp4, zip_url tabKept.zip and thumbnail tabKept.jpg. Names must
     * not contain a single quote.
     */
    private static VideoModelLive template(int id, String name) {
        return new Gson().fromJson("{id:" + id + ",title:'" + name + "',url:'" + name + ".mp4',zip_url:'" + name
                + ".zip',views:1,share:1,downloads:1,media_table:{url:'" + name + ".jpg'}}", VideoModelLive.class);
    }

    private static String zipUrl(VideoModelLive video) {
        return TemplateUtils.buildZipUrl(video.getZip_url());
    }

    private static File zipDir(VideoModelLive video) {
        return TemplateUtils.getVideoDir(zipUrl(video));
    }

    /**
     * Makes the template's folder and two empty files, the video and its overlay, which is what
     * assertDownloaded checks for.
     */
    private static void install(VideoModelLive video) throws IOException {
        zipDir(video).mkdirs();
        new FileOutputStream(TemplateUtils.getVideoFile(zipUrl(video))).close();
        new FileOutputStream(TemplateUtils.getOverlayVideoFile(zipUrl(video))).close();
    }

    private static void assertDownloaded(VideoModelLive video, boolean downloaded) {
        assertEquals(downloaded, TemplateUtils.getVideoFile(zipUrl(video)).exists()
                && TemplateUtils.getOverlayVideoFile(zipUrl(video)).exists());
    }

    /**
     * commitNow adds the fragment at once into the activity's content view; idling then runs
     * posted work such as the first layout before recVideos is read.
     */
    private RecyclerView host(Fragment fragment) {
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        idle();
        return fragment.getView().findViewById(R.id.recVideos);
    }

    private static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String name(RecyclerView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.tvName)).getText().toString();
    }

    /**
     * Clicks a button of the newest dialog, then idles so its dismissal and any list update run
     * before the asserts.
     */
    private static void answerDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Up to 1000 rounds of a 10 ms sleep plus idling, so about 10 s before the final assert fails;
     * an interrupt fails the test as an AssertionError.
     */
    private static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
