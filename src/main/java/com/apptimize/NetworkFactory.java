/*
 * Holds the proxy for API connections, with no proxy by default, and reads a whole response stream
 * into a JSONObject.
 */
package com.apptimize;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Network settings of the API client (the proxy to use) and the reading of JSON responses.
 */
final class NetworkFactory {
    final Proxy proxy;

    NetworkFactory() {
        this(Proxy.NO_PROXY);
    }

    NetworkFactory(Proxy proxy) {
        this.proxy = proxy;
    }

    JSONObject readJson(InputStream stream) throws JSONException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = stream.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Bytes are collected first and decoded as UTF-8 in one go, so multibyte characters
            // split across 4096-byte reads still decode correctly; read failures surface as
            // JSONException carrying the message.
            return new JSONObject(out.toString("UTF-8"));
        } catch (IOException e) {
            throw new JSONException("cannot read response: " + e.getMessage());
        }
    }
}
