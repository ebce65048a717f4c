package com.galdavex.createvideostatus.rating;

/**
 * A listener intended to be set with {@link RatingPrompter#setListener(RatingListener)}.
 */
public interface RatingListener {


}
