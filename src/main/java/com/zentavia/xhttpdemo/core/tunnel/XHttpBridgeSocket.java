/*
 * A Socket that carries no network connection of its own: getInputStream and getOutputStream hand
 * out the given streams until the socket is closed and then throw SocketException, while
 * isConnected always reports true. Every thread that uses the socket shares one closed flag.
 */
package com.zentavia.xhttpdemo.core.tunnel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The SSH library's socket: reads come from the XHTTP downlink, writes go to the uplink, and the
 * first close runs onClose, which ends both.
 */
final class XHttpBridgeSocket extends Socket {
    private final InputStream downlink;
    private final OutputStream uplink;
    private final Runnable onClose;
    private final AtomicBoolean closed = new AtomicBoolean();

    XHttpBridgeSocket(InputStream downlink, OutputStream uplink, Runnable onClose) {
        this.downlink = downlink;
        this.uplink = uplink;
        this.onClose = onClose;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        if (closed.get()) throw new SocketException("Socket is closed");
        return downlink;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        if (closed.get()) throw new SocketException("Socket is closed");
        return uplink;
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public boolean isClosed() {
        return closed.get();
    }

    @Override
    public void close() throws IOException {
        // compareAndSet lets only the first close through, so onClose runs once even when several
        // threads close at the same moment. super.close sits in finally so the base socket is
        // still marked closed if onClose throws.
        if (!closed.compareAndSet(false, true)) return;
        try {
            onClose.run();
        } finally {
            super.close();
        }
    }
}
