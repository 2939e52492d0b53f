/*
 * States grouped by phase (loading, expanding, saving), each phase starting with its in-progress
 * state and followed by its outcomes, with UNKNOWN ahead of them.
 */
package net.brirolin.quranmp3;

/**
 * Lifecycle of a playlist manager. Names are stored in SharedPreferences and sent in the
 * net.brirolin.quranmp3.PlaylistManager.extra.STATUS extra, and read back with valueOf.
 */
public enum PlaylistStatus
{
    /**
     * Renaming or removing a constant makes valueOf throw for names already stored or sent.
     */
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
