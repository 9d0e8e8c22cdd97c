/*
 * States a manager passes through while loading, expanding and saving, each with its own error and
 * cancel outcome, plus UNKNOWN, FRESH and STALE.
 */
package com.draderen.kellyclarksonofflinealbums;

/**
 * Where a PlaylistManager is with its last request; the managers keep it in shared preferences.
 */
enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
