/*
 * Looks up one simple class name in the activity_000_classes string array, returning null instead
 * of throwing for an index outside the array.
 */
package net.brirolin.quranmp3;

import android.content.Context;

/**
 * Names of the top-level screens (R.array.activity_000_classes).
 */
final class ActivityNames {

    private ActivityNames() {
    }

    /**
     * Simple class name at index, or null when index is out of range (e.g. -1).
     */
    static String getClassName(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        return index >= 0 && index < classNames.length ? classNames[index] : null;
    }
}
