package com.apptimize;

/**
 * Completes the Deferred an ExecutorDispatcher waits on when its batch finishes.
 */
class CompletionCallback {
    final ExecutorDispatcher this$0;
    final Deferred future;

    CompletionCallback(ExecutorDispatcher dispatcher, Deferred future) {
        this.this$0 = dispatcher;
        this.future = future;
    }

    public void onComplete(Object result) {
        this.future.set(result);
    }
}
