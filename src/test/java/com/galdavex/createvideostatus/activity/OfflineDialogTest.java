/*
 * Drives ImportantNotificationActivity through its offline dialog under Robolectric by switching
 * the network that the shadow connectivity manager reports. Started offline, the screen must show
 * a dialog that cannot be cancelled and must keep it across retries until one finds a network.
 * That retry must dismiss the dialog, null the field, finish the screen and start it again.
 * Started online, no dialog is made at all.
 */
package com.galdavex.createvideostatus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.galdavex.createvideostatus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class OfflineDialogTest {

    /**
     * Online installs a connected Wi-Fi NetworkInfo as the active network. Offline installs null,
     * so any lookup of the active network finds none at all rather than a disconnected one.
     */
    static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    @Test
    public void offlineDialogStaysUntilARetryFindsTheNetworkThenRestartsTheScreen() {
        setOnline(false);
        ImportantNotificationActivity activity = Robolectric.buildActivity(ImportantNotificationActivity.class).setup().get();
        Dialog dialog = activity.dialog;
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());

        // A retry tapped while still offline leaves the screen as it was: a dialog is showing and
        // the activity is not finishing.
        dialog.findViewById(R.id.rel_no_internet).performClick();
        assertTrue(activity.dialog.isShowing());
        assertFalse(activity.isFinishing());

        setOnline(true);
        // The dialog is read from the field just before the successful retry and held in a local,
        // because the retry nulls the field and the local is then the only way to check the
        // dismissal.
        Dialog retry = activity.dialog;
        retry.findViewById(R.id.rel_no_internet).performClick();
        assertFalse(retry.isShowing());
        assertNull(activity.dialog);
        assertTrue(activity.isFinishing());
        // The restart shows up only as the next started intent, which must name this same activity
        // class.
        Intent restarted = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImportantNotificationActivity.class.getName(), restarted.getComponent().getClassName());
    }

    @Test
    public void onlineStartShowsNoDialog() {
        setOnline(true);
        ImportantNotificationActivity activity = Robolectric.buildActivity(ImportantNotificationActivity.class).setup().get();
        assertNull(activity.dialog);
    }
}
