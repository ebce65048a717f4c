/*
 * Keeps what the home screen's list fragments share. Attaching stores the host activity and loads
 * the scale-up and scale-down animations for the scroll-up button. A static check tells a subclass
 * whether a download can go ahead.
 */
package com.galdavex.createvideostatus.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.fragment.app.Fragment;

import com.galdavex.createvideostatus.R;

/**
 * Base of the home screen's lists: the host activity, the scroll-up button's animations and the
 * storage check made before a download.
 */
public class BaseFragment extends Fragment {

    public Activity activity;
    public Animation enterAnim;
    public Animation exitAnim;

    /** Downloads go to external storage, so they need it mounted. */
    public static boolean isStorageMounted(Activity activity) {
        // A null activity, as before attach, counts as not mounted, so no download starts.
        return activity != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast assumes the host is an Activity; any other Context fails here with a
        // ClassCastException.
        activity = (Activity) context;
        // The animations are loaded again on each attach, so they belong to the current host.
        enterAnim = AnimationUtils.loadAnimation(context, R.anim.anim_scale_up);
        exitAnim = AnimationUtils.loadAnimation(context, R.anim.anim_scale_down);
    }
}
