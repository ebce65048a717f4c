/*
 * Shows one grid cell per image folder: its first image as a thumbnail, its name and its image
 * count. A tap passes the cell's position to the listener. The list is held by reference, so it is
 * the same list the activity fills and reads on click.
 */
package com.galdavex.createvideostatus.gallery;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.galdavex.createvideostatus.R;
import com.galdavex.createvideostatus.listeners.PositionClickListener;
import com.galdavex.createvideostatus.model.ImageData;

import java.util.ArrayList;

public class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.FolderViewHolder> {

    public ArrayList<ImageData> folders;
    public Context context;
    public PositionClickListener listener;

    /**
     * The raw ArrayList must hold ImageData elements, or onBindViewHolder fails with
     * ClassCastException.
     */
    public FolderAdapter(Context context, ArrayList folders, PositionClickListener listener) {
        this.context = context;
        this.folders = folders;
        this.listener = listener;
    }

    @Override
    public FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_gallery_folder, parent, false);

        FolderViewHolder holder = new FolderViewHolder(view);
        // The listener is attached once per holder and reads the holder's current position when
        // clicked, so a recycled holder reports its current row. The position can be
        // RecyclerView.NO_POSITION (-1) while a row is being removed.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPositionClick(holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public int getItemCount() {
        return folders.size();
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(FolderViewHolder holder, int position) {

        // Each folder that LP_GalleryActivity builds starts with one path, so get(0) has an
        // element.
        Glide.with(context).load(folders.get(position).getAl_imagepath().get(0)).into(holder.thumbnail);

        holder.folderName.setText(folders.get(position).getFolderName());
        // Appending "" turns the count into text. setText with an int would look it up as a string
        // resource id.
        holder.photoCount.setText(folders.get(position).getAl_imagepath().size() + "");
        Log.e("PhotoFolderName", folders.get(position).getFolderName() + "");
    }

    public class FolderViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        TextView folderName, photoCount;

        public FolderViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.iv_category_icon);
            folderName = itemView.findViewById(R.id.tv_folder);
            photoCount = itemView.findViewById(R.id.tv_folder2);
        }


    }
}
