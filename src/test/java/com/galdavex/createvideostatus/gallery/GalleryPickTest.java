/*
 * Checks LP_GalleryActivity, opened from the intent VideoActivity starts when tvCreate is clicked,
 * against photos inserted into Robolectric's MediaStore. save writes each photo's row and bytes
 * and returns the file path the provider assigns, so the test can compare AppState.selectedImages
 * with those paths. The first test walks the folder list, the photo grid and the strip of picked
 * photos through the 6 to 20 limit, including removal and a double tap; the second covers asking
 * for storage again after a refusal. AppState.selectedVideo must be set before VideoActivity is
 * built.
 */
package com.galdavex.createvideostatus.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galdavex.createvideostatus.AppState;
import com.galdavex.createvideostatus.Fixtures;
import com.galdavex.createvideostatus.R;
import com.galdavex.createvideostatus.activity.ArrangePhotoActivity;
import com.galdavex.createvideostatus.activity.VideoActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class GalleryPickTest {

    /**
     * Holds the source image files from Fixtures.photos and is deleted after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Scrolls first because the grid of 21 photos does not lay out every row, and an unlaid
     * position gives no view holder; idling runs the scroll's layout.
     */
    private static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void click(RecyclerView list, int position, int viewId) {
        row(list, position).findViewById(viewId).performClick();
    }

    /** A photo saved as a camera app saves one: its MediaStore row, then its bytes; gives its path. */
    private static String save(ContentResolver resolver, String photo, String folder, long taken) throws Exception {
        // The row is inserted first to get a content Uri, and only then are the bytes written
        // through it.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, new File(photo).getName());
        values.put(MediaStore.Images.Media.RELATIVE_PATH, folder);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.DATE_TAKEN, taken);
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = resolver.openOutputStream(uri)) {
            Files.copy(Paths.get(photo), out);
        }
        // Reads back the DATA column, the file path the provider gave the photo, which is the form
        // selectedImages is compared in.
        try (Cursor cursor = resolver.query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    @Test
    public void pickingFromAFolderOpensArrangeOnlyForSixToTwentyPhotos() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The newest photos list first; the provider names each photo's folder by its top folder.
        ArrayList<String> shots = Fixtures.photos(tmp.newFolder("shots"), 21);
        // Taken at 50, newer than every camera photo, and alone in its folder, so the folder list
        // has two rows.
        save(app.getContentResolver(), shots.get(0), "Pictures/Screenshots/", 50);
        ArrayList<String> camera = new ArrayList<>();
        // DATE_TAKEN runs 40, 39 … 20 for i = 0 … 20, so the camera list order matches the
        // newest-first grid; all reuse the same 21 files.
        for (int i = 0; i < 21; i++) {
            camera.add(save(app.getContentResolver(), shots.get(i), "DCIM/Camera/", 40 - i));
        }
        AppState.selectedVideo = Fixtures.downloadedTemplate(2, "Alpha");
        VideoActivity template = Robolectric.buildActivity(VideoActivity.class).setup().get();
        template.findViewById(R.id.tvCreate).performClick();
        Intent galleryIntent = shadowOf(template).getNextStartedActivity();
        LP_GalleryActivity gallery = Robolectric.buildActivity(LP_GalleryActivity.class, galleryIntent).setup().get();

        RecyclerView folders = gallery.findViewById(R.id.rv_folder);
        // Row 1 is the camera folder, as its 21 photos show.
        assertEquals(2, folders.getAdapter().getItemCount());
        row(folders, 1).performClick();
        RecyclerView photos = gallery.findViewById(R.id.rv_photos);
        assertEquals(View.VISIBLE, photos.getVisibility());
        assertEquals(21, photos.getAdapter().getItemCount());

        // Five picks, one under the minimum: the label counts five, Done only toasts and no
        // activity starts.
        for (int i = 0; i < 5; i++) {
            click(photos, i, R.id.iv_category_icon);
        }
        TextView count = gallery.findViewById(R.id.tvSlectedPicCount);
        assertEquals("5 photos (Select between 6 to 20)", count.getText().toString());
        gallery.findViewById(R.id.tvDone).performClick();
        assertEquals(gallery.getString(R.string.txt_please_select_six_images), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(gallery).getNextStartedActivity());

        // The sixth pick lets Done open ArrangePhotoActivity, with the selection in tap order, the
        // first six camera paths.
        click(photos, 5, R.id.iv_category_icon);
        gallery.findViewById(R.id.tvDone).performClick();
        assertEquals(ArrangePhotoActivity.class.getName(), shadowOf(gallery).getNextStartedActivity().getComponent().getClassName());
        assertEquals(camera.subList(0, 6), AppState.selectedImages);

        // Adds photos 6 to 20, 15 more, for 21 picked; Done then toasts the 20 limit and starts
        // nothing.
        for (int i = 6; i < 21; i++) {
            click(photos, i, R.id.iv_category_icon);
        }
        gallery.findViewById(R.id.tvDone).performClick();
        assertEquals(gallery.getString(R.string.txt_please_select_20_images), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(gallery).getNextStartedActivity());

        // A second tap on a photo, or its remove button in the strip, takes it out again.
        click(photos, 20, R.id.iv_category_icon);
        // Tapping photo 20 again drops it, and removing strip row 0 drops photo 0, leaving photos
        // 1 to 19: 19 paths.
        click(gallery.findViewById(R.id.rv_selected_photos), 0, R.id.iv_remove);
        assertEquals(camera.subList(1, 20), AppState.selectedImages);
        assertEquals("19 photos (Select between 6 to 20)", count.getText().toString());
        // A quick second tap on the same remove button, before the strip lays out again.
        View remove = row(gallery.findViewById(R.id.rv_selected_photos), 18).findViewById(R.id.iv_remove);
        remove.performClick();
        remove.performClick();
        assertEquals(camera.subList(1, 19), AppState.selectedImages);
    }

    @Test
    public void afterARefusalTheGalleryAsksForStorageAgainAndListsThePhotosOnceAllowed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Rationale is true for both permissions, the state after a refusal; none is granted yet.
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        for (String permission : storage) {
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        save(app.getContentResolver(), Fixtures.photos(tmp.newFolder("shots"), 1).get(0), "DCIM/Camera/", 1);
        AppState.selectedVideo = Fixtures.downloadedTemplate(2, "Alpha");
        VideoActivity template = Robolectric.buildActivity(VideoActivity.class).setup().get();
        template.findViewById(R.id.tvCreate).performClick();
        LP_GalleryActivity gallery = Robolectric.buildActivity(LP_GalleryActivity.class, shadowOf(template).getNextStartedActivity()).setup().get();
        // The gallery must ask again with request code 100, the code the result below is delivered
        // with.
        assertEquals(100, shadowOf(gallery).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(storage);
        // 0 is PERMISSION_GRANTED for each; afterwards the single camera folder must be listed.
        gallery.onRequestPermissionsResult(100, storage, new int[]{0, 0});
        assertEquals(1, ((RecyclerView) gallery.findViewById(R.id.rv_folder)).getAdapter().getItemCount());
    }
}
