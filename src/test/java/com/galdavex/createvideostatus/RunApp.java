/*
 * Starts the local template server and launches the app's launcher activity under Robolectric. It
 * follows each activity that the current one starts until the Home screen's feed holds more than
 * one item, or 500 steps pass. Then it scrolls through the feed, printing each row's title and
 * age, and a placeholder for rows without a title. Storage is mounted and read and write
 * permissions are granted first, so the start-up flow goes past the storage checks.
 */
package com.galdavex.createvideostatus;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galdavex.createvideostatus.activity.HomeActivity;
import com.galdavex.templateserver.TemplateServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;

/**
 * The app's start on this machine (README): the template server from stubs/, then the manifest's
 * launcher under Robolectric, with storage granted as a user grants it at the prompt. Prints the
 * screens it reaches and the Home feed's titles.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        // The port defaults to 8085, the same default ApiClient uses, so the app reaches this
        // server without further setup.
        TemplateServer server = new TemplateServer(Integer.getInteger("templateserver.port", 8085));
        System.out.println("Template server on http://127.0.0.1:" + server.port() + "/");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Null if the package declares no launcher, in which case the loop never runs.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = null;
        for (int i = 0; i < 500 && intent != null; i++) {
            // A new activity is built only at the start or when the current one has started
            // another; otherwise the same one keeps being polled.
            if (activity == null || shadowOf(activity).peekNextStartedActivity() != null) {
                // getNextStartedActivity removes the intent it returns, so each started activity
                // is followed once.
                intent = activity == null ? intent : shadowOf(activity).getNextStartedActivity();
                System.out.println("Screen: " + intent.getComponent().getShortClassName());
                activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            }
            RecyclerView feed = activity.findViewById(R.id.recVideos);
            // More than one item means the feed has loaded beyond its first row.
            if (activity instanceof HomeActivity && feed != null && feed.getAdapter().getItemCount() > 1) {
                break;
            }
            // Runs posted main-thread work for 20 ms of looper time, then sleeps briefly in real
            // time so network callbacks can arrive.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        RecyclerView feed = activity.findViewById(R.id.recVideos);
        for (int i = 0; feed != null && i < feed.getAdapter().getItemCount(); i++) {
            // Scrolling first makes the row bound, so its view holder can be found.
            feed.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            RecyclerView.ViewHolder row = feed.findViewHolderForAdapterPosition(i);
            TextView title = row == null ? null : row.itemView.findViewById(R.id.tvName);
            TextView age = row == null ? null : row.itemView.findViewById(R.id.tvCreatedDiff);
            // A bound row without a title prints as an ad slot, except at position 0; position 0
            // and unbound rows print as categories.
            System.out.println(title != null ? "  " + title.getText() + " (" + age.getText() + ")" : row != null && i > 0 ? "  [ad slot]" : "  [categories]");
        }
        server.stop();
    }
}
