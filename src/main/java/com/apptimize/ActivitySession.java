/*
 * Holds only a reference to an ActivityTaskRunner, set once at construction.
 */
package com.apptimize;

public class ActivitySession {
    final ActivityTaskRunner this$0;

    ActivitySession(ActivityTaskRunner runner) {
        this.this$0 = runner;
    }
}
