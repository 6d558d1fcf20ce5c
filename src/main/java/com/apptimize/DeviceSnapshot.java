package com.apptimize;

/**
 * The device as named in the User-Agent of the SDK's requests.
 */
final class DeviceSnapshot {
    final String name;

    DeviceSnapshot(String manufacturerAndModel, String sdkVersion) {
        this.name = manufacturerAndModel + "; Android API " + sdkVersion;
    }
}
