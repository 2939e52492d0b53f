/*
 * A Runnable that starts one prepared intent from the given activity; AdManager.show runs it as
 * the step that follows an ad.
 */
package net.brirolin.quranmp3;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts a screen once AdManager.show is done.
 */
final class AdLaunchAction implements Runnable {

    private final Activity activity;
    private final Intent intent;

    AdLaunchAction(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
