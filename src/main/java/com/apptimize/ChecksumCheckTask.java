package com.apptimize;

/**
 * Reports a call whose sender's checksum differs from the local one: it was made on stale state.
 */
class ChecksumCheckTask implements Runnable {
    final ChecksumDispatchTask this$0;

    ChecksumCheckTask(ChecksumDispatchTask outer) {
        this.this$0 = outer;
    }

    @Override
    public void run() {
        if (this$0.msgChecksum != this$0.myChecksum) {
            ApptimizeLog.logWarning(MessageHandler.TAG, "Stale call " + this$0.name + ": checksum "
                    + this$0.msgChecksum + " != " + this$0.myChecksum);
        }
    }
}
