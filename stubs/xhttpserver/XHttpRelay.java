package xhttpserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * STAND-IN for the server's XHTTP front (the real one can't be had here). Packet-up XHTTP:
 * {@code GET <path>/<id>} opens a TCP connection to the SSH server and streams what it sends;
 * {@code POST <path>/<id>/<seq>} carries uplink bytes, written in seq order. With a key store it
 * speaks HTTPS.
 * <p>
 * Start: {@code java -cp target/classes xhttpserver.XHttpRelay <listen host:port> <ssh host:port>
 * <path> [<PKCS12 key store> <password>]}
 */
public final class XHttpRelay {
    private final HttpServer server;
    private final String path;
    private final String sshHost;
    private final int sshPort;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /** "METHOD path Host" of each request, in arrival order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    private static final class Session {
        final Socket upstream;
        final TreeMap<Long, byte[]> pending = new TreeMap<>();
        long nextSeq;

        Session(Socket upstream) {
            this.upstream = upstream;
        }
    }

    public XHttpRelay(InetSocketAddress listen, String sshHost, int sshPort, String path,
                      KeyStore keyStore, char[] keyPassword) throws Exception {
        this.sshHost = sshHost;
        this.sshPort = sshPort;
        this.path = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        if (keyStore != null) {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, keyPassword);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(listen, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            server = https;
        } else {
            server = HttpServer.create(listen, 0);
        }
        server.createContext(this.path + "/", this::handle);
        server.setExecutor(executor);
    }

    public void start() {
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        for (Session s : sessions.values()) closeQuietly(s.upstream);
        sessions.clear();
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String uri = exchange.getRequestURI().getRawPath();
        requests.add(method + " " + uri + " " + exchange.getRequestHeaders().getFirst("Host"));
        String[] parts = uri.substring(path.length() + 1).split("/");
        try {
            // Only packet-up requests are served here. The XHTTP stream-up and stream-one modes,
            // whose POSTs carry no seq, get 404 in this stub.
            if ("GET".equals(method) && parts.length == 1) {
                downlink(exchange, parts[0]);
            } else if ("POST".equals(method) && parts.length == 2) {
                uplink(exchange, parts[0], Long.parseLong(parts[1]));
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (NumberFormatException e) {
            exchange.sendResponseHeaders(400, -1);
        } finally {
            exchange.close();
        }
    }

    private void downlink(HttpExchange exchange, String id) throws IOException {
        Socket upstream;
        try {
            upstream = new Socket(sshHost, sshPort);
        } catch (IOException e) {
            exchange.sendResponseHeaders(502, -1);
            return;
        }
        Session session = new Session(upstream);
        sessions.put(id, session);
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, 0);
        try (InputStream in = upstream.getInputStream(); OutputStream out = exchange.getResponseBody()) {
            byte[] buffer = new byte[16 * 1024];
            for (int n; (n = in.read(buffer)) >= 0; ) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
            // the SSH server or the client went away: the session ends
        } finally {
            sessions.remove(id, session);
            closeQuietly(upstream);
        }
    }

    private void uplink(HttpExchange exchange, String id, long seq) throws IOException {
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        Session session = sessions.get(id);
        if (session == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        try {
            synchronized (session) {
                // Posts ahead of nextSeq wait here with no cap. XHTTP servers, by contrast, limit
                // how many posts a session may buffer.
                session.pending.put(seq, body);
                OutputStream out = session.upstream.getOutputStream();
                for (byte[] next; (next = session.pending.remove(session.nextSeq)) != null; session.nextSeq++) {
                    out.write(next);
                }
                out.flush();
            }
        } catch (IOException e) {
            closeQuietly(session.upstream);
            exchange.sendResponseHeaders(502, -1);
            return;
        }
        exchange.sendResponseHeaders(200, -1);
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3 && args.length != 5) {
            System.err.println("usage: XHttpRelay <listen host:port> <ssh host:port> <path> [<keystore.p12> <password>]");
            System.exit(2);
        }
        KeyStore keyStore = null;
        char[] password = null;
        if (args.length == 5) {
            password = args[4].toCharArray();
            keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(args[3])) {
                keyStore.load(in, password);
            }
        }
        String[] listen = args[0].split(":");
        String[] ssh = args[1].split(":");
        XHttpRelay relay = new XHttpRelay(new InetSocketAddress(listen[0], Integer.parseInt(listen[1])),
                ssh[0], Integer.parseInt(ssh[1]), args[2], keyStore, password);
        relay.start();
        System.out.println("XHTTP relay on " + args[0] + " -> " + args[1] + (keyStore != null ? " (TLS)" : ""));
    }
}
