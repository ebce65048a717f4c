/*
 * Shows the user's favorited video templates in a RecyclerView, using a JSON list kept in app
 * preferences, with pull-to-refresh, a scroll-to-top button and an empty-state view. Row taps come
 * back through VideoListAdapter.VideoActionListener. Download and use-now first store the tapped
 * position and row view in shared fields, then check storage and the write-storage permission.
 * They then start DownloadTask, or show an ad before opening VideoActivity. Delete asks for
 * confirmation and removes the favorite. Playback is released when a row holding the playing video
 * leaves the window.
 */
package com.galdavex.createvideostatus.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galdavex.createvideostatus.AppState;
import com.galdavex.createvideostatus.R;
import com.galdavex.createvideostatus.activity.BaseActivity;
import com.galdavex.createvideostatus.activity.VideoActivity;
import com.galdavex.createvideostatus.adapter.VideoListAdapter;
import com.galdavex.createvideostatus.ads.AdManager;
import com.galdavex.createvideostatus.constants.AppPreferences;
import com.galdavex.createvideostatus.constants.FileDownloadService;
import com.galdavex.createvideostatus.constants.TemplateUtils;
import com.galdavex.createvideostatus.model.VideoModelLive;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import cn.jzvd.Jzvd;

public class FavoritesFragment extends BaseFragment implements VideoListAdapter.VideoActionListener {
    LottieAnimationView loader;
    LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private LinearLayout emptyLayout;
    private RelativeLayout scrollUpLayout;

    /**
     * Current favorites. loadFavorites replaces this reference rather than filling it, and
     * selectedPosition indexes into it for download and use-now.
     */
    private List<VideoModelLive> videos = new ArrayList<>();
    private VideoListAdapter adapter;
    private AppState helper;
    /**
     * Written by onDownloadClick and onUseNowClick before any permission request, together with
     * selectedView. A later startDownload or startUseNow therefore acts on the last row tapped.
     */
    private int selectedPosition;
    private View selectedView;

    /**
     * Looks up the views, hides the loader, the load-more row, the empty view and the scroll-up
     * button, and wires the list, its listeners and pull-to-refresh. None of the views are filled
     * with data here.
     */
    private void initViews(View view) {
        view.findViewById(R.id.mRelativeLayoutLoadMore).setVisibility(View.GONE);
        loader = view.findViewById(R.id.laScreenMainLoader);
        swipeRefresh = view.findViewById(R.id.swipe_refresh);
        loader.setVisibility(View.GONE);
        emptyLayout = view.findViewById(R.id.linEmptyLinear);
        emptyLayout.setVisibility(View.GONE);

        scrollUpLayout = view.findViewById(R.id.mRelUp);
        scrollUpLayout.setVisibility(View.GONE);
        // Jumps straight to the first row without animation; the scroll listener below then hides
        // the button once position 0 is first visible.
        scrollUpLayout.setOnClickListener(v -> recyclerView.scrollToPosition(0));
        TextView emptyTitleView = view.findViewById(R.id.tvEmptyText);
        String emptyText = getString(R.string.txt_empty_favorite_list);
        emptyTitleView.setText(emptyText);

        recyclerView = view.findViewById(R.id.recVideos);
        layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // This fragment is passed as the action listener, so the adapter's download, use-now and
        // delete taps land in the overrides below.
        adapter = new VideoListAdapter(activity, videos, this);
        recyclerView.setAdapter(adapter);
        // Shows or hides the scroll-up button depending on the list position
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Shown once the first visible position exceeds 3 and hidden only when it returns
                // to 0, so values 1 to 3 leave the button as it is and it does not flicker near the top.
                if (layoutManager.findFirstVisibleItemPosition() > 3) {
                    if (scrollUpLayout.getVisibility() != View.VISIBLE) {
                        scrollUpLayout.setVisibility(View.VISIBLE);
                        scrollUpLayout.startAnimation(enterAnim);
                    }
                } else if (layoutManager.findFirstVisibleItemPosition() == 0) {
                    if (scrollUpLayout.getVisibility() == View.VISIBLE) {
                        scrollUpLayout.startAnimation(exitAnim);
                        scrollUpLayout.setVisibility(View.GONE);
                    }

                }

            }
        });
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            // Releases playback when this child's player holds the currently playing video
            @Override
            public void onChildViewDetachedFromWindow(View view) {
                Jzvd videoView = view.findViewById(R.id.videoplayer);
                if (videoView == null)
                    return;
                Jzvd player = Jzvd.CURRENT_JZVD;
                if (player == null)
                    return;
                if (videoView.jzDataSource == null || player == null || player.jzDataSource == null
                        || !videoView.jzDataSource.containsTheUrl(player.jzDataSource.getCurrentUrl()))
                    return;

                Jzvd jz = Jzvd.CURRENT_JZVD;
                // A player changing its URL is left running; any other state releases every video.
                if (jz != null && jz.state != Jzvd.STATE_PREPARING_CHANGE_URL)
                    Jzvd.releaseAllVideos();
            }

            @Override
            public void onChildViewAttachedToWindow(View view) {

            }
        });

        swipeRefresh.setOnRefreshListener(() -> refreshList());
    }

    /**
     * Only the id of AppState.selectedVideo travels in the intent, so startUseNow must set
     * selectedVideo before this runs.
     */
    private void openVideoActivity() {
        AppState.showAdOnResume = false;
        Intent intent = new Intent(activity, VideoActivity.class);
        intent.putExtra("VideoId", AppState.selectedVideo.getId());
        activity.startActivityForResult(intent, 4398);
    }

    /**
     * Reads the favorites JSON and parses it with Gson into a List of VideoModelLive. A null
     * activity, a missing preference or an empty string each give a new empty list. The result is
     * also stored in the videos field, not only returned.
     */
    private List<VideoModelLive> loadFavorites() {
        if (activity != null) {
            String json = AppPreferences.getInstance(activity).getString("favoritedTemplateList");
            Gson gson = new Gson();
            if (json != null) {
                if (TextUtils.isEmpty(json))
                    videos = new ArrayList<>();
                else
                    videos = gson.fromJson(json, new TypeToken<List<VideoModelLive>>() {
                    }.getType());
            } else {
                videos = new ArrayList<>();
            }
        } else {
            videos = new ArrayList<>();
        }
        return videos;
    }

    /**
     * The position is captured when the delete is tapped. Cancel only dismisses, so nothing is
     * removed unless OK is pressed.
     */
    private void confirmDelete(int position) {
        AlertDialog.Builder b = new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle);
        b.setTitle(activity.getString(R.string.txt_delete));
        b.setMessage(activity.getString(R.string.txt_are_you_sure_you_want_to_remove_this_template));
        b.setPositiveButton(activity.getString(R.string.txt_ok), (dialogInterface, i) -> {
            // The list can change while the dialog is open, so the position is checked again on
            // OK. The item is read before removeVideo, while it is still at that position.
            if (videos != null && videos.size() > position) {
                TemplateUtils.removeFavorite(activity, videos.get(position));
                adapter.removeVideo(position);
                updateEmptyState();
            }
        });
        b.setNegativeButton(activity.getString(R.string.txt_cancel), (dialogInterface, i) -> dialogInterface.dismiss());
        b.show();
    }

    /**
     * Keeps exactly one of the list and the empty view visible. With 0 items the list is GONE and
     * the empty text shows; with 3 items it is the reverse. A detached fragment or unset views
     * make it do nothing.
     */
    private void updateEmptyState() {
        try {
            if (isAdded() && recyclerView != null && emptyLayout != null) {
                recyclerView.setVisibility(videos != null && videos.size() > 0 ? View.VISIBLE : View.GONE);
                emptyLayout.setVisibility(videos != null && videos.size() > 0 ? View.GONE : View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads videos at selectedPosition, so a click handler must have set it. Without network
     * nothing downloads and the host, cast to BaseActivity, is told the connection is down.
     */
    public void startDownload() {
        if (TemplateUtils.isNetworkAvailable(activity))
            new DownloadTask(videos.get(selectedPosition), activity, selectedPosition).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            ((BaseActivity) activity).handleConnectionState(false);
    }

    /**
     * Reloads favorites from preferences and redraws, toggling the swipe spinner on for the
     * duration. Called on first view creation and on every pull-to-refresh.
     */
    public void refreshList() {
        if (swipeRefresh != null)
            swipeRefresh.setRefreshing(true);
        if (videos != null) {
            try {
                // The old list is emptied before loadFavorites swaps in a new reference.
                videos.clear();
            } catch (Exception e) {
                e.printStackTrace();
            }
            videos = loadFavorites();

            updateEmptyState();

            if (adapter != null && recyclerView != null) {
                // When the reloaded list is empty, replaceVideos and the scroll are skipped; only
                // the empty view changes.
                if (videos != null && videos.size() > 0) {
                    adapter.replaceVideos(videos);
                    recyclerView.scrollToPosition(0);
                }
            }
            if (swipeRefresh != null)
                swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * The video is stored in AppState before the ad so that openVideoActivity, run from the ad
     * callback, can read it.
     */
    public void startUseNow() {
        AppState.selectedVideo = videos.get(selectedPosition);
        AdManager.showAdThenRun(activity, AdManager.ClickAttr.ATTR_ON_USE_NOW_CLICKS, new AdManager.AdCallback() {
            @Override
            public void onComplete() {
                openVideoActivity();
            }
        });
    }

    @Override
    public void onDownloadClick(int pos, View view) {
        if (BaseFragment.isStorageMounted(activity)) {
            selectedPosition = pos;
            this.selectedView = view;
            // Below API 23 there are no runtime permissions, so the download starts directly
            // there.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                this.startDownload();
            } else {
                // Request code 111 differs from the 112 used by onUseNowClick, so a permission
                // result can tell the two actions apart.
                activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 111);
            }
        }
    }

    @Override
    public void onUseNowClick(int pos, View view) {
        if (BaseFragment.isStorageMounted(activity)) {
            selectedPosition = pos;
            this.selectedView = view;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                this.startUseNow();
            } else {
                // If permission is missing, startUseNow is not called here; selectedPosition and
                // selectedView stay set for whatever handles the result.
                activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 112);
            }
        }
    }

    @Override
    public void onDeleteClick(int pos) {
        // Without network the tap is ignored and no dialog appears.
        if (TemplateUtils.isNetworkAvailable(activity))
            this.confirmDelete(pos);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initViews runs before refreshList, so the first load finds the swipe layout, adapter and
        // list in place.
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        helper = new AppState();
        initViews(view);
        refreshList();
        return view;
    }

    /**
     * Prepares the template directory and file, then hands the zip URL to FileDownloadService. The
     * row's progress views and adapter state are updated from its listener. The AsyncTask result
     * type is unused and doInBackground always yields null.
     */
    public class DownloadTask extends AsyncTask<String, Integer, List<Bitmap>> {
        TextView progressText;
        CircularProgressBar progressBar;
        VideoModelLive video;
        Activity activity;
        int position;
        View itemView;

        public DownloadTask(VideoModelLive video, Activity activity, int position) {
            this.video = video;
            this.activity = activity;
            this.position = position;
            // The row and its progress views are taken from selectedView when the task is created,
            // so they stay tied to the row that was clicked.
            this.itemView = selectedView;
            this.progressText = selectedView.findViewById(R.id.tvProgressUseNow);
            this.progressBar = selectedView.findViewById(R.id.pbUseNow);
            // The row switches to its use-now progress state at construction, before the task is
            // executed.
            TemplateUtils.showActionView(selectedView, TemplateUtils.ButtonType.USENOW, TemplateUtils.ShareButtonState.PROGRESS_USENOW);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<Bitmap> doInBackground(String... strings) {
            // The same built zip URL derives the directory, the target file and the download
            // source, so all three refer to the same template.
            File videoDir = TemplateUtils.getVideoDir(TemplateUtils.buildZipUrl(video.getZip_url()));
            if (!videoDir.exists()) {
                videoDir.mkdirs();
            }
            Log.e("Vidtok", "Dir Path = " + videoDir.getAbsolutePath());
            File videoFile = TemplateUtils.getVideoFile(TemplateUtils.buildZipUrl(video.getZip_url()));
            // Any earlier file is deleted and recreated empty, so the download always starts from
            // an empty target.
            if (videoFile.exists()) {
                videoFile.delete();
            }
            try {
                videoFile.createNewFile();
                String absolutePath = videoFile.getAbsolutePath();
                Log.e("Vidtok", "File Path = " + absolutePath);
                final FileDownloadService.DownloadRequest downloadRequest = new FileDownloadService.DownloadRequest(TemplateUtils.buildZipUrl(video.getZip_url()), absolutePath);
                // The archive is unpacked into the template directory and the zip is kept
                // afterwards: the rows test for it.
                downloadRequest.setUnzipEnabled(true);
                downloadRequest.setDeleteAfterUnzip(false);
                downloadRequest.setUnzipDir(videoDir.getAbsolutePath());
                // The listener reports back through the captured position and itemView, not
                // through selectedPosition, so a later tap on another row does not redirect these
                // updates.
                FileDownloadService.Downloader.create(downloadRequest, new FileDownloadService.DownloadListener() {
                    @Override
                    public void onFailure() {
                        adapter.updateDownloadState(false, position, itemView);
                        Toast.makeText(activity, activity.getString(R.string.txt_download_fail_please_try_again), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onProgress(int progress) {
                        // The percent text is the raw number followed by the percentage string, so
                        // a progress of 42 becomes 42 plus that suffix.
                        progressText.setText(progress + activity.getString(R.string.txt_percentage));
                        progressBar.setProgress(progress);
                    }

                    @Override
                    public void onSuccess() {
                        // The template is marked as downloaded before the row is switched to its
                        // finished state.
                        TemplateUtils.markTemplateDownloaded(activity, video);
                        adapter.updateDownloadState(true, position, itemView);
                    }

                    @Override
                    public void onStart() {
                        progressText.setText("0%");
                        progressBar.setProgress(0.0f);
                    }
                }).start(activity);
            } catch (IOException e) {
                // A failure to create the file is only logged; the downloader is never started in
                // that case.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<Bitmap> bitmaps) {
            super.onPostExecute(bitmaps);
        }
    }
}
