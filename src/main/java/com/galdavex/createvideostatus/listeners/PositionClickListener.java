package com.galdavex.createvideostatus.listeners;

/**
 * Reports the adapter position of a tapped row.
 */
public interface PositionClickListener {

    void onPositionClick(int position);

}
