/*
 * Feeds hand-built RemoteMessages to a created MyFirebaseMessagingService and inspects what the
 * shadow NotificationManager then holds. Each test starts a local TemplateServer on a free port
 * and points the baseUrlImage preference at its /media/ path, so notification images are fetched
 * from it. Stopping that server is how a test takes the image away. The tests read each
 * notification's content PendingIntent to learn what a tap would open. One test goes further and
 * replays that intent into HomeActivity to follow the tap through to a template screen.
 */
package com.galdavex.createvideostatus.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import com.galdavex.createvideostatus.AppState;
import com.galdavex.createvideostatus.Fixtures;
import com.galdavex.createvideostatus.activity.HomeActivity;
import com.galdavex.createvideostatus.activity.SplashActivity;
import com.galdavex.createvideostatus.activity.VideoActivity;
import com.galdavex.createvideostatus.constants.AppPreferences;
import com.galdavex.createvideostatus.constants.TemplateUtils;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.galdavex.templateserver.TemplateServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;


import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyFirebaseMessagingServiceTest {

    private TemplateServer server;
    private String imageBase;
    private MyFirebaseMessagingService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server pick a free port, and port() reports which one it took.
        server = new TemplateServer(0);
        imageBase = "http://127.0.0.1:" + server.port() + "/media/";
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).putString("baseUrlImage", imageBase);
        service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private List<Notification> posted() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    /**
     * Returns the intent saved in the notification's content PendingIntent, which is what a tap
     * would launch.
     */
    private static Intent opened(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    /**
     * Builds a NewVideoNotification message with every field that action reads. Callers may add a
     * key again, and the later value replaces the earlier one.
     */
    private static RemoteMessage.Builder newVideo(String id) {
        return new RemoteMessage.Builder("app").addData("action", "NewVideoNotification").addData("videoID", id)
                .addData("videoTitle", "Sunset").addData("videoUrl", "v/sunset.mp4").addData("videoZipUrl", "z/sunset.zip")
                .addData("videoImage", "t1.jpg").addData("message", "A new template");
    }

    @Test
    public void newVideoOpensHomeWithTheVideoBundleAndItsBigPicture() {
        service.onMessageReceived(newVideo("42").build());

        Notification notification = posted().get(0);
        Intent intent = opened(notification);
        assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
        Bundle bundle = intent.getBundleExtra("Bundle");
        // The string videoID arrives in the bundle as an int.
        assertEquals(42, bundle.getInt("videoID"));
        assertEquals("Sunset", bundle.getString("videoTitle"));
        assertEquals("z/sunset.zip", bundle.getString("videoZipUrl"));
        assertEquals("A new template", bundle.getString("message"));
        assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE));
        assertEquals("Sunset", notification.extras.getString(Notification.EXTRA_TITLE));

        // With the server stopped, the second notification cannot fetch its image, so exactly one
        // of the two lacks a big picture. Each one's text must still match the message in its own
        // tap intent, so the later intent did not replace the earlier one's extras.
        server.stop();
        service.onMessageReceived(newVideo("43").addData("message", "Another").build());
        int withoutPicture = 0;
        for (Notification later : posted()) {
            withoutPicture += later.extras.get(Notification.EXTRA_PICTURE) == null ? 1 : 0;
            assertEquals("each tap opens its own video", later.extras.getString(Notification.EXTRA_TEXT),
                    opened(later).getBundleExtra("Bundle").getString("message"));
        }
        assertEquals("no picture when the image can't be had", 1, withoutPicture);
    }

    /** The tap opens Home, which downloads the named template and opens its screen; a later tap, with Home open, opens it at once. */
    @Test
    public void tappingANewTemplateNotificationOpensThatTemplatesScreen() throws Exception {
        Fixtures.pinExternalStorage();
        // Zip downloads are aimed at the same server's /media/ path, so t3.zip is fetched from the
        // test server.
        AppPreferences.getInstance(service).putString("baseUrlZip", imageBase);
        service.onMessageReceived(newVideo("3").addData("videoTitle", "Heartbeat").addData("videoZipUrl", "t3.zip").build());
        Intent tap = opened(posted().get(0));
        // Home is built from the tap intent and polled until it starts an activity, covering the
        // template download and unpack that come first.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, tap).setup();
        Fixtures.idleUntil(() -> shadowOf(home.get()).peekNextStartedActivity() != null, 30);
        Intent screen = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals(3, screen.getIntExtra("VideoId", 0));
        assertEquals("Heartbeat", AppState.selectedVideo.getTitle());
        // The overlay is looked up by the full zip URL that buildZipUrl makes from the message's
        // relative t3.zip.
        assertTrue(TemplateUtils.getOverlayVideoFile(TemplateUtils.buildZipUrl("t3.zip")).exists());

        // Clearing the shared selected template shows that the second delivery fills it again.
        // That delivery reaches the already open Home through newIntent, and the screen starts
        // without any idling.
        AppState.selectedVideo = null;
        home.newIntent(tap);
        assertEquals(3, shadowOf(home.get()).getNextStartedActivity().getIntExtra("VideoId", 0));
        assertEquals(3, AppState.selectedVideo.getId().intValue());
    }

    @Test
    public void otherMessagesOpenTheSplashWithImageAndAction() {
        // Messages whose action is not NewVideoNotification open SplashActivity. The image becomes
        // the large icon, and actionText titles the single action button.
        service.onMessageReceived(new RemoteMessage.Builder("app").addData("title", "Hello").addData("message", "Try it")
                .addData("image", imageBase + "t2.jpg").addData("action", "open").addData("actionText", "Open now").build());

        Notification notification = posted().get(0);
        assertEquals(SplashActivity.class.getName(), opened(notification).getComponent().getClassName());
        assertNotNull(notification.getLargeIcon());
        assertEquals(1, notification.actions.length);
        assertEquals("Open now", notification.actions[0].title.toString());
    }

    @Test
    public void rateUsOpensTheStoreOnlyWhilePromptingIsAllowed() {
        RemoteMessage rateUs = new RemoteMessage.Builder("app").addData("title", "Rate").addData("message", "Like it?")
                .addData("action", "rateus").addData("actionText", "Rate").build();
        String storePage = "market://details?id=" + service.getPackageName();
        // Registers a resolvable store activity for the market URI of this package, so the rate-us
        // action has a target to open.
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.applicationInfo = new ApplicationInfo();
        store.activityInfo.packageName = store.activityInfo.applicationInfo.packageName = "com.android.vending";
        store.activityInfo.name = "Store";
        shadowOf(service.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(storePage)), store);
        service.onMessageReceived(rateUs);
        assertEquals(Intent.ACTION_VIEW, opened(posted().get(0)).getAction());
        assertEquals(storePage, opened(posted().get(0)).getDataString());

        // With prompt_enabled false in rating_prompter, the same message posts nothing, and the
        // count stays at the first one's single notification.
        RuntimeEnvironment.getApplication().getSharedPreferences("rating_prompter", Context.MODE_PRIVATE).edit()
                .putBoolean("prompt_enabled", false).apply();
        service.onMessageReceived(rateUs);
        assertEquals(1, posted().size());
    }

    @Test
    public void nothingIsPostedWhenTurnedOffOrTheVideoIdIsNotANumber() {
        try {
            // A non-numeric videoID throws NumberFormatException out of onMessageReceived and
            // posts nothing.
            service.onMessageReceived(newVideo("abc").build());
            fail("a non-numeric videoID stops the message");
        } catch (NumberFormatException expected) {
        }
        // The preference is stored as the string "false". With it set, even a valid new-video
        // message posts nothing.
        AppPreferences.getInstance(service).putString("NewVideoNotification", "false");
        service.onMessageReceived(newVideo("42").build());
        assertTrue(posted().isEmpty());
    }

    @Test
    public void aNewTokenSubscribesToTheTopic() {
        service.onNewToken("token");
        // The assertion is that a new token leaves VidtokVideoStatus among the subscribed topics.
        assertTrue(FirebaseMessaging.getInstance().subscribedTopics.contains("VidtokVideoStatus"));
    }
}
