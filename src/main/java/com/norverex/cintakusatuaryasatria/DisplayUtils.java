/*
 * Static helpers that read screen facts from a Context's resources.
 */
package com.norverex.cintakusatuaryasatria;

import android.content.Context;
import android.content.res.Configuration;

public final class DisplayUtils {
    private DisplayUtils() {
    }

    // a screen layout size of large or more counts as a tablet
    static boolean isTablet(final Context context) {
        // The mask keeps only the size bits of screenLayout. LARGE and XLARGE pass; UNDEFINED,
        // SMALL and NORMAL do not.
        final int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    // the display's width in pixels
    static int getScreenWidth(final Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
