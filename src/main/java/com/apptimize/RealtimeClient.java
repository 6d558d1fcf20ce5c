/*
 * Keeps one websocket connection to a fixed URL and passes each incoming JSON message to a single
 * listener. A state field guarded by this object's lock drives the work. connect moves from CLOSED
 * to WAITING_FOR_NETWORK and starts the connector, startConnecting opens the socket, and
 * onSocketOpened marks it READY. A close schedules a retry after three seconds. Text frames are
 * parsed as JSON directly, binary frames are decompressed first, and outgoing JSON is compressed
 * and sent as bytes, all only while READY.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class RealtimeClient
{
    static final String TAG = RealtimeClient.class.getSimpleName();

    /**
     * Log and error texts, decoded once by the static block and looked up by fixed index
     * throughout the class.
     */
    private static final String[] MESSAGES;

    static {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", ""
        };
        MESSAGES = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            MESSAGES[i] = decode(encoded[i]);
        }
    }

    // XOR-decodes an obfuscated string literal with a key repeating every five characters
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 56;
                    break;
                case 1:
                    key = 28;
                    break;
                case 2:
                    key = 118;
                    break;
                case 3:
                    key = 96;
                    break;
                default:
                    key = 98;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    private ConnectionListener listener;
    private final WebSocketClient socket;
    private final String url;
    private final ClientEnvironment environment;
    private final TimerProvider timerProvider;
    private OutputStreamWriter debugWriter = null;
    private final Context context;
    private Timer reconnectTimer = null;
    /**
     * Writes happen under this object's lock; it starts CLOSED, and connect is the only method
     * that moves it out of CLOSED.
     */
    ConnectionState state = ConnectionState.CLOSED;
    /**
     * Set once a connection problem has been logged or a retry scheduled, and cleared only when a
     * socket opens, so a run of failed attempts gives one warning instead of one per attempt.
     */
    private boolean retryPending = false;
    final DelayedTask subscription;

    private final SocketHandler callback = new ListenerAdapter(this);

    public RealtimeClient(String montageUrl, WebSocketFactory factory, ClientEnvironment env, Context applicationContext)
    {
        url = montageUrl;
        environment = env;
        timerProvider = environment.getScheduler();
        context = applicationContext;
        List headers = Collections.emptyList();
        SocketListener socketListener = new SocketListener(this);
        // The socket is built here with no extra headers, but it is not opened until
        // startConnecting calls connect.
        socket = factory.create(URI.create(montageUrl), socketListener, headers);
        subscription = environment.getScheduler().schedule(new SubscriptionCallback(this));
    }

    // the listener can only be set once
    public void setListener(ConnectionListener connectionListener, boolean connectImmediately)
    {
        synchronized (this) {
            if (listener != null) {
                throw new IllegalStateException(MESSAGES[26]);
            }

            listener = connectionListener;
            if (connectImmediately) {
                connect();
            }
        }
    }

    final void startConnecting()
    {
        synchronized(this) {
            // A call from any state other than RETRY_SCHEDULED, including the first one after
            // WAITING_FOR_NETWORK, still goes ahead after the warning; only CLOSED stops it.
            if (state != ConnectionState.RETRY_SCHEDULED) {
                ApptimizeLog.logWarningLocal(TAG, MESSAGES[28] + state);
            }
            if (state == ConnectionState.CLOSED) {
                ApptimizeLog.logDebugLocal(TAG, MESSAGES[27]);
                return;
            }
            state = ConnectionState.CONNECTING;
            socket.connect();
        }
    }

    final void onSocketOpened()
    {
        synchronized (this) {
            // A socket that finishes opening after forceClose has set CLOSED is closed at once and
            // not used; during DISCONNECTING the open is ignored.
            if (state == ConnectionState.CLOSED) {
                socket.close();
                return;
            }
            if (state == ConnectionState.DISCONNECTING) {
                return;
            }
            if (state != ConnectionState.CONNECTING) {
                ApptimizeLog.logWarningLocal(TAG, MESSAGES[7] + state);
            }

            retryPending = false;
            state = ConnectionState.READY;
        }
        // The listener is notified after the synchronized block ends, so the lock is not held
        // during its callback.
        ApptimizeLog.logDebugRemoteLocal(TAG, MESSAGES[6]);
        this.listener.onOpened();
    }

    private void handleTextMessage(String message)
    {
        synchronized(this) {
            // Messages that arrive in any state but READY are logged and dropped; only this check
            // holds the lock, while parsing and delivery do not.
            if (state != ConnectionState.READY) {
                ApptimizeLog.logDebugLocal(RealtimeClient.TAG, MESSAGES[1] + message);
                return;
            }
        }
        try {
            JSONObject json = new JSONObject(message);
            logMessage("", json);
            this.listener.onMessage(json);
        } catch (JSONException ex) {
            ApptimizeLog.logErrorLocal(RealtimeClient.TAG, MESSAGES[2], ex);
        }
    }

    private void handleBinaryMessage(byte[] message)
    {
        synchronized(this) {
            if (state != ConnectionState.READY) {
                ApptimizeLog.logDebugLocal(RealtimeClient.TAG, MESSAGES[18]);
                return;
            }
        }
        try {
            // A decompression failure is logged without the exception, and the frame is dropped.
            String text = Codec.decompress(message);
            JSONObject json = new JSONObject(text);
            logMessage("", json);
            this.listener.onMessage(json);
        } catch (IOException ex) {
            ApptimizeLog.logErrorLocal(RealtimeClient.TAG, MESSAGES[20]);
        } catch (JSONException ex) {
            ApptimizeLog.logErrorLocal(RealtimeClient.TAG, MESSAGES[19], ex);
        }
    }

    /**
     * closeAndRetry calls this before it sets RETRY_SCHEDULED, so this method sees the state the
     * connection was in when it closed; it only logs and sets retryPending, and the caller arms
     * the timer.
     */
    private synchronized void scheduleReconnect() {
        if (state == ConnectionState.DISCONNECTING) {
            return;
        }
        if (state == ConnectionState.CLOSED) {
            return;
        }
        // Example: a socket that never opens keeps closing while CONNECTING; the first close logs
        // and sets the flag, and each later close stays silent until onSocketOpened clears it.
        if (retryPending && state == ConnectionState.CONNECTING) {
            // we've already logged an error or warning, once is enough.
            return;
        }
        retryPending = true;
        String str;
        if (state == ConnectionState.CONNECTING) {
            str = MESSAGES[25];
        } else
            str = MESSAGES[24];
        ApptimizeLog.logWarningRemoteLocal(TAG, str + MESSAGES[23]);
        return;
    }

    /**
     * Cancels any earlier timer, sets RETRY_SCHEDULED and schedules a ReconnectTask on a new timer
     * for 3000 ms, so one retry timer is live at a time. The listener is read under the lock and
     * gets onReconnecting in the finally block whenever one is set, even on the CLOSED path.
     */
    private void closeAndRetry(int code, String reason)
    {
        ConnectionListener listener = null;
        try {
            synchronized(this) {
                listener = this.listener;
                // Once the client is closed there is nothing to retry, so the connector is stopped
                // too.
                if (state == ConnectionState.CLOSED) {
                    stopListening();
                    return;
                }
                scheduleReconnect();
                state = ConnectionState.RETRY_SCHEDULED;
                if (reconnectTimer != null) {
                    reconnectTimer.cancel();
                }
                reconnectTimer = timerProvider.newTimer();
                reconnectTimer.schedule(new ReconnectTask(this), 3000L);
            }
        } finally {
            if (listener != null) {
                listener.onReconnecting();
            }
        }
    }

    final void onRetryTimer()
    {
        synchronized(this) {
            // startConnecting takes the lock again, which Java allows because the lock is already
            // held here.
            reconnectTimer = null;
            startConnecting();
        }
    }

    /**
     * Picks the log level from the state: debug while closing or closed, a single remote warning
     * without the exception for the first failure while connecting, and a remote error with the
     * exception in any other state.
     */
    private synchronized void logError(Exception ex)
    {
        if (state == ConnectionState.DISCONNECTING || state == ConnectionState.CLOSED) {
            ApptimizeLog.logDebugLocal(TAG, MESSAGES[4], ex);
            return;
        }
        if (state == ConnectionState.CONNECTING) {
            if (retryPending) {
                // we've already logged an error, further errors are uninteresting
                return;
            }
            retryPending = true;
            ApptimizeLog.logWarningRemoteLocal(TAG, MESSAGES[3]);
            return;
        }

        ApptimizeLog.logErrorRemoteLocal(TAG, MESSAGES[5], ex);
    }

    /**
     * The error is logged before disconnect changes the state, so logError sees the state in which
     * the failure happened.
     */
    final void onFailure(Exception ex)
    {
        logError(ex);
        disconnect();
    }

    public boolean isReady() {
        return state == ConnectionState.READY;
    }

    /**
     * Example: called while CONNECTING, this sets DISCONNECTING, so scheduleReconnect in
     * closeAndRetry returns without logging; the state then becomes RETRY_SCHEDULED with a retry 3
     * s later, and onReconnecting runs while this lock is still held. Called while READY, it only
     * closes the socket and leaves DISCONNECTING.
     */
    public void disconnect()
    {
        synchronized(this) {
            if (state != ConnectionState.CLOSED) {
                if (state == ConnectionState.CONNECTING) {
                    state = ConnectionState.DISCONNECTING;
                    closeAndRetry(-1234567 /* not a valid websocket close code */, MESSAGES[29]);
                    return;
                }
                if (state == ConnectionState.READY) {
                    state = ConnectionState.DISCONNECTING;
                    socket.close();
                    return;
                }
                // Any other state that is not CLOSED, such as WAITING_FOR_NETWORK or
                // RETRY_SCHEDULED, stays as it is and is only logged at debug level.
                ApptimizeLog.logDebugLocal(TAG, MESSAGES[30]);
            }
        }
    }

    /**
     * Closes the socket and sets CLOSED whatever the state; a retry that is still pending then
     * finds CLOSED in startConnecting and goes no further.
     */
    public void forceClose()
    {
        synchronized(this) {
            socket.close();
            state = ConnectionState.CLOSED;
        }
    }

    public void connect()
    {
        synchronized(this) {
            if (state != ConnectionState.CLOSED) {
                ApptimizeLog.logWarningLocal(TAG, MESSAGES[0]);
                return;
            }
            // The connector is registered and started under the same lock, and the client stays in
            // this state until startConnecting is called.
            state = ConnectionState.WAITING_FOR_NETWORK;
            registerListener();
        }
    }

    final void registerListener() {
        environment.getConnector().register(callback);
        environment.getConnector().start();
    }

    final void stopListening() {
        environment.getConnector().stop();
    }

    public void send(JSONObject json)
    {
        synchronized(this) {
            // Outside READY the message is logged and dropped, not queued; compression and sending
            // happen after the lock is released.
            if (state != ConnectionState.READY) {
                ApptimizeLog.logWarningLocal(RealtimeClient.TAG, MESSAGES[22] + json.toString());
                return;
            }
        }
        logMessage("", json);

        byte[] compressed;
        try {
            compressed = Codec.compress(json.toString());
            socket.sendBytes(compressed);
        } catch (IOException ex) {
            ApptimizeLog.logErrorLocal(RealtimeClient.TAG, MESSAGES[21], ex);
        }
    }

    /**
     * Runs only when DebugFlags.debugMessages is set. The file in the app's files directory is
     * deleted and recreated the first time for each client and then reused; if opening fails, the
     * next message tries again.
     */
    private void logMessage(String direction, JSONObject message) {
        if (!DebugFlags.debugMessages) {
            return;
        }
        if (debugWriter == null) {
            try {
                ApptimizeLog.logInfoLocal(RealtimeClient.TAG, MESSAGES[15] + context.getFilesDir().getAbsolutePath());
                File file = new File(context.getFilesDir().getAbsolutePath(), MESSAGES[16]);
                file.delete();
                file.createNewFile();
                debugWriter = new OutputStreamWriter(new FileOutputStream(file), MESSAGES[14]);
                System.out.println(MESSAGES[13] + debugWriter + MESSAGES[11] + file);
            } catch (Exception ex) {
                ApptimizeLog.logInfoLocal(RealtimeClient.TAG, MESSAGES[8], ex);
            }
        }

        if (debugWriter != null) {
            try {
                // The message is pretty-printed with an indent of 4 and split into lines, and each
                // line is written with the direction, its index and a separator in front; the file
                // is flushed once at the end, and write and flush errors are swallowed.
                String json = message.toString(4);
                String[] lines = json.split(MESSAGES[12]);
                for (int i = 0; i < lines.length; ++i) {
                    String lineStr = "" + direction + i + MESSAGES[17] + lines[i];
                    if (debugWriter != null) {
                        try {
                            debugWriter.write(lineStr + "\n");
                        } catch (Exception ex) {
                            // write failures are ignored
                        }
                    }
                }
                try {
                    debugWriter.flush();
                } catch (Exception ex) {
                    // flush failures are ignored
                }
            } catch (JSONException ex) {
                ApptimizeLog.logInfoLocal(RealtimeClient.TAG, MESSAGES[9] + direction + MESSAGES[10] + message, ex);
            }
        }
    }

    String getUrl() {
        return url;
    }

    /**
     * Static entry points that route socket callbacks into the private text, binary and close
     * handlers.
     */
    static void dispatchText(RealtimeClient client, String message) {
        client.handleTextMessage(message);
    }

    static void dispatchBinary(RealtimeClient client, byte[] message) {
        client.handleBinaryMessage(message);
    }

    static void dispatchClose(RealtimeClient client, int code, String reason) {
        client.closeAndRetry(code, reason);
    }
}
