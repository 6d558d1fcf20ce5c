package com.apptimize;

/**
 * A crash report read from the app's storage; a null text means there is no report.
 */
final class CrashReport {
    final String text;

    CrashReport(String text) {
        this.text = text;
    }
}
