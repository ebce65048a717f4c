/*
 * Photo picker screen. loadImages queries MediaStore for images, newest first, and groups their
 * paths by bucket name into the static folders list shown as a folder grid. Tapping a folder swaps
 * in a grid of its photos, where each tap toggles the path in AppState.selectedImages and
 * refreshes the selected strip and the count. Done accepts 6 to 20 photos and starts
 * ArrangePhotoActivity with request code 4398. Back steps from the photo grid to the folder grid
 * before it closes the screen.
 */
package com.galdavex.createvideostatus.gallery;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.galdavex.createvideostatus.AppState;
import com.galdavex.createvideostatus.R;
import com.galdavex.createvideostatus.activity.ArrangePhotoActivity;
import com.galdavex.createvideostatus.activity.BaseActivity;
import com.galdavex.createvideostatus.constants.TemplateUtils;
import com.galdavex.createvideostatus.custom.CustomTextView;
import com.galdavex.createvideostatus.listeners.PositionClickListener;
import com.galdavex.createvideostatus.model.ImageData;

import java.util.ArrayList;

public class LP_GalleryActivity extends BaseActivity {

    /**
     * Static and shared; loadImages clears and rebuilds it on every call.
     */
    public static ArrayList<ImageData> folders = new ArrayList<>();
    /**
     * Used while filtering, to collect the folders that have a name before they are copied back
     * into folders.
     */
    public static ArrayList<ImageData> namedFolders = new ArrayList<>();
    /**
     * Static so that SelectedPhotoAdapter can redraw the photo grid after a removal. It stays null
     * until a folder is tapped.
     */
    public static PhotoAdapter photoAdapter;
    Context context;
    /**
     * The same list object as the open folder's ImageData paths, so the adapter and the click
     * handler index the same list.
     */
    ArrayList<String> folderImagePaths = new ArrayList<>();
    /**
     * Set by the search loop for each cursor row and read right after that loop.
     */
    boolean folderFound;
    FolderAdapter folderAdapter;
    SelectedPhotoAdapter selectedAdapter;
    private RecyclerView folderRecycler, photoRecycler, selectedRecycler;

    /**
     * Rows arrive newest first and are grouped by exact bucket name in the order folders are first
     * seen. Each folder's paths are therefore newest first, and folders are ordered by their
     * newest image. For example, rows (a.jpg, Camera), (b.jpg, Download), (c.jpg, Camera) give
     * Camera [a, c] then Download [b]. Returns the filtered folders list.
     */
    public ArrayList loadImages() {
        folders.clear();
        Uri allImageuri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {MediaStore.Images.ImageColumns.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
        // If the provider returns a null cursor, the next line throws. The call in onCreate is
        // wrapped, so there it is only logged.
        Cursor cursor = getApplicationContext().getContentResolver().query(allImageuri, projection, null, null, "datetaken DESC");
        int column_index_data = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
        int column_index_folder_name = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
        // Position of the matching folder; read only when folderFound is true.
        int index = 0;
        while (cursor.moveToNext()) {
            String absoluteImagePath = cursor.getString(column_index_data);
            Log.e("Column", absoluteImagePath + "");
            Log.e("Folder", cursor.getString(column_index_folder_name) + "");
            // A linear search for each row, so the cost grows with the number of images times the
            // number of folders.
            for (int i = 0; i < folders.size(); i++) {
                // Folders with no bucket name are dropped as the scan meets them.
                if (folders.get(i).getFolderName() == null) {
                    folders.remove(i);
                    continue;
                }
                // A row with a null bucket name never matches, so it starts a new folder.
                if (folders.get(i).getFolderName() != null && folders.get(i).getFolderName().equals(cursor.getString(column_index_folder_name))) {
                    folderFound = true;
                    index = i;
                } else {
                    folderFound = false;
                }
                if (folderFound) {
                    break;
                }
            }

            if (folderFound) {
                // Copies the folder's paths, appends this row's path, and stores the copy back.
                ArrayList<String> al_path = new ArrayList<>();
                al_path.addAll(folders.get(index).getAl_imagepath());
                al_path.add(absoluteImagePath);
                folders.get(index).setAl_imagepath(al_path);
            } else {
                ArrayList<String> al_path = new ArrayList<>();
                al_path.add(absoluteImagePath);
                ImageData folder = new ImageData();
                folder.setFolderName(cursor.getString(column_index_folder_name));
                folder.setAl_imagepath(al_path);
                folders.add(folder);
            }

        }
        cursor.close();
        // The second pass keeps only folders with a name and copies them back into folders, which
        // is the list the folder adapter shows.
        namedFolders.clear();
        for (int i = 0; i < folders.size(); i++) {
            Log.e("al_images FOLDER", folders.get(i).getFolderName() + "");
            if (folders.get(i).getFolderName() != null) {
                namedFolders.add(folders.get(i));
            }
            for (int j = 0; j < folders.get(i).getAl_imagepath().size(); j++) {
                Log.e("FILE", folders.get(i).getAl_imagepath().get(j).toString());
            }
        }
        folders.clear();
        folders.addAll(namedFolders);

        // A new adapter is built on each call, so a second load replaces the first one's adapter
        // and listener.
        folderAdapter = new FolderAdapter(getApplicationContext(), folders, new PositionClickListener() {
            @Override
            public void onPositionClick(int position) {
                // A folder tap switches the view to a photo grid bound to that folder's paths.
                if (position < folders.size()) {
                    photoRecycler.setVisibility(View.VISIBLE);
                    folderRecycler.setVisibility(View.GONE);
                    folderImagePaths = folders.get(position).getAl_imagepath();
                    photoAdapter = new PhotoAdapter(context, folderImagePaths, new PositionClickListener() {
                        @Override
                        public void onPositionClick(int position) {
                            if (position < folderImagePaths.size()) {
                                String item = folderImagePaths.get(position);
                                // Toggle: a second tap on the same path removes it. contains and
                                // remove compare strings with equals, so a path appears in the
                                // list at most once.
                                if (AppState.selectedImages.contains(item)) {
                                    AppState.selectedImages.remove(item);
                                } else {
                                    AppState.selectedImages.add(item);
                                }
                                // Rebinds the whole grid so that each cell's selected overlay
                                // matches the updated list.
                                photoAdapter.notifyDataSetChanged();
                                selectedAdapter.updatePaths(AppState.selectedImages);
                                updateSelectedCount();
                                if (!AppState.selectedImages.isEmpty()) {
                                    // add appends, so the newest selection is last and the strip
                                    // scrolls to it.
                                    selectedRecycler.smoothScrollToPosition(AppState.selectedImages.size() - 1);
                                }

                            }

                        }
                    });
                    photoRecycler.setAdapter(photoAdapter);
                }
            }
        });
        folderRecycler.setAdapter(folderAdapter);
        return folders;
    }

    /**
     * The 6 to 20 range in the label matches the Done button's check.
     */
    public void updateSelectedCount() {
        ((CustomTextView) findViewById(R.id.tvSlectedPicCount)).setText(AppState.selectedImages.size() + " photos (Select between 6 to 20)");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        TemplateUtils.logActivityResult(LP_GalleryActivity.class.getSimpleName(), requestCode, resultCode);
        // Any result other than RESULT_OK from ArrangePhotoActivity closes this screen as well.
        if (resultCode != RESULT_OK) {
            finish();
            return;
        }

        // 4398 is the request code used when starting ArrangePhotoActivity from Done.
        switch (requestCode) {
            case 4398:

                // If any piece the refresh needs is missing, the screen closes. Otherwise the
                // grids and count are redrawn from AppState.selectedImages.
                if (photoAdapter == null || selectedAdapter == null || findViewById(R.id.tvSlectedPicCount) == null || AppState.selectedImages == null) {

                    finish();

                    return;

                } else {
                    photoAdapter.notifyDataSetChanged();
                    selectedAdapter.notifyDataSetChanged();
                    updateSelectedCount();
                    break;
                }
            default:

        }


    }

    @Override
    public void onBackPressed() {

        // Back first leaves the photo grid for the folder grid; only from the folder grid does it
        // close the screen.
        if (photoRecycler.getVisibility() == View.VISIBLE) {
            photoRecycler.setVisibility(View.GONE);
            folderRecycler.setVisibility(View.VISIBLE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarContentView(R.layout.activity_gallery);
        context = this;
        setupToolbar(getString(R.string.txt_select_photos), true);
        // Cleared on every create, so each visit starts with an empty selection.
        AppState.selectedImages.clear();

        folderRecycler = findViewById(R.id.rv_folder);
        photoRecycler = findViewById(R.id.rv_photos);
        selectedRecycler = findViewById(R.id.rv_selected_photos);
        AdView adView = findViewById(R.id.adView);
        loadBanner(adView);
        // Fewer than 6 shows a toast, 6 to 20 opens ArrangePhotoActivity, and more than 20 shows a
        // different toast. For example, 5 gets a toast, 6 opens it, and 21 gets the other toast.
        findViewById(R.id.tvDone).setOnClickListener(view -> {
            if (AppState.selectedImages.size() < 6) {
                Toast.makeText(context, getString(R.string.txt_please_select_six_images), Toast.LENGTH_SHORT).show();
            } else if (AppState.selectedImages.size() > 5 && AppState.selectedImages.size() < 21) {
                Intent intent = new Intent(LP_GalleryActivity.this, ArrangePhotoActivity.class);
                startActivityForResult(intent, 4398);
            } else if (AppState.selectedImages.size() > 20) {
                Toast.makeText(LP_GalleryActivity.this, getString(R.string.txt_please_select_20_images), Toast.LENGTH_SHORT).show();
            }
        });
        // The folder grid has two columns.
        folderRecycler.setLayoutManager(new GridLayoutManager(context, 2));

        // Permissions are requested only when both are missing, again after an earlier refusal.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE}, 100);

        }

        // The photo and selected lists are set up first, so an exception from loadImages, as
        // before storage access is granted, is only logged.
        try {
            photoRecycler.setLayoutManager(new GridLayoutManager(context, 2));
            try {
                selectedRecycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
                selectedAdapter = new SelectedPhotoAdapter(context, AppState.selectedImages);
                selectedRecycler.setAdapter(selectedAdapter);
            } catch (Exception e) {
                Log.e("error folder", e.getMessage() + "");

            }
            loadImages();
        } catch (Exception e) {
            Log.e("error folder", e.getMessage() + "");

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow goes through onBackPressed, so it also steps back from the photo
        // grid first.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 100:
                // Handles each result separately: a refused permission shows a toast, and each
                // granted one calls loadImages, so granting both loads twice, each time rebuilding
                // folders and the adapter.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults.length <= 0 || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this, "The app was not allowed to read or write to your storage. Hence, it cannot function properly. Please consider granting it this permission", Toast.LENGTH_LONG).show();
                    } else {
                        loadImages();
                    }
                }
                return;
            default:
        }
    }

}
