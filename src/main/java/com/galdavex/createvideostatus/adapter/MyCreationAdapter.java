/*
 * Lists saved videos by file path, each with a Glide thumbnail and buttons to play, share or
 * delete. Taps on the thumbnail, the play-pause button and the play button all go to
 * OnItemClickListener with the same position. Sharing scans the file with MediaScannerConnection
 * to get a Uri and offers it through a share chooser. Deleting asks for confirmation, removes the
 * file and its path, and refreshes the whole list.
 */
package com.galdavex.createvideostatus.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.galdavex.createvideostatus.R;
import com.galdavex.createvideostatus.constants.TemplateUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MyCreationAdapter extends RecyclerView.Adapter<MyCreationAdapter.CreationHolder> {
    /**
     * Position of the last row animated; -1 lets the first bind count as scrolling down.
     */
    int lastAnimatedPosition = -1;
    private Context context;
    /**
     * Held by reference, and delete removes entries from this same list.
     */
    private List<String> paths;
    private OnItemClickListener listener;

    public MyCreationAdapter(Context context, ArrayList<String> paths, OnItemClickListener listener) {
        this.context = context;
        this.paths = paths;
        this.listener = listener;
    }



    @Override
    public void onBindViewHolder(CreationHolder holder, final int position) {
        // Glide loads the thumbnail straight from the file path.
        Glide.with(context).load(paths.get(position)).into(holder.thumbnailView);

        // Listeners capture position at bind time. After a delete, notifyDataSetChanged rebinds
        // every row, so the captured positions are replaced.
        holder.thumbnailView.setOnClickListener(view -> listener.onItemClick(position));

        holder.playPauseButton.setOnClickListener(view -> {
            listener.onItemClick(position);
        });

        holder.playButton.setOnClickListener(view -> {
            listener.onItemClick(position);
        });

        holder.shareButton.setOnClickListener(view -> {
            String videoPath = paths.get(position);
            shareVideo(context.getString(R.string.txt_share_video), videoPath);
        });

        holder.deleteButton.setOnClickListener(view -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(context.getString(R.string.txt_are_you_sure_to_delete));
            builder.setCancelable(true);

            builder.setPositiveButton(context.getString(R.string.txt_delete), (dialog, which) -> {
                // The path is removed only when the file existed, so an entry whose file is
                // already gone stays listed.
                String path = paths.get(position);
                File file = new File(path);
                if (file.exists()) {
                    file.delete();
                    paths.remove(path);
                }

                notifyDataSetChanged();
                // The empty-list message depends on TemplateUtils.mp4Paths, not on this adapter's
                // list.
                if (TemplateUtils.mp4Paths.size() == 0) {
                    Toast.makeText(context, context.getString(R.string.txt_no_video_found), Toast.LENGTH_LONG).show();
                }
            });

            builder.setNegativeButton(context.getString(R.string.txt_cancel), (dialog, which) -> dialog.cancel());
            AlertDialog alert = builder.create();
            alert.show();
        });
        // Same direction choice as the home feed: a higher position than last time uses
        // wall_up_bottom, otherwise wall_down_to_top.
        Animation animation = AnimationUtils.loadAnimation(context, position > lastAnimatedPosition ?
                R.anim.wall_up_bottom : R.anim.wall_down_to_top);
        holder.itemView.startAnimation(animation);
        lastAnimatedPosition = position;
    }

    @Override
    public CreationHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_mycreation, parent, false);
        return new CreationHolder(view);
    }

    /**
     * The share intent is built inside the scan callback because the content Uri for EXTRA_STREAM
     * comes from the scan. name serves as subject and title, and the text carries the
     * download-link string.
     */
    public void shareVideo(String name, String path) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, (scannedPath, uri) -> {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("video/*");
            intent.putExtra(Intent.EXTRA_SUBJECT, name);
            intent.putExtra(Intent.EXTRA_TITLE, name);
            intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.download_more_from_link));
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.txt_share)));
        });
    }

    @Override
    public int getItemCount() {
        return paths.size();
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public class CreationHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnailView;
        public ImageView playPauseButton;
        public ImageView shareButton;
        public ImageView deleteButton;
        public ImageView playButton;

        public CreationHolder(View view) {
            super(view);
            thumbnailView = view.findViewById(R.id.thumbnail);
            playPauseButton = view.findViewById(R.id.playpause);
            shareButton = view.findViewById(R.id.ivShare);
            deleteButton = view.findViewById(R.id.ivDelete);
            playButton = view.findViewById(R.id.ivPlay);
        }
    }


}
