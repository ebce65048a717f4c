/*
 * Provides the behaviour shared by the app's screens. onCreate loads two scale animations, checks
 * connectivity and starts an interstitial ad load, and subclasses get helpers for the toolbar, a
 * banner ad, a transparent status bar and sharing an MP4 file. Connectivity flows from
 * checkInternet into handleConnectionState, which keeps one non-cancelable offline dialog in the
 * dialog field; tapping that dialog runs checkInternet again, and once online the screen restarts
 * from its own intent. The four share methods build the same ACTION_SEND intent and differ only in
 * the target package and the not-installed message.
 */
package com.galdavex.createvideostatus.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.galdavex.createvideostatus.R;
import com.galdavex.createvideostatus.ads.AdManager;
import com.galdavex.createvideostatus.constants.TemplateUtils;
import com.galdavex.createvideostatus.custom.CustomTextView;
import com.galdavex.createvideostatus.progress.NetworkUtils;

import java.io.File;

import ui.toast.styled.StyledToast;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Static, so one rewarded video ad reference is shared by every activity in the process.
     */
    public static RewardedVideoAd adConfig;
    /**
     * The offline dialog this screen owns, or null before one is created and after the connected
     * branch dismisses it; handleConnectionState checks it so dialogs do not stack.
     */
    public Dialog dialog;
    Animation scaleUpAnimation;
    Animation scaleDownAnimation;

    /**
     * Sets or clears the given bit mask in the window's layout flags, then writes the params back
     * so the window applies them. Example: flags 0b0110, bits 0b0010 and on false give 0b0110 &
     * ~0b0010 = 0b0100.
     */
    public static void setWindowFlag(Activity activity, final int bits, boolean on) {
        Window win = activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    /**
     * Routes the current connectivity to handleConnectionState; runs from onCreate and again on
     * each tap of the offline dialog.
     */
    public void checkInternet() {
        handleConnectionState(NetworkUtils.isConnected());
    }

    /**
     * The current layout must contain R.id.toolbar and R.id.tvToolbarTitle, or findViewById
     * returns null and the calls fail. The action bar's own title is hidden and the text goes into
     * the custom title view. The up arrow is only ever turned on, so passing false leaves any
     * earlier setting in place.
     */
    public void setupToolbar(String title, boolean enableBackBtn) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayShowTitleEnabled(false);
        ((CustomTextView) findViewById(R.id.tvToolbarTitle)).setText(title);
        if (enableBackBtn) {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Requests an ad only when TemplateUtils reports a network; otherwise the banner is set GONE
     * and no request is made. onAdLoaded is the only callback that changes visibility, making the
     * banner VISIBLE; the others only log.
     */
    public void loadBanner(final AdView adView) {
        if (TemplateUtils.isNetworkAvailable(this)) {
            adView.loadAd(TemplateUtils.createAdRequest());
            adView.setAdListener(new AdListener() {

                @Override
                public void onAdClosed() {
                    Log.e("ADSTAG", "Banner onAdClosed()");
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    Log.e("ADSTAG", "Banner onAdFailedToLoad()" + i);
                }

                @Override
                public void onAdLeftApplication() {
                    Log.e("ADSTAG", "Banner onAdLeftApplication()");

                }

                @Override
                public void onAdLoaded() {
                    Log.e("ADSTAG", "Banner onAdLoaded()");

                    adView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdOpened() {
                    Log.e("ADSTAG", "Banner onAdOpened()");
                }
            });
        } else {
            adView.setVisibility(View.GONE);
        }
    }

    /**
     * Use this instead of setContentView so the window flags are applied before the layout is set.
     * The flags differ for API 19–20 and API 21+, and on 21+ the status bar is fully
     * transparent.
     */
    public void setStatusBarContentView(int contentViewLayoutId) {
        // Let the layout draw behind a transparent status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // API 19 and 20 have no setStatusBarColor, so they use the translucent-status window
            // flag instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, true);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // LAYOUT_FULLSCREEN lets the content extend under the status bar on API 19 and
                // above.
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // On API 21 and above the window may extend past the screen decorations and the
                // status bar is coloured fully transparent.
                setWindowFlag(this, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, true);
                getWindow().setStatusBarColor(Color.TRANSPARENT);
            }
        }
        setContentView(contentViewLayoutId);
    }

    public void shareGeneric(Context context, String path) {
        Uri fileUri = null;
        Intent shareIntent;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(path));
        } else {
            fileUri = Uri.fromFile(new File(path));
        }

        shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.download_more_from_link));
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        shareIntent.setType("video/mp4");

        // Lets the receiving app read the content URI without holding storage permission itself.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_via) + " " + context.getString(R.string.app_name)));

        } catch (android.content.ActivityNotFoundException e) {
            StyledToast.error(context, context.getString(R.string.app_not_installed), Toast.LENGTH_SHORT, true).show();
        }
    }

    /**
     * Builds the same intent as shareGeneric, but setPackage pins it to one app and it starts with
     * no chooser. If that package is not installed, startActivity throws ActivityNotFoundException
     * and a Facebook-specific error toast appears.
     */
    public void shareToFacebook(Context context, String path) {
        Uri fileUri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(path));
        } else {
            fileUri = Uri.fromFile(new File(path));
        }

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setPackage("com.facebook.katana");
        shareIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.download_more_from_link));
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        shareIntent.setType("video/mp4");

        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            context.startActivity(shareIntent);
        } catch (android.content.ActivityNotFoundException e) {
            StyledToast.error(context, context.getString(R.string.facebook_not_installed), Toast.LENGTH_SHORT, true).show();
        }
    }

    /**
     * Instagram variant of shareToFacebook; only the package name and the not-installed message
     * differ.
     */
    public void shareToInstagram(Context context, String path) {
        Uri fileUri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(path));
        } else {
            fileUri = Uri.fromFile(new File(path));
        }

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setPackage("com.instagram.android");
        shareIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.download_more_from_link));
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        shareIntent.setType("video/mp4");
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            context.startActivity(shareIntent);
        } catch (android.content.ActivityNotFoundException e) {
            StyledToast.error(context, context.getString(R.string.instagram_not_installed), Toast.LENGTH_SHORT, true).show();
        }
    }

    /**
     * WhatsApp variant of shareToFacebook; only the package name and the not-installed message
     * differ.
     */
    public void shareToWhatsapp(Context context, String path) {
        Uri fileUri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(path));
        } else {
            fileUri = Uri.fromFile(new File(path));
        }

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setPackage("com.whatsapp");
        shareIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.download_more_from_link));
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        shareIntent.setType("video/mp4");
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            context.startActivity(shareIntent);
        } catch (android.content.ActivityNotFoundException e) {
            StyledToast.error(context, context.getString(R.string.whatsapp_not_installed), Toast.LENGTH_SHORT, true).show();
        }
    }

    /**
     * When connected, it acts only if an offline dialog is showing: it dismisses the dialog and
     * restarts this screen so it reloads with network. When offline, it shows a new dialog
     * unless one is already showing.
     */
    public void handleConnectionState(boolean connected) {
        if (connected) {
            // When connected and no offline dialog is showing, nothing happens, so a screen that
            // was never offline is not restarted.
            if (this.dialog != null && this.dialog.isShowing()) {
                this.dialog.dismiss();
                this.dialog = null;
                // Restart this activity without transition animations
                Intent intent = getIntent();
                // Zero transitions around both finish and startActivity, plus
                // FLAG_ACTIVITY_NO_ANIMATION, make the restart look like an in-place reload.
                overridePendingTransition(0, 0);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                finish();
                overridePendingTransition(0, 0);
                startActivity(intent);
            }
        } else if (this.dialog == null || !this.dialog.isShowing()) {
            this.dialog = new Dialog(this);
            this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Back and outside taps cannot close it; it goes away only when the tap handler below
            // gets a connected result.
            this.dialog.setCancelable(false);
            this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            this.dialog.setContentView(R.layout.dialog_no_iconnection_app);
            this.dialog.findViewById(R.id.rel_no_internet).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    checkInternet();
                }
            });
            // The dialog is built but not shown while this activity is finishing, because its
            // window is being torn down.
            if (!isFinishing()) {
                this.dialog.show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        scaleUpAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_scale_up);
        scaleDownAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_scale_down);

        // Runs on every creation, including the restart that handleConnectionState performs.
        checkInternet();
        AdManager.loadInterstitialAd(this);
    }
}
