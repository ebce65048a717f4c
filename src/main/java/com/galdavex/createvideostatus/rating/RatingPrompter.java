package com.galdavex.createvideostatus.rating;

import android.app.Activity;
import android.content.Context;

import java.util.Date;

/**
 * A helper class for prompting a user to rate the app. Can be configured with minimum days and
 * launches before prompt, and a reminder period. The dialog is shown by
 * {@link #showRatingIfReady(Activity)} once the given criteria are met.
 */
public final class RatingPrompter {
  /**
   * Assigned only by getInstance. The static showRatingIfReady reads this field directly, so
   * getInstance must have run before it is called.
   */
  private static RatingPrompter instance; // Singleton
  private final RatingListenerHolder listenerHolder = new RatingListenerHolder();
  /**
   * Only the application context is kept, so a singleton built from an Activity does not hold that
   * Activity alive.
   */
  private final Context appContext;

  /**
   * These defaults stay in force until a setter changes them. They are held only in memory, so
   * each new process starts from these values.
   */
  private int daysBeforePrompt = 10;
  private int launchesBeforePrompt = 10;
  private int reminderDays = 1;
  private boolean forced = false;

  /** Returns whether at least {@code days} days have passed since {@code timeMillis}. */
  private static boolean isDaysPassed(long timeMillis, int days) {
    // Takes the elapsed time since timeMillis. A timestamp in the future gives a negative gap,
    // which never passes the check.
    Date date = new Date(new Date().getTime() - timeMillis);
    // The long cast keeps the product from overflowing int. In int, 25 days would be 2,160,000,000
    // ms, which is past 2,147,483,647. For example, 10 days gives 864,000,000 ms.
    return date.getTime() >= ((long) days * 24 * 60 * 60 * 1000);
  }

  public RatingPrompter(Context context) {
    appContext = context.getApplicationContext();
  }

  /**
   * Shows the rating dialog if it is forced or the corresponding criteria are met. Returns whether
   * the dialog was requested.
   */
  public static boolean showRatingIfReady(Activity activity) {
    // When forced is set, every stored criterion is skipped, including the prompt-enabled flag.
    boolean ready = instance.forced || instance.shouldShowRating();
    if (ready) {
      instance.showDialog(activity);
    }
    return ready;
  }

  /**
   * Returns a singleton {@link RatingPrompter} for the current application context, creating it if
   * it does not already exist.
   */
  public static RatingPrompter getInstance(Context context) {
    if (instance == null) {
      // Double-checked creation means only the first context passed in is used. Contexts passed in
      // later calls are ignored.
      synchronized (RatingPrompter.class) {
        if (instance == null) {
          instance = new RatingPrompter(context);
        }
      }
    }

    return instance;
  }

  /**
   * Should be called for each new app session to keep track of the number of launches. On the
   * first launch the install date is stored.
   */
  public void recordLaunch() {
    // The install date is stored only on the first launch, before the launch count is raised.
    if (AppUtils.isFirstLaunch(appContext)) {
      AppUtils.setInstallDate(appContext);
    }
    AppUtils.setLaunchCount(appContext, AppUtils.getLaunchCount(appContext) + 1);
  }

  /** Sets whether the dialog should always be shown regardless of the criteria. */
  public RatingPrompter setForced(boolean forced) {
    this.forced = forced;
    return this;
  }

  /** Sets the number of days a user has to continue using the app before the dialog will be shown. */
  public RatingPrompter setDaysBeforePrompt(int days) {
    daysBeforePrompt = days;
    return this;
  }

  /** Sets the number of times the app must be launched before the prompt is shown. */
  public RatingPrompter setLaunchesBeforePrompt(int launches) {
    launchesBeforePrompt = launches;
    return this;
  }

  /** Sets the {@link RatingListener}, held through a weak reference. */
  public RatingPrompter setListener(RatingListener listener) {
    listenerHolder.setListener(listener);
    return this;
  }

  /** Sets the number of days to wait after the dialog is postponed before prompting again. */
  public RatingPrompter setReminderDays(int days) {
    reminderDays = days;
    return this;
  }

  /** Has no effect on the dialog. */
  public RatingPrompter setCancelable(boolean cancelable) {
    listenerHolder.setCancelable(cancelable);
    return this;
  }

  public boolean shouldShowRating() {
    // All four conditions must hold. The && chain stops at the first false one, so once prompting
    // is disabled nothing else is read.
    return AppUtils.isPromptEnabled(appContext) && hasEnoughLaunches() && isFirstLaunchOld() && isReminderDue();
  }

  private boolean isFirstLaunchOld() {
    return isDaysPassed(AppUtils.getInstallDate(appContext), daysBeforePrompt);
  }

  private boolean hasEnoughLaunches() {
    return AppUtils.getLaunchCount(appContext) >= launchesBeforePrompt;
  }

  private boolean isReminderDue() {
    // The reminder wait is measured from whatever time AppUtils last stored with setRemindTime.
    return isDaysPassed(AppUtils.getRemindTime(appContext), reminderDays);
  }

  public void showDialog(Activity activity) {
    // A finishing Activity is skipped because adding a dialog window to it can fail. In that case
    // nothing is shown, although showRatingIfReady still returns true.
    if (!activity.isFinishing()) {
      RatingDialog.showRatingDialog(activity, listenerHolder);
    }
  }
}
