/*
 * Drives ArrangePhotoActivity under Robolectric on photos generated into a temporary folder and
 * placed in the static AppState.selectedImages list. It removes rows with their remove buttons and
 * drags photos by calling the activity's ItemTouchHelper callback directly, one reported step at a
 * time. After each action it checks the list order, the 1-based row numbers and the change markers
 * in AppState. Other tests check that removal stops when two photos are left, and that the Done
 * tutorial shows only until it has been tapped.
 */
package com.galdavex.createvideostatus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.galdavex.createvideostatus.AppState;
import com.galdavex.createvideostatus.Fixtures;
import com.galdavex.createvideostatus.R;
import com.galdavex.createvideostatus.constants.AppPreferences;
import com.getkeepsafe.taptargetview.TapTargetView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ArrangePhotoTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Idling first lets posted adapter updates and layout finish, so the holder found matches the
     * current data.
     */
    private static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position);
    }

    /**
     * Each row's number must equal its position plus one, which shows that renumbering reached
     * every row.
     */
    private static void assertNumbered(RecyclerView list) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            assertEquals(String.valueOf(i + 1), ((TextView) row(list, i).itemView.findViewById(R.id.textNumber)).getText().toString());
        }
    }

    @Test
    public void removeRenumbersTheRowsAndDragReordersThePhotos() throws Exception {
        ArrayList<String> p = Fixtures.photos(tmp.newFolder("DCIM"), 7);
        AppState.selectedImages.clear();
        AppState.selectedImages.addAll(p);
        // Both markers are static, so they are reset here to known values before the first action.
        AppState.minChangedIndex = Integer.MAX_VALUE;
        AppState.orderChanged = false;
        ArrangePhotoActivity arrange = Robolectric.buildActivity(ArrangePhotoActivity.class).setup().get();
        RecyclerView list = arrange.findViewById(R.id.rvVideoAlbum);
        assertEquals(7, list.getAdapter().getItemCount());

        // Removing position 3 removes the fourth photo, p3.
        row(list, 3).itemView.findViewById(R.id.ivRemove).performClick();
        assertEquals(Arrays.asList(p.get(0), p.get(1), p.get(2), p.get(4), p.get(5), p.get(6)), AppState.selectedImages);
        assertNumbered(list);
        // The expected marker is 2, one below the removed position 3.
        assertEquals(2, AppState.minChangedIndex);
        assertTrue(AppState.orderChanged);

        // A drag of the first photo two places on, step by step as ItemTouchHelper reports it.
        ItemTouchHelper.Callback drag = arrange.simpleItemTouchCallback;
        RecyclerView.ViewHolder dragged = row(list, 0);
        // Photos drag every way in the grid; a swipe does nothing, so it is not offered.
        int flags = drag.getMovementFlags(list, dragged);
        // The callback packs drag directions from bit 16 and swipe directions from bit 8, so the
        // high byte holds all four drag directions.
        assertEquals(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END, flags >> 16);
        assertEquals(0, (flags >> 8) & 0xFF);
        // Starting a drag the way ItemTouchHelper does, with the drag state first, before any
        // move.
        drag.onSelectedChanged(dragged, ItemTouchHelper.ACTION_STATE_DRAG);
        // Two steps, 0 to 1 and then 1 to 2; the same holder is dragged each time, so p0 ends up
        // third.
        for (int to = 1; to <= 2; to++) {
            RecyclerView.ViewHolder target = list.findViewHolderForAdapterPosition(to);
            assertTrue(drag.onMove(list, dragged, target));
            drag.onMoved(list, dragged, to - 1, target, to, 0, 0);
        }
        // The idle state marks the drop; the order and the numbers are checked only after it.
        drag.onSelectedChanged(null, ItemTouchHelper.ACTION_STATE_IDLE);
        assertEquals(Arrays.asList(p.get(1), p.get(2), p.get(0), p.get(4), p.get(5), p.get(6)), AppState.selectedImages);
        assertNumbered(list);
        // The marker goes down to 0 because the drag started at position 0.
        assertEquals(0, AppState.minChangedIndex);

        // Dragged straight up in the two-column grid, a photo steps a whole row at once; then removed.
        dragged = row(list, 3);
        drag.onSelectedChanged(dragged, ItemTouchHelper.ACTION_STATE_DRAG);
        drag.onMoved(list, dragged, 3, list.findViewHolderForAdapterPosition(1), 1, 0, 0);
        drag.onSelectedChanged(null, ItemTouchHelper.ACTION_STATE_IDLE);
        assertEquals(Arrays.asList(p.get(1), p.get(4), p.get(2), p.get(0), p.get(5), p.get(6)), AppState.selectedImages);
        assertNumbered(list);
        // Removing position 1 removes p4 again, which shows the drag updated the list the removal
        // works on.
        row(list, 1).itemView.findViewById(R.id.ivRemove).performClick();
        assertEquals(Arrays.asList(p.get(1), p.get(2), p.get(0), p.get(5), p.get(6)), AppState.selectedImages);
    }

    @Test
    public void removeStopsAtTwoPhotos() throws Exception {
        List<String> p = Fixtures.photos(tmp.newFolder("DCIM"), 3);
        AppState.selectedImages.clear();
        AppState.selectedImages.addAll(p);
        ArrangePhotoActivity arrange = Robolectric.buildActivity(ArrangePhotoActivity.class).setup().get();
        RecyclerView list = arrange.findViewById(R.id.rvVideoAlbum);
        // Three photos become two after one removal.
        row(list, 0).itemView.findViewById(R.id.ivRemove).performClick();
        // With two photos left, the remove button is no longer shown.
        assertFalse(row(list, 0).itemView.findViewById(R.id.ivRemove).isShown());
    }

    private static TapTargetView tutorial(ArrangePhotoActivity arrange) {
        // Two seconds of looper time let the delayed tutorial appear in the decor view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ViewGroup decor = (ViewGroup) arrange.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof TapTargetView) {
                return (TapTargetView) decor.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void theTutorialPointsAtDoneUntilItHasBeenTappedOnce() throws Exception {
        AppState.selectedImages.clear();
        AppState.selectedImages.addAll(Fixtures.photos(tmp.newFolder("DCIM"), 6));
        ArrangePhotoActivity arrange = Robolectric.buildActivity(ArrangePhotoActivity.class).setup().get();
        TapTargetView view = tutorial(arrange);
        int[] done = new int[2];
        View doneItem = arrange.findViewById(R.id.action_done);
        doneItem.getLocationInWindow(done);
        // The centre of the Done item in window coordinates, where the tutorial's target sits.
        float x = done[0] + doneItem.getWidth() / 2f, y = done[1] + doneItem.getHeight() / 2f;
        // A down event at the target followed by a click counts as a tap on it.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.performClick();
        // The tap turns the preference off.
        assertFalse(AppPreferences.getInstance(arrange).getBoolean("educateArrangePhotos"));

        // Preferences persist within the test, so a second activity built afterwards shows no
        // tutorial.
        assertNull(tutorial(Robolectric.buildActivity(ArrangePhotoActivity.class).setup().get()));
    }
}
