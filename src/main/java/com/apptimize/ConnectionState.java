/*
 * Lifecycle states of a connection, from closed through ready to disconnecting.
 */
package com.apptimize;

enum ConnectionState {
    CLOSED,
    WAITING_FOR_NETWORK,
    RETRY_SCHEDULED,
    CONNECTING,
    READY,
    DISCONNECTING
}
