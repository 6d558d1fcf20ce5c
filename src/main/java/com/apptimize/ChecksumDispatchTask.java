/*
 * Holds a handler, a name and two checksums, and when run queues a ChecksumCheckTask wrapping this
 * object on MessageHandler's shared executor through SafeRunner, so the check reads these final
 * fields later on that executor.
 */
package com.apptimize;

class ChecksumDispatchTask implements Runnable
{
    final MessageHandler messageHandler;
    final String name;
    final long msgChecksum;
    final long myChecksum;

    ChecksumDispatchTask(MessageHandler messageHandler,
                         String name,
                         long msgChecksum,
                         long myChecksum) {
        this.messageHandler = messageHandler;
        this.name = name;
        this.msgChecksum = msgChecksum;
        this.myChecksum = myChecksum;
    }

    @Override
    public void run()
    {
        SafeRunner.submit(MessageHandler.executor, new ChecksumCheckTask(this));
    }

}
