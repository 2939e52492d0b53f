/*
 * An AsyncTask that deletes each given path in doInBackground and hands one combined success flag
 * to the optional callback on the main thread.
 */
package net.brirolin.quranmp3;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread and reports the result on the main thread. */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public AsyncFileDeleter(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override protected Boolean doInBackground(String... paths)
    {
        boolean success = true;
        for (String path : paths)
        {
            File file = new File(path);
            // &= evaluates its right side every time, so later files are still deleted after a
            // failure; a path that no longer exists counts as a success.
            success &= !file.exists() || file.delete();
        }
        return success;
    }

    @Override protected void onPostExecute(Boolean success)
    {
        if (callback != null)
            callback.onResult(success);
    }
}
