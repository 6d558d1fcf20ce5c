package com.apptimize;

/**
 * Pairing data of this install: the token that the dashboard exchanged with the device.
 */
final class KeyRecord {
    String exchangeToken;
}
