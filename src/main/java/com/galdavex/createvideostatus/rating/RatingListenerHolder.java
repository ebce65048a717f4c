package com.galdavex.createvideostatus.rating;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/** Holds the rating listener and the target store for the rating dialog. */
final class RatingListenerHolder {
  /**
   * A weak reference, so the holder does not keep the listener alive. It is null until setListener
   * is called.
   */
  private Reference<RatingListener> listenerRef;
  /**
   * No shown code changes this field, so the dialog always opens the Google Play intent.
   */
  private StoreType store = StoreType.GOOGLEPLAY;

  public RatingListenerHolder() {}

  public RatingListener getListener() {
    // Returns null when no listener was set or the listener has already been collected.
    return listenerRef != null ? listenerRef.get() : null;
  }

  public StoreType getStore() {
    return store;
  }

  public void setListener(RatingListener listener) {
    this.listenerRef = new WeakReference<RatingListener>(listener);
  }

  /** Has no effect. */
  public void setCancelable(boolean cancelable) {

  }
}
