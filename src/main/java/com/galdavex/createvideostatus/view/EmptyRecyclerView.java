/*
 * Keeps an empty view and the list in step. Whenever the adapter changes, the observer reports a
 * change or an insert or removal, or a new adapter or empty view is set, exactly one of the two is
 * shown.
 */
package com.galdavex.createvideostatus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView that shows its empty view, in its own place, while its adapter holds no item.
 */
public class EmptyRecyclerView extends RecyclerView {
    private View emptyView;
    /**
     * Moves and single-item changes are not overridden here, since they do not change the item
     * count.
     */
    private final AdapterDataObserver observer = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            checkIfEmpty();
        }
    };

    public EmptyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void checkIfEmpty() {
        // Nothing happens until both an empty view and an adapter are set; whichever of them is
        // set second does the first check.
        if (emptyView != null && getAdapter() != null) {
            boolean empty = getAdapter().getItemCount() == 0;
            emptyView.setVisibility(empty ? VISIBLE : GONE);
            // The list is hidden with GONE, so the empty view can take its place in the layout.
            setVisibility(empty ? GONE : VISIBLE);
        }
    }

    @Override
    public void setAdapter(Adapter adapter) {
        if (getAdapter() != null) {
            // The observer comes off the old adapter first, so that adapter's later changes don't
            // toggle this view.
            getAdapter().unregisterAdapterDataObserver(observer);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer);
        }
        // Runs at once, so a new adapter that starts out empty shows the empty view without
        // waiting for a change.
        checkIfEmpty();
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        checkIfEmpty();
    }
}
