/*
 * Loading, expanding and saving each have an in-progress state and outcomes; renaming a constant
 * breaks stored names.
 */
package com.mivorio.dev746621.app857611;

/** Where a playlist manager's last request stands. The names are stored in preferences. */
public enum PlaylistStatus {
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
