/*
 * Checks RatingPrompter's rule for showing the rating dialog and what its two buttons do, reading
 * state through AppUtils and writing some of it straight into the rating_prompter preferences to
 * move dates back. setUp lowers the thresholds to 3 launches, 2 days since install and a 1-day
 * reminder, so each condition can be crossed in turn.
 */
package com.galdavex.createvideostatus.rating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.galdavex.createvideostatus.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RatingPrompterTest {

    /**
     * 86,400,000 ms; the 24L makes this and days * DAY long arithmetic, so large day counts do not
     * overflow int.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private Context context;
    private RatingPrompter prompter;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prompter = new RatingPrompter(context).setLaunchesBeforePrompt(3).setDaysBeforePrompt(2).setReminderDays(1);
    }

    /**
     * Writes install_date straight into the prompter's preferences, moving the install back by
     * whole days.
     */
    private void installedDaysAgo(int days) {
        context.getSharedPreferences("rating_prompter", Context.MODE_PRIVATE).edit()
                .putLong("install_date", System.currentTimeMillis() - days * DAY).apply();
    }

    @Test
    public void promptNeedsLaunchesDaysAndReminderAndStaysOffOnceDisabled() {
        // After one launch the app no longer counts as first launch; two launches, even five days
        // after install, are below the 3 needed.
        prompter.recordLaunch();
        assertFalse(AppUtils.isFirstLaunch(context));
        prompter.recordLaunch();
        installedDaysAgo(5);
        assertFalse("two launches are too few", prompter.shouldShowRating());
        prompter.recordLaunch();
        assertEquals(3, AppUtils.getLaunchCount(context));
        assertTrue(prompter.shouldShowRating());

        // One day is under the 2 required since install; five days is restored for the reminder
        // checks.
        installedDaysAgo(1);
        assertFalse("installed too recently", prompter.shouldShowRating());
        installedDaysAgo(5);

        // A reminder set now blocks the prompt; moved back 2 days it passes the 1-day reminder.
        AppUtils.setRemindTime(context);
        assertFalse("reminder not yet due", prompter.shouldShowRating());
        context.getSharedPreferences("rating_prompter", Context.MODE_PRIVATE).edit()
                .putLong("remind_time", System.currentTimeMillis() - 2 * DAY).apply();
        assertTrue(prompter.shouldShowRating());

        AppUtils.setPromptEnabled(context, false);
        assertFalse(prompter.shouldShowRating());
    }

    /**
     * A tap on iv_rating must open the store page for this package, turn prompts off for good and
     * dismiss the dialog.
     */
    @Test
    public void rateTapOpensTheStoreAndStopsPrompts() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        prompter.showDialog(activity);
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_rating).performClick();

        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + context.getPackageName(), store.getDataString());
        assertFalse(AppUtils.isPromptEnabled(context));
        assertFalse(AppUtils.canShowRating(activity));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void maybeLaterResetsTheRemindTime() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        prompter.showDialog(activity);
        long before = System.currentTimeMillis();
        View later = ShadowDialog.getLatestDialog().findViewById(R.id.tv_later);
        later.performClick();
        // Later must set the remind time to now and leave prompts enabled, closing the dialog.
        assertTrue(AppUtils.getRemindTime(context) >= before);
        assertTrue(AppUtils.isPromptEnabled(context));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
