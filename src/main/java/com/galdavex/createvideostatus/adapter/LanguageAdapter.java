/*
 * Binds each language category to a row showing its name and a round image loaded through Glide
 * from its media URL. A tap first passes through AdManager.showAdThenRun with the category-click
 * attribute. LanguageCategoryClickListener then opens the search for that category.
 * HomeFeedAdapter builds a new instance of this adapter each time its language row binds.
 */
package com.galdavex.createvideostatus.adapter;

import android.app.Activity;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.galdavex.createvideostatus.R;
import com.galdavex.createvideostatus.ads.AdManager;
import com.galdavex.createvideostatus.constants.TemplateUtils;
import com.galdavex.createvideostatus.model.VideoLanguageCategoryModel;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.LanguageHolder> {

    Activity activity;
    List<VideoLanguageCategoryModel> languages;

    public LanguageAdapter(Activity activity, List<VideoLanguageCategoryModel> languages) {
        this.activity = activity;
        this.languages = languages;
    }



    @Override
    public void onBindViewHolder(final LanguageHolder holder, final int position) {
        holder.titleText.setText(languages.get(position).getName());

        // The media URL is encoded before TemplateUtils.buildImageUrl builds the full address, and
        // all cache forms are kept on disk.
        Glide.with(activity)
                .load(TemplateUtils.buildImageUrl(Uri.encode(languages.get(position).getMediaTable().getUrl())))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.backgroundImage);
    }

    @Override
    public LanguageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_language, parent, false);
        return new LanguageHolder(view);
    }

    @Override
    public int getItemCount() {
        return languages.size();
    }

    public class LanguageHolder extends RecyclerView.ViewHolder {
        public TextView titleText;
        public CircleImageView backgroundImage;
        // Owning adapter, used by the category click callback.
        final LanguageAdapter adapter = LanguageAdapter.this;

        public LanguageHolder(View view) {
            super(view);
            titleText = view.findViewById(R.id.title);
            backgroundImage = view.findViewById(R.id.ivBack);
            // The listener is set once per holder and receives the holder itself, so the category
            // is read from the holder's position when the callback runs, not when the row was
            // bound.
            view.findViewById(R.id.linLanguageParent).setOnClickListener(v -> {
                AdManager.showAdThenRun(activity, AdManager.ClickAttr.ATTR_ON_CATEGORY_CLICKS,
                        new LanguageCategoryClickListener(this));
            });
        }
    }

}
