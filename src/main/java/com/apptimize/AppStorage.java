package com.apptimize;

import android.content.Context;

import java.io.File;

/** The SDK's private directory in the app's storage. */
class AppStorage {
    static File getDirectory(Context context) {
        return context.getDir("apptimize", Context.MODE_PRIVATE);
    }
}
