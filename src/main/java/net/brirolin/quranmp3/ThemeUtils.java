/*
 * Reads values from a Context's theme. Each attribute lookup obtains a one-entry TypedArray and
 * recycles it in finally, since these arrays are pooled and must be handed back. Colour lookups
 * are meant for a context from getThemeForRes, so the overlay's values win. The other helpers read
 * the screen configuration or the manifest through PackageManager.
 */
package net.brirolin.quranmp3;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Theme lookups: attributes, colours of a theme overlay, screen size and the app theme's title.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * Resource id the attribute points to (e.g. a style for R.attr.toolbar_theme), 0 if unset.
     */
    static int resolveAttr(Context context, int attrRes) {
        // Resolves against the context's current theme, so the same attribute can give different
        // ids under different themes.
        TypedArray a = context.obtainStyledAttributes(new int[] { attrRes });
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * The context's theme with the given theme (overlay) applied on top.
     */
    static Context getThemeForRes(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * Primary text colour of the theme: the colour that reads on the toolbar background.
     */
    static int getPrimaryColor(Context themed) {
        return getAttrColor(themed, android.R.attr.textColorPrimary);
    }

    /**
     * Secondary text colour of the theme, or fallbackColor when the theme has none.
     */
    static int getSecondaryColor(Context themed, int fallbackColor) {
        return getAttrColor(themed, android.R.attr.textColorSecondary, fallbackColor);
    }

    static int getAttrColor(Context context, int attrRes) {
        // Public form without a fallback: an unset attribute yields 0.
        return getAttrColor(context, attrRes, 0);
    }

    private static int getAttrColor(Context context, int attrRes, int fallbackColor) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attrRes });
        try {
            // A colour state list gives its default colour.
            return a.getColor(0, fallbackColor);
        } finally {
            a.recycle();
        }
    }

    static boolean isTablet(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // LARGE and XLARGE both pass because the size constants increase with screen size; SMALL
        // and NORMAL fail.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Screen width in pixels.
     */
    static int getScreenWidth(Context context) {
        // Follows the current orientation, so the value changes when the device rotates.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Theme resource of the activity (or of the application); 0 when none is set, never -1.
     */
    static int getThemeId(Context context) {
        if (context instanceof Activity) {
            try {
                int themeId = context.getPackageManager()
                        .getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource();
                if (themeId != 0)
                    return themeId;
            } catch (PackageManager.NameNotFoundException e) {
                // Falls back to the application theme.
            }
        }
        // Also reached for contexts that are not activities and when the activity cannot be found.
        return context.getApplicationInfo().theme;
    }

    /**
     * Title shown for the theme. Every screen uses the application's theme, so this is the
     * application label.
     */
    static String getThemeTitle(Context context, int themeId) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
