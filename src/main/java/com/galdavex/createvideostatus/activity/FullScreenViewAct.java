package com.galdavex.createvideostatus.activity;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import c.c.b.b.f0;
import c.c.b.b.j_2;
import c.c.b.b.n0.h_2;
import c.c.b.b.p0.c_2;
import c.c.b.b.q0.d_2;
import c.c.b.b.q0.g_2;
import c.c.b.b.q0.l_2;
import c.c.b.b.q0.n;
import c.c.b.b.q0.v;
import c.c.b.b.r0.y;

import com.google.android.exoplayer2.ui.PlayerView;
import com.galdavex.createvideostatus.R;

/**
 * Plays the file named by the "video" extra full screen; "duration" must hold a decimal integer
 * string.
 */
public class FullScreenViewAct extends BaseActivity {
    private ImageView closeButton;
    private d_2 bandwidthMeter;
    private g_2.a_2 dataSourceFactory;
    private String videoPath;
    private PlayerView playerView;
    private String duration;
    private f0 player;
    private c_2 trackSelector;
    private boolean playWhenReady;

    /**
     * Builds a new player each time it is called; playWhenReady carries over the value saved by
     * releasePlayer.
     */
    private void initializePlayer() {
        this.playerView = (PlayerView) findViewById(R.id.video_view);
        this.playerView.requestFocus();
        c.c.b.b.p0.a_2.a_3 trackSelectionFactory = new c.c.b.b.p0.a_2.a_3(this.bandwidthMeter);
        this.trackSelector = new c_2(trackSelectionFactory);
        f0 newPlayer = j_2.a(this, this.trackSelector);
        this.player = newPlayer;
        this.playerView.setPlayer(newPlayer);
        this.player.g0(this.playWhenReady);
        c.c.b.b.k0.c_2 extractorsFactory = new c.c.b.b.k0.c_2();
        h_2 mediaSource = new h_2(Uri.parse(this.videoPath), this.dataSourceFactory, extractorsFactory, null, null);
        // duration is parsed on every use, so a missing or non-numeric extra throws
        // NumberFormatException here and in releasePlayer.
        this.player.W(Integer.parseInt(this.duration));
        this.player.f(mediaSource);
        this.player.W(Integer.parseInt(this.duration));
        this.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FullScreenViewAct.this.finish();
            }
        });
    }

    private void releasePlayer() {
        f0 currentPlayer = this.player;
        if (currentPlayer != null) {
            currentPlayer.W(Integer.parseInt(this.duration));
            // Saved from the old player before release so the next initializePlayer restores it.
            this.playWhenReady = this.player.a0();
            this.player.a();
            // Nulling the player lets onResume's null check rebuild it and prevents a second
            // release.
            this.player = null;
            this.trackSelector = null;
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Window feature 1 (no title) and flag 1024 (fullscreen) must be set before setContentView
        // adds content.
        requestWindowFeature(1);
        getWindow().setFlags(1024, 1024);
        Bundle extras = getIntent().getExtras();
        this.videoPath = extras.getString("video");
        this.duration = extras.getString("duration");
        setContentView(R.layout.act_fullscreen_view);
        this.playWhenReady = true;
        this.bandwidthMeter = new l_2();
        this.dataSourceFactory = new n(this, y.y(this, "mediaPlayerSample"), (v) this.bandwidthMeter);
        this.closeButton = (ImageView) findViewById(R.id.exo_controller);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Creation and release are paired by the same y.a test: above 23 they happen in onStart
        // and onStop, otherwise in onResume and onPause.
        if (y.a <= 23) {
            releasePlayer();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also rebuilds whenever the player is null; above 23, onStart has already built one, so
        // this branch is skipped.
        if (y.a <= 23 || this.player == null) {
            initializePlayer();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (y.a > 23) {
            initializePlayer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (y.a > 23) {
            releasePlayer();
        }
    }
}
