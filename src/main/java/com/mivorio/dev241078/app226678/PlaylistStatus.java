/*
 * Loading, expanding and saving each have an in-progress value and their outcomes; UNKNOWN belongs
 * to none of them.
 */
package com.mivorio.dev241078.app226678;

/**
 * Where a PlaylistManager's last job stands; kept in its preferences by name.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
