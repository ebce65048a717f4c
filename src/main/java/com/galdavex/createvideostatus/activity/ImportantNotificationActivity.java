/*
 * Shows a fixed notice that the app has moved, with the app name filled in from resources. Its
 * download button opens the store listing for a package name read from preferences.
 */
package com.galdavex.createvideostatus.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.galdavex.createvideostatus.R;
import com.galdavex.createvideostatus.constants.AppPreferences;
import com.galdavex.createvideostatus.custom.CustomTextView;

public class ImportantNotificationActivity extends BaseActivity {
    ImageView downloadButton;
    CustomTextView messageText;
    CustomTextView titleText;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setStatusBarContentView(R.layout.activity_notification);
        this.messageText = (CustomTextView) findViewById(R.id.txtMsg);
        this.titleText = (CustomTextView) findViewById(R.id.txtTitle2);
        this.downloadButton = (ImageView) findViewById(R.id.imgDownload);
        // Both texts splice in app_name at runtime by string concatenation.
        this.messageText.setText("We think you love this application, For Some Reason, We move " + getString(R.string.app_name) + " to new location, We are regret you have to do this little work for the latest app. Please download new application from  below \"Download new App\" button. keep using new apps, new amazing things are on the way. thank you");
        this.titleText.setText("Download New " + getString(R.string.app_name));
        this.downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The target package comes from the package_name preference, not from this app's
                // own package.
                String packageName = AppPreferences.getInstance(ImportantNotificationActivity.this).getString("package_name");
                try {
                    // Tries the market: scheme first. When no installed app handles it, the
                    // ActivityNotFoundException leads to the store's web page for the same
                    // package.
                    ImportantNotificationActivity.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + packageName)));
                } catch (ActivityNotFoundException e) {
                    ImportantNotificationActivity.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
                }
            }
        });
    }
}
