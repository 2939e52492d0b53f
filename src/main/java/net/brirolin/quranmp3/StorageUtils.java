/*
 * True only when external storage is mounted with read and write access; a read-only mount counts
 * as unavailable.
 */
package net.brirolin.quranmp3;

import android.os.Environment;

final class StorageUtils {

    private StorageUtils() {
    }

    static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
