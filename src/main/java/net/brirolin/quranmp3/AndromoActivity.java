/*
 * Base activity whose onCreate fixes the setup order for every screen: connectivity init, the
 * subclass layout through the abstract setContentView(), the toolbar as support action bar with an
 * up arrow when a parent exists, then a one-second delayed call to onDelayedAdLoad. onPostCreate
 * reports the toolbar colour to onToolbarSwatchReady once the subclass has finished its own
 * onCreate. Up presses go through NavigationHelper, which tries the manifest parent first and
 * falls back to the first top-level screen.
 */
package net.brirolin.quranmp3;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: inflates the subclass layout through the setContentView() hook, sets
 * up the toolbar and its up arrow, and schedules the delayed ad load.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Time between onCreate and onDelayedAdLoad.
     */
    private static final long AD_LOAD_DELAY_MS = 1000;

    /**
     * Bound to the looper of the thread that constructs the activity, which is the main thread, so
     * the delayed ad load runs on the UI thread.
     */
    private final Handler baseHandler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            // A screen that is already closing when the delay runs out skips the ad load.
            if (!isFinishing())
                onDelayedAdLoad();
        }
    };
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConnectivityUtil.init(this);

        // Subclasses use their views right after super.onCreate, so the layout is set here.
        setContentView();

        if (isToolbarEnabled()) {
            // A layout without a toolbar view leaves whatever action bar the theme gives, which
            // may be none.
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null)
                setSupportActionBar(toolbar);

            ActionBar actionBar = getSupportActionBar();
            // The up arrow shows only when up has a parent to go to, or on a detail screen, where
            // up just finishes.
            if (actionBar != null && (isParentReachable() || isDetailActivity()))
                actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Posted last, so the one-second delay starts after the layout and toolbar are set up.
        baseHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    /**
     * Runs after the subclass onCreate, so its views and fields are ready. The toolbar colour is
     * its background colour; -1 means "no colour", and the subclasses then use the toolbar theme.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        int toolbarColor = -1;
        // Only a plain ColorDrawable background yields a colour; a gradient, an image or a missing
        // toolbar leaves -1.
        Drawable background = toolbar != null ? toolbar.getBackground() : null;
        if (background instanceof ColorDrawable)
            toolbarColor = ((ColorDrawable) background).getColor();

        // No text colour is derived here, so -1 is always passed for it.
        onToolbarSwatchReady(toolbarColor, -1);
    }

    protected void setToolbarTitle(int stringResId) {
        // AppCompat passes the activity title on to the support action bar (the toolbar).
        setTitle(stringResId);
    }

    /**
     * Finishes the menu the subclass inflated. The preferences item is kept only when
     * showPreferences is true.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showPreferences) {
        // removeItem does nothing when the inflated menu has no preferences item.
        if (!showPreferences)
            menu.removeItem(R.id.preferences);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up returns to the screen below when there is one; a screen at the task root starts its
     * parent instead.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Example: a detail screen that is its task's only activity has isTaskRoot() true, so
            // up builds the parent intent; with no parent it finishes and the task ends.
            Intent parentIntent = isTaskRoot() ? NavigationHelper.getParentIntent(this) : null;
            // CLEAR_TOP makes navigateUpTo reuse a parent instance already in the stack instead of
            // stacking a new one above it.
            if (parentIntent != null)
                NavUtils.navigateUpTo(this, parentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            else
                finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Called some time after creation; subclasses call super and then load their ad.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onStop() {
        super.onStop();
        AdManager.onActivityStopped(this);
    }

    @Override
    protected void onDestroy() {
        // Drops the pending ad load so it cannot fire after the screen is destroyed.
        baseHandler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /**
     * toolbarColor and textColor are -1 (0xFFFFFFFF) when no colour is given.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Simple class names of the top-level screens; the first one is the root screen.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Finds the screen that up navigation leads to.
     */
    static class NavigationHelper {

        public NavigationHelper() {
        }

        /**
         * True when the activity has a parent: one declared in the manifest, or else the root
         * top-level screen when the activity is another one. Only the "material" theme family
         * exists, so themeFamily does not change the answer.
         */
        public boolean isParentReachable(Activity activity, String themeFamily) {
            return getParentIntent(activity) != null;
        }

        /**
         * Resolves the parent in order: the manifest's parent-activity metadata, then the first
         * name from getParentClassNamesArray() inside the app package, checked with the package
         * manager; null when neither applies.
         */
        static Intent getParentIntent(Activity activity) {
            Intent intent = NavUtils.getParentActivityIntent(activity);
            // Activities outside this hierarchy only get the manifest answer, which may be null.
            if (intent != null || !(activity instanceof AndromoActivity))
                return intent;

            String[] classNames = ((AndromoActivity) activity).getParentClassNamesArray();
            if (classNames == null || classNames.length == 0)
                return null;

            // Example: the package net.brirolin.quranmp3 and the first name Home give the
            // component net.brirolin.quranmp3.Home.
            ComponentName root = new ComponentName(activity, activity.getPackageName() + "." + classNames[0]);
            // The root screen itself has no parent, so up there finishes it.
            if (root.equals(activity.getComponentName()))
                return null;

            try {
                // Confirms that the class is a declared activity; a name with no manifest entry
                // gives no parent rather than a failing start later.
                activity.getPackageManager().getActivityInfo(root, 0);
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }

            return new Intent().setComponent(root);
        }
    }
}
