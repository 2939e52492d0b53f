/*
 * Holds the ad hooks that the screens call: load hides the banner container, show runs the launch
 * action at once, and the lifecycle hooks do nothing.
 */
package net.brirolin.quranmp3;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for an ad network: this build shows no ads. The banner container stays hidden, and
 * show() runs its action straight away, as a real interstitial would once closed.
 */
final class AdManager {

    private AdManager() {
    }

    static void load(Activity activity, LinearLayout adContainer) {
        // A null container is skipped, so screens without a banner can call load too.
        if (adContainer != null)
            adContainer.setVisibility(View.GONE);
    }

    static void show(Activity activity, AdLaunchAction action) {
        action.run();
    }

    /**
     * No ad state to resume or release in the stand-in.
     */
    static void resume() {
    }

    static void onActivityStopped(Activity activity) {
    }
}
