/*
 * Lists the app's saved MP4 videos in a two-column grid and opens the tapped one in
 * VideoPlayActivity. The list lives in the shared static TemplateUtils.mp4Paths, and a rescan
 * clears it and walks AppStorage.storageDir only while read storage access is held. On API 23 and
 * up without that access, initVideoList shows whatever the list already holds, and a granted
 * permission result calls initVideoList again. Back navigation depends on the From extra and
 * returns to HomeActivity when the screen was reached from the video preview.
 */
package com.galdavex.createvideostatus.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.galdavex.createvideostatus.R;
import com.galdavex.createvideostatus.adapter.MyCreationAdapter;
import com.galdavex.createvideostatus.constants.AppStorage;
import com.galdavex.createvideostatus.constants.TemplateUtils;

import java.io.File;
import java.util.Collections;

public class MyCreationActivity extends BaseActivity implements MyCreationAdapter.OnItemClickListener {
    View rootView;
    private TextView vidNoText;
    private RecyclerView videoRecyclerView;

    private void initVideoList() {
        setupToolbar(getString(R.string.my_creation), true);
        this.vidNoText = findViewById(R.id.txtNoVideo);
        this.videoRecyclerView = findViewById(R.id.rv_videolist);
        checkReadPermissionAndLoad();
        // Sorting and then reversing gives descending path order; for example, a, c, b becomes c,
        // b, a.
        Collections.sort(TemplateUtils.mp4Paths);
        Collections.reverse(TemplateUtils.mp4Paths);
        // An empty list hides the grid and shows the no-video text. The adapter is still attached
        // either way.
        if (TemplateUtils.mp4Paths.size() <= 0) {
            this.vidNoText.setVisibility(View.VISIBLE);
            this.videoRecyclerView.setVisibility(View.GONE);
        } else {
            Log.e("size", "" + TemplateUtils.mp4Paths.size());
            this.vidNoText.setVisibility(View.GONE);
            this.videoRecyclerView.setVisibility(View.VISIBLE);
        }
        this.videoRecyclerView.setLayoutManager(new GridLayoutManager(getApplicationContext(), 2, RecyclerView.VERTICAL, false));
        // onItemClick reads paths by position from TemplateUtils.mp4Paths, the same list given to
        // the adapter here.
        this.videoRecyclerView.setAdapter(new MyCreationAdapter(this, TemplateUtils.mp4Paths, this));
    }

    private void checkReadPermissionAndLoad() {
        // On API 23 and up without read access, the scan waits for the request
        // with code 5; older versions always scan straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 5);
            }
        } else {
            refreshVideoList();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setStatusBarContentView(R.layout.activity_my_creation);
        // The content root anchors the snackbar shown after a storage denial.
        this.rootView = findViewById(android.R.id.content);
        loadBanner(findViewById(R.id.adView));
        initVideoList();
    }

    @Override
    @TargetApi(23)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 5) {
            // On denial, the request is repeated only while the system would still show it; an
            // empty result, as from a cancelled request, asks no more.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // A grant reruns the whole setup, which now scans because the permission is held.
                initVideoList();
                return;
            } else {
                if (grantResults.length > 0 && shouldShowRequestPermissionRationale("android.permission.READ_EXTERNAL_STORAGE")) {
                    requestPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 5);
                    return;
                }
                return;
            }
        }
        // Request code 222 comes from requestStoragePermission. A denial shows a snackbar whose OK
        // action asks again.
        if (requestCode == 222 && (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults[1] != PackageManager.PERMISSION_GRANTED)) {
            Snackbar snackbar = Snackbar.make(this.rootView, getString(R.string.txt_storage_permisiion_require), Snackbar.LENGTH_LONG);
            snackbar.setAction(getString(R.string.txt_ok), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MyCreationActivity.requestStoragePermission(MyCreationActivity.this);
                }
            });
            snackbar.setActionTextColor(getResources().getColor(android.R.color.holo_red_light));
            snackbar.show();
        }
    }

    private void refreshVideoList() {
        // Clearing first means each rescan starts from an empty shared list.
        TemplateUtils.mp4Paths.clear();
        TemplateUtils.collectMp4Files(new File(AppStorage.storageDir.getAbsolutePath()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onItemClick(int position) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Lets file:// URIs be handed to the player without a FileUriExposedException
            try {
                // It is reached through reflection because it is not part of the public SDK. Any
                // failure is only printed, and the player is still started.
                StrictMode.class.getMethod("disableDeathOnFileUriExposure", new Class[0]).invoke(null, new Object[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        startActivity(new Intent(this, VideoPlayActivity.class).putExtra("selectedVideoPath", TemplateUtils.mp4Paths.get(position)));
    }

    @Override
    public void onBackPressed() {
        // Any From value other than VideoPreview, compared ignoring case, simply finishes.
        // VideoPreview instead starts HomeActivity with the new-task and clear-top flags and a
        // custom transition.
        if (getIntent().getStringExtra("From").equalsIgnoreCase("Home") || !getIntent().getStringExtra("From").equalsIgnoreCase("VideoPreview")) {
            finish();
            return;
        }
        Intent intent = new Intent(this, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
    }

    /**
     * When write access is missing, asks for both read and write access under request code 222 and
     * returns false. Returns true when write access is already granted, without checking read
     * access.
     */
    public static boolean requestStoragePermission(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, 222);
            return false;
        }
        return true;
    }
}
