/*
 * Plays one video full screen with ExoPlayer, starting at a position passed in by the launching
 * intent. onCreate reads the video URI and the start position, builds a data source factory and
 * finds the close control. The player itself is built in initializePlayer and torn down in
 * releasePlayer, on a lifecycle schedule that depends on the API level. releasePlayer keeps the
 * play-when-ready state in a field, so the next player resumes the same way.
 */
package com.galdavex.createvideostatus.activity;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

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

public class FullScreenViewAct extends BaseActivity {
    private ImageView closeButton;
    private BandwidthMeter bandwidthMeter;
    private DataSource.Factory dataSourceFactory;
    private String videoPath;
    private PlayerView playerView;
    private String duration;
    private SimpleExoPlayer player;
    private DefaultTrackSelector trackSelector;
    /**
     * Carries the play or pause choice across player rebuilds; onCreate starts it as true.
     */
    private boolean playWhenReady;

    private void initializePlayer() {
        this.playerView = findViewById(R.id.video_view);
        this.playerView.requestFocus();
        AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
        this.trackSelector = new DefaultTrackSelector(trackSelectionFactory);
        SimpleExoPlayer newPlayer = new SimpleExoPlayer.Builder(this).setTrackSelector(this.trackSelector).build();
        this.player = newPlayer;
        this.playerView.setPlayer(newPlayer);
        this.player.setPlayWhenReady(this.playWhenReady);
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        // videoPath is parsed as a URI and read as one progressive file using the default
        // extractors.
        MediaSource mediaSource = new ProgressiveMediaSource.Factory(this.dataSourceFactory, extractorsFactory).createMediaSource(MediaItem.fromUri(Uri.parse(this.videoPath)));
        // duration holds the start position in milliseconds as a decimal string, and
        // Integer.parseInt throws NumberFormatException on anything else. The seek is applied both
        // before and after prepare.
        this.player.seekTo(Integer.parseInt(this.duration));
        this.player.prepare(mediaSource);
        this.player.seekTo(Integer.parseInt(this.duration));
        // The close control is the view with id exo_controller, and tapping it finishes the
        // activity.
        this.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FullScreenViewAct.this.finish();
            }
        });
    }

    private void releasePlayer() {
        SimpleExoPlayer currentPlayer = this.player;
        if (currentPlayer != null) {
            // Seeks back to the intent's start position, then saves playWhenReady before release
            // so the next initializePlayer reuses it.
            currentPlayer.seekTo(Integer.parseInt(this.duration));
            this.playWhenReady = this.player.getPlayWhenReady();
            this.player.release();
            // Setting the player to null lets onResume see that a new one is needed.
            this.player = null;
            this.trackSelector = null;
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The no-title feature and the fullscreen flag must be set before setContentView
        // adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Bundle extras = getIntent().getExtras();
        this.videoPath = extras.getString("video");
        this.duration = extras.getString("duration");
        setContentView(R.layout.act_fullscreen_view);
        this.playWhenReady = true;
        this.bandwidthMeter = new DefaultBandwidthMeter();
        // The bandwidth meter is passed in as the transfer listener, so it observes the bytes
        // read.
        this.dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "mediaPlayerSample"), (TransferListener) this.bandwidthMeter);
        this.closeButton = findViewById(R.id.exo_controller);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Creation and release are paired by the same Util.SDK_INT test: above 23 they happen in
        // onStart and onStop, otherwise in onResume and onPause.
        if (Util.SDK_INT <= 23) {
            releasePlayer();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Above API 23, onStart has normally built the player already, so this rebuilds only when
        // the player is missing.
        if (Util.SDK_INT <= 23 || this.player == null) {
            initializePlayer();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (Util.SDK_INT > 23) {
            initializePlayer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (Util.SDK_INT > 23) {
            releasePlayer();
        }
    }
}
