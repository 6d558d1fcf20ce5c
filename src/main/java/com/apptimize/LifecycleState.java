/*
 * Three states, declared in order: resumed, pending idle, idle.
 */
package com.apptimize;

enum LifecycleState {
    RESUMED,
    PENDING_IDLE,
    IDLE
}
