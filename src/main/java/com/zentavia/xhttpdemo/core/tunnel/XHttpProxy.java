/*
 * Carries a byte stream over plain HTTP requests. openConnection starts one long-lived GET whose
 * response body becomes the socket's input. Bytes written to the socket are buffered and sent by a
 * background thread as numbered POSTs to the same per-connection path. Both directions use one
 * OkHttpClient whose DNS always answers with the pre-resolved server addresses and whose sockets
 * go through SocketProtector, so the URL host and Host header can differ from the server actually
 * dialed. The returned XHttpBridgeSocket joins the two streams, and the latest one is kept so
 * close() can tear it down.
 */
package com.zentavia.xhttpdemo.core.tunnel;

import android.content.Context;

import com.zentavia.xhttpdemo.core.logger.SkStatus;
import com.zentavia.xhttpdemo.core.tunnel.vpn.SocketProtector;
import com.trilead.ssh2.ProxyData;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Dispatcher;
import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Implements the SSH library's ProxyData hook, so the SSH connection runs over the socket returned
 * by openConnection instead of a direct TCP connection.
 */
public class XHttpProxy implements ProxyData {

    private static final MediaType OCTET = MediaType.parse("application/octet-stream");
    private static final String USER_AGENT =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
                    "(KHTML, like Gecko) Chrome/124.0 Safari/537.36";

    private final String server;
    private final int port;
    private final boolean useTls;
    private final String sni;
    private final String path;
    private final String host;
    private final Context mContext;

    /**
     * Volatile because openConnection sets it and close() may read it from another thread; only
     * the most recently opened bridge is remembered.
     */
    private volatile XHttpBridgeSocket bridge;

    /**
     * Blank sni and host become null so the fallbacks in hostHeader and the URL host apply; path
     * is kept raw and normalized later by buildPath.
     */
    public XHttpProxy(String server, int port, boolean useTls, String sni, String path, String host, Context context) {
        this.server = server;
        this.port = port;
        this.useTls = useTls;
        this.sni = trimOrNull(sni);
        this.path = path;
        this.host = trimOrNull(host);
        this.mContext = context;
    }

    @Override
    public Socket openConnection(String hostname, int hostPort, int connectTimeout) throws IOException {
        // A random 32-hex-character id becomes the last path segment, so the GET and every uplink
        // POST of this connection share one path prefix.
        String connId = UUID.randomUUID().toString().replace("-", "");
        // With TLS and an SNI value, the URL host is the SNI name, so it is what the handshake
        // presents, while pinnedDns still sends the connection to server; brackets of an IPv6
        // literal such as [::1] are removed.
        String urlHost = (useTls && sni != null) ? sni : stripBrackets(server);
        String hostHdr = hostHeader();
        String pathStr = buildPath(connId);

        String scheme = useTls ? "https" : "http";
        HttpUrl url = new HttpUrl.Builder()
                .scheme(scheme)
                .host(urlHost)
                .port(port)
                .encodedPath(pathStr)
                .build();

        if (useTls) {
            SkStatus.logInfo("Iniciando XHTTP (TLS)...");
        } else {
            SkStatus.logInfo("Iniciando XHTTP (sem TLS)...");
        }

        // A new client is built per connection and resolves server immediately, so an unresolvable
        // server fails here with an IOException.
        OkHttpClient client = buildClient(connectTimeout);

        final Response downloadResponse;
        try {
            Request downloadReq = new Request.Builder()
                    .url(url)
                    .header("Host", hostHdr)
                    .header("User-Agent", USER_AGENT)
                    .header("Accept", "*/*")
                    .get()
                    .build();
            Call downloadCall = client.newCall(downloadReq);
            // Blocks only until response headers arrive; the body is then streamed for the life of
            // the connection with no read timeout.
            downloadResponse = downloadCall.execute();
            // A non-2xx status or a missing body closes the response to release its connection
            // before throwing.
            if (!downloadResponse.isSuccessful() || downloadResponse.body() == null) {
                int code = downloadResponse.code();
                downloadResponse.close();
                throw new IOException("XHTTP download rejected: HTTP " + code);
            }

            // Wraps the downlink body so the first EOF or read error gets logged once
            final InputStream downlink = new FilterInputStream(downloadResponse.body().byteStream()) {
                private boolean terminationLogged;

                private void logTermination(String reason) {
                    if (!terminationLogged) {
                        terminationLogged = true;
                        SkStatus.logError("XHTTP downlink stopped: " + reason);
                    }
                }

                @Override
                public int read() throws IOException {
                    try {
                        int value = super.read();
                        if (value < 0) logTermination("EOF");
                        return value;
                    } catch (IOException e) {
                        String msg = e.getMessage() != null ? e.getMessage() : e.toString();
                        logTermination(msg);
                        throw e;
                    }
                }

                @Override
                public int read(byte[] buffer, int offset, int length) throws IOException {
                    try {
                        int value = super.read(buffer, offset, length);
                        if (value < 0) logTermination("EOF");
                        return value;
                    } catch (IOException e) {
                        String msg = e.getMessage() != null ? e.getMessage() : e.toString();
                        logTermination(msg);
                        throw e;
                    }
                }
            };
            // Reports the negotiated protocol, h2 or http/1.1, which decides whether uplink POSTs
            // can share this connection.
            SkStatus.logInfo("XHTTP proto=" + downloadResponse.protocol());

            // The uplink worker thread starts inside this constructor, before the bridge exists.
            PacketUpOutputStream upload = new PacketUpOutputStream(client, url, hostHdr);
            // Order matters: markClosed stops the worker and cancels any in-flight POST first,
            // then the GET is cancelled so the blocked downlink read returns.
            Runnable onClose = new Runnable() {
                @Override
                public void run() {
                    upload.markClosed();
                    // Cancelling first closes the socket: closing an unfinished body alone waits for the server
                    downloadCall.cancel();
                    try {
                        downloadResponse.close();
                    } catch (Exception ignored) {
                    }
                }
            };

            XHttpBridgeSocket b = new XHttpBridgeSocket(downlink, upload, onClose);
            // Set after construction because the bridge needs upload first; until then an uplink
            // failure cannot close the bridge.
            upload.setBridge(b);
            bridge = b;
            return b;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("XHTTP connect failed: " + e);
        }
    }

    private OkHttpClient buildClient(int connectTimeout) throws IOException {
        final InetAddress[] pinned;
        try {
            pinned = InetAddress.getAllByName(stripBrackets(server));
        } catch (UnknownHostException e) {
            throw new IOException("XHTTP: cannot resolve server " + server + ": " + e);
        }
        // Every hostname resolves to the pre-resolved server address, so SNI/Host can differ from the target
        Dns pinnedDns = new Dns() {
            @Override
            public List<InetAddress> lookup(String hostname) {
                return Arrays.asList(pinned);
            }
        };

        // A dispatcher of its own, so its limits are not shared with other clients.
        Dispatcher dispatcher = new Dispatcher();
        dispatcher.setMaxRequests(8);
        dispatcher.setMaxRequestsPerHost(8);

        // Connect timeout falls back to 15 s when the caller gives zero or less; zero read and
        // call timeouts keep the GET open indefinitely, PINGs every 25 s keep an HTTP/2 connection
        // alive, and retries are off so a failed connection surfaces instead of being replayed.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .dns(pinnedDns)
                .dispatcher(dispatcher)
                .socketFactory(new ProtectedSocketFactory())
                .connectTimeout(connectTimeout > 0 ? connectTimeout : 15000, TimeUnit.MILLISECONDS)
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .callTimeout(0, TimeUnit.MILLISECONDS)
                .pingInterval(25, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false);

        if (useTls) {
            try {
                // The platform's default trust store, selected by the null KeyStore, validates
                // certificates, while TLS sockets come from TLSSocketFactory built with the
                // context.
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init((KeyStore) null);
                X509TrustManager tm = (X509TrustManager) tmf.getTrustManagers()[0];
                builder.sslSocketFactory(new TLSSocketFactory(this.mContext), tm);
            } catch (Exception e) {
                throw new IOException("XHTTP: TLS setup failed: " + e);
            }
            // ALPN offers h2 first and falls back to HTTP/1.1; without TLS only HTTP/1.1 is
            // offered.
            builder.protocols(Arrays.asList(Protocol.HTTP_2, Protocol.HTTP_1_1));
        } else {
            builder.protocols(Arrays.asList(Protocol.HTTP_1_1));
        }
        return builder.build();
    }

    /**
     * Example: path " api/ " becomes "api", then "/api", giving "/api/<connId>"; a null, blank or
     * "/" path yields "/<connId>" because all trailing slashes are stripped.
     */
    private String buildPath(String connId) {
        String p = (path == null || path.trim().isEmpty()) ? "/" : path.trim();
        if (!p.startsWith("/")) p = "/" + p;
        while (p.endsWith("/")) p = p.substring(0, p.length() - 1);
        return p + "/" + connId;
    }

    /**
     * Host header precedence: explicit host, then SNI, then server without brackets.
     */
    private String hostHeader() {
        if (host != null) return host;
        if (sni != null) return sni;
        return stripBrackets(server);
    }

    /**
     * No-op when no connection was opened; an IOException while closing is ignored.
     */
    public void close() {
        XHttpBridgeSocket b = bridge;
        if (b != null) {
            try { b.close(); } catch (IOException ignored) { }
        }
    }

    /**
     * Each uplink POST must receive headers within 20 s and complete within 30 s, unlike the
     * unbounded GET.
     */
    private static final long UPLINK_READ_TIMEOUT_SECONDS = 20L;
    private static final long UPLINK_CALL_TIMEOUT_SECONDS = 30L;

    /**
     * Writers append to buf under lock, and a single worker drains it one POST at a time, so
     * sequence numbers go out in order and each POST waits for the previous one to finish.
     */
    private static final class PacketUpOutputStream extends OutputStream {

        /**
         * At most 921,600 bytes per POST; writers block once 8,388,608 bytes are pending, for at
         * most 35 s.
         */
        private static final int MAX_POST = 900 * 1024;
        private static final int MAX_BUFFER = 8 * 1024 * 1024;
        private static final long MAX_BACKPRESSURE_WAIT_MS = 35_000L;

        private final OkHttpClient uplinkClient;
        private final HttpUrl base;
        private final String hostHeader;
        private final Object lock = new Object();
        private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        private final Thread worker;

        /**
         * Only touched by the worker thread, so it needs no lock.
         */
        private long seq = 0L;
        private volatile boolean closed;
        /**
         * Holds the first failure only; later writes and flushes rethrow it.
         */
        private volatile IOException error;
        private volatile XHttpBridgeSocket bridge;
        private volatile Call activeCall;

        PacketUpOutputStream(OkHttpClient base, HttpUrl url, String hostHeader) {
            // newBuilder shares the base client's connection pool and dispatcher, so POSTs can
            // reuse the GET's connection while getting finite timeouts.
            this.uplinkClient = base.newBuilder()
                    .readTimeout(UPLINK_READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .callTimeout(UPLINK_CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .build();
            this.base = url;
            this.hostHeader = hostHeader;
            // Daemon, so a stuck uplink never keeps the process alive.
            worker = new Thread(this::runUplink, "xhttp-uplink");
            worker.setDaemon(true);
            worker.start();
        }

        void setBridge(XHttpBridgeSocket b) { this.bridge = b; }

        /**
         * Drops pending bytes and wakes both blocked writers and the worker; the in-flight POST is
         * cancelled outside the lock.
         */
        void markClosed() {
            Call call;
            synchronized (lock) {
                closed = true;
                buf.reset();
                call = activeCall;
                lock.notifyAll();
            }
            if (call != null) call.cancel();
        }

        @Override
        public void write(int b) throws IOException {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] data, int off, int len) throws IOException {
            // A zero-length write returns early, even after close or failure.
            if (len <= 0) return;
            IOException failure = null;
            synchronized (lock) {
                checkState();
                // Block while the pending buffer is full, up to the backpressure deadline
                long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(MAX_BACKPRESSURE_WAIT_MS);
                while (buf.size() >= MAX_BUFFER && error == null && !closed) {
                    long remaining = deadline - System.nanoTime();
                    if (remaining <= 0) {
                        failure = new IOException("XHTTP uplink backpressure timed out");
                        break;
                    }
                    waitOn(remaining);
                }
                if (failure == null) {
                    // Rechecked because waiting released the lock, and close or failure may have
                    // happened meanwhile.
                    checkState();
                    buf.write(data, off, len);
                    lock.notifyAll();
                }
            }
            if (failure != null) {
                // Records the timeout as the stream's error and closes the bridge before throwing
                // it to this caller.
                fail(failure);
                throw failure;
            }
        }

        @Override
        public void flush() throws IOException {
            synchronized (lock) {
                checkState();
                lock.notifyAll();
            }
        }

        @Override
        public void close() {
            markClosed();
        }

        private void runUplink() {
            for (;;) {
                byte[] chunk;
                synchronized (lock) {
                    while (buf.size() == 0 && !closed && error == null) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            fail(new IOException("XHTTP uplink worker interrupted", e));
                            return;
                        }
                    }
                    // Once closed or failed the worker exits, and bytes still buffered are never
                    // sent.
                    if (error != null || closed) return;
                    chunk = buf.toByteArray();
                    buf.reset();
                    // Send at most MAX_POST bytes per request; the rest stays buffered
                    if (chunk.length > MAX_POST) {
                        byte[] head = Arrays.copyOfRange(chunk, 0, MAX_POST);
                        buf.write(chunk, MAX_POST, chunk.length - MAX_POST);
                        chunk = head;
                    }
                    // Wakes writers blocked on a full buffer now that space was freed.
                    lock.notifyAll();
                }
                if (!sendPacket(chunk)) return;
            }
        }

        private boolean sendPacket(byte[] data) {
            if (closed) return false;

            // Sequence numbers start at 0 and are appended as a path segment, giving
            // /path/<connId>/0, /1 and so on.
            final long currentSeq = seq++;
            HttpUrl url = base.newBuilder()
                    .addPathSegment(Long.toString(currentSeq))
                    .build();
            Request req = new Request.Builder()
                    .url(url)
                    .header("Host", hostHeader)
                    .header("User-Agent", USER_AGENT)
                    .post(RequestBody.create(OCTET, data))
                    .build();
            Call call = uplinkClient.newCall(req);
            // Publishing the call before rechecking closed covers a race with markClosed: either
            // markClosed sees this call and cancels it, or this check sees closed.
            activeCall = call;
            if (closed) {
                call.cancel();
                activeCall = null;
                return false;
            }

            try (Response resp = call.execute()) {
                if (!resp.isSuccessful()) {
                    fail(new IOException("XHTTP uplink seq=" + currentSeq + " HTTP " + resp.code()));
                    return false;
                }
                return true;
            } catch (IOException e) {
                // An exception after close comes from the cancellation, so it is not recorded as a
                // failure.
                if (closed) return false;
                fail(new IOException("XHTTP uplink seq=" + currentSeq + " failed: " + e.getMessage(), e));
                return false;
            } finally {
                // Cleared only if markClosed has not already replaced or taken it.
                if (activeCall == call) activeCall = null;
            }
        }

        /**
         * Only the first error is stored and logged, but every call closes the bridge, if one is
         * set, so the reader side also stops.
         */
        private void fail(IOException e) {
            boolean first;
            synchronized (lock) {
                first = this.error == null;
                if (first) this.error = e;
                lock.notifyAll();
            }
            if (first) SkStatus.logError("XHTTP uplink stopped: " + e.getMessage());
            XHttpBridgeSocket b = bridge;
            if (b != null) {
                try { b.close(); } catch (Exception ignored) { }
            }
        }

        /**
         * Example: 1,500,000,123 ns becomes wait(1500 ms, 123 ns); an interrupt restores the flag
         * and surfaces as an IOException.
         */
        private void waitOn(long nanos) throws IOException {
            try {
                long ms = nanos / 1_000_000L;
                int ns = (int) (nanos % 1_000_000L);
                lock.wait(ms, ns);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("XHTTP uplink interrupted");
            }
        }

        private void checkState() throws IOException {
            if (error != null) throw error;
            if (closed) throw new IOException("XHTTP uplink closed");
        }
    }

    /**
     * Only the unconnected createSocket() is implemented; the other overloads throw.
     */
    private static final class ProtectedSocketFactory extends SocketFactory {
        @Override
        public Socket createSocket() throws IOException {
            Socket s = new Socket();
            boolean vpnReady = SocketProtector.isVpnServiceReady();
            boolean protectedOk = SocketProtector.protect(s);
            // If the VPN is up, protect fails and no process-wide bypass is configured, the socket
            // is closed and creation fails instead of letting the tunnel's own traffic enter the
            // VPN.
            if (vpnReady && !protectedOk && !SocketProtector.isProcessBypassConfigured()) {
                try { s.close(); } catch (IOException ignored) { }
                throw new IOException("XHTTP control socket has no VPN bypass");
            }
            if (vpnReady && !protectedOk) {
                SkStatus.logDebug("XHTTP protect(Socket) returned false; using package UID VPN bypass");
            }
            return s;
        }

        @Override public Socket createSocket(String host, int port) { throw new UnsupportedOperationException(); }
        @Override public Socket createSocket(String host, int port, InetAddress la, int lp) { throw new UnsupportedOperationException(); }
        @Override public Socket createSocket(InetAddress host, int port) { throw new UnsupportedOperationException(); }
        @Override public Socket createSocket(InetAddress a, int port, InetAddress la, int lp) { throw new UnsupportedOperationException(); }
    }

    /**
     * Example: "  a " gives "a"; null, "" and "   " give null.
     */
    private static String trimOrNull(String s) {
        if (s == null) return null;
        s = s.trim();
        return s.isEmpty() ? null : s;
    }

    /**
     * Example: "[2001:db8::1]" gives "2001:db8::1"; unbracketed hosts and null are returned
     * unchanged.
     */
    private static String stripBrackets(String host) {
        if (host == null) return null;
        if (host.startsWith("[") && host.endsWith("]")) {
            return host.substring(1, host.length() - 1);
        }
        return host;
    }
}
