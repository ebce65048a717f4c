/*
 * Shows a paged, sortable list of videos matching a search query from the launching intent, with
 * native ad slots mixed into the list, and lets each row be downloaded as a template, shared as an
 * mp4 or opened for use. onCreate reads the query, builds the views and calls loadVideos for the
 * first page. Scrolling near the end calls loadNextPage, while pull-to-refresh and the sort menu
 * reset paging and call loadVideos again. Both loaders write into videoList, the list the adapter
 * was built on, and share the page, canLoadMore and adCounter fields. Row actions first pass a
 * storage-permission check, then run a background AsyncTask that reports progress into the row's
 * views and either unzips a template or saves an mp4 under the Vidtok folder for a share chooser.
 */
package com.galdavex.createvideostatus.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.gson.JsonObject;
import com.galdavex.createvideostatus.AppState;
import com.galdavex.createvideostatus.R;
import com.galdavex.createvideostatus.adapter.HomeFeedAdapter;
import com.galdavex.createvideostatus.ads.AdManager;
import com.galdavex.createvideostatus.constants.FileDownloadService;
import com.galdavex.createvideostatus.constants.TemplateUtils;
import com.galdavex.createvideostatus.custom.CustomTextView;
import com.galdavex.createvideostatus.model.VideoModelLive;
import com.galdavex.createvideostatus.network.ApiClient;
import com.galdavex.createvideostatus.network.ApiService;
import com.galdavex.createvideostatus.network.ResponseParser;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import cn.jzvd.Jzvd;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import ui.toast.styled.StyledToast;

/**
 * The activity's own VideoActionListener methods only show toasts or do nothing; the adapter is
 * given a separate anonymous listener in initViews, and that listener starts the downloads, shares
 * and use-now flow.
 */
public class SearchVideoActivity extends BaseActivity implements HomeFeedAdapter.VideoActionListener {

    /**
     * The content root, used as the anchor view for the storage-permission Snackbar.
     */
    View rootView;
    private ImageView emptyImage;
    private RelativeLayout loadMoreLayout;
    private SwipeRefreshLayout swipeRefresh;
    private LinearLayout errorLayout;
    private RecyclerView recyclerView;
    private RelativeLayout scrollUpLayout;
    LinearLayout sortLayout;
    CustomTextView sortLabel;

    private LinearLayoutManager layoutManager;
    private HomeFeedAdapter adapter;

    /**
     * Read from the "searchQuery" intent extra and sent unchanged with every search request.
     */
    private String searchQuery;
    private String title;

    /**
     * Sort code sent to searchVideos; the popup menu maps Latest to 2, Old First to 1 and Most
     * Viewed to 3, so the screen starts on Latest.
     */
    int sortType = 2;
    /**
     * Number of the next page to request; both loaders add one only after a successful, non-empty
     * response.
     */
    private Integer page = 1;
    /**
     * Mixed list of VideoModelLive entries and ad slots, each slot a UnifiedNativeAd or null. The
     * adapter holds this same instance, so it is only changed in place and the adapter is notified
     * afterwards.
     */
    private List<Object> videoList = new ArrayList<>();


    /**
     * Gate for infinite scroll: the scroll listener sets it false before asking for a page, and
     * only a non-empty page or a reset sets it true again.
     */
    private boolean canLoadMore = true;
    private int visibleItemCount, totalItemCount, firstVisibleItem;

    /**
     * The row and position of the last download or use-now tap, kept when the tap leads to a
     * permission request.
     */
    private View clickedView;
    private int clickedPosition;
    private AppState appSettings;
    /**
     * Root folder for shared mp4 files, set once by initStorageDir and ending in a slash.
     */
    private String storageDir;

    private AdLoader nativeAdLoader;
    /**
     * Native ads loaded so far; the ad slots in videoList take their ad from this list.
     */
    private List<UnifiedNativeAd> nativeAds = new ArrayList<>();

    /**
     * Counts video items since the last ad slot. It carries over from one page to the next, and
     * only pull-to-refresh sets it back to zero.
     */
    private Integer adCounter = 0;
    /**
     * Initialised to true and never changed here, so ad slots are always inserted.
     */
    private Boolean adsEnabled = true;

    /**
     * Returns true only when write access is already granted. Otherwise it asks for read and write
     * access under request code 222 and returns false, so the caller stops and the user has to tap
     * again once access is granted.
     */
    public static boolean hasStoragePermission(Activity act) {
        int writePermission = ContextCompat.checkSelfPermission(act, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            String[] permissions = {"android.permission.READ_EXTERNAL_STORAGE",
                    "android.permission.WRITE_EXTERNAL_STORAGE"};
            ActivityCompat.requestPermissions(act, permissions, 222);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Launches VideoActivity for AppState.selectedVideo, so onUseNowClicked must set that field
     * first. The video id is passed as the "VideoId" extra, with request code 4398.
     */
    private void openVideoActivity() {
        AppState.showAdOnResume = false;
        Intent intent = new Intent(this, VideoActivity.class);
        intent.putExtra("VideoId", AppState.selectedVideo.getId());
        startActivityForResult(intent, 4398);
    }


    /**
     * Starts one request for two native ads when none are cached yet; if some are cached, it hands
     * them to the adapter right away. Each loaded ad is appended to nativeAds.
     */
    private void loadNativeAds() {
        if (nativeAds == null || nativeAds.size() <= 0) {
            AdLoader.Builder builder = new AdLoader.Builder(this, getString(R.string.ad_unit_id_native));

            builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                @Override
                public void onUnifiedNativeAdLoaded(UnifiedNativeAd nativeAd) {
                    nativeAds.add(nativeAd);
                    // While the batch is still loading, the adapter is not updated, so setAds runs
                    // once the loader reports that it has finished.
                    if (!nativeAdLoader.isLoading()) {
                        adapter.setAds(nativeAds);
                    }
                }
            });

            nativeAdLoader = builder.withAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Log.e("MainActivity", "The previous native ad failed to load. Attempting to load another.");
                    nativeAdLoader.isLoading();
                }
            }).build();
            AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
            adRequestBuilder.addTestDevice("B310C899C478DE0B6F23787523B9F265");
            nativeAdLoader.loadAds(adRequestBuilder.build(), 2);
        } else {
            adapter.setAds(nativeAds);
        }
    }


    /**
     * The chosen title is shown as the sort label and selects the sort code, and the list is
     * reloaded from page 1. adCounter is not reset here, so ad spacing continues from the old
     * count.
     */
    private void showSortMenu(View v) {

        PopupMenu popup = new PopupMenu(this, v);

        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_popup_filter, popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                sortLabel.setText(item.getTitle().toString());

                // Matches on the visible item title text, so an item whose title fits none of the
                // cases still reloads, but keeps the current page and sortType.
                switch (item.getTitle().toString()) {
                    case "Latest":
                        page = 1;
                        sortType = 2;
                        break;

                    case "Old First":
                        page = 1;
                        sortType = 1;
                        break;

                    case "Most Viewed":
                        page = 1;
                        sortType = 3;
                        break;

                }

                // The new order pages from its start again, as pull-to-refresh does.
                canLoadMore = true;
                loadVideos(sortType);

                return true;
            }
        });
        popup.show();
    }


    /**
     * Sends a fire-and-forget count increase of the given type, such as "downloads" or "share".
     * Failures are ignored, and the success flag of the response is computed but not used.
     */
    public void logVideoAction(Integer videoId, Integer userId, String type) {

        ApiClient.getRetrofitClient().create(ApiService.class).increaseCount(videoId, userId, type, 1).enqueue(new Callback<JsonObject>() {
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
            }

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                ResponseParser.parseResponse(response.body()).isSuccess();
            }
        });
    }

    /**
     * Sets the folder only once. Because it ends in a slash, storageDir + 42 + ".mp4" gives the
     * same file that the share handler checks as the Vidtok folder plus "42.mp4".
     */
    public void initStorageDir() {
        if (storageDir == null) {
            storageDir = Environment.getExternalStorageDirectory().toString() + "/Vidtok/";
        }
    }

    /**
     * Starts the zip download for the row at position and logs a download at once, before the task
     * finishes. With no network, it passes false to handleConnectionState and starts nothing.
     */
    public void downloadTemplate(View itemView, int position) {
        if (TemplateUtils.isNetworkAvailable(this)) {
            new TemplateDownloadTask((VideoModelLive) videoList.get(position), this, position, itemView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
            logVideoAction(((VideoModelLive)videoList.get(position)).getId(), 1, "downloads");
        } else {
            handleConnectionState(false);
        }
    }

    /**
     * Same flow as downloadTemplate, but it runs ShareDownloadTask, which saves the mp4 and then
     * opens the share chooser.
     */
    public void downloadAndShare(int position, View itemView) {
        if (TemplateUtils.isNetworkAvailable(this)) {
            new ShareDownloadTask((VideoModelLive) videoList.get(position), this, position, itemView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
            logVideoAction(((VideoModelLive)videoList.get(position)).getId(), 1, "downloads");
        } else {
            handleConnectionState(false);
        }
    }

    /**
     * A refresh clears the list and resets page, ad spacing and the scroll gate, then reloads the
     * current sort from the first page.
     */
    public void setupSwipeRefresh() {
        swipeRefresh.setOnRefreshListener(() -> {
            videoList.clear();

            page = 1;
            adCounter = 0;
            canLoadMore = true;
            loadVideos(sortType);
        });
    }

    /**
     * Binds the views, builds the adapter and layout manager, and attaches the scroll and sort
     * listeners. It must run before loadVideos, which changes the visibility of these views.
     */
    public void initViews() {
        emptyImage = findViewById(R.id.imageView_empty_category);
        loadMoreLayout = findViewById(R.id.mRelativeLayoutLoadMore);
        loadMoreLayout.setVisibility(View.GONE);

        swipeRefresh = findViewById(R.id.mSwipeRefresh);
        errorLayout = findViewById(R.id.lin_page_error);
        recyclerView = findViewById(R.id.mRecyclerViewVideo);


        scrollUpLayout = findViewById(R.id.mRelUp);
        scrollUpLayout.setVisibility(View.GONE);
        // The scroll-up button only scrolls back to the top; the scroll listener decides when it
        // is visible.
        scrollUpLayout.setOnClickListener(v -> recyclerView.smoothScrollToPosition(0));

        sortLayout = findViewById(R.id.lin_short);
        sortLabel = findViewById(R.id.tv_short_by);


        // init adapter and layout manager
        layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        // The adapter gets the shared videoList. This anonymous listener, not the activity's own
        // overrides, handles row actions.
        adapter = new HomeFeedAdapter(this, null, videoList, new HomeFeedAdapter.VideoActionListener() {
            @Override
            public void onVideoDownload(int position, View itemView) {
                // When hasStoragePermission returns false, it has already started a permission
                // request, and the tap is dropped.
                if (hasStoragePermission(SearchVideoActivity.this)) {
                    clickedPosition = position;
                    clickedView = itemView;

                    // On Android M and newer, write access is checked again; if it is missing,
                    // request code 111 is used and the download does not start from this tap.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(SearchVideoActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                            requestPermissions(permissions, 111);
                            return;
                        }
                    }
                    downloadTemplate(itemView, position);
                }
            }

            @Override
            public void onVideoUseNow(int position, View itemView) {
                if (hasStoragePermission(SearchVideoActivity.this)) {
                    clickedPosition = position;
                    clickedView = itemView;

                    // Same check as for download, but with request code 112; the use-now flow only
                    // runs once access is already granted.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(SearchVideoActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                            requestPermissions(permissions, 112);
                            return;
                        }
                    }
                    onUseNowClicked(itemView, position);
                }
            }

            @Override
            public void onVideoShare(int position, View itemView, Boolean needDownload) {
                if (hasStoragePermission(SearchVideoActivity.this)) {

                    // When needDownload is true and a saved copy exists, the file is shared
                    // directly and logged as "share"; in every other case the video is downloaded
                    // again through downloadAndShare.
                    if (needDownload) {
                        String filename = ((VideoModelLive) videoList.get(position)).getId() + ".mp4";
                        // This path is the same file that ShareDownloadTask writes to (storageDir
                        // plus id plus ".mp4").
                        File directory = new File(Environment.getExternalStorageDirectory().toString() + "/Vidtok", filename);
                        if (directory.exists()) {
                            // now share the file
                            logVideoAction(((VideoModelLive) videoList.get(position)).getId(), 1, "share");
                            shareVideoFile(directory.getAbsolutePath());
                        } else {
                            downloadAndShare(position, itemView);
                        }
                    } else {
                        downloadAndShare(position, itemView);
                    }
                }
            }
        });
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);

        // Runs infinite scroll and the scroll-up button from the layout manager's positions.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls can trigger the next page.
                if (dy > 0) {
                    visibleItemCount = layoutManager.getChildCount();
                    totalItemCount = layoutManager.getItemCount();
                    firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                    // With 5 children on screen, the first at position 6 and 11 items in total, 5
                    // + 6 >= 11 holds, so the next page is requested.
                    if (canLoadMore && visibleItemCount + firstVisibleItem >= totalItemCount) {
                        // Set false before the request so that further scroll events do not start
                        // a second request for the same page.
                        canLoadMore = false;
                        loadNextPage();
                    }
                }

                // The button appears once the first fully visible item is past position 3 and
                // hides only at position 0; between them it keeps its state, so it does not
                // flicker.
                if (layoutManager.findFirstCompletelyVisibleItemPosition() > 3) {
                    if (scrollUpLayout.getVisibility() != View.VISIBLE) {
                        scrollUpLayout.setVisibility(View.VISIBLE);
                        scrollUpLayout.startAnimation(scaleUpAnimation);
                    }
                } else if (layoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
                    if (scrollUpLayout.getVisibility() == View.VISIBLE) {
                        scrollUpLayout.startAnimation(scaleDownAnimation);
                        scrollUpLayout.setVisibility(View.GONE);
                    }
                }
            }
        });


        sortLayout.setOnClickListener(v -> {
            showSortMenu(v);
        });

    }


    /**
     * Appends the next page of ten results to videoList. Only a non-empty success sets canLoadMore
     * back to true; a failure, an unsuccessful response or an empty page leave it false until a
     * reset.
     */
    public void loadNextPage() {

        loadMoreLayout.setVisibility(View.VISIBLE);
        ApiClient.getRetrofitClient().create(ApiService.class).searchVideos(page, 10, searchQuery, sortType, 1).enqueue(new Callback<JsonObject>() {
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                loadMoreLayout.setVisibility(View.GONE);
            }

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                if (ResponseParser.parseResponse(response.body()).isSuccess()) {

                    List<VideoModelLive> loadedData = ResponseParser.parseLiveVideos(response.body());

                    List<Object> tempList = new ArrayList<>();

                    if (loadedData.size() != 0) {
                        for (int i = 0; i < loadedData.size(); i++) {
                            // Each video is marked as downloaded when an mp4 with its id already
                            // exists in the Vidtok folder, so the row can show its saved state.
                            String filename = loadedData.get(i).getId() + ".mp4";
                            File directory = new File(Environment.getExternalStorageDirectory().toString() + "/Vidtok", filename);
                            if (directory.exists()) {
                                loadedData.get(i).setLocalDownload(true);
                            } else {
                                loadedData.get(i).setLocalDownload(false);
                            }

                            tempList.add(loadedData.get(i));

                            // an ad slot follows the second item of the page, then every time the counter reaches six
                            if (adsEnabled) {
                                adCounter++;
                                // The condition i == 1 holds on every page. Starting a page with
                                // adCounter 2: the second item brings it to 4 and adds a slot
                                // (reset to 0), items 3 to 8 bring it to 6 and add another slot,
                                // and the last two items leave it at 2.
                                if (i == 1 || adCounter == 6) {

                                    adCounter = 0;
                                    // adCounter has just been set to 0, so the slot holds the
                                    // first cached ad, or null when no ad has loaded yet.
                                    tempList.add((nativeAds != null && nativeAds.size() > 0) ? nativeAds.get(adCounter) : null);
                                }
                            }
                        }

                        // The count is read before addAll, so the inserted range starts right
                        // after the old last row.
                        int previousItemsCount = adapter.getItemCount();

                        videoList.addAll(tempList);

                        adapter.notifyItemRangeInserted(previousItemsCount, tempList.size());
                        page = page + 1;
                        canLoadMore = true;
                    } else {
                        canLoadMore = false;
                    }
                }

                // The footer spinner is hidden after every response, including failed and empty
                // ones.
                loadMoreLayout.setVisibility(View.GONE);
            }
        });
    }


    /**
     * Replaces the list with the page held in the page field for the given sort. Callers set page
     * to 1 first, except onCreate, where it starts at 1. Content views stay hidden until the
     * response decides between the list, the empty image and the error layout.
     */
    public void loadVideos(int sortType) {
        swipeRefresh.setRefreshing(true);
        emptyImage.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);

        ApiClient.getRetrofitClient().create(ApiService.class).searchVideos(page, 10, searchQuery, sortType, 1).enqueue(new Callback<JsonObject>() {
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                swipeRefresh.setRefreshing(false);
                emptyImage.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                swipeRefresh.setRefreshing(false);

                if (ResponseParser.parseResponse(response.body()).isSuccess()) {

                    List<VideoModelLive> loadedData = ResponseParser.parseLiveVideos(response.body());

                    // An empty result keeps the old videoList contents but hides the recycler and
                    // shows the empty image.
                    if (loadedData.size() != 0) {

                        // The list is cleared only once new results have arrived, so a failed
                        // reload keeps the previous data behind the error layout.
                        videoList.clear();


                        boolean firstAd = true;

                        for (int i = 0; i < loadedData.size(); i++) {
                            String filename = loadedData.get(i).getId() + ".mp4";
                            File directory = new File(Environment.getExternalStorageDirectory().toString() + "/Vidtok", filename);
                            if (directory.exists()) {
                                loadedData.get(i).setLocalDownload(true);
                            } else {
                                loadedData.get(i).setLocalDownload(false);
                            }
                            videoList.add(loadedData.get(i));

                            // the first ad slot follows the second item, later ones come every time the counter reaches six
                            if (adsEnabled) {
                                adCounter++;
                                // With adCounter at 0 and ten results, the second item adds the
                                // first slot and resets the counter. The eighth item brings it to
                                // 6 and adds another slot, giving 12 entries. firstAd stops a
                                // later i == 1 from adding a slot.
                                if (firstAd && i == 1 || adCounter == 6) {

                                    adCounter = 0;
                                    videoList.add((nativeAds != null && nativeAds.size() > 0) ? nativeAds.get(adCounter) : null);
                                    firstAd = false;
                                }
                            }
                        }

                        // Ads are requested after the slots exist, so setAds can fill them.
                        loadNativeAds();
                        adapter.notifyDataSetChanged();
                        page = page + 1;
                        emptyImage.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                    } else {
                        emptyImage.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    }
                    errorLayout.setVisibility(View.GONE);
                } else {

                    loadMoreLayout.setVisibility(View.GONE);
                    emptyImage.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }


    /**
     * Before Android N, the file is shared as a file URI; from N on, it goes through the
     * FileProvider whose authority is the package name plus ".provider". If no app can take the
     * chooser intent, an error toast is shown.
     */
    public void shareVideoFile(String filePath) {
        Uri shareVid;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            shareVid = Uri.fromFile(new File(filePath));
        } else {
            shareVid = FileProvider.getUriForFile(this, getPackageName() + ".provider", new File(filePath));
        }
        Intent shareIntent = new Intent();
        shareIntent.setAction("android.intent.action.SEND");
        shareIntent.putExtra("android.intent.extra.TEXT", getString(R.string.download_more_from_link));
        shareIntent.putExtra("android.intent.extra.STREAM", shareVid);
        shareIntent.setType("video/mp4");
        // Lets the receiving app read the content URI.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_via) + " " + getString(R.string.app_name)));
        } catch (ActivityNotFoundException e) {
            StyledToast.error(this, getString(R.string.app_not_installed), Toast.LENGTH_SHORT, true).show();
        }
    }


    /**
     * Stores the tapped video in AppState.selectedVideo, shows an ad for the use-now click through
     * AdManager, and opens VideoActivity only in its completion callback.
     */
    public void onUseNowClicked(View itemView, int position) {
        AppState.selectedVideo = (VideoModelLive) videoList.get(position);

        AdManager.showAdThenRun(this, AdManager.ClickAttr.ATTR_ON_USE_NOW_CLICKS, new AdManager.AdCallback() {
            @Override
            public void onComplete() {
                openVideoActivity();
            }
        });
    }


    /**
     * Downloads a template zip for one row and unzips it into that template's folder, reporting
     * progress into the row's use-now views. The result reaches the row only through the
     * downloader's listener, never through the AsyncTask result.
     */
    public class TemplateDownloadTask extends AsyncTask<String, Integer, List<Bitmap>> {

        VideoModelLive video;
        Activity activity;

        View itemView;
        TextView progressText;
        CircularProgressBar progressBar;
        int position;

        public TemplateDownloadTask(VideoModelLive video, Activity activity, int position, View itemView) {
            this.video = video;
            this.activity = activity;
            this.position = position;
            progressText = (TextView) itemView.findViewById(R.id.tvProgressUseNow);
            progressBar = (CircularProgressBar) itemView.findViewById(R.id.pbUseNow);
            this.itemView = itemView;

            // The constructor runs on the calling UI thread, so the row switches to its use-now
            // progress view before any background work starts.
            TemplateUtils.showActionView(itemView, TemplateUtils.ButtonType.USENOW, TemplateUtils.ShareButtonState.PROGRESS_USENOW);
        }

        @Override
        protected List<Bitmap> doInBackground(String... strings) {

            // The folder and the zip file are both derived from the full zip URL that
            // TemplateUtils builds from the video's zip_url.
            File directory = TemplateUtils.getVideoDir(TemplateUtils.buildZipUrl(video.getZip_url()));
            if (!directory.exists()) {
                directory.mkdirs();
            }

            Log.e("Vidtok", "Dir Path = "+directory.getAbsolutePath());

            File file = TemplateUtils.getVideoFile(TemplateUtils.buildZipUrl(video.getZip_url()));
            // Any earlier zip is deleted and an empty file is created, so the download always
            // starts from a fresh file.
            if (file.exists()) {
                file.delete();
            }

            try {
                file.createNewFile();

                String finalPath = file.getAbsolutePath();

                Log.e("Vidtok", "File Path = " + finalPath);

                FileDownloadService.DownloadRequest request = new FileDownloadService.DownloadRequest(TemplateUtils.buildZipUrl(video.getZip_url()), finalPath);
                // The zip is unzipped into the template folder and kept after unzipping.
                request.setUnzipEnabled(true);
                request.setDeleteAfterUnzip(false);
                request.setUnzipDir(directory.getAbsolutePath());
                FileDownloadService.Downloader.create(request, new FileDownloadService.DownloadListener() {

                    @Override
                    public void onFailure() {
                        adapter.markDownloaded(false, position, itemView);
                        Toast.makeText(activity, "Download failed, Please try again...", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onProgress(int progress) {
                        progressText.setText(progress + "%");
                        progressBar.setProgress(progress);
                    }

                    @Override
                    public void onSuccess() {
                        // On success, the entry at this position in videoList is recorded as
                        // downloaded, and the row is switched to its downloaded state.
                        TemplateUtils.markTemplateDownloaded(activity, (VideoModelLive) videoList.get(position));
                        adapter.markDownloaded(true, position, itemView);
                    }

                    @Override
                    public void onStart() {
                        progressText.setText("0%");
                        progressBar.setProgress(0);
                    }

                }).start(activity);

            } catch (IOException e) {
                e.printStackTrace();
            }

            // Always returns null; onPostExecute does nothing beyond the superclass.
            return null;
        }

        @Override
        protected void onPostExecute(List<Bitmap> thumbBitmaps) {
            super.onPostExecute(thumbBitmaps);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }


    /**
     * Saves a video's mp4 into storageDir and then opens the share chooser with it. An empty
     * result path means failure, and both outcomes update the video's downloaded flag and refresh
     * its row.
     */
    public class ShareDownloadTask extends AsyncTask<String, Integer, String> {

        Activity activity;

        private CustomTextView progressText;
        private CircularProgressBar progressBar;
        private VideoModelLive video;
        private int videoId;
        private boolean downloading = true;
        int position;

        public ShareDownloadTask(VideoModelLive video, Activity activity, int position, View itemView) {
            this.activity = activity;
            this.position = position;
            progressText = (CustomTextView) itemView.findViewById(R.id.tvProgressShare);
            this.video = video;
            videoId = video.getId();
            progressBar = (CircularProgressBar) itemView.findViewById(R.id.pbShare);

            TemplateUtils.showActionView(itemView, TemplateUtils.ButtonType.SHARE, TemplateUtils.ShareButtonState.PROGRESS_SHARE);
        }

        /**
         * True only when the path exists and is a directory.
         */
        public boolean isExistingDirectory(String path) {
            File file = new File(path);
            if (!file.exists() || !file.isDirectory()) {
                return false;
            }
            return true;
        }

        @Override
        protected String doInBackground(String... strings) {
            int count;
            String path = "";
            try {
                URL url = new URL(TemplateUtils.buildVideoUrl(Uri.encode(video.getUrl())));
                // This connection is used only to read the content length. Asking for the identity
                // encoding keeps that length equal to the number of bytes read later.
                URLConnection connection = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                connection.setRequestProperty("Accept-Encoding", "identity");
                connection.connect();
                int lenghtOfFile = connection.getContentLength();

                // The bytes come from a separate stream opened on the same URL, buffered in 8 KB
                // blocks.
                InputStream input = new BufferedInputStream(FirebasePerfUrlConnection.openStream(url), 8192);
                if (!isExistingDirectory(storageDir)) {
                    File file = new File(storageDir);
                    file.mkdirs();
                    file.mkdir();
                }

                File videoFile = new File(storageDir + videoId + ".mp4");
                // An existing file is not fetched again, but it is still scanned and its path
                // returned, so sharing goes ahead with the cached copy. A download is written to a
                // .part file that takes the video's name only once every byte has arrived.
                if (!videoFile.exists()) {
                    OutputStream output = new FileOutputStream(storageDir + videoId + ".part");
                    byte[] data = new byte[1024];
                    long total = 0;

                    while ((count = input.read(data)) != -1) {
                        total += count;
                        // Progress is the share of bytes received so far: 512000 of 1024000 bytes
                        // gives 50.
                        publishProgress(Integer.valueOf("" + (int) ((total * 100) / lenghtOfFile)));
                        output.write(data, 0, count);
                    }

                    output.flush();
                    output.close();
                    // A body shorter than the announced length throws, so path stays empty and
                    // onPostExecute reports a failed download.
                    if (total < lenghtOfFile) {
                        throw new IOException("Connection closed after " + total + " of " + lenghtOfFile + " bytes");
                    }
                    new File(storageDir + videoId + ".part").renameTo(videoFile);
                }
                input.close();

                // The saved file is handed to the media scanner, and a broadcast is also sent
                // (below) so gallery apps can list it.
                MediaScannerConnection.scanFile(activity, new String[]{storageDir + videoId + ".mp4"}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String scannedPath, Uri uri) {
                    }
                });

                Intent intent;
                Activity activity;
                // From KitKat on, the broadcast asks for a scan of this one file; on older
                // versions it announces that the whole external storage was mounted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                    intent.setData(Uri.fromFile(new File(storageDir + videoId + ".mp4")));
                    activity = SearchVideoActivity.this;
                } else {
                    intent = new Intent("android.intent.action.MEDIA_MOUNTED", Uri.parse("file://" + Environment.getExternalStorageDirectory()));
                    activity = SearchVideoActivity.this;
                }
                activity.sendBroadcast(intent);
                // The path is set only after every step in the try block has succeeded; any
                // exception leaves it empty.
                path = storageDir + videoId + ".mp4";
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return path;
        }

        @Override
        protected void onPostExecute(String path) {
            // Runs on the UI thread once the download has finished. An empty path shows the
            // download-failed toast; otherwise the video is marked as saved and shared.
            if (path.isEmpty()) {
                StyledToast.error(activity, activity.getString(R.string.download_failed), Toast.LENGTH_SHORT, true).show();

                video.setLocalDownload(false);
            } else {
                video.setLocalDownload(true);
                shareVideoFile(path);
            }
            adapter.refreshItem(position);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            updateProgress(values[0]);
        }

        /**
         * Updates the row's share percentage text and circular progress bar; it is called from
         * onProgressUpdate on the UI thread.
         */
        public void updateProgress(int progress) {
            progressText.setText(progress + "%");
            progressBar.setProgress(progress);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            this.downloading = false;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Only shows a fixed toast; the download flow for list rows lives in the listener built in
     * initViews.
     */
    @Override
    public void onVideoDownload(int position, View itemView) {
        Toast.makeText(this, "onDownloadData Clicked", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onVideoUseNow(int position, View itemView) {
        Toast.makeText(this, "onGenerateVideo Clicked", Toast.LENGTH_SHORT).show();
    }

    /**
     * Does nothing; sharing from a row goes through the listener built in initViews.
     */
    @Override
    public void onVideoShare(int position, View itemView, Boolean needDownload) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // When the Jzvd player handles back itself (it returns true), the activity stays open.
        if (Jzvd.backPress()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * The order matters here: the extras supply the query and the title, initStorageDir must run
     * before any share download, and initViews must run before loadVideos touches the views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStatusBarContentView(R.layout.act_category);

        rootView = findViewById(android.R.id.content);
        appSettings = new AppState();

        Bundle extras = getIntent().getExtras();
        searchQuery = extras.getString("searchQuery");
        title = extras.getString("title");
        extras.getString("searchFrom");

        initStorageDir();
        setupToolbar(title, true);
        initViews();

        loadVideos(sortType);
        setupSwipeRefresh();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button closes the screen with the back animation; every menu item is
        // reported as handled.
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
            overridePendingTransition(R.anim.anim_back_enter, R.anim.anim_back_exit);
        }
        return true;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 222:
                // Code 222 comes from hasStoragePermission. If access is denied, a Snackbar
                // explains why storage access is needed, and its OK action asks for access again.
                if ((grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults[1] != PackageManager.PERMISSION_GRANTED)) {

                    Snackbar snackbar = Snackbar
                            .make(rootView, getString(R.string.txt_storage_permisiion_require), Snackbar.LENGTH_LONG);
                    snackbar.setAction(getString(R.string.txt_ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hasStoragePermission(SearchVideoActivity.this);
                        }
                    });
                    snackbar.setActionTextColor(getResources().getColor(android.R.color.holo_red_light));
                    snackbar.show();
                }
                break;
        }
    }
}
