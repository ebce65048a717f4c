/*
 * Shows one folder's photos in a grid and marks those whose path is in AppState.selectedImages
 * with an icon and an overlay. Taps pass the cell position to the listener, which does the
 * toggling, and the caller must rebind the grid afterwards.
 */
package com.galdavex.createvideostatus.gallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.galdavex.createvideostatus.AppState;
import com.galdavex.createvideostatus.R;
import com.galdavex.createvideostatus.listeners.PositionClickListener;

import java.util.ArrayList;

public class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder> {

    /**
     * The same list object the activity passes in, so its positions match the ones the click
     * handler looks up.
     */
    ArrayList<String> photoPaths;
    Context context;
    public PositionClickListener listener;

    /**
     * The raw ArrayList must hold path strings, or the cast in onBindViewHolder fails.
     */
    public PhotoAdapter(Context context, ArrayList photoPaths, PositionClickListener listener) {
        this.context = context;
        this.photoPaths = photoPaths;
        this.listener = listener;
    }

    @Override
    public PhotoViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.row_gallery_photo, viewGroup, false);
        return new PhotoViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return photoPaths.size();
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(PhotoViewHolder holder, int position) {

        final String item = photoPaths.get(position);

        // Glide loads the image straight from the file path string.
        Glide.with(context).load(item).into(holder.thumbnail);

        // Selection is read from the shared list at bind time, so a cell changes only after the
        // adapter is notified.
        if(AppState.selectedImages.contains(item)){
            holder.selectedIcon.setVisibility(View.VISIBLE);
            holder.selectedOverlay.setVisibility(View.VISIBLE);
        }
        else{
            holder.selectedIcon.setVisibility(View.GONE);
            holder.selectedOverlay.setVisibility(View.GONE);
        }

        // Set on every bind, replacing the listener left on a recycled view. The position is read
        // when the click happens, not when the row is bound.
        holder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPositionClick(holder.getAdapterPosition());
            }
        });


    }

    public class PhotoViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        ImageView selectedIcon;
        CardView card;
        View selectedOverlay;

        public PhotoViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.iv_category_icon);
            selectedIcon = itemView.findViewById(R.id.iv_selected);
            card = itemView.findViewById(R.id.card);
            selectedOverlay = itemView.findViewById(R.id.view_selected);
        }
    }
}
