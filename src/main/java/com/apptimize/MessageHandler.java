package com.apptimize;

import android.os.Bundle;
import android.os.Message;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Handles a call message from another process of the app: the message names the call and carries
 * the sender's checksum, which is checked against the local scheduler's checksum.
 */
class MessageHandler {
    static final String TAG = MessageHandler.class.getSimpleName();
    static final String KEY_NAME = "name";
    static final String KEY_CHECKSUM = "checksum";
    static final Executor executor = Executors.newSingleThreadExecutor();

    private final Scheduler scheduler;

    MessageHandler(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    void processMessage(Message message) {
        Bundle data = message.getData();
        new ChecksumDispatchTask(this, data.getString(KEY_NAME), data.getLong(KEY_CHECKSUM),
                scheduler.computeChecksum()).run();
    }
}
