/*
 * Drives the home feed screen: it fetches live videos and the category list through the Retrofit
 * ApiService, shows them in a RecyclerView with pull-to-refresh and scroll-triggered paging, and
 * mixes native ad slots into the list. onCreateView binds the views and builds the adapter first,
 * then waits 400 ms before the first loads and wiring the refresh listeners. showVideos rebuilds
 * the shared videos list, loadMoreVideos appends to it, and both advance the page counter that the
 * next request reads. Row buttons lead to ZipDownloadTask (download), AdManager then VideoActivity
 * (use now), or a local file or ShareTask (share). A broadcast receiver, live between onStart and
 * onStop, refreshes rows whose template was removed.
 */
package com.galdavex.createvideostatus.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.gson.JsonObject;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.galdavex.createvideostatus.AppState;
import com.galdavex.createvideostatus.R;
import com.galdavex.createvideostatus.activity.VideoActivity;
import com.galdavex.createvideostatus.activity.BaseActivity;
import com.galdavex.createvideostatus.adapter.HomeFeedAdapter;
import com.galdavex.createvideostatus.ads.AdManager;
import com.galdavex.createvideostatus.network.ApiClient;
import com.galdavex.createvideostatus.network.ApiService;
import com.galdavex.createvideostatus.network.ResponseParser;
import com.galdavex.createvideostatus.constants.FileDownloadService;
import com.galdavex.createvideostatus.constants.TemplateUtils;
import com.galdavex.createvideostatus.custom.CustomTextView;
import com.galdavex.createvideostatus.model.VideoLanguageCategoryModel;
import com.galdavex.createvideostatus.model.VideoModelLive;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import cn.jzvd.Jzvd;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ui.toast.styled.StyledToast;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HomeFragment extends BaseFragment {

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private AppState appState;
    private RelativeLayout scrollUpButton;
    private LinearLayout emptyView;
    private LottieAnimationView loadingView;
    private Button retryButton;
    private RelativeLayout loadMoreView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Public so the inner download tasks and their listeners can mark or refresh rows once they
     * finish.
     */
    public HomeFeedAdapter adapter;

    /**
     * Set once by prepareDownloadDir in onCreateView and read by ShareTask as the prefix of both
     * the .part and the .mp4 paths.
     */
    private String downloadDir;
    private AdLoader adLoader;

    /**
     * Mixed feed entries. Index 0 holds null ahead of the videos, and the other entries are
     * VideoModelLive rows or ad slots (a UnifiedNativeAd or null). The adapter is built around
     * this list and is notified after each change to it.
     */
    private List<Object> videos = new ArrayList<>();
    /**
     * Replaced, not filled, by setCategories, so the adapter must be told through setLanguages
     * after each load.
     */
    private List<VideoLanguageCategoryModel> categories = new ArrayList<>();

    /**
     * Snapshot of the layout manager taken on each downward scroll and used only for the load-more
     * test.
     */
    private int visibleCount;
    private int totalCount;
    private int firstVisible;
    /**
     * Finds the first feed entry that is a video with the broadcast id, refreshes that row, shows
     * a toast and stops. If no entry matches, nothing happens.
     */
    private BroadcastReceiver removeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            VideoModelLive video = (VideoModelLive) intent.getSerializableExtra("keyTemplateRemoved");
            for (int i = 0; i < videos.size(); i++) {
                if (videos.get(i) instanceof VideoModelLive) {
                    // The ids are compared through intValue, so two Integer objects with equal
                    // values match even when they are different instances.
                    if (((VideoModelLive) videos.get(i)).getId().intValue() == video.getId().intValue()) {
                        if (videos != null) {
                            adapter.refreshItem(i);
                            Toast.makeText(context, "Video Id " + video.getId() + " Removed", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    }
                }
            }
        }
    };

    View rootView;
    /**
     * The row view and position of the last download or use-now tap. They are kept so the action
     * can go on after the permission prompt, through downloadSelectedVideo or useSelectedVideo.
     */
    View selectedView;

    int selectedPosition;

    /**
     * setViewState shows at most one of the loader, the list and the empty view. HIDE_ALL shows
     * none of them.
     */
    enum ViewState {
        PROGRESS_VIEW,
        RECYCLER_VIEW,
        EMPTY_VIEW,
        HIDE_ALL

    }

    /**
     * The next page to request from the server. It starts at 1 and goes up by one after each page
     * that is shown.
     */
    private Integer page = 1;
    /**
     * Gate for scroll-triggered paging. It is cleared before a request so that repeated scroll
     * events don't start a second one. It is set again only after a non-empty page or by
     * refreshVideos, so after a failed or empty page, scrolling stops loading.
     */
    private boolean canLoadMore = true;
    /**
     * When true, showVideos and loadMoreVideos put ad slots between the videos.
     */
    private Boolean showAds = true;

    /**
     * Filled by the ad loader callback and never cleared here, so the ads stay cached across
     * refreshes and loadNativeAds reuses them.
     */
    private List<UnifiedNativeAd> nativeAds = new ArrayList<>();

    /**
     * Finds the views, sets up the adapter with the three row actions, and wires the paging, the
     * scroll-to-top button and the player release. The layout manager is created here, before any
     * scroll event can read it.
     */
    private void bindViews(View view) {
        emptyView = view.findViewById(R.id.linEmptyLinear);
        loadingView = view.findViewById(R.id.laScreenMainLoader);
        recyclerView = view.findViewById(R.id.recVideos);
        // Must follow the three findViewById calls above, because setViewState touches the list,
        // the empty view and the loader.
        setViewState(ViewState.PROGRESS_VIEW);
        retryButton = view.findViewById(R.id.btn_try_again);
        refreshLayout = view.findViewById(R.id.swipe_refresh);
        ((TextView) view.findViewById(R.id.tvEmptyText)).setText(getString(R.string.txt_empty_new_video_list));

        loadMoreView = view.findViewById(R.id.mRelativeLayoutLoadMore);
        loadMoreView.setVisibility(View.GONE);

        scrollUpButton = view.findViewById(R.id.mRelUp);
        scrollUpButton.setVisibility(View.GONE);
        // Hidden at first. The scroll listener shows it once the list has moved past the first few
        // rows.
        scrollUpButton.setOnClickListener(v -> recyclerView.smoothScrollToPosition(0));

        // Puts the index 0 placeholder in place only on the first bind, so an existing list is not
        // given a second leading null.
        if (videos.size() == 0) {
            videos.add(null);
        }
        adapter = new HomeFeedAdapter(activity, categories, videos, new HomeFeedAdapter.VideoActionListener() {
            @Override
            public void onVideoDownload(int pos, View v) {
                if (!BaseFragment.isStorageMounted(activity)) {
                    return;
                }

                // Recorded before the permission check so the action can be repeated on the same
                // row once access is granted.
                selectedPosition = pos;
                selectedView = v;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // The request codes 111 (download) and 112 (use now) tell the two paths apart
                    // when the permission result comes back.
                    activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 111);
                    return;
                }

                downloadVideo(v, pos);
            }

            @Override
            public void onVideoUseNow(int pos, View v) {

                if (!BaseFragment.isStorageMounted(activity)) {
                    return;
                }

                selectedPosition = pos;
                selectedView = v;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 112);
                    return;
                }

                useVideo(v, pos);
            }

            @Override
            public void onVideoShare(int pos, View v, Boolean isDownloaded) {
                if (!BaseFragment.isStorageMounted(activity)) {
                    return;
                }
                // A video already saved under /Vidtok/<id>.mp4 is shared straight from storage and
                // counted as a share. In every other case, including a flagged file that has since
                // been deleted, ShareTask downloads it first.
                if (isDownloaded) {
                    String fileName = ((VideoModelLive) videos.get(pos)).getId() + ".mp4";
                    File fileDir = new File(Environment.getExternalStorageDirectory().toString() + "/Vidtok", fileName);
                    if (fileDir.exists()) {
                        trackVideoEvent(((VideoModelLive) videos.get(pos)).getId(), 1, "share");
                        shareVideoFile(fileDir.getAbsolutePath());
                        return;
                    }
                }
                shareVideo(pos, v);
            }
        });

        // Pages when scrolling down near the end, and toggles the scroll-to-top button in either
        // direction.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0) {
                    visibleCount = layoutManager.getChildCount();
                    totalCount = layoutManager.getItemCount();
                    firstVisible = layoutManager.findFirstVisibleItemPosition();

                    // The end is reached when the first visible row plus the visible count covers
                    // the total. For example, first visible 8, 5 visible and 13 total gives 13 >=
                    // 13, so one page request starts.
                    if (canLoadMore && firstVisible + visibleCount >= totalCount) {
                        canLoadMore = false;
                        loadMoreVideos();
                    }
                }
                // Shown past position 3 and hidden only at position 0. Positions 1 to 3 leave the
                // button as it is, so it does not flicker near the top.
                if (layoutManager.findFirstVisibleItemPosition() > 3) {
                    if (scrollUpButton.getVisibility() != View.VISIBLE) {
                        scrollUpButton.setVisibility(View.VISIBLE);
                        scrollUpButton.startAnimation(enterAnim);
                    }
                } else if (layoutManager.findFirstVisibleItemPosition() == 0) {
                    if (scrollUpButton.getVisibility() == View.VISIBLE) {
                        scrollUpButton.startAnimation(exitAnim);
                        scrollUpButton.setVisibility(View.GONE);
                    }
                }
            }
        });

        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
            }

            // Releases playback when the row holding the current video goes away
            @Override
            public void onChildViewDetachedFromWindow(View view) {
                // Only rows whose layout contains a video player are checked. Rows without one,
                // such as ad rows, return null here and are skipped.
                Jzvd player = view.findViewById(R.id.videoplayer);
                if (player != null) {
                    if (Jzvd.CURRENT_JZVD != null) {
                        // Playback is released only when the detached row's player holds the URL
                        // that is currently playing, unless that player is changing its URL.
                        if (player.jzDataSource != null && Jzvd.CURRENT_JZVD != null && Jzvd.CURRENT_JZVD.jzDataSource != null && player.jzDataSource.containsTheUrl(Jzvd.CURRENT_JZVD.jzDataSource.getCurrentUrl())) {
                            if (Jzvd.CURRENT_JZVD != null && Jzvd.CURRENT_JZVD.state != Jzvd.STATE_PREPARING_CHANGE_URL) {
                                Jzvd.releaseAllVideos();
                            }
                        }
                    }
                }
            }
        });

        // Paging and refreshing change only the items, not the list's own size, which lets the
        // list skip a relayout on each change.
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setItemAnimator(new DefaultItemAnimator());

    }

    /**
     * Reads the static AppState.selectedVideo, so the caller must set it first. useVideo and
     * useSelectedVideo do that before the ad runs. The result comes back to the activity under
     * request code 4398.
     */
    private void openVideoScreen() {
        AppState.showAdOnResume = false;
        Intent intent = new Intent(activity, VideoActivity.class);
        intent.putExtra("VideoId", AppState.selectedVideo.getId());
        activity.startActivityForResult(intent, 4398);
    }

    private void setListeners() {
        // Pull-to-refresh and the empty-screen retry button both run the same full reload.
        refreshLayout.setOnRefreshListener(() -> refreshVideos());
        retryButton.setOnClickListener(view -> refreshVideos());
    }

    private void loadNativeAds() {

        // Reuses the cached ads when any are already loaded, or when the fragment is not added or
        // there is no activity. In these cases no new request is made.
        if (nativeAds != null && (nativeAds.size() > 0 || !isAdded() || activity == null)) {
            adapter.setAds(nativeAds);
            return;
        }

        // Requests native ads for the configured unit. Each loaded ad is added to the cache, and
        // the adapter gets the list once the loader has finished.
        AdLoader.Builder builder = new AdLoader.Builder(activity, getString(R.string.ad_unit_id_native));
        builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd ad) {
                nativeAds.add(ad);
                // While more ads are still loading, the adapter is not updated, so it gets the
                // list once instead of once per ad.
                if (!adLoader.isLoading()) {
                    adapter.setAds(nativeAds);
                }
            }
        });

        builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Failures are only logged. Slots built before any ad arrived stay null.
                Log.e("MainActivity", "The previous native ad failed to load. Attempting to load another.");
            }
        });

        adLoader = builder.build();
        AdRequest.Builder builderReq = new AdRequest.Builder();
        builderReq.addTestDevice("B37D2403152CEF2E013F888D04CB90DD");
        // Asks for up to two ads in one request.
        adLoader.loadAds(builderReq.build(), 2);
    }

    /**
     * Resets the feed to the bare placeholder, rewinds paging to page 1, and then reloads the
     * categories and the first page in parallel.
     */
    private void refreshVideos() {
        videos.clear();
        videos.add(null);
        adapter.notifyDataSetChanged();
        page = 1;
        canLoadMore = true;
        // Hides all three views while the swipe spinner is showing. The loadVideos callback then
        // shows either the list or the empty view.
        setViewState(ViewState.HIDE_ALL);
        refreshLayout.setRefreshing(true);
        loadCategories();
        loadVideos();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Paired with the unregisterReceiver call in onStop. Both must stay, or the receiver is
        // either never registered or never released.
        IntentFilter intentFilter = new IntentFilter("actionTemplateRemoved");
        activity.registerReceiver(removeReceiver, intentFilter);
    }

    /**
     * Posts a counter update for the video and action and does not wait for it. The response is
     * parsed but the result is not used, and a failure is ignored, so no screen state depends on
     * it.
     */
    public void trackVideoEvent(Integer videoId, Integer userId, String action) {
        Call<JsonObject> trackCall = ApiClient.getRetrofitClient().create(ApiService.class).increaseCount(videoId, userId, action, 1);
        trackCall.enqueue(new Callback<JsonObject>() {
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
     * The trailing slash matters. ShareTask writes to downloadDir + id + ".mp4", which resolves to
     * the same file that onVideoShare and the feed builders check under "/Vidtok".
     */
    public void prepareDownloadDir() {
        if (downloadDir == null) {
            downloadDir = Environment.getExternalStorageDirectory().toString() + "/Vidtok/";
        }
    }

    /**
     * Hides all three views first, then shows the one that matches the state. A state with no
     * branch, HIDE_ALL, leaves everything hidden.
     */
    public void setViewState(ViewState viewState) {
        recyclerView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);

        if (viewState == ViewState.PROGRESS_VIEW) {
            loadingView.setVisibility(View.VISIBLE);
        } else if (viewState == ViewState.RECYCLER_VIEW) {
            recyclerView.setVisibility(View.VISIBLE);
        } else if (viewState == ViewState.EMPTY_VIEW) {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same as downloadVideo, but works on the stored selection. It assumes selectedPosition still
     * points at a video entry in the current list.
     */
    public void downloadSelectedVideo() {
        if (TemplateUtils.isNetworkAvailable(activity)) {
            ZipDownloadTask zipDownloadTask = new ZipDownloadTask((VideoModelLive) videos.get(selectedPosition), activity, selectedPosition, selectedView);
            zipDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            trackVideoEvent(((VideoModelLive) videos.get(selectedPosition)).getId(), 1, "downloads");
        } else {
            ((BaseActivity) activity).handleConnectionState(false);
        }
    }

    /**
     * Starts the template zip download on the thread pool and records a "downloads" event. With no
     * network, only the activity's connection handler runs.
     */
    public void downloadVideo(View v, int position) {
        if (TemplateUtils.isNetworkAvailable(activity)) {
            ZipDownloadTask zipDownloadTask = new ZipDownloadTask((VideoModelLive) videos.get(position), activity, position, v);
            zipDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            trackVideoEvent(((VideoModelLive) videos.get(position)).getId(), 1, "downloads");
        } else {
            ((BaseActivity) activity).handleConnectionState(false);
        }
    }

    /**
     * Starts ShareTask to fetch the mp4 and then share it, recording a "downloads" event. With no
     * network, the activity's connection handler runs instead.
     */
    public void shareVideo(int pos, View v) {
        if (TemplateUtils.isNetworkAvailable(activity)) {
            ShareTask shareTask = new ShareTask((VideoModelLive) videos.get(pos), activity, pos, v);
            shareTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            trackVideoEvent(((VideoModelLive) videos.get(pos)).getId(), 1, "downloads");
        } else {
            ((BaseActivity) activity).handleConnectionState(false);
        }
    }

    /**
     * Fetches the language and category list. The swipe spinner is stopped on every outcome,
     * success or failure.
     */
    public void loadCategories() {
        Call<JsonObject> callVideoLanguageCategory = ApiClient.getRetrofitClient()
                .create(ApiService.class).getVideoLanguageAndCategory();

        callVideoLanguageCategory.enqueue(new Callback<JsonObject>() {
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Toast.makeText(activity, "Error getting category list", Toast.LENGTH_SHORT).show();
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // The categories are applied only when the parser reports success and the JSON
                // object has at least one member. Otherwise the current categories stay as they
                // are.
                if (ResponseParser.parseResponse(response.body()).isSuccess() && response.body().size() != 0) {
                    List<VideoLanguageCategoryModel> itemList = ResponseParser.parseLanguageCategories(response.body());
                    setCategories(itemList);
                }
                refreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Requests the current page, 10 items at a time, and hands the result to showVideos, which
     * replaces the feed.
     */
    public void loadVideos() {
        Call<JsonObject> callAllLiveVideos = ApiClient.getRetrofitClient().create(ApiService.class).getAllLiveVideos(page, 10, 1);
        callAllLiveVideos.enqueue(new Callback<JsonObject>() {
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Toast.makeText(activity, "" + t.getMessage(), Toast.LENGTH_SHORT).show();
                // A network failure or an unsuccessful response both end in the empty view, where
                // the retry button is offered.
                setViewState(ViewState.EMPTY_VIEW);
            }

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (ResponseParser.parseResponse(response.body()).isSuccess()) {
                    List<VideoModelLive> itemList = ResponseParser.parseLiveVideos(response.body());
                    showVideos(itemList);
                } else {
                    setViewState(ViewState.EMPTY_VIEW);
                }
            }
        });
    }

    /**
     * Appends the next page below the current feed without clearing it. The footer spinner shows
     * until the call ends either way.
     */
    public void loadMoreVideos() {

        loadMoreView.setVisibility(View.VISIBLE);
        Call<JsonObject> callAllLiveVideos = ApiClient.getRetrofitClient().create(ApiService.class).getAllLiveVideos(page, 10, 1);
        callAllLiveVideos.enqueue(new Callback<JsonObject>() {
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Toast.makeText(activity, "" + t.getMessage(), Toast.LENGTH_SHORT).show();
                loadMoreView.setVisibility(View.GONE);
            }

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (ResponseParser.parseResponse(response.body()).isSuccess()) {
                    List<VideoModelLive> itemList = ResponseParser.parseLiveVideos(response.body());

                    // This local list holds only the new page. It hides the field of the same
                    // name, which is why the field is reached below as HomeFragment.this.videos.
                    List<Object> videos = new ArrayList<>();
                    int adCounter = 0;
                    if (itemList.size() != 0) {
                        for (int i = 0; i < itemList.size(); i++) {

                            String fileName = itemList.get(i).getId() + ".mp4";
                            File fileDir = new File(Environment.getExternalStorageDirectory().toString() + "/Vidtok", fileName);
                            // Marks a video as downloaded when /Vidtok/<id>.mp4 already exists on
                            // storage, so the row can show its saved state.
                            if (fileDir.exists()) {
                                itemList.get(i).setLocalDownload(true);
                            } else {
                                itemList.get(i).setLocalDownload(false);
                            }

                            videos.add(itemList.get(i));

                            if (showAds) {
                                adCounter++;
                                // Each page adds an ad after its second video and after every
                                // sixth video since the last ad. With 10 videos, slots follow i =
                                // 1 and i = 7, so 12 entries are appended.
                                if (i == 1 || adCounter == 6) {
                                    //Native Ads
                                    videos.add(nativeAds != null && nativeAds.size() > 0 ? nativeAds.get(0) : null);
                                    adCounter = 0;
                                }
                            }
                        }

                        // Inserts at the adapter's current count, so that count must match the
                        // list size for the ranges to line up.
                        int lastPos = adapter.getItemCount();
                        HomeFragment.this.videos.addAll(videos);
                        adapter.notifyItemRangeInserted(lastPos, videos.size());

                        page++;
                        canLoadMore = true;
                    } else {
                        // An empty page leaves paging off, so further scrolling requests nothing.
                        canLoadMore = false;
                    }
                }
                loadMoreView.setVisibility(View.GONE);
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Binds the views and builds the adapter at once, but waits 400 ms before the first loads.
        // The refresh and retry listeners are attached only after that wait.
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        appState = new AppState();
        bindViews(rootView);
        new Handler().postDelayed(() -> {
            loadCategories();
            loadVideos();
            setListeners();
        }, 400);
        // Runs right away rather than in the delayed block, so downloadDir is set before any share
        // tap can start ShareTask.
        prepareDownloadDir();
        return rootView;
    }

    /**
     * Replaces the whole feed with a first page: the placeholder, then the videos with ad slots.
     * It picks the list or the empty view, and stops the swipe spinner.
     */
    public void showVideos(List<VideoModelLive> list) {
        refreshLayout.setRefreshing(false);
        videos.clear();
        videos.add(null);
        ViewState viewState;
        int adCounter = 0;
        boolean nextAd = true;
        // A null or empty list shows the empty view. The page counter and the ad loader are left
        // as they are.
        if (list == null || list.size() <= 0) {
            viewState = ViewState.EMPTY_VIEW;
        } else {

            for (int i = 0; i < list.size(); i++) {

                String fileName = list.get(i).getId() + ".mp4";
                File fileDir = new File(Environment.getExternalStorageDirectory().toString() + "/Vidtok", fileName);
                if (fileDir.exists()) {
                    list.get(i).setLocalDownload(true);
                } else {
                    list.get(i).setLocalDownload(false);
                }

                videos.add(list.get(i));

                if (showAds) {
                    adCounter++;
                    // An ad follows the 2nd video once, then every 6th video after that. For 10
                    // videos this gives null, v0, v1, ad, v2..v7, ad, v8, v9, which is 13 entries.
                    if ((nextAd && i == 1) || adCounter == 6) {
                        //Native Ads
                        videos.add(nativeAds != null && nativeAds.size() > 0 ? nativeAds.get(0) : null);
                        nextAd = false;
                        adCounter = 0;
                    }
                }
            }
            // Called after the slots are built. On the first load the slots are null, and the ads
            // reach the adapter later through setAds.
            loadNativeAds();

            adapter.notifyDataSetChanged();
            // The next loadMoreVideos call asks for the page after the one just shown.
            page++;
            viewState = ViewState.RECYCLER_VIEW;
        }
        setViewState(viewState);
    }

    /**
     * Sorts the given list in place by ascending position value, then stores it and passes it to
     * the adapter if one exists.
     */
    public void setCategories(List<VideoLanguageCategoryModel> categories) {
        refreshLayout.setRefreshing(false);

        Collections.sort(categories, new Comparator<VideoLanguageCategoryModel>() {
            @Override
            public int compare(VideoLanguageCategoryModel langCat1, VideoLanguageCategoryModel langCat2) {
                return langCat1.getPosition().compareTo(langCat2.getPosition());
            }
        });
        // Swapping the reference does not reach the list the adapter was built with, which is why
        // setLanguages follows.
        this.categories = categories;
        if (adapter != null) {
            adapter.setLanguages(categories);
        }
    }

    /**
     * Sends the file through a share chooser, with a text line and the video stream.
     */
    public void shareVideoFile(String path) {
        Uri videoURI;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From Android N, file URIs can't be passed to other apps, so a content URI is made
            // through the app's FileProvider, whose authority is the package name plus
            // ".provider". Older versions pass the file URI directly.
            videoURI = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", new File(path));
        } else {
            videoURI = Uri.fromFile(new File(path));
        }
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.download_more_from_link));
        shareIntent.putExtra(Intent.EXTRA_STREAM, videoURI);
        shareIntent.setType("video/mp4");
        // Lets the chosen app read the content URI for this share.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {


            activity.startActivity(Intent.createChooser(
                    shareIntent,
                    activity.getString(R.string.share_via) + " " +
                            activity.getString(R.string.app_name)));

        } catch (ActivityNotFoundException unused) {
            // Shows an error toast when no activity can handle the chooser intent.
            StyledToast.error(activity, activity.getString(R.string.app_not_installed), Toast.LENGTH_SHORT, true).show();
        }
    }

    public void useSelectedVideo() {
        // Uses the stored selection. The selected video must be set before the ad runs, because
        // openVideoScreen reads it in the callback.
        AppState.selectedVideo = (VideoModelLive) videos.get(selectedPosition);
        AdManager.showAdThenRun(activity, AdManager.ClickAttr.ATTR_ON_USE_NOW_CLICKS, new AdManager.AdCallback() {
            @Override
            public void onComplete() {
                openVideoScreen();
            }
        });
    }

    public void useVideo(View v, int position) {
        // Sets the static selection from the tapped row, lets AdManager show an ad, and opens the
        // editor only when the ad callback completes.
        AppState.selectedVideo = (VideoModelLive) videos.get(position);
        AdManager.showAdThenRun(activity, AdManager.ClickAttr.ATTR_ON_USE_NOW_CLICKS, new AdManager.AdCallback() {
            @Override
            public void onComplete() {
                openVideoScreen();
            }
        });
    }

    /**
     * Downloads a video's template zip and unpacks it into that video's directory, reporting
     * progress on the row's use-now button.
     */
    public class ZipDownloadTask extends AsyncTask<String, Integer, List<Bitmap>> {
        VideoModelLive video;
        Activity activity;

        int position;
        TextView percentText;
        CircularProgressBar progressBar;
        View itemView;

        /**
         * Runs on the caller's thread, so it switches the row's use-now button to its progress
         * state before any background work.
         */
        public ZipDownloadTask(VideoModelLive video, Activity activity, int position, View v) {
            this.video = video;
            this.activity = activity;
            this.position = position;
            this.percentText = v.findViewById(R.id.tvProgressUseNow);
            this.progressBar = v.findViewById(R.id.pbUseNow);
            this.itemView = v;
            TemplateUtils.showActionView(v, TemplateUtils.ButtonType.USENOW, TemplateUtils.ShareButtonState.PROGRESS_USENOW);
        }

        @Override
        protected List<Bitmap> doInBackground(String... strings) {

            // The unzip directory and the zip file path both come from the same built zip URL, so
            // they stay paired for a given video.
            File dirPath = TemplateUtils.getVideoDir(TemplateUtils.buildZipUrl(video.getZip_url()));

            if (!dirPath.exists()) {
                dirPath.mkdirs();
            }

            Log.e("Vidtok", "Dir Path = " + dirPath.getAbsolutePath());

            File filePath = TemplateUtils.getVideoFile(TemplateUtils.buildZipUrl(video.getZip_url()));

            // Removes any earlier zip so the new download starts from an empty file.
            if (filePath.exists()) {
                filePath.delete();
            }

            try {
                filePath.createNewFile();
                String destinationPath = filePath.getAbsolutePath();
                Log.e("Vidtok", "File Path = " + destinationPath);
                FileDownloadService.DownloadRequest request = new FileDownloadService.DownloadRequest(TemplateUtils.buildZipUrl(video.getZip_url()), destinationPath);
                // The archive is unpacked into dirPath and the zip itself is kept after unpacking.
                request.setUnzipEnabled(true);
                request.setDeleteAfterUnzip(false);
                request.setUnzipDir(dirPath.getAbsolutePath());

                FileDownloadService.Downloader.create(request,
                        new FileDownloadService.DownloadListener() {
                            @Override
                            public void onFailure() {
                                // Resets the row to not-downloaded and tells the user to try
                                // again.
                                getHomeFragment().adapter.markDownloaded(false, position, itemView);

                                Toast.makeText(activity, activity.getString(R.string.txt_download_fail_please_try_again), Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onProgress(int progress) {
                                percentText.setText(progress + activity.getString(R.string.txt_percentage));
                                progressBar.setProgress(progress);
                            }

                            @Override
                            public void onSuccess() {

                                // Records the template as downloaded before updating the row.
                                TemplateUtils.markTemplateDownloaded(activity, video);
                                getHomeFragment().adapter.markDownloaded(true, position, itemView);

                            }

                            @Override
                            public void onStart() {
                                percentText.setText("0%");
                                progressBar.setProgress(0);
                            }
                        }).start(activity);

            } catch (IOException ex) {
                ex.printStackTrace();
            }

            // Returns null as soon as start returns. Progress and outcome reach the row only
            // through the listener above, not through onPostExecute.
            return null;
        }

        @Override
        protected void onPostExecute(List<Bitmap> listImageData) {
            super.onPostExecute(listImageData);

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        /**
         * Gives the listener callbacks the enclosing fragment, whose adapter they update.
         */
        final HomeFragment getHomeFragment() {
            return HomeFragment.this;
        }
    }

    /**
     * Downloads the video's mp4 into downloadDir, then updates the row's downloaded flag and shares
     * the file. An empty result string means failure.
     */
    public class ShareTask extends AsyncTask<String, Integer, String> {

        Activity activity;
        int position;
        private CircularProgressBar progressBar;
        private CustomTextView progressText;
        private boolean running = true;
        private VideoModelLive video;
        private int videoId;

        /**
         * Keeps the row's share progress views and the video id, and switches the share button to
         * its progress state before the task starts.
         */
        public ShareTask(VideoModelLive video, Activity activity, int position, View v) {
            this.activity = activity;
            this.position = position;
            this.progressText = v.findViewById(R.id.tvProgressShare);
            this.video = video;
            this.videoId = video.getId();
            this.progressBar = v.findViewById(R.id.pbShare);
            TemplateUtils.showActionView(v, TemplateUtils.ButtonType.SHARE, TemplateUtils.ShareButtonState.PROGRESS_SHARE);
        }

        /**
         * True only when the path exists and is a directory. A plain file with that name returns
         * false.
         */
        public boolean directoryExists(String filePath) {
            File file = new File(filePath);
            return file.exists() && file.isDirectory();
        }

        @Override
        protected String doInBackground(String... strArr) {
            String result = "";
            try {
                // The video's URL is encoded with Uri.encode before TemplateUtils builds the full
                // download URL.
                URL url = new URL(TemplateUtils.buildVideoUrl(Uri.encode(video.getUrl())));

                URLConnection conection = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                // Asking for identity encoding keeps the server from compressing the body, so the
                // content length matches the bytes read. The length comes from this connection,
                // and the bytes come from a second stream opened on the same URL.
                conection.setRequestProperty("Accept-Encoding", "identity");
                conection.connect();
                int lenghtOfFile = conection.getContentLength();
                BufferedInputStream input = new BufferedInputStream(FirebasePerfUrlConnection.openStream(url), 8192);
                if (!directoryExists(downloadDir)) {
                    File dir = new File(downloadDir);
                    dir.mkdirs();
                    dir.mkdir();
                }
                // An existing file with this id is reused without downloading again, and its path
                // is still returned as success. A download is written to a .part file that takes
                // the video's name only once every byte has arrived.
                if (!new File(downloadDir + videoId + ".mp4").exists()) {
                    OutputStream output = new FileOutputStream(downloadDir + videoId + ".part");
                    byte[] data = new byte[1024];
                    long total = 0;
                    while (true) {
                        int count = input.read(data);
                        if (count == -1) {
                            break;
                        } else {
                            total += count;
                            // The running total is a long, so total * 100 does not overflow on
                            // large files. For example, 500,000 of 2,000,000 bytes reports 25.
                            publishProgress((int) ((total * 100) / lenghtOfFile));
                            output.write(data, 0, count);
                        }
                    }
                    output.flush();
                    output.close();
                    // A stream that ends early throws. The catch below then leaves result empty,
                    // the .part file stays, and no .mp4 is created.
                    if (total < lenghtOfFile) {
                        throw new IOException("Connection closed after " + total + " of " + lenghtOfFile + " bytes");
                    }
                    new File(downloadDir + videoId + ".part").renameTo(new File(downloadDir + videoId + ".mp4"));
                }
                input.close();

                // Asks the media scanner to index the finished file so it shows up in galleries.
                MediaScannerConnection.scanFile(activity, new String[]{downloadDir + videoId + ".mp4"}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                            }
                        });
                Intent intent;
                // From KitKat, a single-file scan broadcast is sent. Older versions send
                // ACTION_MEDIA_MOUNTED for the whole external storage instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    intent.setData(Uri.fromFile(new File(downloadDir + videoId + ".mp4")));

                } else {
                    intent = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory()));
                }
                activity.sendBroadcast(intent);
                // Set only after the download and the scan requests have gone through, so any
                // exception above leaves the empty failure value.
                result = downloadDir + videoId + ".mp4";

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String resultFilePath) {
            // The video is the same object held in the feed list, so setting its flag here changes
            // what the refreshed row shows.
            if (resultFilePath.isEmpty()) {
                StyledToast.error(activity, activity.getString(R.string.download_failed), Toast.LENGTH_SHORT, true).show();
                video.setLocalDownload(false);
            } else {
                video.setLocalDownload(true);
                shareVideoFile(resultFilePath);
            }
            // Runs in both branches so the row leaves its progress state.
            adapter.refreshItem(position);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... integers) {
            super.onProgressUpdate(integers);
            // Passes the latest percentage, the first value published, to the row's text and
            // progress bar.
            updateProgress(integers[0]);
        }

        public void updateProgress(int progress) {
            progressText.setText(progress + activity.getString(R.string.txt_percentage));
            progressBar.setProgress(progress);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            running = false;
        }
    }

    @Override
    public void onStop() {
        // Releases the receiver registered in onStart before the fragment stops.
        activity.unregisterReceiver(removeReceiver);
        super.onStop();
    }
}
