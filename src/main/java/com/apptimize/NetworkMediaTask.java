package com.apptimize;

/**
 * One step of the restore chain: the head source readies the node from what it has, then the rest runs.
 */
class NetworkMediaTask implements Runnable {
    final ListNode<ImageSource> sources;
    final Runnable subscriber;
    final ExperimentNode request;

    NetworkMediaTask(ListNode<ImageSource> sources, Runnable subscriber, ExperimentNode request) {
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
        this.sources.getValue().fetchFor(this.request, ExperimentConfigManager.createNetworkTask(this.request, this.sources.getNext(), this.subscriber));
    }
}
