/*
 * Turns Firebase Cloud Messaging data messages into system notifications. onMessageReceived copies
 * the message's fields into instance fields and downloads its image. Unless the stored
 * "NewVideoNotification" preference is exactly "false", it either builds a video notification that
 * opens HomeActivity with the video's details, or calls showNotification, which opens
 * SplashActivity or the store's rating page. Both paths call createNotificationChannel before
 * making a builder, because that call is what sets channelId. onNewToken subscribes the install to
 * a fixed topic.
 */
package com.galdavex.createvideostatus.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.galdavex.createvideostatus.R;
import com.galdavex.createvideostatus.activity.HomeActivity;
import com.galdavex.createvideostatus.activity.SplashActivity;
import com.galdavex.createvideostatus.constants.AppPreferences;
import com.galdavex.createvideostatus.constants.TemplateUtils;
import com.galdavex.createvideostatus.rating.AppUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Empty until createNotificationChannel sets it to the app name; each
     * NotificationCompat.Builder reads it after that call.
     */
    public String channelId = "";
    /**
     * Written by onMessageReceived for each message and read by showNotification, so they always
     * hold the latest message's values.
     */
    String message = "", action = "", actionText = "", title = "", imageUrl = "";
    private AppPreferences preferences;
    Bitmap notificationImage;

    /**
     * Uses the device's default notification sound, or the bundled raw sound when there is none.
     * Callers run this after their own setSound, so this sound replaces theirs.
     */
    private void setNotificationSound(NotificationCompat.Builder mBuilder) {
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (defaultSoundUri == null) {
            defaultSoundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notification_sound);
        }
        mBuilder.setSound(defaultSoundUri);
    }

    /**
     * Builds the generic notification, with a tap that opens SplashActivity, or the store page
     * when the action is "rateus". It reads the title, action and actionText fields, so
     * onMessageReceived must fill them first.
     */
    private void showNotification(String message, Bitmap image) {
        Intent intent = new Intent(this, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT: every generic notification shares this
        // PendingIntent, and a newer one updates it in place.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT, null);

        // For the "rateus" action the tap goes to the store intent instead of SplashActivity.
        if (!TextUtils.isEmpty(action)) {
            if (TextUtils.equals("rateus", action)) {
                intent.putExtra("rateUsAttr", true);
                pendingIntent = createRateUsIntent();
            }
        }

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        createNotificationChannel(notificationManager);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, channelId);
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(message);

        mBuilder.setStyle(style);
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(message);
        mBuilder.setAutoCancel(true);
        mBuilder.setSound(alarmSound);
        mBuilder.setContentIntent(pendingIntent);
        if (image != null) {
            mBuilder.setLargeIcon(image);
        }
        // Any non-empty action adds a button that fires the same PendingIntent as tapping the
        // notification.
        if (!TextUtils.isEmpty(action)) {
            mBuilder.addAction(0, actionText, pendingIntent);
        }

        mBuilder.setSmallIcon(getSmallIcon(mBuilder, getApplicationContext()));
        mBuilder.setVibrate(new long[]{1000, 1000});
        setNotificationSound(mBuilder);

        // nextInt(8999) gives 0 to 8998, so the id falls in 1000 to 9998 (0 gives 1000, 8998 gives
        // 9998). Separate ids keep notifications from replacing each other, although two can match
        // by chance.
        int notificationId = new Random().nextInt(8999) + 1000;
        // A "rateus" notification is posted only when AppUtils.canShowRateUs allows it. Other
        // actions and an empty action are always posted.
        if (!TextUtils.isEmpty(action)) {
            if (TextUtils.equals("rateus", action)) {
                if (AppUtils.canShowRateUs(this))
                    notificationManager.notify(notificationId, mBuilder.build());
            } else {
                notificationManager.notify(notificationId, mBuilder.build());
            }

        } else {
            notificationManager.notify(notificationId, mBuilder.build());

        }
    }


    /**
     * Subscribes this install to the "VidtokVideoStatus" topic so that messages sent to that topic
     * reach onMessageReceived. The success callback does nothing.
     */
    private void subscribeToTopic(String token) {
        FirebaseMessaging.getInstance().subscribeToTopic("VidtokVideoStatus")
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void task) {

                    }
                });
    }


    /**
     * On API 26 and up it registers a default-importance channel whose id, name and description
     * are all the app name. Re-registering an existing id doesn't create a second channel, so
     * calling this before every notification is harmless.
     */
    private void createNotificationChannel(NotificationManager notificationManager) {
        channelId = getString(R.string.app_name);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.app_name);
            String description = getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
            mChannel.setDescription(description);
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    /**
     * Gives the dedicated notification drawable on API 21 and up, and the launcher icon on older
     * versions.
     */
    public static int getSmallIcon(NotificationCompat.Builder builder, Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return R.drawable.ic_notification_icon;
        } else {
            return R.mipmap.ic_launcher;
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> params = remoteMessage.getData();
        Log.e("FirebaseMessageService", "Notification Message MSG:::: " + params.get("message"));
        String videoLink = params.get("play_link");

        // The preferences are read below to decide whether any notification is shown.
        preferences = AppPreferences.getInstance(getApplicationContext());
        action = remoteMessage.getData().get("action");
        message = remoteMessage.getData().get("message");
        actionText = remoteMessage.getData().get("actionText");
        title = remoteMessage.getData().get("title");
        imageUrl = remoteMessage.getData().get("image");
        // Blocks until the download finishes or fails. A missing or bad "image" URL yields null,
        // and showNotification then sets no large icon.
        notificationImage = downloadBitmap(imageUrl);

        // Notifications are suppressed only when the stored value is exactly "false". The result
        // is dereferenced, so getString has to return non-null.
        if (!preferences.getString("NewVideoNotification").equals("false")) {

            // The comparison ignores case, so "newvideonotification" also takes the video path.
            if ("NewVideoNotification".equalsIgnoreCase(action)) {

                // A missing or non-numeric "videoID" throws NumberFormatException here, so no
                // notification is posted for that message.
                int videoID = Integer.parseInt(remoteMessage.getData().get("videoID"));
                String videoTitle = remoteMessage.getData().get("videoTitle");
                String videoUrl = remoteMessage.getData().get("videoUrl");
                String videoZipUrl = remoteMessage.getData().get("videoZipUrl");
                String videoImage = remoteMessage.getData().get("videoImage");

                Intent intent = new Intent(this, HomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

                Bundle bundle = new Bundle();
                bundle.putInt("videoID", videoID);
                bundle.putString("videoTitle", videoTitle);
                bundle.putString("videoUrl", videoUrl);
                bundle.putString("videoZipUrl", videoZipUrl);
                bundle.putString("videoImage", videoImage);
                bundle.putString("message", message);

                // HomeActivity receives the video fields inside one Bundle stored under the key
                // "Bundle". The video's id is the request code, so a later video's notification
                // doesn't overwrite the extras of one already posted.
                intent.putExtra("Bundle", bundle);
                PendingIntent pendingIntent = PendingIntent.getActivity(this, videoID, intent, PendingIntent.FLAG_UPDATE_CURRENT, null);
                // The image name is URI-encoded before TemplateUtils builds its URL. This is a
                // second download, separate from notificationImage.
                Bitmap image = downloadBitmap(TemplateUtils.buildImageUrl(Uri.encode(videoImage)));
                Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                createNotificationChannel(notificationManager);

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, channelId);
                NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                style.bigText(message);

                mBuilder.setStyle(style);

                mBuilder.setContentTitle(videoTitle);
                mBuilder.setAutoCancel(true);
                // The large icon is always the launcher icon, whatever image the message carries.
                mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
                mBuilder.setContentText(message);
                mBuilder.setSound(alarmSound);
                mBuilder.setContentIntent(pendingIntent);
                // A builder keeps only its last style, so when the picture loads BigPictureStyle
                // replaces the BigTextStyle set above.
                if (image != null) {
                    NotificationCompat.BigPictureStyle bigStyle = new NotificationCompat.BigPictureStyle();
                    bigStyle.bigPicture(image);
                    mBuilder.setStyle(bigStyle);
                }
                mBuilder.setSmallIcon(getSmallIcon(mBuilder, getApplicationContext()));
                mBuilder.setVibrate(new long[]{1000, 1000});
                setNotificationSound(mBuilder);

                // Uses the same random id range, 1000 to 9998, as showNotification.
                notificationManager.notify(new Random().nextInt(8999) + 1000, mBuilder.build());
            } else {
                showNotification(message, notificationImage);

            }
        }

    }


    @Override
    public void onNewToken(String token) {
        subscribeToTopic(token);
    }

    /**
     * Opens the app's store listing in the market app, with the https store page as the fallback.
     */
    public PendingIntent createRateUsIntent() {
        final String appPkgName = getPackageName();

        Intent rateIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + appPkgName));
        // Without a store app nothing handles market://, so the tap opens the store's web page.
        if (rateIntent.resolveActivity(getPackageManager()) == null) {
            rateIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + appPkgName));
        }
        rateIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Fixed request code 111 keeps this PendingIntent apart from the one with code 0 that
        // showNotification makes.
        return PendingIntent.getActivity(this, 111, rateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Opens an HTTP connection, decodes the response body into a Bitmap, and returns it. Any
     * exception gives null, and so does a body that isn't an image, since decodeStream returns
     * null then. The connection is disconnected in both cases.
     */
    public Bitmap downloadBitmap(String url) {


        HttpURLConnection connection = null;
        try {
            // FirebasePerfUrlConnection.instrument wraps the connection so that Firebase
            // Performance records the request.
            connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(url).openConnection());
            connection.setDoInput(true);
            connection.connect();
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

    }


}
