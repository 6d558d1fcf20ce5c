package com.apptimize;

import java.net.InetSocketAddress;
import java.net.Proxy;

/**
 * Developer switches of the SDK. hostOverride points the SDK's servers at another host
 * (a test server on this machine, for instance); the other switches turn on extra checks and logs.
 */
public class DebugFlags {
    public static volatile String hostOverride;
    public static Proxy proxyConfig;
    public static boolean defaultEnabled = true;
    public static boolean disabled;
    public static boolean debugLogging;
    public static boolean debugMessages;
    public static boolean checks;
    public static boolean threadChecks;
    public static boolean traceOverrides;

    static synchronized void init() {
        String host = System.getProperty("http.proxyHost");
        if (host == null || host.isEmpty()) {
            proxyConfig = Proxy.NO_PROXY;
        } else {
            int port = Integer.parseInt(System.getProperty("http.proxyPort", "80"));
            proxyConfig = new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(host, port));
        }
    }
}
