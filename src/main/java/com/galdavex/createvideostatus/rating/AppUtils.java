/*
 * Reads and writes the rating prompt's counters in one private SharedPreferences file, called
 * "rating_prompter". The package-private getters and setters hold the raw values. The two public
 * checks used elsewhere in the app read only the enabled flag. Every write uses apply, so it goes
 * to disk in the background.
 */
package com.galdavex.createvideostatus.rating;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * The rating prompt's stored state: install date, launch count, remind time and whether prompting
 * is still enabled.
 */
public final class AppUtils {

    private static final String PREF_NAME = "rating_prompter";
    private static final String KEY_INSTALL_DATE = "install_date";
    private static final String KEY_LAUNCH_COUNT = "launch_count";
    private static final String KEY_REMIND_TIME = "remind_time";
    private static final String KEY_PROMPT_ENABLED = "prompt_enabled";

    /**
     * Every key lives in this one file, so clearing it resets the whole prompt state at once.
     */
    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /** True until the install date has been stored. */
    static boolean isFirstLaunch(Context context) {
        // The zero default stands for "never stored", so setInstallDate must run before this turns
        // false.
        return preferences(context).getLong(KEY_INSTALL_DATE, 0) == 0;
    }

    static void setInstallDate(Context context) {
        // Stores the current wall-clock time in milliseconds.
        preferences(context).edit().putLong(KEY_INSTALL_DATE, System.currentTimeMillis()).apply();
    }

    static long getInstallDate(Context context) {
        return preferences(context).getLong(KEY_INSTALL_DATE, 0);
    }

    static int getLaunchCount(Context context) {
        // Zero when no count has been stored yet.
        return preferences(context).getInt(KEY_LAUNCH_COUNT, 0);
    }

    static void setLaunchCount(Context context, int count) {
        // The caller works out the new count; this only stores the value it is given.
        preferences(context).edit().putInt(KEY_LAUNCH_COUNT, count).apply();
    }

    static long getRemindTime(Context context) {
        // Zero means no remind time has been set.
        return preferences(context).getLong(KEY_REMIND_TIME, 0);
    }

    static void setRemindTime(Context context) {
        // The remind time is always "now"; the caller cannot choose another moment.
        preferences(context).edit().putLong(KEY_REMIND_TIME, System.currentTimeMillis()).apply();
    }

    static boolean isPromptEnabled(Context context) {
        // Prompting is enabled until something stores false.
        return preferences(context).getBoolean(KEY_PROMPT_ENABLED, true);
    }

    static void setPromptEnabled(Context context, boolean enabled) {
        preferences(context).edit().putBoolean(KEY_PROMPT_ENABLED, enabled).apply();
    }

    /** The preview's prompt: shown until the user has gone to rate the app. */
    public static boolean canShowRating(Activity activity) {
        // Install date, launch count and remind time are not consulted here; only the enabled flag
        // decides.
        return isPromptEnabled(activity);
    }

    /** The "rateus" push: posted until the user has gone to rate the app. */
    public static boolean canShowRateUs(Context context) {
        return isPromptEnabled(context);
    }
}
