/*
 * Relays TCP connections accepted on a loopback port to a backend loopback port that can be set,
 * cleared or changed while the listener stays bound. start binds the listener and launches a
 * daemon accept thread. Each accepted client takes one of a fixed number of slots and gets a
 * worker thread, which waits for a backend port, connects with retries, then copies bytes both
 * ways until either side ends. backendPort is guarded by backendLock, whose notifyAll wakes
 * waiting workers, and openSockets holds every live socket so stop can close them all.
 */
package com.zentavia.xhttpdemo.core.tunnel;

import com.zentavia.xhttpdemo.core.logger.SkStatus;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

final class PersistentSocksRelay {
    private static final String LOOPBACK_HOST = "127.0.0.1";
    private static final int ACCEPT_BACKLOG = 128;
    private static final int BACKEND_CONNECT_TIMEOUT_MS = 1500;
    private static final int BACKEND_RETRY_DELAY_MS = 150;
    /**
     * Whole budget for one worker to see a backend port and connect to it, covering both the
     * waiting and all retries.
     */
    private static final long BACKEND_WAIT_TIMEOUT_MS = 90000L;
    private static final int COPY_BUFFER_SIZE = 32 * 1024;
    /**
     * When all 256 slots are taken, a new client is still accepted but is closed if no slot frees
     * within one second.
     */
    private static final int MAX_CLIENTS = 256;

    private final int listenPort;
    private final Object backendLock = new Object();
    private final Semaphore clientSlots = new Semaphore(MAX_CLIENTS);
    /**
     * Synchronized wrapper, so any iteration over it must hold its lock, as stop does.
     */
    private final Set<Socket> openSockets = Collections.synchronizedSet(new HashSet<>());

    private volatile boolean running;
    /**
     * -1 means no backend; workers in awaitBackendPort block while this is zero or less.
     */
    private volatile int backendPort = -1;
    private ServerSocket serverSocket;
    private Thread acceptThread;

    PersistentSocksRelay(int listenPort) {
        this.listenPort = listenPort;
    }

    /**
     * Binding happens before running is set, so a bind failure throws and leaves the relay
     * stopped; after stop the relay can be started again.
     */
    synchronized void start() throws IOException {
        if (running) return;

        ServerSocket next = new ServerSocket();
        next.setReuseAddress(true);
        next.bind(new InetSocketAddress(LOOPBACK_HOST, listenPort), ACCEPT_BACKLOG);

        serverSocket = next;
        running = true;

        acceptThread = new Thread(this::acceptLoop, "vpn-socks-relay-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    boolean isRunning() {
        return running;
    }

    int getListenPort() {
        return listenPort;
    }

    /**
     * Any non-positive port is stored as -1. notifyAll wakes every worker blocked in
     * awaitBackendPort to reread the port, while relays already connected keep their old backend.
     */
    void setBackendPort(int port) {
        synchronized (backendLock) {
            backendPort = port > 0 ? port : -1;
            backendLock.notifyAll();
        }
    }

    void clearBackendPort() {
        setBackendPort(-1);
    }

    /**
     * running is cleared first so waiting workers leave awaitBackendPort and connectBackend, and
     * the accept loop treats the close below as a shutdown rather than logging it.
     */
    synchronized void stop() {
        if (!running) return;
        running = false;
        clearBackendPort();

        ServerSocket stopSocket = serverSocket;
        serverSocket = null;
        closeQuietly(stopSocket);

        synchronized (openSockets) {
            for (Socket socket : openSockets) {
                closeQuietly(socket);
            }
            openSockets.clear();
        }

        Thread stopThread = acceptThread;
        acceptThread = null;
        if (stopThread != null) stopThread.interrupt();
    }

    private void acceptLoop() {
        while (running) {
            Socket client = null;
            try {
                ServerSocket active = serverSocket;
                if (active == null) return;
                client = active.accept();
                client.setTcpNoDelay(true);
                client.setKeepAlive(true);
                // The slot is taken only after accept returns, so a client over the limit is
                // briefly connected and then dropped.
                if (!clientSlots.tryAcquire(1, TimeUnit.SECONDS)) {
                    closeQuietly(client);
                    continue;
                }
                // Registered before the worker starts so stop can close it even if the worker has
                // not run yet.
                openSockets.add(client);
                Socket accepted = client;
                Thread worker = new Thread(() -> handleClient(accepted), "vpn-socks-relay-client");
                worker.setDaemon(true);
                worker.start();
            } catch (SocketException e) {
                if (running) SkStatus.logDebug("SOCKS relay accept failed: " + e.getMessage());
                return;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                closeQuietly(client);
                return;
            } catch (IOException e) {
                closeQuietly(client);
                if (running) SkStatus.logDebug("SOCKS relay accept failed: " + e.getMessage());
            }
        }
    }

    private void handleClient(Socket client) {
        Socket backend = null;
        try {
            backend = connectBackend();
            if (backend == null) return;
            openSockets.add(backend);
            relayBidirectional(client, backend);
        } catch (IOException ignored) {
            // Connection errors just end this client's relay.
        } finally {
            closeQuietly(client);
            closeQuietly(backend);
            openSockets.remove(client);
            if (backend != null) openSockets.remove(backend);
            // Runs once per worker, matching the single tryAcquire that admitted this client.
            clientSlots.release();
        }
    }

    /**
     * Returns a connected socket; returns null if stopped, interrupted, or out of time before any
     * attempt was made; throws the last connect error if attempts were made and all failed. For
     * example, a set but refusing port is retried every 150 ms plus the connect time until 90 s
     * pass, then that error is thrown.
     */
    private Socket connectBackend() throws IOException {
        long deadline = System.nanoTime()
                + TimeUnit.MILLISECONDS.toNanos(BACKEND_WAIT_TIMEOUT_MS);
        IOException lastError = null;

        while (running && System.nanoTime() < deadline) {
            int port = awaitBackendPort(deadline);
            // A non-positive value only comes back on timeout, interrupt or stop, and the loop
            // condition then ends the retries.
            if (port <= 0) continue;

            Socket backend = new Socket();
            try {
                backend.setTcpNoDelay(true);
                backend.setKeepAlive(true);
                backend.connect(new InetSocketAddress(LOOPBACK_HOST, port),
                        BACKEND_CONNECT_TIMEOUT_MS);
                return backend;
            } catch (IOException e) {
                closeQuietly(backend);
                lastError = e;
                try {
                    Thread.sleep(BACKEND_RETRY_DELAY_MS);
                } catch (InterruptedException e2) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        }

        if (lastError != null) throw lastError;
        return null;
    }

    private int awaitBackendPort(long deadline) {
        synchronized (backendLock) {
            while (running && backendPort <= 0) {
                long remaining = deadline - System.nanoTime();
                if (remaining <= 0) return -1;
                // Clamped to 1..1000 ms so running is rechecked at least once a second and
                // wait(0), which would wait without limit, is never passed; 250.4 ms left gives
                // 250, 0.5 ms left gives 1.
                long waitMillis = Math.max(1, Math.min(1000, TimeUnit.NANOSECONDS.toMillis(remaining)));
                try {
                    backendLock.wait(waitMillis);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return -1;
                }
            }
            return backendPort;
        }
    }

    /**
     * The upstream copy runs on its own thread and the downstream copy on the caller's thread.
     * Whichever ends first closes both sockets, which unblocks the other read. An error from the
     * downstream copy propagates directly and skips the upstream error check.
     */
    private static void relayBidirectional(Socket client, Socket backend) throws IOException {
        IOException[] upstreamError = new IOException[1];
        Thread upstream = new Thread(() -> {
            try {
                copy(client, backend);
            } catch (IOException e) {
                upstreamError[0] = e;
            } finally {
                closeQuietly(client);
                closeQuietly(backend);
            }
        }, "vpn-socks-relay-up");
        upstream.setDaemon(true);
        upstream.start();

        try {
            copy(backend, client);
        } finally {
            closeQuietly(client);
            closeQuietly(backend);
            try {
                // Waits at most one second so that upstreamError is normally set before it is read
                // below.
                upstream.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        if (upstreamError[0] != null) throw upstreamError[0];
    }

    private static void copy(Socket input, Socket output) throws IOException {
        InputStream in = input.getInputStream();
        OutputStream out = output.getOutputStream();
        byte[] buffer = new byte[COPY_BUFFER_SIZE];
        // A negative count marks end of stream, so a clean close by the sender ends the copy
        // without error.
        for (int read; (read = in.read(buffer)) >= 0; ) {
            if (read == 0) continue;
            out.write(buffer, 0, read);
        }
    }

    private static void closeQuietly(Socket socket) {
        if (socket == null) return;
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    private static void closeQuietly(ServerSocket socket) {
        if (socket == null) return;
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
