/*
 * Shows the templates the user has downloaded, kept as a JSON list in AppPreferences under
 * "downloadedTemplateList", in a RecyclerView that is swapped for an empty-state view when it has
 * no rows. A broadcast receiver, live between onStart and onStop, appends each newly downloaded
 * template. Deleting a template removes it from the stored list, deletes its unpacked folder and
 * broadcasts "actionTemplateRemoved". Row callbacks first store the tapped position and view in
 * selectedPosition and selectedView; downloadTemplate, useTemplate and DownloadTask read those
 * fields later. DownloadTask hands the zip to FileDownloadService and writes progress back into
 * the same row.
 */
package com.galdavex.createvideostatus.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galdavex.createvideostatus.AppState;
import com.galdavex.createvideostatus.R;
import com.galdavex.createvideostatus.activity.BaseActivity;
import com.galdavex.createvideostatus.activity.VideoActivity;
import com.galdavex.createvideostatus.adapter.VideoListAdapter;
import com.galdavex.createvideostatus.ads.AdManager;
import com.galdavex.createvideostatus.constants.AppPreferences;
import com.galdavex.createvideostatus.constants.AppStorage;
import com.galdavex.createvideostatus.constants.FileDownloadService;
import com.galdavex.createvideostatus.constants.TemplateUtils;
import com.galdavex.createvideostatus.model.VideoModelLive;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import cn.jzvd.Jzvd;

/**
 * Acts as the adapter's VideoActionListener, so row taps for download, use and delete all come
 * back to the callbacks below.
 */
public class DownloadedTemplatesFragment extends BaseFragment implements VideoListAdapter.VideoActionListener {

  /**
   * Adapter callback positions index into this list. loadDownloadedTemplates reassigns it, so
   * after the first load it is a different object from the list passed to the adapter constructor
   * in initViews.
   */
  List<VideoModelLive> templates = new ArrayList<>();
  LinearLayoutManager layoutManager;
  AppState helper;
  Activity hostActivity;
  private RecyclerView recyclerView;
  private SwipeRefreshLayout swipeRefresh;
  private VideoListAdapter adapter;
  private RelativeLayout scrollUpLayout;
  /**
   * Set by onDownloadClick and onUseNowClick, then read by downloadTemplate and useTemplate. It
   * can be stale if the list changes between the tap and the read.
   */
  private int selectedPosition;
  /**
   * Row view of the last tap. The DownloadTask constructor reads it to find that row's progress
   * text and bar.
   */
  private View selectedView;
  private LinearLayout emptyView;

  /**
   * Expects a serializable VideoModelLive under "keyTemplateDownloaded". It appends the template
   * through the adapter and then recomputes the empty state.
   */
  BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      VideoModelLive template =
          (VideoModelLive) intent.getSerializableExtra("keyTemplateDownloaded");
      adapter.addVideo(template);
      updateEmptyState();
    }
  };

  /**
   * Creates the adapter, so it must run before anything calls adapter.replaceVideos or
   * updateEmptyState. The load-more footer and main loader are hidden because the list comes from
   * local storage in one read.
   */
  private void initViews(View view) {

    View mRelLoadMore = view.findViewById(R.id.mRelativeLayoutLoadMore);
    mRelLoadMore.setVisibility(View.GONE);

    View laScreenMainLoader = view.findViewById(R.id.laScreenMainLoader);
    laScreenMainLoader.setVisibility(View.GONE);

    recyclerView = view.findViewById(R.id.recVideos);
    layoutManager = new LinearLayoutManager(hostActivity);
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.setItemAnimator(new DefaultItemAnimator());

    scrollUpLayout = view.findViewById(R.id.mRelUp);
    scrollUpLayout.setVisibility(View.GONE);
    // The scroll-up button jumps straight to the first row without smooth scrolling.
    scrollUpLayout.setOnClickListener(v -> recyclerView.scrollToPosition(0));

    swipeRefresh = view.findViewById(R.id.swipe_refresh);

    adapter = new VideoListAdapter(hostActivity, templates, this);
    recyclerView.setAdapter(adapter);

    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // Works as a hysteresis: the button appears once the first visible row is past 3 and hides
        // only at row 0. For example, scrolling down to row 4 shows it, scrolling back to row 2
        // keeps it, and reaching row 0 hides it.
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

    recyclerView.addOnChildAttachStateChangeListener(
        new RecyclerView.OnChildAttachStateChangeListener() {
          @Override public void onChildViewDetachedFromWindow(View v) {
            // Release the shared player when its item scrolls out of view
            Jzvd jcVideoPlayer = v.findViewById(R.id.videoplayer);
            if (jcVideoPlayer != null) {
              if (Jzvd.CURRENT_JZVD != null) {
                // Releases the player only when the detached row's source holds the URL now
                // playing, so a video playing in another row keeps running.
                if (jcVideoPlayer.jzDataSource != null && Jzvd.CURRENT_JZVD != null
                    && Jzvd.CURRENT_JZVD.jzDataSource != null && jcVideoPlayer.jzDataSource.containsTheUrl(
                    Jzvd.CURRENT_JZVD.jzDataSource.getCurrentUrl())) {
                  // Skips the release while the player is switching URLs, so that switch is not
                  // cut off.
                  if (Jzvd.CURRENT_JZVD != null
                      && Jzvd.CURRENT_JZVD.state != Jzvd.STATE_PREPARING_CHANGE_URL) {
                    Jzvd.releaseAllVideos();
                  }
                }
              }
            }
          }

          @Override public void onChildViewAttachedToWindow(View v) {

          }
        });

    emptyView = view.findViewById(R.id.linEmptyLinear);
    TextView txtMessage = view.findViewById(R.id.tvEmptyText);
    txtMessage.setText(getString(R.string.txt_empty_download_list));

    // A pull-to-refresh re-reads the stored list; it does not fetch anything from the network.
    swipeRefresh.setOnRefreshListener(this::reloadTemplates);
  }

  private void startVideoActivity() {
    // Clears showAdOnResume before leaving for the editor screen. AppState.selectedVideo must
    // already be set, which useTemplate does.
    AppState.showAdOnResume = false;
    Intent i = new Intent(hostActivity, VideoActivity.class);
    i.putExtra("VideoId", AppState.selectedVideo.getId());
    // Starts through the host activity with request code 4398, so the host's onActivityResult
    // receives the result, not this fragment.
    hostActivity.startActivityForResult(i, 4398);
  }

  /**
   * A missing or empty preference gives an empty list; anything else is parsed with Gson. It also
   * assigns the result to templates, so callers see the new list even if they ignore the return
   * value.
   */
  private List<VideoModelLive> loadDownloadedTemplates() {
    String downloadedList =
        AppPreferences.getInstance(hostActivity).getString("downloadedTemplateList");
    Gson gson = new Gson();
    List<VideoModelLive> downloadedTemplates;
    if (TextUtils.isEmpty(downloadedList)) {
      downloadedTemplates = new ArrayList<>();
    } else {
      Type videoType = new TypeToken<List<VideoModelLive>>() {
      }.getType();
      downloadedTemplates = gson.fromJson(downloadedList, videoType);
    }
    templates = downloadedTemplates;
    return downloadedTemplates;
  }

  // -----------------------------
  // Reload & delete helpers
  // -----------------------------
  private void reloadTemplates() {
    // The spinner is turned on and off within one synchronous call on the UI thread.
    swipeRefresh.setRefreshing(true);
    // Empties the old list object before it is replaced by the newly parsed one.
    templates.clear();
    List<VideoModelLive> latest = loadDownloadedTemplates();
    adapter.replaceVideos(latest);
    updateEmptyState();
    swipeRefresh.setRefreshing(false);
  }

  /**
   * Removes only the first stored entry whose id matches, comparing int values. Preferences are
   * rewritten only on a match. Example: stored ids [5, 9, 12] and model id 9 give index 1, so [5,
   * 12] is saved back.
   */
  private void removeTemplateFromStorage(VideoModelLive model) {
    String templateList = AppPreferences.getInstance(hostActivity).getString("downloadedTemplateList");
    Gson gson = new Gson();
    ArrayList<VideoModelLive> templateArrayList;
    if (TextUtils.isEmpty(templateList)) {
      templateArrayList = new ArrayList<>();
    } else {
      templateArrayList =
          gson.fromJson(templateList, new TypeToken<List<VideoModelLive>>() {
          }.getType());
    }

    int index = -1;
    for (int i = 0; i < templateArrayList.size(); i++) {
      if (templateArrayList.get(i).getId().intValue() == model.getId().intValue()) {
        index = i;
        break;
      }
    }

    if (index != -1) {
      templateArrayList.remove(index);
      String json = new Gson().toJson(templateArrayList);
      AppPreferences.getInstance(hostActivity).putString("downloadedTemplateList", json);
    }
  }

  private void confirmDelete(int position) {
    // With no network the dialog is not shown and the tap does nothing.
    if (TemplateUtils.isNetworkAvailable(hostActivity)) {
      AlertDialog.Builder alertDialog =
          new AlertDialog.Builder(hostActivity, R.style.MyAlertDialogStyle);
      alertDialog.setTitle("Delete");
      alertDialog.setMessage("Are you sure you want to delete this template?");
      alertDialog.setPositiveButton("OK", (dialog, which) -> {
        // Guards against a position that went out of range between opening the dialog and pressing
        // OK.
        if (templates != null && templates.size() > position) {
          removeTemplateFromStorage(templates.get(position));
          File videoDir = TemplateUtils.getVideoDir(
              TemplateUtils.buildZipUrl(templates.get(position).getZip_url()));
          if (videoDir.exists()) {
            AppStorage.deleteFile(videoDir);
          }

          // Broadcast that the template was removed
          Intent intent = new Intent();
          intent.setAction("actionTemplateRemoved");
          // The broadcast item is read before adapter.removeVideo runs on the same position.
          intent.putExtra("keyTemplateRemoved", templates.get(position));
          hostActivity.sendBroadcast(intent);

          adapter.removeVideo(position);
          updateEmptyState();
        }
      });
      alertDialog.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
      alertDialog.show();
    }
  }

  /**
   * Keeps exactly one of the list and the empty view visible, and a null adapter counts as empty.
   * When rows exist, the list jumps back to the top.
   */
  private void updateEmptyState() {
    recyclerView.setVisibility(adapter != null && adapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);
    emptyView.setVisibility(adapter == null || adapter.getItemCount() <= 0 ? View.VISIBLE : View.GONE);
    if (adapter != null && adapter.getItemCount() > 0) {
      recyclerView.scrollToPosition(0);
    }
  }

  @Override public void onStart() {
    super.onStart();
    // Not exported (from API 33, where the flag exists), so only broadcasts from this app reach the
    // receiver. It must stay paired with the unregister call in onStop.
    IntentFilter filter = new IntentFilter("actionTemplateDownloaded");
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) hostActivity.registerReceiver(downloadReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    else hostActivity.registerReceiver(downloadReceiver, filter);
  }

  @Override public void onStop() {
    // Must pair with the registerReceiver call in onStart.
    hostActivity.unregisterReceiver(downloadReceiver);
    super.onStop();
  }

  // -----------------------------
  // Actions
  // -----------------------------
  public void downloadTemplate() {
    // Offline taps go to the host's handleConnectionState(false), which requires the host to be a
    // BaseActivity. Online, the task runs on the shared thread-pool executor, so several downloads
    // can run at once.
    if (TemplateUtils.isNetworkAvailable(hostActivity)) {
      new DownloadTask(templates.get(selectedPosition), hostActivity, selectedPosition).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    } else {
      ((BaseActivity) hostActivity).handleConnectionState(false);
    }
  }

  public void useTemplate() {
    // Sets selectedVideo before the ad, so startVideoActivity can read it when onComplete fires.
    AppState.selectedVideo = templates.get(selectedPosition);
    AdManager.showAdThenRun(hostActivity, AdManager.ClickAttr.ATTR_ON_USE_NOW_CLICKS, new AdManager.AdCallback() {
      @Override public void onComplete() {
        startVideoActivity();
      }
    });
  }

  // -----------------------------
  // Adapter callbacks
  // -----------------------------
  @Override public void onDownloadClick(int position, View itemView) {
    // Offline taps return silently, without changing the stored selection.
    if (!TemplateUtils.isNetworkAvailable(hostActivity)) return;
    selectedPosition = position;
    selectedView = itemView;
    // On API 23 and up without storage permission, it requests permission with code 111 and
    // returns without downloading. The stored position and view stay set for a later
    // downloadTemplate call.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        && ContextCompat.checkSelfPermission(hostActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      hostActivity.requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
          111);
      return;
    }
    downloadTemplate();
  }

  @Override public void onUseNowClick(int position, View itemView) {
    selectedPosition = position;
    selectedView = itemView;
    // Same permission gate as downloads, using request code 112; useTemplate runs only when
    // permission is already granted.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        && ContextCompat.checkSelfPermission(hostActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      hostActivity.requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
          112);
      return;
    }
    useTemplate();
  }

  @Override public void onDeleteClick(int position) {
    // Only shows the confirmation dialog; nothing is removed until OK is pressed.
    confirmDelete(position);
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_home, container, false);
    // hostActivity must be set before initViews, which uses it for the layout manager and the
    // adapter.
    hostActivity = getActivity();
    helper = new AppState();
    initViews(rootView);
    // initial load
    templates = loadDownloadedTemplates();
    adapter.replaceVideos(templates);
    updateEmptyState();
    return rootView;
  }

  /**
   * Its work is started in doInBackground, but the result arrives through listener callbacks.
   * onPreExecute and onPostExecute only call super, and the execute call passes no parameters.
   */
  public class DownloadTask extends AsyncTask<String, Integer, List<Bitmap>> {
    VideoModelLive template;
    Activity activity;
    TextView progressText;
    CircularProgressBar progressBar;
    int position;
    View itemView;

    /**
     * Reads selectedView, so selectedView must be set before construction. Keeps that item's row
     * and switches its Use Now button to its progress state.
     */
    public DownloadTask(VideoModelLive model, Activity activity, int position) {
      this.template = model;
      this.activity = activity;
      this.position = position;
      this.itemView = selectedView;
      progressText = selectedView.findViewById(R.id.tvProgressUseNow);
      progressBar = selectedView.findViewById(R.id.pbUseNow);
      TemplateUtils.showActionView(selectedView, TemplateUtils.ButtonType.USENOW,
          TemplateUtils.ShareButtonState.PROGRESS_USENOW);
    }

    @Override protected void onPreExecute() {
      super.onPreExecute();
    }

    @Override protected List<Bitmap> doInBackground(String... params) {
      // Creates the unzip directory if it is missing, then deletes any previous zip and recreates
      // it empty, so the download writes a fresh file.
      File videoDir = TemplateUtils.getVideoDir(TemplateUtils.buildZipUrl(template.getZip_url()));
      if (!videoDir.exists()) {
        videoDir.mkdirs();
      }
      Log.e("Vidtok", "Dir Path = " + videoDir.getAbsolutePath());
      File videoFile = TemplateUtils.getVideoFile(TemplateUtils.buildZipUrl(template.getZip_url()));
      if (videoFile.exists()) {
        videoFile.delete();
      }
      try {
        videoFile.createNewFile();
        String filePath = videoFile.getAbsolutePath();
        Log.e("Vidtok", "File Path = " + filePath);

        FileDownloadService.DownloadRequest dReq =
            new FileDownloadService.DownloadRequest(TemplateUtils.buildZipUrl(template.getZip_url()),
                filePath);
        // Unzips into the same directory that confirmDelete removes.
        dReq.setUnzipEnabled(true);
        // The zip is kept after unpacking: the rows test for it.
        dReq.setDeleteAfterUnzip(false);
        dReq.setUnzipDir(videoDir.getAbsolutePath());

        FileDownloadService.DownloadListener downloadListener =
            new FileDownloadService.DownloadListener() {
              @Override public void onFailure() {
                // Puts the row back to its not-downloaded state and shows a retry toast.
                adapter.updateDownloadState(false, position, itemView);
                Toast.makeText(activity,
                    activity.getString(R.string.txt_download_fail_please_try_again),
                    Toast.LENGTH_SHORT).show();
              }

              @Override public void onProgress(int progress) {
                // Shows the progress number followed by the percentage string; for example, 42
                // becomes 42 plus that suffix.
                progressText.setText(progress + activity.getString(R.string.txt_percentage));
                progressBar.setProgress(progress);
              }

              @Override public void onSuccess() {
                // Records the template as downloaded before switching the row to its downloaded
                // state.
                TemplateUtils.markTemplateDownloaded(activity, template);
                adapter.updateDownloadState(true, position, itemView);
              }

              @Override public void onStart() {
                progressText.setText("0%");
                progressBar.setProgress(0f);
              }
            };

        FileDownloadService.Downloader downloader =
            FileDownloadService.Downloader.create(dReq, downloadListener);
        // Passes the activity as the context the downloader starts from.
        downloader.start(activity);
      } catch (IOException e) {
        // If createNewFile throws, the error is only printed. The listener is never created, so
        // the row gets no failure callback.
        e.printStackTrace();
      }
      // The null result is unused, since onPostExecute only calls super.
      return null;
    }

    @Override protected void onPostExecute(List<Bitmap> bitmaps) {
      super.onPostExecute(bitmaps);
    }
  }
}
