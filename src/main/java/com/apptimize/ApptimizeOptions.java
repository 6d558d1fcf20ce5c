/*
 * Plain holder of the startup switches passed to Apptimize.setup, plus the log-level enum. Each
 * setter stores its value with no checks, and each getter returns it as stored.
 */
package com.apptimize;

public class ApptimizeOptions {

    /**
     * Constants are declared from VERBOSE to ERROR, and getTag returns the one-letter code given
     * to each.
     */
    public enum LogLevel {
        VERBOSE("V"),
        DEBUG("D"),
        INFO("I"),
        WARNING("W"),
        ERROR("E");

        private final String tag;

        LogLevel(String tag) {
            this.tag = tag;
        }

        public String getTag() {
            return tag;
        }
    }

    /**
     * Every flag starts false except third-party event importing, and deviceName stays null until
     * it is set.
     */
    private boolean developerModeDisabled;
    private boolean multiprocessModeEnabled;
    private boolean explicitEnablingRequired;
    /**
     * True by default, so a caller must set it to false to turn importing off.
     */
    private boolean thirdPartyEventImportingEnabled = true;
    private String deviceName;

    public ApptimizeOptions() {
    }

    public boolean isDeveloperModeDisabled() {
        return developerModeDisabled;
    }

    public void setDeveloperModeDisabled(boolean developerModeDisabled) {
        this.developerModeDisabled = developerModeDisabled;
    }

    public boolean isMultiprocessModeEnabled() {
        return multiprocessModeEnabled;
    }

    public void setMultiprocessModeEnabled(boolean multiprocessModeEnabled) {
        this.multiprocessModeEnabled = multiprocessModeEnabled;
    }

    public boolean isExplicitEnablingRequired() {
        return explicitEnablingRequired;
    }

    public void setExplicitEnablingRequired(boolean explicitEnablingRequired) {
        this.explicitEnablingRequired = explicitEnablingRequired;
    }

    public boolean isThirdPartyEventImportingEnabled() {
        return thirdPartyEventImportingEnabled;
    }

    public void setThirdPartyEventImportingEnabled(boolean thirdPartyEventImportingEnabled) {
        this.thirdPartyEventImportingEnabled = thirdPartyEventImportingEnabled;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }
}
