/*
 * Receives an age-signals outcome encoded as one JSON string.
 */
package com.zensaza.agerating;

public interface AgeRatingCallback {
    void onResult(String jsonStr);
}
