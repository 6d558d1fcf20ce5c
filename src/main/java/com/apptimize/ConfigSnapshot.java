package com.apptimize;

/**
 * The environment's dispatch configuration handed out by ApptimizeCore.getDispatcher().
 */
public class ConfigSnapshot {
    public ConfigSnapshot() {
    }
}
