package com.galdavex.createvideostatus.listeners;

import android.view.View;

/**
 * Passes a tapped view together with its item of type T.
 */
public interface ViewItemListener<T> {
    void onItemClick(View view, T t);
}
