/*
 * Unit-level checks of TemplateUtils under Robolectric, with a throwaway activity supplying the
 * context its preference and broadcast helpers need. Timestamps are built in the server's UTC
 * format and read back as relative phrases. The favourite and downloaded lists are read as raw
 * JSON from AppPreferences. Folder naming is checked against AppStorage.templatesDir, and the
 * static mp4Paths list is cleared before collecting so it holds only what one call finds.
 */
package com.galdavex.createvideostatus.constants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.galdavex.createvideostatus.model.VideoModelLive;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class TemplateUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Every template gets a zip URL of zips/<title>.zip, so its folder follows from the title.
     */
    private static VideoModelLive template(int id, String title) {
        VideoModelLive video = new VideoModelLive();
        video.setId(id);
        video.setTitle(title);
        video.setZip_url("zips/" + title + ".zip");
        return video;
    }

    /**
     * Returns the instant millis before now in the yyyy-MM-dd'T'HH:mm:ss.SSS'Z' form, computed in
     * UTC.
     */
    private static String ago(long millis) {
        // The server writes its timestamps in UTC.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        return utc.format(new Date(System.currentTimeMillis() - millis));
    }

    @Test
    public void timeAgoPicksTheLargestWholeUnit() {
        assertEquals("3 days ago", TemplateUtils.getTimeAgo(ago(3 * 86_400_000L + 5_000)));
        // 5,400,000 ms is 90 minutes. Only the whole hour counts, giving "1 hours ago" with the
        // plural form kept.
        assertEquals("1 hours ago", TemplateUtils.getTimeAgo(ago(5_400_000L)));
        assertEquals("5 minutes ago", TemplateUtils.getTimeAgo(ago(5 * 60_000L + 5_000)));
        assertEquals("Just now", TemplateUtils.getTimeAgo(ago(10_000)));
        // A string that does not parse as a timestamp gives an empty result, not an exception.
        assertEquals("", TemplateUtils.getTimeAgo("yesterday"));
    }

    @Test
    public void favoritesAreMatchedByIdNewestFirst() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TemplateUtils.addFavorite(activity, template(1, "one"));
        TemplateUtils.addFavorite(activity, template(2, "two"));
        // Adding id 1 again under a new title changes nothing: matching is by id, and the first
        // entry keeps its title. Later additions sit ahead of earlier ones in the JSON.
        TemplateUtils.addFavorite(activity, template(1, "renamed"));
        String json = AppPreferences.getInstance(activity).getString("favoritedTemplateList");
        assertTrue(json.indexOf("\"two\"") < json.indexOf("\"one\""));
        assertFalse(json.contains("renamed"));

        // Removal also matches by id, so a template carrying only the same id removes "two" and
        // leaves "one".
        TemplateUtils.removeFavorite(activity, template(2, "other title"));
        json = AppPreferences.getInstance(activity).getString("favoritedTemplateList");
        assertFalse(json.contains("\"two\""));
        assertTrue(json.contains("\"one\""));
    }

    @Test
    public void markTemplateDownloadedListsOnceAndBroadcastsOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TemplateUtils.markTemplateDownloaded(activity, template(7, "seven"));
        TemplateUtils.markTemplateDownloaded(activity, template(7, "seven"));
        String json = AppPreferences.getInstance(activity).getString("downloadedTemplateList");
        // The title occurs once in the stored JSON, so the second mark neither duplicates the
        // entry nor sends a second broadcast.
        assertEquals(json.indexOf("\"seven\""), json.lastIndexOf("\"seven\""));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals("actionTemplateDownloaded", sent.get(0).getAction());
        // The broadcast carries the template as a serializable extra, and the receiver can read
        // its id from it.
        assertEquals(7, ((VideoModelLive) sent.get(0).getSerializableExtra("keyTemplateDownloaded")).getId().intValue());
    }

    @Test
    public void templateFilesShareOneFolderNamedAfterTheFile() {
        String url = "http://host/zips/my song.zip";
        File dir = TemplateUtils.getVideoDir(url);
        // The folder takes the file name without .zip, percent-encoded, so "my song.zip" gives
        // my%20song. The zip inside keeps the decoded name, and overlay.webm sits next to it.
        assertEquals(new File(AppStorage.templatesDir, "my%20song"), dir);
        assertEquals(new File(dir, "my song.zip"), TemplateUtils.getVideoFile(url));
        assertEquals(new File(dir, "overlay.webm"), TemplateUtils.getOverlayVideoFile(url));
    }

    @Test
    public void collectMp4FilesKeepsOnlyLargeMp4s() throws IOException {
        File dir = tmp.newFolder();
        write(new File(dir, "big.mp4"), 2048);
        write(new File(dir, "small.mp4"), 1024);
        write(new File(dir, "big.webm"), 2048);
        // mp4Paths is static and shared, so it is cleared first and then holds only this folder's
        // results.
        TemplateUtils.mp4Paths.clear();
        TemplateUtils.collectMp4Files(dir);
        // The 2048-byte mp4 is kept. The 1024-byte mp4 and the webm of either size are left out.
        assertEquals(1, TemplateUtils.mp4Paths.size());
        assertTrue(TemplateUtils.mp4Paths.get(0).endsWith("big.mp4"));
    }

    private static void write(File file, int size) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
    }
}
