/*
 * An engine class for the list preview player that adds nothing to the JZMediaSystem it extends.
 */
package com.galdavex.createvideostatus.custom;

import cn.jzvd.JZMediaSystem;
import cn.jzvd.Jzvd;

/**
 * The media engine a list row's preview player plays through; the player builds its own from
 * this class when the preview starts.
 */
public class VideoCacheListener extends JZMediaSystem {

    /**
     * Hands the player straight to JZMediaSystem; this class keeps no state of its own.
     */
    public VideoCacheListener(Jzvd jzvd) {
        super(jzvd);
    }
}
