package com.galdavex.createvideostatus.rating;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.List;

/** Utility class providing direct links to the app page on several app stores. */
final class StoreLinks {

  /**
   * Returns the Amazon Appstore link to the page of the app, or {@code null} if
   * {@code appPackageName} is {@code null}.
   *
   * @param appPackageName The current application package name.
   */
  static Uri amazonStoreUri(String appPackageName) {
    // The amzn scheme is handled only by an installed Amazon Appstore client. There is no web
    // fallback here.
    return appPackageName == null ? null : Uri.parse("amzn://apps/android" + "?p=" + appPackageName);
  }

  /**
   * Returns the Google Play web link to the page of the app, or {@code null} if
   * {@code appPackageName} is {@code null}.
   *
   * @param appPackageName The current application package name.
   */
  static Uri playStoreUri(String appPackageName) {
    // An https link, so a browser can open it when the Play Store app is not there to handle it.
    return appPackageName == null ? null : Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName);
  }

  /**
   * Scans every installed application in order. Flag 0 asks for no extra metadata. From Android 11
   * on, package visibility limits which apps appear in this list.
   */
  static boolean isPackageInstalled(Context context, String packageName) {
    PackageManager packageManager = context.getPackageManager();
    List<ApplicationInfo> packages =
        packageManager.getInstalledApplications(0);
    for (ApplicationInfo packageInfo: packages) {
      // The match is exact and case-sensitive. A null packageName never matches, so the method
      // returns false.
      if(packageInfo.packageName.equals(packageName)) return true;
    }
    return false;
  }
}
