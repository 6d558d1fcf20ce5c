package com.apptimize;

import java.util.Set;

/**
 * Runtime SDK settings, from ClientEnvironment.getSettings().
 */
public interface ClientSettings {
    /** The forced experiment ids to return to on reset. */
    Set<Long> getDefaultForcedIds();

    boolean isFetchingDisabled();

    boolean isStoringAll();
}
