/*
 * Binds a list of video templates to cards in a RecyclerView, where a null entry stands for an ad
 * card. Each video card sizes its player to 16:9 of the screen width and loads the stream and
 * poster from URLs built by TemplateUtils. It also shows short view, share and download counts
 * through formatCount. An item counts as downloaded only when its folder, main video and overlay
 * video files all exist on disk. The Use Now button then either starts a download or uses the
 * template through VideoActionListener, and the caller switches the button back with
 * updateDownloadState. The list is held by reference, so addVideo and removeVideo also change the
 * caller's list.
 */
package com.galdavex.createvideostatus.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.galdavex.createvideostatus.R;
import com.galdavex.createvideostatus.constants.TemplateUtils;
import com.galdavex.createvideostatus.custom.CustomTextView;
import com.galdavex.createvideostatus.custom.jzVideoView.JzvdStd;
import com.galdavex.createvideostatus.custom.VideoCacheListener;
import com.galdavex.createvideostatus.model.VideoModelLive;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

public class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.VideoViewHolder> {

    /**
     * Maps the lower bound of each magnitude to its suffix; being a TreeMap, floorEntry returns
     * the largest bound not above a value.
     */
    private static final NavigableMap<Long, String> unitSuffixes = new TreeMap<>();

    static {
        unitSuffixes.put(1_000L, "k");
        unitSuffixes.put(1_000_000L, "M");
        unitSuffixes.put(1_000_000_000L, "G");
        unitSuffixes.put(1_000_000_000_000L, "T");
        unitSuffixes.put(1_000_000_000_000_000L, "P");
        unitSuffixes.put(1_000_000_000_000_000_000L, "E");
    }

    private Activity activity;
    private List<VideoModelLive> videos;

    private VideoActionListener listener;

    /**
     * Position of the last animated video card, compared with the next bound position to choose
     * the slide direction.
     */
    int lastAnimatedPosition = -1;

    public VideoListAdapter(Activity activity, List<VideoModelLive> videos, VideoActionListener listener) {
        this.activity = activity;
        this.videos = videos;
        this.listener = listener;
    }


    /**
     * Shortens a count to a whole part plus a suffix, with at most one decimal. floorEntry picks
     * the largest bound not above the value, and dividing by a tenth of that bound keeps one extra
     * digit. The decimal is shown only when the whole part is a single digit and the tenths digit
     * is non-zero. Examples: 1500 gives 15 and "1.5k"; 1000 gives 10 and "1k"; 12345 gives 123 and
     * "12k"; 999 gives "999".
     */
    public static String formatCount(long value) {
        //Long.MIN_VALUE == -Long.MIN_VALUE so we need an adjustment here
        if (value == Long.MIN_VALUE) return formatCount(Long.MIN_VALUE + 1);
        // Negative values are formatted as positive with a leading minus, so -1500 gives "-1.5k".
        // Long.MIN_VALUE arrives here as -Long.MAX_VALUE: the bound is 10^18, and
        // 9223372036854775807 / 10^17 = 92, giving "-9.2E".
        if (value < 0) return "-" + formatCount(-value);
        if (value < 1000) return Long.toString(value); //deal with easy case

        Map.Entry<Long, String> e = unitSuffixes.floorEntry(value);
        Long divideBy = e.getKey();
        String suffix = e.getValue();

        long truncated = value / (divideBy / 10); //the number part of the output times 10
        // The exact tenths differ from the integer-divided whole only when the last digit is
        // non-zero. Whole parts of 10 and above (truncated 100 and up) never show a decimal.
        boolean hasDecimal = truncated < 100 && (truncated / 10d) != (truncated / 10);
        return hasDecimal ? (truncated / 10d) + suffix : (truncated / 10) + suffix;
    }

    /**
     * Inserts at the top; notifyItemInserted(0) shifts the existing rows down without a full
     * rebind.
     */
    public void addVideo(VideoModelLive video) {
        videos.add(0, video);
        notifyItemInserted(0);
    }

    /**
     * Replaces the list reference, so later addVideo and removeVideo calls act on the new list
     * rather than the constructor's.
     */
    public void replaceVideos(List<VideoModelLive> videos) {
        this.videos = videos;
        notifyDataSetChanged();
    }

    /**
     * Later rows move up; the holders' handlers read getAdapterPosition at tap time, so they
     * report the shifted positions.
     */
    public void removeVideo(int position) {
        videos.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public void onBindViewHolder(final VideoViewHolder holder, int pos) {
        // Holders are recycled between ad and video entries, so both cards are hidden first and
        // then exactly one is shown.
        holder.cardVideo.setVisibility(View.GONE);
        holder.cardAds.setVisibility(View.GONE);

        // A null entry marks an ad slot
        if (videos.get(pos) == null) {
            holder.cardAds.setVisibility(View.VISIBLE);
        } else {
            holder.cardVideo.setVisibility(View.VISIBLE);
            VideoModelLive video = videos.get(pos);

            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // Height is the screen width divided by 16/9, giving a 16:9 box: a width of 1080
            // pixels gives 607.5, which the cast cuts to 607.
            int width = Resources.getSystem().getDisplayMetrics().widthPixels;
            double height = (width / 1.77777777778);

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.relVideo.getLayoutParams();
            layoutParams.height = (int) height;
            holder.relVideo.setLayoutParams(layoutParams);

            // The raw URLs are percent-encoded with Uri.encode before TemplateUtils builds the
            // full addresses. DiskCacheStrategy.ALL stores both the source and the transformed
            // poster on disk.
            holder.videoPlayer.setUp(TemplateUtils.buildVideoUrl(Uri.encode(video.getUrl())), "", 0, new VideoCacheListener(holder.videoPlayer));
            Glide.with(holder.videoPlayer.getContext()).load(TemplateUtils.buildImageUrl(Uri.encode(video.getMediaTable().getUrl()))).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.videoPlayer.posterImageView);
            holder.tvName.setText(video.getTitle());
            holder.ivBadge.setVisibility(View.GONE);

            if (video.getCreated() != null)
                holder.tvCreated.setText(TemplateUtils.getTimeAgo(video.getCreated()));

            holder.tvViews.setText(formatCount(video.getViews()));
            holder.tvShares.setText(formatCount(video.getShare()));
            holder.tvDownloads.setText(formatCount(video.getDownloads()));

            File videoDir = TemplateUtils.getVideoDir(TemplateUtils.buildZipUrl(video.getZip_url()));
            File mainFilePath = TemplateUtils.getVideoFile(TemplateUtils.buildZipUrl(video.getZip_url()));
            File overlayVideo = TemplateUtils.getOverlayVideoFile(TemplateUtils.buildZipUrl(video.getZip_url()));

            // Recomputed from disk on every bind. It is true only if all three files exist, so a
            // missing overlay video alone keeps the download icon.
            videos.get(pos).setDownloaded(videoDir.exists() && mainFilePath.exists() && overlayVideo.exists());
            // Progress is reset so a recycled holder does not show the download progress of an
            // earlier item.
            holder.tvUseNowProgress.setText("0%");
            holder.pbUseNow.setProgress(0f);

            if (videos.get(pos).isDownloaded()) {
                // Files present give the TV_USENOW state and absent files give IV_USENOW; the
                // share button always gets IV_SHARE.
                TemplateUtils.showActionView(holder.rootView, TemplateUtils.ButtonType.USENOW, TemplateUtils.ShareButtonState.TV_USENOW);
            } else {
                TemplateUtils.showActionView(holder.rootView, TemplateUtils.ButtonType.USENOW, TemplateUtils.ShareButtonState.IV_USENOW);
            }
            TemplateUtils.showActionView(holder.rootView, TemplateUtils.ButtonType.SHARE, TemplateUtils.ShareButtonState.IV_SHARE);

            // A position above the last animated one picks wall_up_bottom, any other picks
            // wall_down_to_top. Ad cards skip this and leave lastAnimatedPosition unchanged.
            Animation animation = AnimationUtils.loadAnimation(activity, (pos > lastAnimatedPosition) ? R.anim.wall_up_bottom : R.anim.wall_down_to_top);
            holder.rootView.startAnimation(animation);
            lastAnimatedPosition = pos;
        }
    }


    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_favorite_templates, parent, false);
        return new VideoViewHolder(v);
    }

    /**
     * Takes the row's root view so the button can switch without a rebind. The stored flag is
     * updated too, so the next Use Now tap takes the matching branch.
     */
    public void updateDownloadState(boolean isDownloaded, int pos, View rootView) {
        videos.get(pos).setDownloaded(isDownloaded);
        TemplateUtils.showActionView(rootView, TemplateUtils.ButtonType.USENOW, isDownloaded ? TemplateUtils.ShareButtonState.TV_USENOW : TemplateUtils.ShareButtonState.IV_USENOW);
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }


    /**
     * Each card reports to these callbacks. pos is the holder's adapter position at tap time, and
     * rootView lets the listener update that row's progress views.
     */
    public interface VideoActionListener {
        void onDownloadClick(int pos, View rootView);

        void onUseNowClick(int pos, View rootView);

        void onDeleteClick(int pos);
    }

    /**
     * Looks up every view once per holder and wires the taps here, so binding only fills in data.
     */
    public class VideoViewHolder extends RecyclerView.ViewHolder {

        public JzvdStd videoPlayer;
        public TextView tvName;
        public RelativeLayout cardVideo;
        public RelativeLayout cardAds;
        public RelativeLayout relVideo;
        public ImageView ivDelete;

        public View rootView;

        public CustomTextView tvViews, tvShares, tvDownloads, tvCreated;
        public ImageView ivBadge;

        public CircularProgressBar pbShare;
        public RelativeLayout relShare, relShareProgress;
        public CustomTextView tvBtnShare, tvShareProgress;
        public ImageView ivShare;

        public CircularProgressBar pbUseNow;
        public RelativeLayout relUseNow, relUseNowProgress;
        public CustomTextView tvBtnUseNow, tvUseNowProgress;
        public ImageView ivUseNow;


        public VideoViewHolder(View view) {
            super(view);
            rootView = view;
            cardVideo = (RelativeLayout) view.findViewById(R.id.cardVideoItem);
            cardAds = (RelativeLayout) view.findViewById(R.id.cardAdsItem);
            videoPlayer = (JzvdStd) view.findViewById(R.id.videoplayer);
            tvName = (TextView) view.findViewById(R.id.tvName);
            // ivDelete and ivShare refer to the same view. Its icon is replaced with the delete
            // drawable, and a tap on it calls onDeleteClick.
            ivDelete = (ImageView) view.findViewById(R.id.ivShare);
            relVideo = (RelativeLayout) view.findViewById(R.id.rel_video);
            ivDelete.setImageDrawable((ContextCompat.getDrawable(activity, R.drawable.ic_delete_forever_black_24dp)));
            ivBadge = (ImageView) view.findViewById(R.id.ivBadgeNew);
            tvCreated = (CustomTextView) view.findViewById(R.id.tvCreatedDiff);

            tvViews = (CustomTextView) view.findViewById(R.id.tvVideoView);
            tvShares = (CustomTextView) view.findViewById(R.id.tvVideoShare);
            tvDownloads = (CustomTextView) view.findViewById(R.id.tvVideoDownload);

            relShare = (RelativeLayout) view.findViewById(R.id.relMainShare);
            tvBtnShare = (CustomTextView) view.findViewById(R.id.tvBtnShare);
            relShareProgress = (RelativeLayout) view.findViewById(R.id.relProgressViewShare);
            tvShareProgress = (CustomTextView) view.findViewById(R.id.tvProgressShare);
            pbShare = (CircularProgressBar) view.findViewById(R.id.pbShare);
            pbShare.setProgress(0f);
            ivShare = (ImageView) view.findViewById(R.id.ivShare);

            relUseNow = (RelativeLayout) view.findViewById(R.id.relMainUseNow);
            tvBtnUseNow = (CustomTextView) view.findViewById(R.id.tvBtnUseNow);
            relUseNowProgress = (RelativeLayout) view.findViewById(R.id.relProgressViewUseNow);
            tvUseNowProgress = (CustomTextView) view.findViewById(R.id.tvProgressUseNow);
            pbUseNow = (CircularProgressBar) view.findViewById(R.id.pbUseNow);
            pbUseNow.setProgress(0f);
            ivUseNow = (ImageView) view.findViewById(R.id.ivUseNow);


            ivDelete.setOnClickListener(v -> {
                listener.onDeleteClick(getAdapterPosition());
            });

            // Taps on the start button and on the poster both go to the player's own onClick, so
            // both are handled as a player click.
            videoPlayer.startButton.setOnClickListener(v -> {
                videoPlayer.onClick(v);
            });

            videoPlayer.posterImageView.setOnClickListener(v -> {
                videoPlayer.onClick(v);
            });

            relShare.setOnClickListener(v -> {
                Toast.makeText(activity, "Share Video", Toast.LENGTH_SHORT).show();
            });

            relUseNow.setOnClickListener(v -> {
                // Ignore taps while a download is in progress
                if (relUseNowProgress.getVisibility() != View.VISIBLE) {
                    // The stored downloaded flag, set in onBindViewHolder or updateDownloadState,
                    // decides between using the template and downloading it.
                    if (videos.get(getLayoutPosition()).isDownloaded()) {
                        listener.onUseNowClick(getAdapterPosition(), rootView);
                    } else {
                        listener.onDownloadClick(getAdapterPosition(), rootView);
                    }
                }
            });

        }
    }
}
