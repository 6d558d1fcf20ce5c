/*
 * Reads the smallest screen width, in dp, from the given Configuration.
 */
package com.apptimize;

import android.content.res.Configuration;

class ScreenConfig {

    public static int getSmallestScreenWidthDp(final Configuration configuration) {
        return configuration.smallestScreenWidthDp;
    }
}
