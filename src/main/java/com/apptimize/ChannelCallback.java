/*
 * Builds a new WebSocketClient on each create call, passing the URI, listener and header pairs
 * straight through.
 */
package com.apptimize;

import android.util.Pair;

import java.net.URI;
import java.util.List;

/**
 * Opens the websocket of the live-pairing channel.
 */
final class ChannelCallback implements WebSocketFactory {
    final AppInitializer this$0;

    ChannelCallback(AppInitializer initializer) {
        this.this$0 = initializer;
    }

    @Override
    public WebSocketClient create(URI uri, SocketListener listener, List<Pair<String, String>> headers) {
        return new WebSocketClient(uri, listener, headers);
    }
}
