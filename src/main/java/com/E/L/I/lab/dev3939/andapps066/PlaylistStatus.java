package com.E.L.I.lab.dev3939.andapps066;

/**
 * Status of a playlist manager, stored in its SharedPreferences and broadcast by name().
 */
public enum PlaylistStatus {
    /**
     * Values are stored and broadcast by name(), so renaming one breaks stored and received
     * states.
     */
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
