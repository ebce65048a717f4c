/*
 * Store targets for the rating dialog's rate button.
 */
package com.galdavex.createvideostatus.rating;

public enum StoreType {
  GOOGLEPLAY,
  AMAZON
}
