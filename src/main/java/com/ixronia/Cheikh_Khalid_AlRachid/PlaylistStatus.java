/*
 * Lists the stages of a playlist job, from loading through expanding to saving, with the outcome
 * of each stage. The stored form is name(), so renaming or removing a constant makes valueOf throw
 * on values already saved.
 */
package com.ixronia.Cheikh_Khalid_AlRachid;

/**
 * State of a playlist manager's last job. The managers store name() in their preferences, and the
 * screens read it back with valueOf.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    /** Loaded from a saved file within its max age. */
    FRESH,
    /** The saved file was older than the max age and was not used. */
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
