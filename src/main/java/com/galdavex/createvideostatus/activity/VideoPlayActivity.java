/*
 * Plays one finished video file whose path arrives in the "selectedVideoPath" intent extra, and
 * offers four animated share buttons plus a link to the creations list. onCreate stores the path
 * and wires the views. onResume builds a fresh player through startPlayer, and onPause and onStop
 * tear it down through releasePlayer, so a player exists only while the screen is resumed. Share
 * taps hand the stored path to the share helpers this activity inherits, and a tap on the player
 * controller opens a full-screen view at the current position.
 */
package com.galdavex.createvideostatus.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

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
import com.galdavex.createvideostatus.R;

import java.io.File;

public class VideoPlayActivity extends BaseActivity implements View.OnClickListener {
    /**
     * The four share icons: clicks are routed to onClick by bindShareButtons, and onCreate fills
     * each icon with an animated GIF.
     */
    ImageView whatsAppButton, facebookButton,instagramButton,
            shareButton;

    private PlayerView playerView;
    private TextView messageText, subMessageText;
    private SimpleExoPlayer player;
    private DefaultTrackSelector trackSelector;
    private BandwidthMeter bandwidthMeter;
    private DataSource.Factory dataSourceFactory;
    /**
     * Saved from the player on release, but startPlayer sets it back to true before every build,
     * so playback starts by itself on every resume.
     */
    private boolean playWhenReady;
    private View controllerButton;
    /**
     * onCreate replaces this with the "selectedVideoPath" extra, which is null when the extra is
     * absent; the share handlers skip an empty path.
     */
    String videoPath = "";
    RelativeLayout creationLayout;

    /**
     * Registers this activity as the listener for all four icons, so onClick must tell them apart
     * by view id.
     */
    private void bindShareButtons()
    {
        findViewById(R.id.imgFacebook).setOnClickListener(this);
        findViewById(R.id.imgWhatsApp).setOnClickListener(this);
        findViewById(R.id.imgInstagram).setOnClickListener(this);
        findViewById(R.id.imgShare).setOnClickListener(this);
    }

    /**
     * The progress texts are set to "Please Wait : (0/2)" and "0%" and then the whole progress
     * block is hidden; nothing in this class makes it visible again, because this screen only
     * plays an existing file.
     */
    private void initViews() {
        setupToolbar(getString(R.string.play),true);
        messageText = findViewById(R.id.tvMessage);
        subMessageText = findViewById(R.id.tvSubMessage);
        messageText.setText("Please Wait : (" + 0 + "/" + 2 + ")");
        subMessageText.setText(0 + "%");
        findViewById(R.id.linProgress).setVisibility(View.GONE);
    }

    /**
     * Nulls the player after releasing it, so the second call in a pause-then-stop sequence finds
     * null and does nothing.
     */
    private void releasePlayer() {
        if (player != null) {
            playWhenReady = player.getPlayWhenReady();
            player.release();
            player = null;
            trackSelector = null;
        }
    }

    /**
     * Builds a new player, track selector and data source on every call and overwrites the fields,
     * so it relies on releasePlayer having run since the previous call; onPause provides that in
     * the normal lifecycle.
     */
    public void startPlayer(final String path) {


        findViewById(R.id.linProgress).setVisibility(View.GONE);

        bandwidthMeter = new DefaultBandwidthMeter();
        // The bandwidth meter is also passed as the transfer listener, so reads from the data
        // source are reported to it.
        dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "mediaPlayerSample"), (TransferListener) bandwidthMeter);
        playWhenReady = true;
        playerView = findViewById(R.id.video_view);
        playerView.requestFocus();
        playerView.setVisibility(View.VISIBLE);
        AdaptiveTrackSelection.Factory adaptiveTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory();
        trackSelector = new DefaultTrackSelector(adaptiveTrackSelectionFactory);
        // The playback controls hide 2000 ms after the last interaction and show again on their
        // own when playback state changes.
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
            // The authority is the package name plus ".provider" and must match a FileProvider
            // registered for this package, and the file must lie under one of its configured
            // paths, or getUriForFile throws IllegalArgumentException.
            uri = FileProvider.getUriForFile(this,
                    getPackageName() + ".provider", new File(path));
        }
        else
        {
            uri = Uri.fromFile(new File(path));
        }


        // A progressive source reads the single local file from start to end, and the default
        // extractors detect the container format from the data.
        MediaSource mediaSource = new ProgressiveMediaSource.Factory(
                dataSourceFactory, extractorsFactory).createMediaSource(MediaItem.fromUri(uri));

        // Prepare starts loading; because play-when-ready was set above, playback begins as soon
        // as enough is buffered.
        player.prepare(mediaSource);




        // This button reads player when it is clicked, not when the listener is set. It sends the
        // string form of player.getCurrentPosition() as "duration" and the same path as "video".
        controllerButton = playerView.findViewById(R.id.exo_controller);
        controllerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(VideoPlayActivity.this,
                        com.galdavex.createvideostatus.activity.FullScreenViewAct.class);
                // getCurrentPosition is in milliseconds, so a tap 12.5 s into the video sends the
                // string "12500".
                intent.putExtra("duration", "" + player.getCurrentPosition());
                intent.putExtra("video", path);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.imgFacebook:
                // Each branch checks for an empty path so that a tap with no video set starts no
                // share.
                if (!videoPath.isEmpty())
                    shareToFacebook(this,videoPath);
                break;
            case R.id.imgInstagram:
                if (!videoPath.isEmpty())
                    shareToInstagram(this,videoPath);
                break;
            case R.id.imgShare:
                if (!videoPath.isEmpty())
                    shareGeneric(this,videoPath);
                break;
            case R.id.imgWhatsApp:
                if (!videoPath.isEmpty())
                    shareToWhatsapp(this,videoPath);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarContentView(R.layout.activity_video2_preview);
        initViews();
        bindShareButtons();


        // This replaces the "" default before onResume runs, so startPlayer always receives the
        // extra's value.
        videoPath = getIntent().getStringExtra("selectedVideoPath");


        whatsAppButton = findViewById(R.id.imgWhatsApp);
        creationLayout = findViewById(R.id.rel_my_creation);
        facebookButton = findViewById(R.id.imgFacebook);
        instagramButton = findViewById(R.id.imgInstagram);
        shareButton = findViewById(R.id.imgShare);




        // Glide decodes each raw GIF resource and animates it inside its button, tied to this
        // activity's lifecycle.
        Glide.with(this).asGif().load(R.raw.ic_share_whatsapp).into(whatsAppButton);
        Glide.with(this).asGif().load(R.raw.ic_share_fb).into(facebookButton);
        Glide.with(this).asGif().load(R.raw.ic_share_instagram).into(instagramButton);
        Glide.with(this).asGif().load(R.raw.ic_share_more).into(shareButton);

        // The link opens the creations list, tagged with "From" = "VideoPreview" so that screen
        // knows where it was opened from.
        creationLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(VideoPlayActivity.this,
                                MyCreationActivity.class);
                        intent.putExtra("From","VideoPreview");
                        startActivity(intent);
                    }
                });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_my_creation, menu);
        // The shared menu is reused, but its favorite action is hidden on this screen.
        menu.findItem(R.id.action_favorite).setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's home arrow behaves like the back key.
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_favorite:
                Toast.makeText(this,getString(R.string.txt_favourite_successfully),Toast.LENGTH_SHORT).show();
                break;
        }
        return super.onOptionsItemSelected(item);
    }



    @Override
    public void onPause() {
        super.onPause();
        // Releasing here and again in onStop is harmless because releasePlayer ignores a null
        // player.
        releasePlayer();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new player prepared from the file starts at position 0, so returning to this screen
        // replays the video from the beginning.
        startPlayer(videoPath);
    }



    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        releasePlayer();
    }
}
