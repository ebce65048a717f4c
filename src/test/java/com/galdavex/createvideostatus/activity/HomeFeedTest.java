/*
 * Drives the home feed end to end under Robolectric against a local TemplateServer that is started
 * once for the whole class on a free port. Before each test the app's API base URL system property
 * is pointed at that server, the device is marked online and external storage is mounted. Most
 * tests then launch the splash screen, follow the intent it starts into HomeActivity, and wait
 * until the feed's adapter holds more than its header row. The static helpers pump the main looper
 * while the server answers on its own threads, and they scroll rows into existence before reading
 * them, so every assertion reads a row that was really bound. Tests that edit the server's
 * templates or settings restore them in a finally block, because the server and its data are
 * shared by every test.
 */
package com.galdavex.createvideostatus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galdavex.createvideostatus.R;
import com.galdavex.createvideostatus.constants.TemplateUtils;
import com.galdavex.createvideostatus.custom.jzVideoView.JzvdStd;
import com.galdavex.createvideostatus.fragment.HomeFragment;
import com.galdavex.createvideostatus.network.ApiClient;
import com.galdavex.createvideostatus.network.ApiService;
import com.galdavex.createvideostatus.network.ResponseParser;
import com.galdavex.templateserver.TemplateServer;
import com.google.gson.JsonObject;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class HomeFeedTest {

    /**
     * One instance serves the whole class, so counts and any template or settings changes carry
     * from one test into the next unless a test undoes them.
     */
    static TemplateServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the operating system pick a free port; server.port() reports the chosen one
        // for the base URL.
        server = new TemplateServer(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void device() {
        // This is reset before every test because some tests repoint the property at a dead port
        // or at a second server.
        System.setProperty("api.base.url", "http://127.0.0.1:" + server.port() + "/");
        OfflineDialogTest.setOnline(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Runs the main thread until the condition holds, while the server answers on its own threads. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round advances the main looper by 20 ms of fake time and then sleeps 10 ms of real
        // time so the server threads can reply; after 1000 rounds it gives up, and the assert
        // below fails with the condition still false.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    static HomeActivity launch() throws InterruptedException {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Peeking leaves the started intent in place, so the next line can consume it once the
        // splash has started anything at all.
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        // More than one item is required because position 0 is the category strip row, so a count
        // of 1 means no templates arrived yet.
        waitFor(() -> feed(home).adapter != null && feed(home).adapter.getItemCount() > 1);
        return home;
    }

    static HomeFragment feed(HomeActivity home) {
        // The cast assumes that page 0 of the activity's pages is the home fragment; reordering
        // the pages makes every helper here throw.
        return (HomeFragment) home.pages[0];
    }

    static View row(RecyclerView list, int position) throws InterruptedException {
        // A row that is off screen has no view holder, so the list is scrolled first and the
        // helper waits until layout has bound that position.
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void launchShowsTheServersTemplatesUnderTheCategoryStrip() throws Exception {
        HomeActivity home = launch();
        RecyclerView list = feed(home).getView().findViewById(R.id.recVideos);
        // The 13 items include the category strip at position 0 and the ad slot at position 3
        // alongside the template rows from the first page.
        assertEquals(13, list.getAdapter().getItemCount());
        View first = row(list, 1);
        assertEquals("Surprise", text(first, R.id.tvName));
        // The expected numbers come from the server's live counters for template 12, so views that
        // earlier tests added do not break the check.
        assertEquals(String.valueOf(server.count(12, "views")), text(first, R.id.tvVideoView));
        assertEquals(String.valueOf(server.count(12, "downloads")), text(first, R.id.tvVideoDownload));
        // Only the shape of the relative date is checked, because the number of days depends on
        // when the test runs.
        assertTrue(text(first, R.id.tvCreatedDiff).matches("\\d+ days ago"));
        RecyclerView strip = row(list, 0).findViewById(R.id.recyclerViewLanguage);
        assertEquals(4, strip.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, row(list, 3).findViewById(R.id.ivEmptyAdsView).getVisibility());
        // With an empty ad list and position 3 rebound, the placeholder must stay visible; the 100
        // ms idle lets the rebind run before the row is read again.
        feed(home).adapter.setAds(new ArrayList<>());
        feed(home).adapter.refreshItem(3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, row(list, 3).findViewById(R.id.ivEmptyAdsView).getVisibility());

        // A bare RoboMenuItem is enough to make the activity open My Creations with the "From"
        // extra set to "Home".
        home.onOptionsItemSelected(new RoboMenuItem());
        Intent creations = shadowOf(home).getNextStartedActivity();
        assertEquals("com.galdavex.createvideostatus.activity.MyCreationActivity", creations.getComponent().getClassName());
        assertEquals("Home", creations.getStringExtra("From"));
    }

    /** The rows the adapter reports inserted, counted from now on. */
    static int[] insertions(RecyclerView list) {
        // A one-element array lets the anonymous observer update a count that the caller keeps
        // reading after this method returns.
        int[] inserted = {0};
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted[0] += itemCount;
            }
        });
        return inserted;
    }

    @Test
    public void scrollingToTheEndAppendsPageTwoAndPullToRefreshReloadsPageOne() throws Exception {
        HomeActivity home = launch();
        RecyclerView list = feed(home).getView().findViewById(R.id.recVideos);
        int[] inserted = insertions(list);
        // Scrolling far past the end reaches the last row, which makes the feed ask for its next
        // page.
        list.scrollBy(0, 100000);
        waitFor(() -> list.getAdapter().getItemCount() == 16);
        // The count goes from 13 to 16, and the observer confirms that the 3 extra rows were
        // inserted rather than the whole list being reset.
        assertEquals(3, inserted[0]);
        assertEquals("Love Story", text(row(list, 14), R.id.tvName));

        // This raises the server's views counter for template 12 through the app's own API client,
        // so the refreshed row must show a number that differs from the first load.
        ApiClient.getRetrofitClient().create(ApiService.class).increaseCount(12, 1, "views", 5).execute();
        // The refresh listener is read from the layout's private mListener field and called
        // directly, the same callback that a pull gesture fires.
        SwipeRefreshLayout refresh = feed(home).getView().findViewById(R.id.swipe_refresh);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        // Dropping back to 13 items shows that the refresh replaced the appended page-two rows
        // with page one instead of adding to them.
        waitFor(() -> list.getAdapter().getItemCount() == 13);
        assertEquals(String.valueOf(server.count(12, "views")), text(row(list, 1), R.id.tvVideoView));
    }

    @Test
    public void withTheServerDownTheStartWaitsAndHomeOffersARetryThatLoadsOnceItIsBack() throws Exception {
        // Binding port 0 and then closing the socket gives a port on which nothing is listening,
        // so every request is refused.
        ServerSocket free = new ServerSocket(0);
        System.setProperty("api.base.url", "http://127.0.0.1:" + free.getLocalPort() + "/");
        free.close();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // When it cannot reach the server, the splash shows its dialog instead of starting the
        // next activity.
        waitFor(() -> splash.dialog != null && splash.dialog.isShowing());

        // HomeActivity is built here without the splash intent, because no intent was started.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View page = feed(home).getView();
        waitFor(() -> page.findViewById(R.id.linEmptyLinear).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, page.findViewById(R.id.btn_try_again).getVisibility());

        // The property is pointed back at the live server before the retry tap, and the wait below
        // passes only once the list is visible with its 13 items.
        System.setProperty("api.base.url", "http://127.0.0.1:" + server.port() + "/");
        page.findViewById(R.id.btn_try_again).performClick();
        RecyclerView list = page.findViewById(R.id.recVideos);
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getItemCount() == 13);
    }

    static List<String> titles(RecyclerView list) throws InterruptedException {
        List<String> titles = new ArrayList<>();
        // Every position is scrolled into view; rows without a tvName view, such as the strip or
        // ad rows, are skipped.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            TextView title = row(list, i).findViewById(R.id.tvName);
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    @Test
    public void aCategoryTapListsOnlyThatCategoryAndTheSortMenuReordersIt() throws Exception {
        HomeActivity home = launch();
        RecyclerView strip = row(feed(home).getView().findViewById(R.id.recVideos), 0).findViewById(R.id.recyclerViewLanguage);
        // Position 1 of the category strip is the Love category, as the next assert confirms.
        View love = row(strip, 1);
        assertEquals("Love", text(love, R.id.title));
        love.performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(SearchVideoActivity.class.getName(), intent.getComponent().getClassName());

        SearchVideoActivity search = Robolectric.buildActivity(SearchVideoActivity.class, intent).setup().get();
        RecyclerView list = search.findViewById(R.id.mRecyclerViewVideo);
        // The list has 7 items but only 6 titles, so one item is a row without a title.
        waitFor(() -> list.getAdapter().getItemCount() == 7);
        assertEquals(Arrays.asList("Sweet Love", "Together", "Rose Day", "Forever", "Heartbeat", "Love Story"), titles(list));

        sortByMostViewed(search);
        // The most-viewed order differs from the default order shown above, which proves that the
        // list was reloaded with the new sort.
        assertEquals(Arrays.asList("Together", "Rose Day", "Love Story", "Sweet Love", "Heartbeat", "Forever"), titles(list));
    }

    static SearchVideoActivity openLove(HomeActivity home) throws InterruptedException {
        RecyclerView strip = row(feed(home).getView().findViewById(R.id.recVideos), 0).findViewById(R.id.recyclerViewLanguage);
        row(strip, 1).performClick();
        return Robolectric.buildActivity(SearchVideoActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    static void sortByMostViewed(SearchVideoActivity search) throws InterruptedException {
        search.findViewById(R.id.lin_short).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The sort choices appear in their own window; WindowManagerGlobal's private mViews field
        // lists every attached root view, and the last one is the newest.
        List<View> windows = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        ListView menu = findList(windows.get(windows.size() - 1));
        // Item 2 of the popup list is the most-viewed choice, as the label check below confirms.
        menu.performItemClick(menu.getChildAt(2), 2, 2);
        RecyclerView list = search.findViewById(R.id.mRecyclerViewVideo);
        // The wait ends once the label has moved off "Latest" and the list is visible again after
        // reloading.
        waitFor(() -> !search.sortLabel.getText().toString().equals("Latest") && list.getVisibility() == View.VISIBLE);
        assertEquals("Most Viewed", search.sortLabel.getText().toString());
    }

    /** Scrolls from the top to the list's end and waits for the page that load asks for to be answered. */
    static void scrollToEnd(SearchVideoActivity search) throws InterruptedException {
        RecyclerView list = search.findViewById(R.id.mRecyclerViewVideo);
        // Calling row(list, 0) scrolls back to the top first, so the large scroll below always
        // travels to the end.
        row(list, 0);
        list.scrollBy(0, 100000);
        // The load-more indicator going back to GONE marks the answer to the page request.
        waitFor(() -> search.findViewById(R.id.mRelativeLayoutLoadMore).getVisibility() == View.GONE);
    }

    @Test
    public void aNewSortAfterTheLastPageStillLoadsItsSecondPage() throws Exception {
        List<JsonObject> added = new ArrayList<>();
        // The eight copies keep every field of template 0 but get new ids and titles; with them
        // the Love list grows from 6 to 14 titles, more than the 10 shown on the first page.
        for (int i = 0; i < 8; i++) {
            JsonObject copy = server.templates.get(0).deepCopy();
            copy.addProperty("id", 100 + i);
            copy.addProperty("title", "Love " + i);
            added.add(copy);
        }
        server.templates.addAll(added);
        try {
            SearchVideoActivity search = openLove(launch());
            RecyclerView list = search.findViewById(R.id.mRecyclerViewVideo);
            waitFor(() -> list.getVisibility() == View.VISIBLE);
            assertEquals(10, titles(list).size());
            int rows = list.getAdapter().getItemCount();
            int[] inserted = insertions(list);
            scrollToEnd(search);
            // Two scrolls are made; after them all 14 titles are listed and the insertions account
            // for every item added since the first page.
            scrollToEnd(search);
            assertEquals(14, titles(list).size());
            assertEquals(list.getAdapter().getItemCount() - rows, inserted[0]);

            sortByMostViewed(search);
            assertEquals(10, titles(list).size());
            // After the new sort shows its first 10 titles, one more scroll must still bring in
            // the rest, so reaching the last page under one sort must not stop paging under the
            // next.
            scrollToEnd(search);
            assertEquals(14, titles(list).size());
        } finally {
            // The copies are removed even when an assert fails, so later tests see the usual
            // templates.
            server.templates.removeAll(added);
        }
    }

    /** Home launched against a template server that then goes away. */
    static HomeActivity launchThenLoseTheServer() throws Exception {
        // A second server is used so that the shared one stays up for the other tests; it is
        // stopped only after home has loaded, so the category list is the first request that
        // fails.
        TemplateServer gone = new TemplateServer(0);
        System.setProperty("api.base.url", "http://127.0.0.1:" + gone.port() + "/");
        HomeActivity home = launch();
        gone.stop();
        return home;
    }

    @Test
    public void aCategoryListThatCannotLoadShowsItsErrorPageWithTheSpinnerStopped() throws Exception {
        SearchVideoActivity search = openLove(launchThenLoseTheServer());
        waitFor(() -> search.findViewById(R.id.lin_page_error).getVisibility() == View.VISIBLE);
        assertFalse(((SwipeRefreshLayout) search.findViewById(R.id.mSwipeRefresh)).isRefreshing());
    }

    static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        // The loop condition checks instanceof on every pass, so a plain View is never cast; the
        // search is depth-first and returns the first ListView it finds.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void settingsNamingAnotherPackageOpenTheMoveNoticeWhoseButtonOpensItsStorePage() throws Exception {
        // A package name other than the app's own sends the splash to the notice screen; the
        // finally block restores the app's own name for the other tests.
        server.settings.addProperty("package_name", "com.example.newhome");
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
            Intent next = shadowOf(splash).getNextStartedActivity();
            assertEquals(ImportantNotificationActivity.class.getName(), next.getComponent().getClassName());
            ImportantNotificationActivity notice = Robolectric.buildActivity(ImportantNotificationActivity.class, next).setup().get();
            notice.findViewById(R.id.imgDownload).performClick();
            Intent store = shadowOf(notice).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            // The store link is the market URI built from the package name in the settings.
            assertEquals("market://details?id=com.example.newhome", store.getDataString());
        } finally {
            server.settings.addProperty("package_name", "com.galdavex.createvideostatus");
        }
    }

    @Test
    public void startingARowsPreviewCountsAViewThatTheServerThenReports() throws Exception {
        HomeActivity home = launch();
        View first = row(feed(home).getView().findViewById(R.id.recVideos), 1);
        // The count is read just before the tap, so the wait below expects exactly one more view.
        int before = server.count(12, "views");
        ((JzvdStd) first.findViewById(R.id.videoplayer)).startButton.performClick();
        waitFor(() -> server.count(12, "views") == before + 1);
        // A fresh first-page fetch is parsed and its first item is checked, showing that the feed
        // reports the count the server now holds.
        JsonObject answer = ApiClient.getRetrofitClient().create(ApiService.class).getAllLiveVideos(1, 10, 1).execute().body();
        assertEquals(before + 1, (int) ResponseParser.parseLiveVideos(answer).get(0).getViews());
    }

    @Test
    public void useNowOnADownloadedTemplateAsksForStorageThenOpensTheTemplateScreen() throws Exception {
        // An empty zip and overlay file in the template's folder are enough for template 12 to be
        // taken as already downloaded.
        File dir = TemplateUtils.getVideoDir("t12.zip");
        dir.mkdirs();
        new File(dir, "t12.zip").createNewFile();
        new File(dir, "overlay.webm").createNewFile();
        HomeActivity home = launch();
        row(feed(home).getView().findViewById(R.id.recVideos), 1).findViewById(R.id.relMainUseNow).performClick();
        // Storage permission is requested with code 112 before anything opens.
        assertEquals(112, shadowOf(home).getLastRequestedPermission().requestCode);

        // The grant is made in the shadow application and the result is delivered by hand, since
        // the request flow does not call back on its own here.
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        home.onRequestPermissionsResult(112, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(12, intent.getIntExtra("VideoId", 0));
    }
}
