package com.apptimize;

/**
 * The completion handed to an EventBatch; forwards the result to the dispatcher's callback.
 */
class CallbackAdapter {
    final CompletionCallback callback;

    CallbackAdapter(CompletionCallback callback) {
        this.callback = callback;
    }

    public void onComplete(Object result) {
        this.callback.onComplete(result);
    }
}
