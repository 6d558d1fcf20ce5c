package com.apptimize;

/**
 * One step of the new-config chain: the head source prepares (downloads) what the node needs, then the rest runs.
 */
class MediaTask implements Runnable {
    final ListNode<ImageSource> sources;
    final Runnable subscriber;
    final ExperimentNode request;

    MediaTask(ListNode<ImageSource> sources, Runnable subscriber, ExperimentNode request) {
        this.sources = sources;
        this.subscriber = subscriber;
        this.request = request;
    }

    @Override
    public void run() {
        if (this.sources == null) {
            this.subscriber.run();
            return;
        }
        this.sources.getValue().loadFor(this.request, ExperimentConfigManager.access$200(this.request, this.sources.getNext(), this.subscriber));
    }
}
