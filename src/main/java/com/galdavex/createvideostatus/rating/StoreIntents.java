/*
 * Both intents take the running app's own package name, so each store opens the page of whichever
 * build is installed.
 */
package com.galdavex.createvideostatus.rating;

import android.content.Context;
import android.content.Intent;

/** Intents that open this app's page in a store. */
final class StoreIntents {

    static Intent createGooglePlayIntent(Context context) {
        // A plain ACTION_VIEW intent, and the caller starts it.
        return new Intent(Intent.ACTION_VIEW, StoreLinks.playStoreUri(context.getPackageName()));
    }

    static Intent createAmazonIntent(Context context) {
        return new Intent(Intent.ACTION_VIEW, StoreLinks.amazonStoreUri(context.getPackageName()));
    }
}
