/*
 * Gives each ApptimizeOptions.LogLevel ordinal a number from 1 to 5 for switch dispatch, and any
 * slot not assigned stays 0.
 */
package com.apptimize;

class LogLevelMap {
    static final int[] switchMap = new int[ApptimizeOptions.LogLevel.values().length];

    static {
        // Each try is separate, so a level missing at run time leaves only its own slot at 0.
        try {
            switchMap[ApptimizeOptions.LogLevel.VERBOSE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            switchMap[ApptimizeOptions.LogLevel.DEBUG.ordinal()] = 2;
        } catch (NoSuchFieldError e2) {
        }
        try {
            switchMap[ApptimizeOptions.LogLevel.INFO.ordinal()] = 3;
        } catch (NoSuchFieldError e3) {
        }
        try {
            switchMap[ApptimizeOptions.LogLevel.WARNING.ordinal()] = 4;
        } catch (NoSuchFieldError e4) {
        }
        try {
            switchMap[ApptimizeOptions.LogLevel.ERROR.ordinal()] = 5;
        } catch (NoSuchFieldError e5) {
        }
    }
}
