package com.apptimize;

import android.view.View;

/** Told when a dialog or popup window is shown or goes away. */
interface WindowListener {
    void onScreenShown(Object screen, View root);

    void onScreenDismissed(Object screen);
}
