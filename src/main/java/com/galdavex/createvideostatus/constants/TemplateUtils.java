/*
 * Static helpers for a video-template app: they keep the downloaded and favorited template lists
 * as Gson JSON strings in AppPreferences, build server URLs from base URLs stored there, map a
 * template URL to its folder under AppStorage.templatesDir, switch share and use-now button views,
 * load asset fonts, describe elapsed time from UTC timestamps and build ad requests. Each list
 * helper reads the whole stored list, changes it in memory and writes all of it back, so the
 * preference string is the only state those calls share. Adding a downloaded template also sends a
 * broadcast so receivers can react to the new entry.
 */
package com.galdavex.createvideostatus.constants;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galdavex.createvideostatus.NetworkController;
import com.galdavex.createvideostatus.R;
import com.galdavex.createvideostatus.custom.CustomTextView;
import com.galdavex.createvideostatus.model.VideoModelLive;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import java.io.File;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class TemplateUtils {

    /**
     * collectMp4Files only appends here, so scanning the same folder twice lists each qualifying
     * file twice.
     */
    public static ArrayList<String> mp4Paths=new ArrayList<String>();
    /**
     * The first three values belong to the SHARE group and the last three to USENOW;
     * showActionView shows the icon for any value that is not its group's text or progress value.
     */
    public enum ShareButtonState {
        TV_SHARE,
        PROGRESS_SHARE,
        IV_SHARE,
        TV_USENOW,
        PROGRESS_USENOW,
        IV_USENOW
    }

    public enum ButtonType{
        SHARE,
        USENOW;
    }

    public enum FontStyle{
        REGULAR,
        LIGHT,
        MEDIUM,
        BOLD;
    }

    /**
     * Prepends the template to the stored downloaded list and broadcasts it, but only when no
     * stored entry has the same JSON; an empty or missing preference starts a new list.
     */
    public static void markTemplateDownloaded(Activity activity, VideoModelLive videoModel){
        List<VideoModelLive> templateList;
        Gson gson;
        String json = AppPreferences.getInstance(activity).getString("downloadedTemplateList");
        gson = new Gson();
        if (TextUtils.isEmpty(json)) {
            templateList = new ArrayList<>();
        } else {
            Type type = new TypeToken<List<VideoModelLive>>() {
            }.getType();
            templateList = gson.fromJson(json, type);
        }
        int index = -1;
        // Because whole objects are compared, a template with the same id but any changed field
        // counts as new and gets its own entry.
        for(int i=0;i<templateList.size();i++){
            VideoModelLive current = templateList.get(i);
            // Templates are considered equal when their serialized forms match
            if(new Gson().toJson(current).equalsIgnoreCase(new Gson().toJson(videoModel))){
                index = i;
                break;
            }
        }
        if(index==-1) {
            // Index 0 keeps the most recently downloaded template first.
            templateList.add(0,videoModel);
            String data = new Gson().toJson(templateList);
            AppPreferences.getInstance(activity).putString("downloadedTemplateList", data);

            Intent intent = new Intent();
            intent.setAction("actionTemplateDownloaded");
            // putExtra only accepts the model because VideoModelLive is Parcelable or
            // Serializable, and receivers read it back under this key.
            intent.putExtra("keyTemplateDownloaded", videoModel);
            activity.sendBroadcast(intent);
        }
    }

    /**
     * Joins the strings directly with no separator, so the stored base must end with a slash or
     * the path must start with one.
     */
    public static String buildVideoUrl(String videoPath) {
        String baseVideoUrl = AppPreferences.getInstance(NetworkController.getAppContext()).getString("baseUrlVideo");
        return baseVideoUrl + videoPath;

    }

    public static String buildImageUrl(String imagePath) {
        String baseImageUrl = AppPreferences.getInstance(NetworkController.getAppContext()).getString("baseUrlImage");
        return baseImageUrl + imagePath;

    }

    public static String buildZipUrl(String zipPath) {
        String baseZipUrl = AppPreferences.getInstance(NetworkController.getAppContext()).getString("baseUrlZip");
        return baseZipUrl + zipPath;
    }

    /**
     * Returns "" for null or empty input and changes only the first character, e.g. "acme" gives
     * "Acme" and "xPhone" gives "XPhone".
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Drops the manufacturer when the model already starts with it, ignoring case: manufacturer
     * "acme" with model "Acme X1" gives "Acme X1", while model "Z5" gives "Acme Z5".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Returns "" when the package lookup fails.
     */
    public static String getAppVersionName(Activity activity) {
        String versionName = "";
        try {
            versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(),0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Builds four labelled lines joined with "\n".
     */
    public static String getDeviceInfo(Activity activity){
        return "Device : " + getDeviceName() +
                "\nAppClass version : " + getAppVersionName(activity) +
                "\nDevice OS : " + Build.VERSION.RELEASE +
                "\nSDK version : " + Build.VERSION.SDK_INT;
    }

    /**
     * The AdMob extras bundle is always attached, and it only holds "npa" = "1" when the stored
     * consent status is NON_PERSONALIZED.
     */
    public static AdRequest createAdRequest() {

        Bundle extras = new Bundle();
        if (ConsentInformation.getInstance(NetworkController.getInstance().getApplicationContext()).getConsentStatus()
                .equals(ConsentStatus.NON_PERSONALIZED)) {
            extras.putString("npa", "1");
        }
        AdRequest.Builder adRequestBuilder =  new AdRequest.Builder();
        adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        // Ads served to these two registered test devices are test ads.
        adRequestBuilder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
        adRequestBuilder.addTestDevice("2F860611595B7F69AD01FFD9D9A130C2");

        return adRequestBuilder.build();
    }

    /**
     * Any non-null active network info counts as available.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null;
    }

    /**
     * Hides all three views of the chosen group first, so exactly one of them is visible
     * afterwards; any button type other than SHARE uses the use-now views.
     */
    public static void showActionView(View mView, ButtonType buttontype, ShareButtonState state) {

        if(buttontype==ButtonType.SHARE){
            //Hide all
            mView.findViewById(R.id.tvBtnShare).setVisibility(View.GONE);
            mView.findViewById(R.id.relProgressViewShare).setVisibility(View.GONE);
            mView.findViewById(R.id.ivShare).setVisibility(View.GONE);

            if(state==ShareButtonState.TV_SHARE){
                mView.findViewById(R.id.tvBtnShare).setVisibility(View.VISIBLE);
            }else if(state==ShareButtonState.PROGRESS_SHARE){
                ((CustomTextView)mView.findViewById(R.id.tvProgressShare)).setText("0%");
                ((CircularProgressBar)mView.findViewById(R.id.pbShare)).setProgress(0);
                mView.findViewById(R.id.relProgressViewShare).setVisibility(View.VISIBLE);
            }else{
                // Reached for IV_SHARE and also for any USENOW value passed with SHARE.
                mView.findViewById(R.id.ivShare).setVisibility(View.VISIBLE);
            }
        }else{
            //Hide all
            mView.findViewById(R.id.tvBtnUseNow).setVisibility(View.GONE);
            mView.findViewById(R.id.relProgressViewUseNow).setVisibility(View.GONE);
            mView.findViewById(R.id.ivUseNow).setVisibility(View.GONE);

            if(state==ShareButtonState.TV_USENOW){
                mView.findViewById(R.id.tvBtnUseNow).setVisibility(View.VISIBLE);
            }else if(state==ShareButtonState.PROGRESS_USENOW){
                ((CustomTextView)mView.findViewById(R.id.tvProgressUseNow)).setText("0%");
                ((CircularProgressBar)mView.findViewById(R.id.pbUseNow)).setProgress(0);
                mView.findViewById(R.id.relProgressViewUseNow).setVisibility(View.VISIBLE);
            }else{
                // Reached for IV_USENOW and also for any SHARE value passed here.
                mView.findViewById(R.id.ivUseNow).setVisibility(View.VISIBLE);

            }
        }
    }

    /**
     * File names come from string resources and are resolved under the assets "fonts/" folder;
     * every enum value has its own case.
     */
    public static Typeface loadFont(Context context, FontStyle style){
        Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/"+context.getString(R.string.font_regular));

        switch (style){
            case BOLD:
                font = Typeface.createFromAsset(context.getAssets(), "fonts/"+context.getString(R.string.font_bold));
                break;
            case LIGHT:
                font = Typeface.createFromAsset(context.getAssets(), "fonts/"+context.getString(R.string.font_light));
                break;
            case MEDIUM:
                font = Typeface.createFromAsset(context.getAssets(), "fonts/"+context.getString(R.string.font_medium));
                break;
            case REGULAR:
                font = Typeface.createFromAsset(context.getAssets(), "fonts/"+context.getString(R.string.font_regular));
        }
        return font;
    }

    /**
     * Reports only the largest non-zero unit: 26 h 30 min gives "1 days ago", 3 h 10 min gives "3
     * hours ago" and 40 s gives "Just now"; an unparsable string gives "".
     */
    public static String getTimeAgo(String createdAt) {
        String timeAgo = "";
        // Expects milliseconds and a literal trailing Z, read as UTC so the device time zone does
        // not shift the difference.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {


            Date currentDate = new Date();
            Date parsedDate = sdf.parse(createdAt);

            long diff = currentDate.getTime() - parsedDate.getTime();

            // The modulo keeps only the remainder inside the next larger unit, e.g. 90 minutes
            // yields minutes 30 and hours 1.
            long diffMinutes = diff / (60 * 1000) % 60;
            long diffHours = diff / (60 * 60 * 1000) % 24;
            long diffDays = diff / (24 * 60 * 60 * 1000);

            if (diffDays > 0) {
                timeAgo = diffDays + " days ago";
            } else {
                if (diffHours > 0) {
                    timeAgo = diffHours + " hours ago";
                } else {
                    if (diffMinutes > 0) {
                        timeAgo = diffMinutes + " minutes ago";
                    } else {
                        // Also reached for a timestamp in the future, because the negative
                        // difference gives no positive unit.
                        timeAgo = "Just now";
                    }
                }
            }

        } catch (ParseException e) {
            return "";
        }
        return timeAgo;
    }

    /**
     * The folder is the URL's last segment without its extension, e.g. ".../intro.mp4" maps to
     * templatesDir/intro/intro.mp4; that segment must contain a dot, or substring throws.
     */
    public static File getVideoFile(String fileUrl){
        String fileName= fileUrl.substring(fileUrl.lastIndexOf("/")+1,fileUrl.lastIndexOf("."));
        // Uri.encode escapes characters such as spaces, so "my clip" becomes the folder
        // "my%20clip".
        File dirname = new File(AppStorage.templatesDir.getAbsolutePath()+"/"+Uri.encode(fileName));
        return new File(dirname,fileUrl.substring(fileUrl.lastIndexOf("/")+1));
    }

    /**
     * Uses the same folder as getVideoFile but a fixed file name, so the overlay sits beside the
     * template video.
     */
    public static File getOverlayVideoFile(String fileUrl){
        String fileName= fileUrl.substring(fileUrl.lastIndexOf("/")+1,fileUrl.lastIndexOf("."));
        File dirname = new File(AppStorage.templatesDir.getAbsolutePath()+"/"+Uri.encode(fileName));
        return new File(dirname,"overlay.webm");
    }

    /**
     * Derives the folder exactly as the two methods above do, so all three always point to the
     * same place.
     */
    public static File getVideoDir(String fileUrl){
        String fileName= fileUrl.substring(fileUrl.lastIndexOf("/")+1,fileUrl.lastIndexOf("."));
        return new File(AppStorage.templatesDir.getAbsolutePath()+"/"+Uri.encode(fileName));
    }

    /**
     * Any result code other than RESULT_OK, custom codes included, is logged as RESULT_CANCELED.
     */
    public static void logActivityResult(String activityName, int requestCode, int resultCode){
        Log.e("TAGGGGGGGG", "onActivityResult\nActivity : " + activityName + "\nresultCode : "
                + (resultCode == Activity.RESULT_OK ? "RESULT_OK" : "RESULT_CANCELED")
                + "\nrequestCode : " + requestCode);

    }

    /**
     * Looks only at the folder's direct children, walking the listFiles array from last to first,
     * and keeps paths containing ".mp4" whose files are larger than 1024 bytes.
     */
    public static void collectMp4Files(File dir) {
        File[] listFile = dir.listFiles();

        // listFiles returns null when dir is not a readable directory.
        if (listFile != null) {
            for (int i = listFile.length - 1; i >= 0; i--) {
                String path=listFile[i].toString();
                File file = new File(path);

                if(file.length()>1024 && file.toString().contains(".mp4")){
                    mp4Paths.add(path);

                }
                System.out.println(path);
            }
        }else{
            System.out.println("Empty Folder");
        }
    }

    /**
     * Shows the recent badge for up to two days: 2 days 30 min stays visible, while 2 days 1 h or
     * 3 days hides it; on a parse failure the visibility is left unchanged.
     */
    public static void updateRecentBadge(String date,ImageView ivRecent){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {


            Date currentDate = new Date();
            Date parsedDate = sdf.parse(date);

            long diff = currentDate.getTime() - parsedDate.getTime();

            long diffHours = diff / (60 * 60 * 1000) % 24;
            long diffDays = diff / (24 * 60 * 60 * 1000);

            if(diffDays>2 || (diffDays==2 && diffHours>0)){
                ivRecent.setVisibility(View.GONE);
            }else{
                ivRecent.setVisibility(View.VISIBLE);
            }


        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches favorites by id rather than full JSON, so a template whose fields changed is still
     * found; both ids must be non-null.
     */
    public static void addFavorite(Activity context, VideoModelLive videoModel){
        List<VideoModelLive> templateList;
        Gson gson;
        String json = AppPreferences.getInstance(context).getString("favoritedTemplateList");
        gson = new Gson();
        if (TextUtils.isEmpty(json)) {
            templateList = new ArrayList<>();
        } else {
            Type type = new TypeToken<List<VideoModelLive>>() {
            }.getType();
            templateList = gson.fromJson(json, type);
        }
        int index = -1;
        for(int i=0;i<templateList.size();i++){
            VideoModelLive current = templateList.get(i);
            if(current.getId().intValue()==videoModel.getId().intValue()){
                index = i;
                break;
            }
        }
        if(index==-1) {
            // Prepends so the newest favorite comes first, and the toast appears only when an
            // entry was actually added.
            templateList.add(0, videoModel);
            String data = new Gson().toJson(templateList);
            AppPreferences.getInstance(context).putString("favoritedTemplateList", data);
            Toast.makeText(context, "Theme is Favorited successfully...", Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Since addFavorite never stores two entries with the same id, removing the first match
     * removes that template completely.
     */
    public static void removeFavorite(Activity context, VideoModelLive videoModel){
        List<VideoModelLive> templateList;
        Gson gson;
        String json = AppPreferences.getInstance(context).getString("favoritedTemplateList");
        gson = new Gson();
        if (TextUtils.isEmpty(json)) {
            templateList = new ArrayList<>();
        } else {
            Type type = new TypeToken<List<VideoModelLive>>() {
            }.getType();
            templateList = gson.fromJson(json, type);
        }
        int index = -1;
        for(int i=0;i<templateList.size();i++){
            VideoModelLive current = templateList.get(i);
            if(current.getId().intValue()==videoModel.getId().intValue()){
                index = i;
                break;
            }
        }
        // When the id is absent, nothing is written and no toast is shown.
        if(index!=-1) {
            templateList.remove(index);
            String data = new Gson().toJson(templateList);
            AppPreferences.getInstance(context).putString("favoritedTemplateList", data);
            Toast.makeText(context, "Theme is UnFavorited successfully...", Toast.LENGTH_SHORT).show();
        }
    }

}
