/*
 * Feeds a RecyclerView with three kinds of rows, chosen per item by getItemViewType. A null at
 * position 0 becomes the horizontal language strip. Any other non-null item that is not a
 * UnifiedNativeAd is bound as a VideoModelLive card, and everything else becomes a native-ad row.
 * Ad rows do not read their item: each bind takes the next ad from the list given to setAds,
 * rotating through it. Video rows recompute their downloaded state from files on disk, and their
 * buttons report back through VideoActionListener with the row's position and root view.
 * setLanguages and setAds store new data and rebind rows 0 and 1.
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

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.gson.JsonObject;
import com.galdavex.createvideostatus.R;
import com.galdavex.createvideostatus.constants.TemplateUtils;
import com.galdavex.createvideostatus.custom.CustomTextView;
import com.galdavex.createvideostatus.custom.jzVideoView.JzvdStd;
import com.galdavex.createvideostatus.custom.VideoCacheListener;
import com.galdavex.createvideostatus.network.ApiClient;
import com.galdavex.createvideostatus.network.ApiService;
import com.galdavex.createvideostatus.network.ResponseParser;
import com.galdavex.createvideostatus.model.VideoLanguageCategoryModel;
import com.galdavex.createvideostatus.model.VideoModelLive;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HomeFeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View-type codes returned by getItemViewType and matched again in onCreateViewHolder, so the
     * three values must stay distinct.
     */
    int languageViewType = 0;
    int videoViewType = 1;
    int adViewType = 2;
    private Activity activity;
    private List<VideoLanguageCategoryModel> languages;
    /**
     * Mixed list: null at index 0 for the language strip, VideoModelLive for videos, and
     * UnifiedNativeAd or null for ad slots elsewhere.
     */
    private List<Object> items;
    private VideoActionListener listener;
    private List<UnifiedNativeAd> ads;
    /**
     * Index into ads of the ad that the next ad-row bind will receive; only nextAd advances it.
     */
    private int nextAdIndex = 0;
    /**
     * Last position a video row was animated at. Starting at -1 makes the first bound row use the
     * downward-scroll animation.
     */
    int lastAnimatedPosition = -1;

    public HomeFeedAdapter(Activity activity, List<VideoLanguageCategoryModel> languages, List<Object> items, VideoActionListener listener) {
        this.activity = activity;
        this.languages = languages;
        this.items = items;
        this.listener = listener;
    }

    //Utility methods

    private static final NavigableMap<Long, String> unitSuffixes =
            new TreeMap<>();

    static {
        // Each key is the lower bound of its unit, so formatCount's floorEntry picks the largest
        // unit not above the value.
        unitSuffixes.put(1_000L, "k");
        unitSuffixes.put(1_000_000L, "M");
        unitSuffixes.put(1_000_000_000L, "G");
        unitSuffixes.put(1_000_000_000_000L, "T");
        unitSuffixes.put(1_000_000_000_000_000L, "P");
        unitSuffixes.put(1_000_000_000_000_000_000L, "E");
    }

    /**
     * Shortens a count to at most one decimal plus a unit letter. The value is scaled so that
     * truncated holds the shown number times ten, and the decimal is kept only when that number is
     * below 10 and not whole. For 1234, floorEntry gives 1000 and k, truncated is 1234 / 100 = 12,
     * so the result is 1.2k. 15000 gives 150, which is not below 100, so 15k. 1000 gives 10, which
     * is whole, so 1k.
     */
    public static String formatCount(long value) {
        // Long.MIN_VALUE has no positive counterpart in a long, so it is shifted by one before the
        // sign is split off.
        if (value == Long.MIN_VALUE) return formatCount(Long.MIN_VALUE + 1);
        if (value < 0) return "-" + formatCount(-value);
        if (value < 1000) return Long.toString(value); //deal with easy case

        Map.Entry<Long, String> e = unitSuffixes.floorEntry(value);
        Long divideBy = e.getKey();
        String suffix = e.getValue();

        // Integer division truncates rather than rounds: 1999 gives 19, shown as 1.9k.
        long truncated = value / (divideBy / 10); //the number part of the output times 10
        boolean hasDecimal = truncated < 100 && (truncated / 10d) != (truncated / 10);
        return hasDecimal ? (truncated / 10d) + suffix : (truncated / 10) + suffix;
    }


    /**
     * Fills the headline, body and call-to-action views registered in AdRowHolder, which must be
     * CustomTextViews, then shows or hides the icon. setNativeAd comes last, after the asset views
     * hold the ad's content.
     */
    private void bindAd(UnifiedNativeAd adData, UnifiedNativeAdView adView) {
        ((CustomTextView) adView.getHeadlineView()).setText(adData.getHeadline());
        ((CustomTextView) adView.getBodyView()).setText(adData.getBody());
        ((CustomTextView) adView.getCallToActionView()).setText(adData.getCallToAction());

        // The icon is optional; its view is hidden when the ad has none.
        NativeAd.Image icon = adData.getIcon();
        if (icon != null) {
            ((ImageView) adView.getIconView()).setImageDrawable(icon.getDrawable());
        }
        adView.getIconView().setVisibility(icon == null ? View.GONE : View.VISIBLE);

        adView.setNativeAd(adData);
    }

    /**
     * Replaces the language list and rebinds row 0, whose bind builds a fresh LanguageAdapter from
     * it.
     */
    public void setLanguages(List<VideoLanguageCategoryModel> languages) {
        this.languages = languages;
        notifyItemChanged(0);
    }

    /**
     * Posts an increment of 1 for the given template id, type and event name. Failures are
     * ignored, and a successful body goes to ResponseParser. The video start button sends type 1
     * with "views".
     */
    public void sendVideoEvent(Integer templateId, Integer type, String eventName) {
        ApiClient.getRetrofitClient().create(ApiService.class)
                .increaseCount(templateId, type, eventName, 1)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {

                    }

                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        ResponseParser.parseResponse(response.body());
                    }
                });
    }

    /**
     * Stores the ads used by nextAd and rebinds row 1 when the feed has any items. Ad rows at
     * other positions keep their current ad until they are bound again.
     */
    public void setAds(List<UnifiedNativeAd> ads) {
        this.ads = ads;
        if (getItemCount() > 0)
            notifyItemChanged(1);
    }

    /**
     * Hands out ads in rotation, wrapping to the first after the last: with three ads the order is
     * 0, 1, 2, 0. Returns null until setAds has supplied a non-empty list.
     */
    public UnifiedNativeAd nextAd() {
        if (ads == null || ads.isEmpty())
            return null;

        int nextIndex = nextAdIndex;
        nextAdIndex = (nextAdIndex < ads.size() - 1) ? nextAdIndex + 1 : 0;
        return ads.get(nextIndex);
    }

    /**
     * Rebinding re-runs the disk check that sets the downloaded flag and resets the use-now
     * progress text.
     */
    public void refreshItem(int position) {
        notifyItemChanged(position);
    }

    /**
     * Sets the model's downloaded flag and shows the use-now button's text state when downloaded,
     * its icon state otherwise.
     */
    public void markDownloaded(boolean downloaded, int position, View parent) {
        ((VideoModelLive) items.get(position)).setDownloaded(downloaded);
        TemplateUtils.showActionView(parent, TemplateUtils.ButtonType.USENOW, downloaded ? TemplateUtils.ShareButtonState.TV_USENOW : TemplateUtils.ShareButtonState.IV_USENOW);
    }

    //End of utility methods

    public interface VideoActionListener {
        /**
         * Called by the use-now area when the template files are not all on disk.
         */
        void onVideoDownload(int position, View parent);

        /**
         * Called by the use-now area once the template files are present.
         */
        void onVideoUseNow(int position, View parent);

        /**
         * isShareNow is true from the share-now text button and false from the share icon.
         */
        void onVideoShare(int position, View parent, Boolean isShareNow);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A null at position 0 is the language strip. A null anywhere else falls through to the ad
        // type, as does any UnifiedNativeAd.
        if (position == 0 && items.get(position) == null)
            return languageViewType;
        else if (items.get(position) != null && !(items.get(position) instanceof UnifiedNativeAd))
            return videoViewType;
        else
            return adViewType;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof LanguageRowHolder) {
            LanguageRowHolder languageRowHolder = (LanguageRowHolder) holder;
            languageRowHolder.languageItemLayout.setVisibility(View.VISIBLE);
            // The strip gets a new horizontal layout manager and adapter on every bind, so a
            // rebind from setLanguages shows the current list.
            LinearLayoutManager layoutManager = new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false);
            languageRowHolder.languageRecycler.setLayoutManager(layoutManager);
            languageRowHolder.languageRecycler.setItemAnimator(new DefaultItemAnimator());

            LanguageAdapter languageAdapter = new LanguageAdapter(activity, languages);
            languageRowHolder.languageRecycler.setAdapter(languageAdapter);
        } else if (holder instanceof AdRowHolder) {
            AdRowHolder adRowHolder = (AdRowHolder) holder;

            // Each bind consumes the next ad in rotation, so an ad row scrolled out and back in
            // can show a different ad when several are loaded.
            UnifiedNativeAd ad = nextAd();

            // Without ads, the placeholder view is shown in place of the ad layout.
            if (ad == null) {
                adRowHolder.getAdEmptyView().setVisibility(View.VISIBLE);
                adRowHolder.getAdView().setVisibility(View.GONE);
            } else {
                adRowHolder.getAdEmptyView().setVisibility(View.GONE);
                adRowHolder.getAdView().setVisibility(View.VISIBLE);

                bindAd(ad, adRowHolder.getAdView());
            }
        } else {
            VideoRowHolder videoRowHolder = (VideoRowHolder) holder;
            VideoModelLive videoModel = (VideoModelLive) items.get(position);

            final DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            final double _16_9 = 1.77777777778d;
            // Height for a 16:9 frame across the full screen width: 1080 px wide gives 1080 /
            // 1.7778 = 607 px after truncation.
            int height = (int) (Resources.getSystem().getDisplayMetrics().widthPixels / _16_9);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)
                    videoRowHolder.videoLayout.getLayoutParams();
            layoutParams.height = height;
            videoRowHolder.videoLayout.setLayoutParams(layoutParams);

            // The player URL is built from the encoded model URL, and a VideoCacheListener bound
            // to this player is attached.
            videoRowHolder.videoPlayer.setUp(TemplateUtils.buildVideoUrl(Uri.encode(videoModel.getUrl())), "", 0, new VideoCacheListener(videoRowHolder.videoPlayer));

            // The poster goes into the player's poster view, with every Glide cache form kept on
            // disk.
            Glide.with(videoRowHolder.videoPlayer.getContext())
                    .load(TemplateUtils.buildImageUrl(Uri.encode(videoModel.getMediaTable().getUrl())))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(videoRowHolder.videoPlayer.posterImageView);

            videoRowHolder.cardLayout.setVisibility(View.VISIBLE);
            videoRowHolder.titleText.setText(videoModel.getTitle());
            TemplateUtils.updateRecentBadge(videoModel.getCreated(), videoRowHolder.newBadge);
            videoRowHolder.createdText.setText(TemplateUtils.getTimeAgo(videoModel.getCreated()));
            videoRowHolder.viewsText.setText(formatCount(videoModel.getViews()));
            videoRowHolder.shareCountText.setText(formatCount(videoModel.getShare()));
            videoRowHolder.downloadCountText.setText(formatCount(videoModel.getDownloads()));

            // Paths are derived from the template's zip URL. The template counts as downloaded
            // only when the directory, the video and the overlay video all exist, and since this
            // runs on every bind, the flag follows what is on disk.
            File videoDir = TemplateUtils.getVideoDir(TemplateUtils.buildZipUrl(videoModel.getZip_url()));
            File videoFile = TemplateUtils.getVideoFile(TemplateUtils.buildZipUrl(videoModel.getZip_url()));
            File overlayVideoFile = TemplateUtils.getOverlayVideoFile(TemplateUtils.buildZipUrl(videoModel.getZip_url()));

            videoModel.setDownloaded(videoDir.exists() && videoFile.exists() && overlayVideoFile.exists());

            // Holders are reused, so progress shown for another row's download is cleared here.
            videoRowHolder.useNowProgressText.setText("0%");
            videoRowHolder.useNowProgressBar.setProgress(0);

            // Text state when the files are present and icon state otherwise, the same choice
            // markDownloaded makes.
            if (videoModel.isDownloaded())
                TemplateUtils.showActionView(videoRowHolder.itemView, TemplateUtils.ButtonType.USENOW, TemplateUtils.ShareButtonState.TV_USENOW);
            else
                TemplateUtils.showActionView(videoRowHolder.itemView, TemplateUtils.ButtonType.USENOW, TemplateUtils.ShareButtonState.IV_USENOW);

            // The share control always starts in its icon state.
            TemplateUtils.showActionView(videoRowHolder.itemView, TemplateUtils.ButtonType.SHARE, TemplateUtils.ShareButtonState.IV_SHARE);

            // Items not marked as local downloads show the share icon. Local ones show a "share
            // now" text button instead.
            if (!videoModel.isLocalDownload()) {
                videoRowHolder.shareIcon.setVisibility(View.VISIBLE);
                videoRowHolder.shareButton.setVisibility(View.GONE);
            } else {
                videoRowHolder.shareIcon.setVisibility(View.GONE);
                videoRowHolder.shareButton.setVisibility(View.VISIBLE);
                videoRowHolder.shareButton.setText(activity.getString(R.string.txt_share_now));
            }

            // A position above the last animated one uses wall_up_bottom and any other uses
            // wall_down_to_top, so the animation follows scroll direction. Only video rows update
            // lastAnimatedPosition.
            Animation animation = AnimationUtils.loadAnimation(activity, position > lastAnimatedPosition ?
                    R.anim.wall_up_bottom : R.anim.wall_down_to_top);
            holder.itemView.startAnimation(animation);
            lastAnimatedPosition = position;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any viewType that is neither the language nor the ad code gets the video layout.
        if (viewType == languageViewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_new_languagelist, parent, false);
            return new LanguageRowHolder(view);
        } else if (viewType == adViewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_native_ad_unified, parent, false);
            return new AdRowHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_new_videos, parent, false);
            return new VideoRowHolder(view);
        }
    }

    /**
     * Looks up the ad layout and registers its asset views with the UnifiedNativeAdView once per
     * holder, so bindAd only has to fill them in.
     */
    public class AdRowHolder extends RecyclerView.ViewHolder {
        private LinearLayout adEmptyView;
        private UnifiedNativeAdView adView;

        AdRowHolder(final View itemView) {
            super(itemView);
            adEmptyView = itemView.findViewById(R.id.ivEmptyAdsView);

            this.adView = itemView.findViewById(R.id.ad_view);


            // Image children added to the MediaView get adjustViewBounds, so they resize to keep
            // the image's aspect ratio.
            MediaView mediaView = adView.findViewById(R.id.ad_media);
            mediaView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                @Override
                public void onChildViewAdded(View parent, View child) {
                    if (child instanceof ImageView) {
                        ImageView imageView = (ImageView) child;
                        imageView.setAdjustViewBounds(true);
                    }
                }

                @Override
                public void onChildViewRemoved(View parent, View child) {

                }
            });
            adView.setMediaView(mediaView);

            // These registrations are what getHeadlineView, getBodyView, getCallToActionView and
            // getIconView return in bindAd.
            adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
            adView.setBodyView(adView.findViewById(R.id.ad_body));
            adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
            adView.setIconView(adView.findViewById(R.id.ad_icon));

        }

        public UnifiedNativeAdView getAdView() {
            return adView;
        }

        public LinearLayout getAdEmptyView() {
            return this.adEmptyView;
        }
    }

    public class LanguageRowHolder extends RecyclerView.ViewHolder {
        public View rootView;
        public RecyclerView languageRecycler;
        public LinearLayout languageItemLayout;

        public LanguageRowHolder(View view) {
            super(view);
            this.rootView = view;
            languageRecycler = view.findViewById(R.id.recyclerViewLanguage);
            languageItemLayout = view.findViewById(R.id.linLanguageItem);
        }
    }

    /**
     * Holds every view of a video card and wires its click handlers once. The handlers look up the
     * item by the holder's position at click time, not at bind time.
     */
    public class VideoRowHolder extends RecyclerView.ViewHolder {
        /**
         * Same view as the inherited itemView, which this field hides.
         */
        public View itemView;
        public JzvdStd videoPlayer;
        public RelativeLayout cardLayout;
        public RelativeLayout videoLayout;
        public TextView titleText;
        public ImageView newBadge;
        public CustomTextView createdText;
        public CustomTextView viewsText;
        public CustomTextView shareCountText;
        public CustomTextView downloadCountText;
        public RelativeLayout shareLayout;
        public CustomTextView shareButton;
        public RelativeLayout shareProgressLayout;
        public CustomTextView shareProgressText;
        public CircularProgressBar shareProgressBar;
        public ImageView shareIcon;
        public RelativeLayout useNowLayout;
        public CustomTextView useNowButton;
        public RelativeLayout useNowProgressLayout;
        public CustomTextView useNowProgressText;
        public CircularProgressBar useNowProgressBar;
        public ImageView useNowIcon;

        public VideoRowHolder(View view) {
            super(view);
            this.itemView = view;
            videoPlayer = view.findViewById(R.id.videoplayer);
            cardLayout = view.findViewById(R.id.cardVideoItem);
            videoLayout = view.findViewById(R.id.rel_video);
            titleText = view.findViewById(R.id.tvName);
            newBadge = view.findViewById(R.id.ivBadgeNew);
            createdText = view.findViewById(R.id.tvCreatedDiff);
            viewsText = view.findViewById(R.id.tvVideoView);
            shareCountText = view.findViewById(R.id.tvVideoShare);
            downloadCountText = view.findViewById(R.id.tvVideoDownload);
            shareLayout = view.findViewById(R.id.relMainShare);
            shareButton = view.findViewById(R.id.tvBtnShare);
            shareProgressLayout = view.findViewById(R.id.relProgressViewShare);
            shareProgressText = view.findViewById(R.id.tvProgressShare);
            shareProgressBar = view.findViewById(R.id.pbShare);
            // Progress bars start empty; onBindViewHolder also resets the use-now bar on each
            // bind.
            shareProgressBar.setProgress(0);
            shareIcon = view.findViewById(R.id.ivShare);
            useNowLayout = view.findViewById(R.id.relMainUseNow);
            useNowButton = view.findViewById(R.id.tvBtnUseNow);
            useNowProgressLayout = view.findViewById(R.id.relProgressViewUseNow);
            useNowProgressText = view.findViewById(R.id.tvProgressUseNow);
            useNowProgressBar = view.findViewById(R.id.pbUseNow);
            useNowProgressBar.setProgress(0);
            useNowIcon = view.findViewById(R.id.ivUseNow);

            // The start button first reports a view for this item's id, then hands the click to
            // the player.
            videoPlayer.startButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sendVideoEvent(((VideoModelLive) items.get(getAdapterPosition())).getId(), 1, "views");
                    videoPlayer.onClick(view);
                }
            });

            // Poster taps go straight to the player without sending a view event.
            videoPlayer.posterImageView.setOnClickListener(v -> {
                videoPlayer.onClick(v);
            });

            shareButton.setOnClickListener(v -> {
                listener.onVideoShare(getAdapterPosition(), itemView, true);
            });

            shareIcon.setOnClickListener(v -> {
                listener.onVideoShare(getAdapterPosition(), itemView, false);
            });

            // Taps are ignored while the use-now progress layout is visible. Otherwise a
            // downloaded template goes to onVideoUseNow and a missing one to onVideoDownload.
            useNowLayout.setOnClickListener(v -> {
                if (useNowProgressLayout.getVisibility() != View.VISIBLE) {
                    if (((VideoModelLive) items.get(getLayoutPosition())).isDownloaded())
                        listener.onVideoUseNow(getAdapterPosition(), itemView);
                    else
                        listener.onVideoDownload(getAdapterPosition(), itemView);
                }
            });
        }
    }
}
