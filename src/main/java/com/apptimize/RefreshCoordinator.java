package com.apptimize;

/**
 * Holds the handler that a RefreshTask asks to refresh.
 */
class RefreshCoordinator {
    CommandHandler handler;
}
