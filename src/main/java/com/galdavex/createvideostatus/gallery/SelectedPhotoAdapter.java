/*
 * Shows the selected photos as a horizontal strip. Each remove button takes its row's path out of
 * AppState.selectedImages and this adapter's list, then refreshes the strip, the static photo grid
 * and the activity's count label.
 */
package com.galdavex.createvideostatus.gallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.galdavex.createvideostatus.AppState;
import com.galdavex.createvideostatus.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class SelectedPhotoAdapter extends RecyclerView.Adapter<SelectedPhotoAdapter.SelectedPhotoViewHolder> {
    Context context;

    /**
     * LP_GalleryActivity passes AppState.selectedImages itself, both here and in updatePaths, so
     * this list is usually the shared list.
     */
    ArrayList<String> selectedPaths;

    public SelectedPhotoAdapter(Context context, ArrayList selectedPaths) {

        this.context = context;
        this.selectedPaths = selectedPaths;
    }

    @Override
    public SelectedPhotoViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.row_gallery_selected_photo, viewGroup, false);

        return new SelectedPhotoViewHolder(view);
    }

    /**
     * Swaps in the list and rebinds every row.
     */
    public void updatePaths(ArrayList selectedPaths){
        this.selectedPaths=selectedPaths;
        notifyDataSetChanged();

    }

    @Override
    public int getItemCount() {
        return selectedPaths.size();
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(SelectedPhotoViewHolder holder, int position) {

        // Binding sets only the thumbnail; the remove button is wired once, in the holder's
        // constructor.
        final String item = selectedPaths.get(position);

        Glide.with(context).load(item).into(holder.thumbnail);

    }

    public class SelectedPhotoViewHolder extends RecyclerView.ViewHolder {
        CircleImageView thumbnail;
        ImageView removeButton;
        RelativeLayout mainLayout;
        CardView card;

        public SelectedPhotoViewHolder(View itemView) {
            super(itemView);

            thumbnail = itemView.findViewById(R.id.iv_category_icon);
            removeButton = itemView.findViewById(R.id.iv_remove);
            mainLayout = itemView.findViewById(R.id.linear_main);
            card = itemView.findViewById(R.id.card);

            removeButton.setOnClickListener(v -> {
                // The holder's index is applied to AppState.selectedImages, which assumes this
                // strip lists paths in that same order. A row already removed has no position.
                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION)
                    return;
                String path=AppState.selectedImages.get(position);
                // remove(Object) drops the first match. When both lists are the same object the
                // second remove finds nothing and changes nothing.
                AppState.selectedImages.remove(path);
                selectedPaths.remove(path);

                // Notifying just this row's removal lets the strip animate it instead of rebinding
                // every row.
                SelectedPhotoAdapter.this.notifyItemRemoved(position);
                // The photo grid adapter is null until a folder has been opened.
                if(LP_GalleryActivity.photoAdapter!=null)
                LP_GalleryActivity.photoAdapter.notifyDataSetChanged();
                ((LP_GalleryActivity) context).updateSelectedCount();


            });
        }
    }
}
