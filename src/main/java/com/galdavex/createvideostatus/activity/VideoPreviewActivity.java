/*
 * Starts video generation through ImageCreatorService, shows its progress as two steps, then plays
 * the resulting file and lets the user share it. onCreate resets the shared AppState fields and
 * then either offers a choice between watching a rewarded ad and rendering at once, or starts
 * generation directly. startVideoGeneration attaches a ProgressListener to an AppState instance;
 * its callbacks update the two progress texts, and onMessage stores the finished path and starts
 * the player. After that, onResume and onPause rebuild and release the player around
 * generatedVideoPath. Back navigation does nothing while CreateVideoService or ImageCreatorService
 * is still running.
 */
package com.galdavex.createvideostatus.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.lifecycle.Lifecycle;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.galdavex.createvideostatus.AppState;
import com.galdavex.createvideostatus.R;
import com.galdavex.createvideostatus.constants.AppPreferences;
import com.galdavex.createvideostatus.progress.ProgressListener;
import com.galdavex.createvideostatus.rating.AppUtils;
import com.galdavex.createvideostatus.rating.RatingPrompter;
import com.galdavex.createvideostatus.services.CreateVideoService;
import com.galdavex.createvideostatus.services.ImageCreatorService;

import java.io.File;

public class VideoPreviewActivity extends BaseActivity implements View.OnClickListener {
    /**
     * A new dialog is built on each showRenderDialog call, which runs from onCreate and again
     * whenever the ad listener reports a loaded ad.
     */
    Dialog renderDialog;
    String videoPath = "";
    /**
     * Stays empty until onMessage delivers the result, and onResume checks it for emptiness to
     * decide whether a player should be built.
     */
    String generatedVideoPath = "";
    ImageView whatsAppButton, facebookButton,instagramButton,
            shareButton;

    private PlayerView playerView;
    private TextView messageText, subMessageText;
    private SimpleExoPlayer player;
    private DefaultTrackSelector trackSelector;
    private BandwidthMeter bandwidthMeter;
    private DataSource.Factory dataSourceFactory;
    private boolean playWhenReady;
    private View controllerButton;
    /**
     * Set to "0" in onCreate and never reassigned in this class; releasePlayer parses it, so it
     * has to hold a decimal integer string.
     */
    private String seekPosition;
    /**
     * Owns the progress listener; the listener is set to null on back and on destroy so callbacks
     * stop reaching this screen.
     */
    private AppState videoCreator;
    RelativeLayout creationLayout;

    private void bindShareButtons()
    {
        findViewById(R.id.imgFacebook).setOnClickListener(this);
        findViewById(R.id.imgWhatsApp).setOnClickListener(this);
        findViewById(R.id.imgInstagram).setOnClickListener(this);
        findViewById(R.id.imgShare).setOnClickListener(this);
    }

    /**
     * Resets the progress texts to step 0 of 2 at 0% and loads the animated GIFs into the share
     * icons; it must run before any progress callback writes to messageText.
     */
    private void initViews() {
        creationLayout  = findViewById(R.id.rel_my_creation);
        messageText = findViewById(R.id.tvMessage);
        subMessageText = findViewById(R.id.tvSubMessage);
        messageText.setText("Please Wait : (" + 0 + "/" + 2 + ")");
        subMessageText.setText(0 + "%");


        whatsAppButton = findViewById(R.id.imgWhatsApp);
        facebookButton = findViewById(R.id.imgFacebook);
        instagramButton = findViewById(R.id.imgInstagram);
        shareButton = findViewById(R.id.imgShare);

        Glide.with(this).asGif().load(R.raw.ic_share_whatsapp).into(whatsAppButton);
        Glide.with(this).asGif().load(R.raw.ic_share_fb).into(facebookButton);
        Glide.with(this).asGif().load(R.raw.ic_share_instagram).into(instagramButton);
        Glide.with(this).asGif().load(R.raw.ic_share_more).into(shareButton);

    }

    /**
     * Guarded by a null check, so the many callers (onPause, onDestroy, onBackPressed, onResume)
     * can call it in any order without releasing twice.
     */
    private void releasePlayer() {
        if (player != null) {
            // Parsing "0" seeks to 0 ms before release; a value that is not an integer would throw
            // NumberFormatException here.
            player.seekTo(Integer.parseInt(seekPosition));
            playWhenReady = player.getPlayWhenReady();
            player.release();
            player = null;
            trackSelector = null;
        }
    }

    /**
     * The dialog cannot be cancelled, so the user has to pick one of its two buttons. Render
     * starts generation at once, while watch shows the ad if it is loaded, and generation then
     * starts from the listener's onRewardedVideoAdClosed.
     */
    private void showRenderDialog() {
        renderDialog = new Dialog(this);

        renderDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        renderDialog.setCancelable(false);

        // Only the width is set, to fill the screen, and the transparent background lets the
        // dialog layout's own shape show.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        renderDialog.getWindow().setAttributes(lp);
        renderDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        renderDialog.setContentView(R.layout.dialog_render);
        renderDialog.findViewById(R.id.imgRender).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startVideoGeneration();
                renderDialog.dismiss();
            }
        });
        renderDialog.findViewById(R.id.imgWatch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adConfig != null && adConfig.isLoaded())
                    adConfig.show();
                renderDialog.dismiss();
            }
        });

        // Showing a dialog for an activity that is finishing can fail when the window is added,
        // for example when the ad-loaded callback arrives after the user has left.
        if (!isFinishing())
            renderDialog.show();
    }

    @Override
    public void onBackPressed() {
        // Leaving is blocked while a creation service is still running
        if (!AppState.isServiceRunning(this, CreateVideoService.class) &&
                !AppState.isServiceRunning(this, ImageCreatorService.class)) {
            // The listener is detached before finishing so later progress reports no longer touch
            // this activity's views.
            videoCreator.setProgressListener(null);
            releasePlayer();
            finishWithFavoriteResult();
        }
    }

    /**
     * Tells the caller through RESULT_OK and an "isFavoriteFlagChanged" extra of true, then
     * closes; it is used both on back and from onDestroy while a service is still running.
     */
    public void finishWithFavoriteResult() {
        Intent intent = new Intent();
        intent.putExtra("isFavoriteFlagChanged", true);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Opens the creations list with the same "From" tag the permission path relies on.
     */
    private void openMyCreations()
    {
        Intent intent = new Intent(VideoPreviewActivity.this,
                MyCreationActivity.class);
        intent.putExtra("From","VideoPreview");
        startActivity(intent);
    }

    /**
     * Also stores path in videoPath, so the share buttons use the generated file only after this
     * has run, and it advances the persisted rating counter on every call.
     */
    public void startPlayer(final String path) {

        findViewById(R.id.linProgress).setVisibility(View.GONE);

        this.videoPath = path;
        // Persisted counter; each startPlayer call, including every resume after generation, adds
        // one.
        int cc = AppPreferences.getInstance(this).getInt("showRatingDialog");

        // Rating prompt on every other preview
        if (AppUtils.canShowRating(this)) {
            // With counts 0, 1, 2 the prompt appears at 0 and 2 and is skipped at 1, as long as
            // AppUtils.canShowRating allows prompting at all.
            if (cc % 2 == 0) {
                RatingPrompter.getInstance(VideoPreviewActivity.this).showDialog(VideoPreviewActivity.this);
            }
        }

        // The counter moves forward even when canShowRating is false, so the parity keeps changing
        // between calls.
        cc++;

        AppPreferences.getInstance(this).putInt("showRatingDialog",cc);

        bandwidthMeter = new DefaultBandwidthMeter();
        // The bandwidth meter doubles as the transfer listener for reads from this data source.
        dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "mediaPlayerSample"), (TransferListener) bandwidthMeter);
        playWhenReady = true;
        playerView = findViewById(R.id.video_view);
        playerView.requestFocus();
        playerView.setVisibility(View.VISIBLE);
        AdaptiveTrackSelection.Factory adaptiveTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory();
        trackSelector = new DefaultTrackSelector(adaptiveTrackSelectionFactory);
        // The controls hide after 2000 ms without interaction.
        playerView.setControllerShowTimeoutMs(2000);
        player = new SimpleExoPlayer.Builder(this).setTrackSelector(trackSelector).build();
        playerView.setPlayer(player);
        playerView.setControllerAutoShow(true);
        player.setPlayWhenReady(playWhenReady);
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();


        Uri uri;

        // File URIs are not allowed to leave the app from Android N on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            // The ".provider" authority must match a FileProvider registered for this package and
            // cover the file's directory, or IllegalArgumentException is thrown.
            uri = FileProvider.getUriForFile(this,
                    getPackageName() + ".provider", new File(path));
        }
        else
        {
            uri = Uri.fromFile(new File(path));
        }


        MediaSource mediaSource = new ProgressiveMediaSource.Factory(
                dataSourceFactory, extractorsFactory).createMediaSource(MediaItem.fromUri(uri));

        // Playback begins once the data is buffered, because play-when-ready was set to true
        // above.
        player.prepare(mediaSource);




        // A tap on the controller opens full-screen playback with the current position in
        // milliseconds as a string, for example "8000", plus the same path.
        controllerButton = playerView.findViewById(R.id.exo_controller);
        controllerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(VideoPreviewActivity.this,
                        com.galdavex.createvideostatus.activity.FullScreenViewAct.class);
                intent.putExtra("duration", "" + player.getCurrentPosition());
                intent.putExtra("video", path);
                startActivity(intent);
            }
        });
    }

    /**
     * Unlike an empty-guarded handler, each branch passes videoPath directly; it is "" until
     * startPlayer has stored the generated file.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.imgFacebook:
                shareToFacebook(this,videoPath);
                break;
            case R.id.imgInstagram:
                shareToInstagram(this,videoPath);
                break;
            case R.id.imgShare:
                shareGeneric(this,videoPath);
                break;
            case R.id.imgWhatsApp:
                shareToWhatsapp(this,videoPath);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarContentView(R.layout.activity_video2_preview);

        // Keeps the display awake while this activity is in front, through both rendering and
        // playback.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setupToolbar(getString(R.string.app_name),true);


        // Shared static state is reset before a new run, so paths and flags from an earlier
        // generation are not reused.
        seekPosition = "0";
        AppState.imagePaths.clear();
        AppState.generationFlag = false;
        videoCreator = new AppState();
        // With a loaded rewarded ad the user chooses between watching it and rendering directly
        if (adConfig != null && adConfig.isLoaded()) {
            // Cleared before the ad so a reward from an earlier run cannot carry over; onRewarded
            // sets it again.
            AppState.rewardEarned = false;
            showRenderDialog();
            // In this listener, closing the ad starts generation, a loaded ad reopens the render
            // dialog and a reward sets rewardEarned. The other callbacks do nothing.
            adConfig.setRewardedVideoAdListener(new RewardedVideoAdListener() {
                @Override
                public void onRewardedVideoAdLeftApplication() {

                }

                @Override
                public void onRewardedVideoAdClosed() {
                    // Generation starts whenever the ad is closed, whether or not a reward was
                    // granted; rewardEarned records the reward separately.
                    startVideoGeneration();
                }

                @Override
                public void onRewardedVideoAdOpened() {

                }

                @Override
                public void onRewardedVideoAdLoaded() {
                    showRenderDialog();
                }

                @Override
                public void onRewarded(RewardItem rewardItem) {
                    AppState.rewardEarned = true;
                }

                @Override
                public void onRewardedVideoAdFailedToLoad(int i) {

                }

                @Override
                public void onRewardedVideoCompleted() {

                }

                @Override
                public void onRewardedVideoStarted() {

                }
            });
        } else {
            // With no loaded ad the choice dialog is skipped and generation starts immediately.
            AppState.rewardEarned = false;
            startVideoGeneration();
        }

        // Runs after generation has started, so it relies on the progress callbacks arriving later
        // than onCreate.
        initViews();
        bindShareButtons();

        creationLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Below API 23 storage permission is granted at install, so the creations
                        // list opens directly.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        {
                            if (ContextCompat.checkSelfPermission(getApplicationContext(),
                                    Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                            {
                                if (ContextCompat.checkSelfPermission(getApplicationContext(),
                                        Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                                {
                                    // Request code 13 ties this request to
                                    // onRequestPermissionsResult, which opens the list only after
                                    // a grant.
                                    requestPermissions(
                                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},  13);
                                }
                            }
                            else
                            {
                                openMyCreations();
                            }
                        }
                        else
                        {
                            openMyCreations();
                        }
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // On API 24 and above the player is released here too; onPause has usually done this
        // already, and a null player makes the call a no-op.
        if (Util.SDK_INT > 23) {
            releasePlayer();
        }

        // Detaches the listener; if a service is still running, the caller is also sent the
        // favorite result before the activity is gone.
        videoCreator.setProgressListener(null);
        if (AppState.isServiceRunning(this, CreateVideoService.class) || AppState.isServiceRunning(this, ImageCreatorService.class)) {
            finishWithFavoriteResult();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        releasePlayer();
    }

    @Override
    @TargetApi(23)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // A denial, or an empty result array from a cancelled request, leaves the screen as it is.
        if (requestCode == 13)
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                openMyCreations();
            }
        }
    }

    /**
     * The listener is attached before the service starts so no early progress report is missed;
     * the selected theme goes with the intent as "selected_theme".
     */
    public void startVideoGeneration() {

        Intent intent = new Intent(this, ImageCreatorService.class);

        videoCreator.setProgressListener(new ProgressListener() {
            @Override
            public void onProgress(final float progress) {

                // p maps image progress onto the first quarter of the whole job, so 40 becomes
                // 40*25/100 = 10; it is only logged, while the screen shows the raw value.
                int p = (int) ((progress * 25) / 100);
                Log.e("TAG", "Image Progress = " + (int) progress + " || P = " + p);

                messageText.setText("Generating Image : (" + 1 + "/" + 2 + ")");
                // The shown value is capped: 130.7 truncates to 130, which is over 100, so "100 %"
                // is shown, while 42.9 shows "42 %".
                subMessageText.setText((int) progress > 100 ? 100 + " %" : (int) progress + " %");
            }

            @Override
            public void onMessage(String message) {
                // The message is used as the finished video's path. It is stored for later resumes
                // and played at once on a screen in front; a paused one plays it when it resumes.
                videoCreator.isRunning = false;
                generatedVideoPath = message;

                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED))
                    startPlayer(message);
            }

            @Override
            public void onLevel(final float level) {
                // p maps video progress onto 25 to 100 overall, so a level of 60 gives 60*75/100 +
                // 25 = 70; like the image step, it is only logged.
                int p = (int) (((level * 75) / 100) + 25);
                Log.e("TAG", "Video Progress = " + (int) level + " || P = " + p);
                messageText.setText("Generating Video : (" + 2 + "/" + 2 + ")");
                subMessageText.setText((int) level > 100 ? 100 + " %" : (int) level + " %");
            }
        });
        intent.putExtra("selected_theme", videoCreator.getSelectedTheme(getApplicationContext()));
        startService(intent);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Nothing plays until generation has reported a path. After that, every resume drops any
        // player still held and builds a new one from the generated file, which also advances the
        // rating counter.
        if (!generatedVideoPath.isEmpty()) {
            releasePlayer();
            startPlayer(generatedVideoPath);
        }
    }
}
