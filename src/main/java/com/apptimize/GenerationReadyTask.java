package com.apptimize;

import java.util.List;

/**
 * Runs the callbacks of a load generation once all its images are in.
 */
class GenerationReadyTask implements Runnable {
    final ImageLoader this$0;
    final int generation;

    GenerationReadyTask(ImageLoader loader, int generation) {
        this.this$0 = loader;
        this.generation = generation;
    }

    @Override
    public void run() {
        List<Runnable> callbacks = this.this$0.callbacksById.remove(this.generation);
        if (callbacks == null) {
            return;
        }
        for (Runnable callback : callbacks) {
            callback.run();
        }
    }
}
