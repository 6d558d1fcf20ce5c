/*
 * Builds a WebSocketClient for a URI with a listener and string-pair headers.
 */
package com.apptimize;

import android.util.Pair;

import java.net.URI;
import java.util.List;

public interface WebSocketFactory {

    WebSocketClient create(URI uri, SocketListener listener, List<Pair<String,String>> headers);

}
