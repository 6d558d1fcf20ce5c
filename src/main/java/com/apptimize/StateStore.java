package com.apptimize;

import org.json.JSONObject;

/**
 * The kill switch and crash guard of this SDK version (LocalStateStore).
 */
interface StateStore {
    void applyConfig(JSONObject config);

    boolean isEnabled();

    void setEnabled(boolean enabled);

    boolean log(ApptimizeOptions.LogLevel level, String tag, String message);

    boolean createPrimaryMarker();

    void deletePrimaryMarker();

    boolean createSecondaryMarker();

    void deleteSecondaryMarker();

    boolean isAllowed();

    void flushPending(ClientEnvironment environment);
}
