/*
 * Checks the favourite menu item on VideoActivity against what it stores in the
 * favoritedTemplateList preference. The template comes from the static AppState.selectedVideo, so
 * a second screen built without resetting it shows the same template, and its favourite state is
 * read back from storage. A tap adds, a tap on the reopened screen removes, and leaving reports
 * the change to the caller through the result.
 */
package com.galdavex.createvideostatus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.galdavex.createvideostatus.AppState;
import com.galdavex.createvideostatus.Fixtures;
import com.galdavex.createvideostatus.R;
import com.galdavex.createvideostatus.constants.AppPreferences;
import com.galdavex.createvideostatus.model.VideoModelLive;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TemplateScreenTest {

    /** The ids the Favorites tab lists. */
    private static List<Integer> favorites(Activity activity) {
        // Parses the stored JSON list into VideoModelLive objects and collects their ids in stored
        // order.
        List<Integer> ids = new ArrayList<>();
        List<VideoModelLive> list = new Gson().fromJson(AppPreferences.getInstance(activity).getString("favoritedTemplateList"),
                new TypeToken<List<VideoModelLive>>() {
                }.getType());
        for (VideoModelLive video : list) {
            ids.add(video.getId());
        }
        return ids;
    }

    @Test
    public void theFavouriteItemPutsTheTemplateIntoFavoritesAndASecondTapTakesItOut() throws Exception {
        AppState.selectedVideo = Fixtures.downloadedTemplate(2, "Alpha");
        VideoActivity screen = Robolectric.buildActivity(VideoActivity.class).setup().get();
        shadowOf(screen).clickMenuItem(R.id.action_favorite);
        // After one tap the stored list holds exactly one favourite.
        assertEquals(List.of(5), favorites(screen));

        // Reopened, the screen still knows the template is a favourite.
        screen = Robolectric.buildActivity(VideoActivity.class).setup().get();
        shadowOf(screen).clickMenuItem(R.id.action_favorite);
        assertEquals(List.of(), favorites(screen));

        // Leaving after a toggle returns RESULT_OK with isFavoriteFlagChanged set, so the caller
        // can tell the favourites changed.
        screen.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("isFavoriteFlagChanged", false));
    }
}
