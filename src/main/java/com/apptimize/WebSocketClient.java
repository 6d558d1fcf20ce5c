/*
 * Connects to a ws or wss URI, performs the HTTP upgrade handshake, and then reads frames on a new
 * daemon thread for each connection. Complete text or binary messages go to the SocketListener.
 * Outgoing frames are masked when they are built and queued on a single send thread as FrameWriter
 * tasks. A generation counter tells the current connection apart from older read threads: connect
 * increments it, and a read thread with a stale number delivers no messages and makes no listener
 * calls when it ends. The closing flag decides whether a received close frame is echoed and
 * whether errors are reported.
 */
package com.apptimize;

import android.util.Pair;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Minimal websocket client (RFC 6455): HTTP upgrade handshake, one read thread per connection,
 * masked client frames written by FrameWriter on a send thread.
 */
public class WebSocketClient {
    private static final String TAG = WebSocketClient.class.getSimpleName();
    /**
     * The fixed GUID that RFC 6455 appends to the client key before hashing. acceptFor uses it to
     * check the server's Sec-WebSocket-Accept header.
     */
    private static final String ACCEPT_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    /**
     * Frame opcodes. readLoop throws for any opcode outside this set, and for a continuation frame
     * that arrives when no message has been started.
     */
    private static final int OP_CONTINUATION = 0x0;
    private static final int OP_TEXT = 0x1;
    private static final int OP_BINARY = 0x2;
    private static final int OP_CLOSE = 0x8;
    private static final int OP_PING = 0x9;
    private static final int OP_PONG = 0xA;
    /**
     * Applies to the TCP connect and serves as the read timeout during the TLS and upgrade
     * handshakes. It is reset to 0, meaning no timeout, once the connection is open.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    /**
     * close sets this as the read timeout, so a server that never answers the close frame ends the
     * read loop after this time.
     */
    private static final int CLOSE_TIMEOUT_MS = 3000;

    /**
     * Every assignment to socket happens while holding both this and writeLock.
     */
    final Object writeLock = new Object();
    /**
     * Set only after the upgrade handshake has succeeded. It is cleared by connect, or by the read
     * thread that owns it when that thread exits.
     */
    Socket socket;
    final SocketListener listener;

    private final URI uri;
    private final List<Pair<String, String>> headers;
    private final SecureRandom random = new SecureRandom();
    private final ExecutorService sendThread;
    /**
     * Incremented by each connect. Each read thread keeps the value it started with and compares
     * it with this field.
     */
    private int generation = 0;
    /**
     * Set by close or by a received close frame, and cleared by connect. While it is set, errors
     * are not reported.
     */
    private boolean closing = false;
    /**
     * The socket that is still connecting or handshaking. connect and close can abort it by
     * closing it, which makes the blocked call in readLoop throw.
     */
    private Socket pendingSocket;

    public WebSocketClient(URI uri, SocketListener listener, List<Pair<String, String>> headers) {
        this.uri = uri;
        this.listener = listener;
        this.headers = headers;
        // One thread with an unbounded queue, so frames are written in the order they were
        // submitted. allowCoreThreadTimeOut lets the thread exit after 30 seconds of idleness. The
        // thread is a daemon, so it never keeps the process alive.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), runnable -> {
                    Thread thread = new Thread(runnable, TAG + "-send");
                    thread.setDaemon(true);
                    return thread;
                });
        executor.allowCoreThreadTimeOut(true);
        this.sendThread = executor;
    }

    // opens a new connection on its own read thread, dropping any previous one
    public void connect() {
        final int current;
        synchronized (this) {
            // Closing the older connection's socket makes its read thread's blocking call fail,
            // and the new generation then keeps that thread silent.
            closeQuietly(pendingSocket);
            pendingSocket = null;
            if (socket != null) {
                closeQuietly(socket);
                synchronized (writeLock) {
                    socket = null;
                }
            }
            closing = false;
            current = ++generation;
        }
        // connect returns at once. The socket is opened, the handshake is done and frames are read
        // on this thread.
        Thread reader = new Thread(() -> readLoop(current), TAG + "-read");
        reader.setDaemon(true);
        reader.start();
    }

    // starts the closing handshake; the listener hears onDisconnect when it is done
    public void close() {
        Socket open;
        synchronized (this) {
            closing = true;
            // If close is called before the handshake finishes, this aborts it. The read thread
            // then fails while closing is set, and because it was never open it calls neither
            // onError nor onDisconnect.
            closeQuietly(pendingSocket);
            pendingSocket = null;
            open = socket;
        }
        if (open == null) {
            return;
        }
        try {
            // Without this timeout, a server that never replies to the close frame would leave the
            // read thread blocked. With it, the read fails after 3 seconds, onError is skipped
            // because closing is set, and onDisconnect reports 1006.
            open.setSoTimeout(CLOSE_TIMEOUT_MS);
        } catch (IOException e) {
            // the read thread notices a dead socket by itself
        }
        // The payload is a two-byte, big-endian close code with no reason text.
        sendThread.execute(new FrameWriter(this, encodeFrame(OP_CLOSE, new byte[]{(byte) 0x03, (byte) 0xE8})));
    }

    public void sendBytes(byte[] data) throws IOException {
        // The frame is built and masked on the caller's thread. Only the write happens on the send
        // thread.
        sendThread.execute(new FrameWriter(this, encodeFrame(OP_BINARY, data)));
    }

    private synchronized boolean isCurrent(int gen) {
        return gen == generation;
    }

    private void readLoop(int gen) {
        Socket connected = null;
        boolean open = false;
        // This stays 1006 unless a close frame arrives, so an end of stream, a timeout or an error
        // is reported as 1006.
        int closeCode = 1006;
        String closeReason = "";
        Exception error = null;
        try {
            // Both wss and https select TLS. Without an explicit port, the port is 443 for TLS and
            // 80 otherwise.
            boolean secure = "wss".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme());
            String host = uri.getHost();
            int port = uri.getPort() != -1 ? uri.getPort() : (secure ? 443 : 80);

            Socket plain = new Socket();
            synchronized (this) {
                // Checked under the lock before connecting, so a connect or close that ran before
                // this thread started makes it return without opening anything or calling the
                // listener.
                if (gen != generation || closing) {
                    return;
                }
                pendingSocket = plain;
            }
            // connected always holds the outermost socket, so the cleanup after the loop closes
            // the TLS layer when there is one.
            connected = plain;
            plain.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            plain.setSoTimeout(CONNECT_TIMEOUT_MS);
            if (secure) {
                // With autoClose set to true, closing the SSL socket also closes the plain socket
                // beneath it.
                SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(plain, host, port, true);
                connected = ssl;
                ssl.startHandshake();
                // An SSLSocket made this way does not check the host name itself, so the default
                // HTTPS verifier compares the certificate in the session with the host.
                if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, ssl.getSession())) {
                    throw new SSLPeerUnverifiedException("websocket host name not verified: " + host);
                }
            }

            // The same buffered stream serves both the handshake and the frame loop, so frame
            // bytes that arrive right after the 101 response stay in the buffer instead of being
            // lost.
            InputStream in = new BufferedInputStream(connected.getInputStream());
            handshake(connected, in, host, port);
            connected.setSoTimeout(0);
            synchronized (this) {
                // This second check covers a connect or close that happened during the handshake.
                // The socket is then closed and the thread returns without any callback.
                if (gen != generation || closing) {
                    closeQuietly(connected);
                    return;
                }
                pendingSocket = null;
                synchronized (writeLock) {
                    socket = connected;
                }
            }
            open = true;
            // Called on the read thread, outside every lock.
            listener.onConnect();

            DataInputStream data = new DataInputStream(in);
            ByteArrayOutputStream message = null;
            int messageOpcode = OP_TEXT;
            while (true) {
                // A clean end of stream between frames ends the loop normally. An end of stream
                // inside a frame makes readUnsignedByte or readFully throw EOFException instead.
                int first = data.read();
                if (first < 0) {
                    break;
                }
                int second = data.readUnsignedByte();
                boolean fin = (first & 0x80) != 0;
                int opcode = first & 0x0F;
                // A 7-bit length of 126 means a 16-bit length follows, and 127 means a 64-bit
                // length follows. For example, a second byte of 0x7E followed by 0x01 0x2C gives a
                // length of 300.
                long length = second & 0x7F;
                if (length == 126) {
                    length = data.readUnsignedShort();
                } else if (length == 127) {
                    length = data.readLong();
                }
                // readLong returns a negative value when the top bit is set. Lengths above
                // Integer.MAX_VALUE cannot fit in a byte array.
                if (length < 0 || length > Integer.MAX_VALUE) {
                    throw new IOException("websocket frame too large: " + length);
                }
                byte[] mask = null;
                // The mask bit is honoured when the server sets it.
                if ((second & 0x80) != 0) {
                    mask = new byte[4];
                    data.readFully(mask);
                }
                byte[] payload = new byte[(int) length];
                data.readFully(payload);
                if (mask != null) {
                    for (int i = 0; i < payload.length; i++) {
                        payload[i] = (byte) (payload[i] ^ mask[i % 4]);
                    }
                }

                if (opcode == OP_CLOSE) {
                    if (payload.length >= 2) {
                        // For example, first bytes 0x0F and 0xA0 give (15 << 8) | 160 = 4000, and
                        // the remaining bytes are decoded as the UTF-8 reason. A close frame with
                        // fewer than two bytes reports 1005.
                        closeCode = ((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF);
                        closeReason = new String(payload, 2, payload.length - 2, StandardCharsets.UTF_8);
                    } else {
                        closeCode = 1005;
                    }
                    boolean reply;
                    synchronized (this) {
                        // The frame is echoed only when this side did not start the close. closing
                        // is set either way, so a later error is not reported.
                        reply = !closing;
                        closing = true;
                    }
                    // The echo runs directly on this thread rather than on the send thread, so it
                    // finishes before closeQuietly below. Only the two code bytes are sent back.
                    if (reply) {
                        // echo the close before the socket goes away
                        new FrameWriter(this, encodeFrame(OP_CLOSE, payload.length >= 2
                                ? new byte[]{payload[0], payload[1]} : new byte[0])).run();
                    }
                    break;
                } else if (opcode == OP_PING) {
                    // The pong carries the ping's payload unchanged and goes through the send
                    // queue.
                    sendThread.execute(new FrameWriter(this, encodeFrame(OP_PONG, payload)));
                } else if (opcode == OP_PONG) {
                    // nothing to do
                } else if (opcode == OP_TEXT || opcode == OP_BINARY || (opcode == OP_CONTINUATION && message != null)) {
                    // A text or binary frame starts a new buffer and drops any unfinished message.
                    // A continuation frame appends to the current buffer, and the first frame's
                    // opcode decides how the whole message is delivered.
                    if (opcode != OP_CONTINUATION) {
                        message = new ByteArrayOutputStream();
                        messageOpcode = opcode;
                    }
                    message.write(payload, 0, payload.length);
                    if (fin) {
                        byte[] complete = message.toByteArray();
                        message = null;
                        // A stale connection's message is dropped, but the thread keeps reading
                        // until the socket fails or closes.
                        if (!isCurrent(gen)) {
                            continue;
                        }
                        if (messageOpcode == OP_TEXT) {
                            listener.onMessage(new String(complete, StandardCharsets.UTF_8));
                        } else {
                            listener.onMessage(complete);
                        }
                    }
                } else {
                    throw new IOException("unexpected websocket opcode " + opcode);
                }
            }
        } catch (Exception e) {
            // Any failure ends the loop, including exceptions thrown by the listener's own
            // callbacks.
            error = e;
        }

        closeQuietly(connected);
        boolean wasClosing;
        synchronized (this) {
            // The fields are cleared only if they still refer to this thread's socket, so a newer
            // connection's socket is left alone.
            if (connected != null && pendingSocket == connected) {
                pendingSocket = null;
            }
            if (connected != null && socket == connected) {
                synchronized (writeLock) {
                    socket = null;
                }
            }
            // A read thread from an older generation returns here without any listener call.
            if (gen != generation) {
                return;
            }
            wasClosing = closing;
        }
        // onDisconnect is called only after onConnect, so a failed connection attempt reports only
        // onError, or nothing at all if it was closing.
        if (error != null && !wasClosing) {
            listener.onError(error);
        }
        if (open) {
            listener.onDisconnect(closeCode, closeReason);
        }
    }

    /**
     * Sends a GET request with a random 16-byte Base64 key, the raw path and query, the extra
     * headers, and a Host header that includes the port only when the URI names one. It then
     * requires "101" as the second token of the status line, for example "HTTP/1.1 101 Switching
     * Protocols". Finally it reads header lines up to the blank line and compares
     * Sec-WebSocket-Accept with acceptFor(key).
     */
    private void handshake(Socket connected, InputStream in, String host, int port) throws IOException {
        byte[] nonce = new byte[16];
        random.nextBytes(nonce);
        String key = Base64.getEncoder().encodeToString(nonce);

        String path = uri.getRawPath();
        if (path == null || path.length() == 0) {
            path = "/";
        }
        if (uri.getRawQuery() != null) {
            path = path + "?" + uri.getRawQuery();
        }
        StringBuilder request = new StringBuilder();
        request.append("GET ").append(path).append(" HTTP/1.1\r\n");
        request.append("Host: ").append(host);
        if (uri.getPort() != -1) {
            request.append(':').append(port);
        }
        request.append("\r\n");
        request.append("Upgrade: websocket\r\n");
        request.append("Connection: Upgrade\r\n");
        request.append("Sec-WebSocket-Key: ").append(key).append("\r\n");
        request.append("Sec-WebSocket-Version: 13\r\n");
        if (headers != null) {
            for (Pair<String, String> header : headers) {
                request.append(header.first).append(": ").append(header.second).append("\r\n");
            }
        }
        request.append("\r\n");
        OutputStream out = connected.getOutputStream();
        out.write(request.toString().getBytes(StandardCharsets.UTF_8));
        out.flush();

        String status = readLine(in);
        if (status == null) {
            throw new EOFException("websocket handshake: connection closed");
        }
        String[] parts = status.split(" ");
        if (parts.length < 2 || !parts[1].equals("101")) {
            throw new IOException("websocket handshake failed: " + status);
        }
        String accept = null;
        String line;
        // The header name is matched without regard to case and with whitespace trimmed. If the
        // header appears more than once, the last value wins.
        while ((line = readLine(in)) != null && line.length() > 0) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Sec-WebSocket-Accept")) {
                accept = line.substring(colon + 1).trim();
            }
        }
        // A null line means the stream ended before the blank line that closes the headers.
        if (line == null) {
            throw new EOFException("websocket handshake: connection closed");
        }
        if (!acceptFor(key).equals(accept)) {
            throw new IOException("websocket handshake failed: wrong Sec-WebSocket-Accept " + accept);
        }
    }

    /**
     * Returns the Base64 encoding of the SHA-1 digest of the key followed by the GUID.
     */
    private static String acceptFor(String key) throws IOException {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            byte[] digest = sha1.digest((key + ACCEPT_GUID).getBytes(StandardCharsets.US_ASCII));
            return Base64.getEncoder().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    // reads one CRLF-terminated header line; null at end of stream
    private static String readLine(InputStream in) throws IOException {
        // Bytes are collected up to LF and any CR is dropped. ISO-8859-1 maps each byte to exactly
        // one character. Text read before an end of stream is still returned as a line, and null
        // is returned only when nothing was read.
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            if (b == '\n') {
                break;
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        if (b == -1 && line.size() == 0) {
            return null;
        }
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    // builds one final, masked client frame
    private byte[] encodeFrame(int opcode, byte[] payload) {
        // The first byte always has the FIN bit set, and the length byte always has the mask bit
        // set. For example, a 300-byte payload gets 0xFE followed by 0x01 0x2C. The capacity of
        // length + 14 covers the longest header: 2 bytes, 8 length bytes and 4 mask bytes.
        int length = payload.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream(length + 14);
        out.write(0x80 | opcode);
        if (length < 126) {
            out.write(0x80 | length);
        } else if (length <= 0xFFFF) {
            out.write(0x80 | 126);
            out.write(length >>> 8);
            out.write(length & 0xFF);
        } else {
            out.write(0x80 | 127);
            for (int shift = 56; shift >= 0; shift -= 8) {
                // Because length is an int, the upper four of these eight bytes are always zero.
                out.write((int) (((long) length >>> shift) & 0xFF));
            }
        }
        byte[] mask = new byte[4];
        random.nextBytes(mask);
        out.write(mask, 0, 4);
        for (int i = 0; i < length; i++) {
            out.write(payload[i] ^ mask[i % 4]);
        }
        return out.toByteArray();
    }

    /**
     * Accepts null, so callers can pass fields that may never have been set.
     */
    private static void closeQuietly(Socket target) {
        if (target == null) {
            return;
        }
        try {
            target.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
