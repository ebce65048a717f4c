/*
 * Wraps the library's standard player so the caller can name the engine by passing an instance
 * rather than a class.
 */
package com.galdavex.createvideostatus.custom.jzVideoView;

import android.content.Context;
import android.util.AttributeSet;

import com.galdavex.createvideostatus.custom.VideoCacheListener;

/**
 * The inline preview player of the template lists.
 */
public class JzvdStd extends cn.jzvd.JzvdStd {

    public JzvdStd(Context context) {
        super(context);
    }

    public JzvdStd(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only the engine's class goes on to the library's setUp; the instance passed in is not kept.
     */
    public void setUp(String url, String title, int screen, VideoCacheListener mediaInterface) {
        setUp(url, title, screen, mediaInterface.getClass());
    }
}
