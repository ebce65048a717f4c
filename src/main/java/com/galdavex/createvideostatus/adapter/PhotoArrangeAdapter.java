/*
 * Shows the image paths read through photoStore.getImages() as numbered thumbnails in a
 * RecyclerView, so the user can reorder and remove them. Binding, counting, removing and moving
 * all act directly on that list. A removal also records in AppState statics that the order changed
 * and the lowest index affected.
 */
package com.galdavex.createvideostatus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.galdavex.createvideostatus.AppState;
import com.galdavex.createvideostatus.R;
import com.galdavex.createvideostatus.listeners.ViewItemListener;


public class PhotoArrangeAdapter extends RecyclerView.Adapter<PhotoArrangeAdapter.PhotoViewHolder> {

    private RequestManager glideManager;
    private LayoutInflater inflater;

    private ViewItemListener<Object> itemClickListener;
    private AppState photoStore = new AppState();

    public PhotoArrangeAdapter(Context context, ArrangeListener mListener) {
        this.inflater = LayoutInflater.from(context);
        this.glideManager = Glide.with(context);
    }

    @Override
    public void onBindViewHolder(PhotoViewHolder holder, final int position) {
        // Rows are recycled, so each bind resets visibility to VISIBLE.
        holder.rootView.setVisibility(View.VISIBLE);

        final String path = photoStore.getImages().get(position);
        glideManager
                .load(path)
                .into(holder.ivThumb);
        // The remove button is hidden once two or fewer photos remain, so taps here cannot shrink
        // the list below two.
        if (getItemCount() <= 2) {
            holder.ivRemove.setVisibility(View.GONE);
        } else {
            holder.ivRemove.setVisibility(View.VISIBLE);
        }
        // Numbers are one-based: position 0 shows 1.
        holder.tvNumber.setText(String.valueOf(position + 1));
        holder.ivRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Keeps the lowest changed index, one before the removed slot and clamped at 0.
                // Example: with minChangedIndex 10, removing position 3 gives min(10, 2) = 2;
                // removing position 0 gives 0.
                AppState.minChangedIndex = Math.min(AppState.minChangedIndex, Math.max(0, position - 1));
                AppState.orderChanged = true;
                photoStore.removePhoto(position);
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(view, path);
                }
                // position was captured when this row was bound, so a full rebind is needed to
                // renumber the rows and refresh every captured position after the shift.
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.row_arrange_photo, parent, false);
        PhotoViewHolder vh = new PhotoViewHolder(view);
        if (getItemViewType(viewType) == 1) {
            view.setVisibility(View.INVISIBLE);
        } else {
            view.setVisibility(View.VISIBLE);
        }
        return vh;
    }

    /**
     * Moves the entry and shifts the rows between, as notifyItemMoved does; a drag in the grid
     * steps a whole row, two places, at a time.
     */
    public synchronized void moveItem(int from, int to) {
        // remove returns the entry, which add then reinserts at to. Example: [A,B,C,D] with from 0
        // and to 2 becomes [B,C,D], then [B,C,A,D].
        photoStore.getImages().add(to, photoStore.getImages().remove(from));
        notifyItemMoved(from, to);
    }

    @Override
    public int getItemCount() {
        return photoStore.getImages().size();

    }

    public class PhotoViewHolder extends RecyclerView.ViewHolder {

        View rootView;
        private ImageView ivThumb;
        private TextView tvNumber;
        private ImageView ivRemove;

        public PhotoViewHolder(View view) {
            super(view);
            this.rootView = view;
            tvNumber = view.findViewById(R.id.textNumber);
            ivThumb = view.findViewById(R.id.ivThumb);
            ivRemove = view.findViewById(R.id.ivRemove);
        }
    }

    public interface ArrangeListener {
    }
}
