/*
 * Lets the user reorder the selected photos in a two-column grid by dragging, then hands off to
 * the video preview. Drags go through an ItemTouchHelper callback that moves items in
 * PhotoArrangeAdapter and records in static AppState fields the lowest changed index and that the
 * order changed. The done menu item checks the size of AppState.selectedImages before opening the
 * preview for a result, and a completed preview finishes this screen as well. While a preference
 * flag is set, a one-step tap-target tutorial points at the done button, and a rewarded ad may be
 * requested.
 */
package com.galdavex.createvideostatus.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.galdavex.createvideostatus.AppState;
import com.galdavex.createvideostatus.R;
import com.galdavex.createvideostatus.adapter.PhotoArrangeAdapter;
import com.galdavex.createvideostatus.constants.AppPreferences;
import com.galdavex.createvideostatus.constants.TemplateUtils;
import com.galdavex.createvideostatus.view.EmptyRecyclerView;

public class ArrangePhotoActivity extends BaseActivity implements PhotoArrangeAdapter.ArrangeListener {
    private PhotoArrangeAdapter adapter;
    private AppState appState;
    private EmptyRecyclerView rvAlbums;
    Toolbar toolbar;
    TapTargetSequence tapTargetSequence;
    /**
     * Allows dragging in all four directions and no swiping, since makeFlag sets only drag-state
     * flags. For that reason onSwiped is left empty.
     */
    ItemTouchHelper.Callback simpleItemTouchCallback = new ItemTouchHelper.Callback() {
        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            return ItemTouchHelper.Callback.makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // Accepting every target lets ItemTouchHelper go on to call onMoved, where the adapter
            // actually reorders.
            return true;
        }

        @Override
        public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos, RecyclerView.ViewHolder target, int toPos, int x, int y) {
            ArrangePhotoActivity.this.adapter.moveItem(viewHolder.getAdapterPosition(), target.getAdapterPosition());
            // Keeps the smallest position touched by any drag so far. For example, a drag from 4
            // to 2 with a stored value of 7 leaves 2.
            AppState.minChangedIndex = Math.min(AppState.minChangedIndex, Math.min(fromPos, toPos));
            AppState.orderChanged = true;
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            // Rebinds the whole grid once, when the drag is released, rather than on each step of
            // the move.
            if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
                ArrangePhotoActivity.this.adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setStatusBarContentView(R.layout.activity_arrange_photo);
        this.rvAlbums = findViewById(R.id.rvVideoAlbum);
        Toolbar toolbar = findViewById(R.id.toolbar);
        this.toolbar = toolbar;
        toolbar.inflateMenu(R.menu.menu_gallery_selection);
        setupToolbar(getString(R.string.arrange_images), true);
        AppState appState = new AppState();
        this.appState = appState;
        // Marks selection as active while this screen is open; proceedToPreview clears it before
        // leaving.
        appState.selectionActive = true;
        setupRecyclerView();
        loadBanner(findViewById(R.id.adView));
        // Shown while the preference is true; the sequence's finish callback sets it false, so the
        // tutorial runs until one full pass completes.
        if (AppPreferences.getInstance(this).getBoolean("educateArrangePhotos")) {
            showArrangeTutorial();
        }
        // A new rewarded ad is created and loaded only when one already exists but has not
        // finished loading. A null or already loaded ad skips this step.
        RewardedVideoAd rewardedAd = BaseActivity.adConfig;
        if (rewardedAd == null || rewardedAd.isLoaded()) {
            return;
        }
        BaseActivity.adConfig = MobileAds.getRewardedVideoAdInstance(this);
        BaseActivity.adConfig.loadAd(getString(R.string.admob_rewarded_id), new AdRequest.Builder().addTestDevice(getString(R.string.my_device_test_ad)).build());
    }

    private void proceedToPreview() {
        this.appState.selectionActive = false;
        openVideoPreview();
    }

    private void setupRecyclerView() {
        // The grid has two columns and scrolls vertically, and list_empty is handed to the custom
        // view as its empty-state view.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2, RecyclerView.VERTICAL, false);
        this.adapter = new PhotoArrangeAdapter(this, this);
        this.rvAlbums.setLayoutManager(gridLayoutManager);
        this.rvAlbums.setItemAnimator(new DefaultItemAnimator());
        this.rvAlbums.setEmptyView(findViewById(R.id.list_empty));
        this.rvAlbums.setAdapter(this.adapter);
        // Attaching the helper connects simpleItemTouchCallback to this grid; without it no drag
        // events reach the callback.
        new ItemTouchHelper(this.simpleItemTouchCallback).attachToRecyclerView(this.rvAlbums);
    }

    private void openVideoPreview() {
        // Request code 4398 is the one onActivityResult matches to end this screen after the
        // preview.
        startActivityForResult(new Intent(this, VideoPreviewActivity.class), 4398);
    }

    public void showArrangeTutorial() {
        TapTargetSequence sequence = new TapTargetSequence(this);
        // The sequence has a single target, on the done menu item, so finishing that target
        // finishes the whole sequence.
        sequence.targets(new TapTarget[]{TapTarget.forToolbarMenuItem(this.toolbar, R.id.action_done, getString(R.string.txt_confirm_now), getString(R.string.txt_click_here_to_confirm_your_photo_arrangement)).targetCircleColor(android.R.color.white).outerCircleColor(R.color.colorPrimaryDark).dimColor(android.R.color.black).drawShadow(true).textColor(android.R.color.white).id(3)});
        sequence.listener(new TapTargetSequence.Listener() {
            @Override
            public void onSequenceCanceled(TapTarget target) {
            }

            @Override
            public void onSequenceFinish() {
                AppPreferences.getInstance(ArrangePhotoActivity.this).putBoolean("educateArrangePhotos", Boolean.FALSE);
            }

            @Override
            public void onSequenceStep(TapTarget target, boolean targetClicked) {
            }
        });
        this.tapTargetSequence = sequence;
        sequence.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        TemplateUtils.logActivityResult(ArrangePhotoActivity.class.getSimpleName(), requestCode, resultCode);
        // When the preview returns RESULT_OK, this screen ends too. It reports RESULT_CANCELED to
        // its own caller and passes along the preview's intent.
        if (resultCode == RESULT_OK && requestCode == 4398) {
            setResult(RESULT_CANCELED, intent);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Backing out reports RESULT_OK with the launching intent, the opposite of the code
        // returned after a completed preview.
        setResult(RESULT_OK, getIntent());
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        super.onRestart();
        PhotoArrangeAdapter photoArrangeAdapter = this.adapter;
        // Refreshes the adapter every time the screen returns to the foreground, for example
        // after the preview closes.
        if (photoArrangeAdapter != null) {
            photoArrangeAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(View view, String name, Context context, AttributeSet attributeSet) {
        return super.onCreateView(view, name, context, attributeSet);
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attributeSet) {
        return super.onCreateView(name, context, attributeSet);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_gallery_selection, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
        } else if (itemId == R.id.action_done) {
            // Six to twenty images open the preview. Five images show the six-image toast, and 21
            // show the twenty-image one.
            if (AppState.selectedImages.size() < 6) {
                Toast.makeText(this, getString(R.string.txt_please_select_six_images), Toast.LENGTH_SHORT).show();
            } else if (AppState.selectedImages.size() > 5 && AppState.selectedImages.size() < 21) {
                proceedToPreview();
            } else if (AppState.selectedImages.size() > 20) {
                Toast.makeText(this, getString(R.string.txt_please_select_20_images), Toast.LENGTH_SHORT).show();
            }
        }
        // Every branch still falls through to the superclass handler, and its return value is the
        // one used.
        return super.onOptionsItemSelected(menuItem);
    }
}
