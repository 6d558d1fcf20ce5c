/*
 * Pairs a Message with its MessageHandler so that calling run hands the message to processMessage,
 * letting it travel as a Runnable.
 */
package com.apptimize;

import android.os.Message;

class MessageRunnable implements Runnable {
    final Message message;

    final MessageHandler messageHandler;

    MessageRunnable(MessageHandler messageHandler, Message message) {
        this.messageHandler = messageHandler;
        this.message = message;
    }

    @Override
    public void run() {
        messageHandler.processMessage(message);
    }
}
