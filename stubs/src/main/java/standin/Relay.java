// Stand-in for the relay service, its relay API and a Discord webhook receiver, on 127.0.0.1 only
// (the real ones cannot be had here). It prints everything it receives.
//
// java -cp "target/nekorelay-0.0.24-stubs.jar:target/lib/*" standin.Relay CONTROL_PORT HTTP_PORT
//      [LATEST_VERSION] [--token T]
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

public final class Relay {

    private static final String HOST = "127.0.0.1";
    private static final int MAX_PLAYERS = 20;

    /** Every line the relay prints, for a caller that watches it. */
    public final BlockingQueue<String> seen = new LinkedBlockingQueue<>();

    private final String latestVersion;
    private final String token;
    private final long heartbeatMillis;
    private final ServerSocket control;
    private final HttpServer http;
    private final AtomicLong nextConnId = new AtomicLong();
    private final SecureRandom random = new SecureRandom();
    private final Set<Tunnel> tunnels = ConcurrentHashMap.newKeySet();
    private final Map<Long, Pending> pending = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        String latest = null;
        String token = null;
        for (int i = 2; i < args.length; i++) {
            if (args[i].equals("--token") && i + 1 < args.length) {
                token = args[++i];
            } else {
                latest = args[i];
            }
        }
        new Relay(Integer.parseInt(args[0]), Integer.parseInt(args[1]), latest, token, 20_000);
    }

    /** Port 0 takes any free port. */
    public Relay(int controlPort, int httpPort, String latestVersion, String token,
            long heartbeatMillis) throws IOException {
        this.latestVersion = latestVersion;
        this.token = token;
        this.heartbeatMillis = heartbeatMillis;
        InetAddress loopback = InetAddress.getByName(HOST);
        control = new ServerSocket(controlPort, 50, loopback);
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/", this::handleHttp);
        http.start();
        daemon(this::acceptControl);
        print("relay: control " + HOST + ":" + controlPort() + ", api http://" + HOST + ":"
                + httpPort());
    }

    public int controlPort() {
        return control.getLocalPort();
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    /** Sends a raw control message to every tunnel. */
    public void send(String json) throws IOException {
        JsonObject msg = JsonParser.parseString(json).getAsJsonObject();
        for (Tunnel t : tunnels) {
            t.send(msg);
        }
    }

    /** Drops every control connection, as a relay restart would. */
    public void dropTunnels() {
        for (Tunnel t : tunnels) {
            t.close();
        }
    }

    public void close() {
        dropTunnels();
        http.stop(0);
        closeQuietly(control);
    }

    private void acceptControl() {
        while (!control.isClosed()) {
            try {
                Socket s = control.accept();
                daemon(() -> handleConnection(s));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Tells the two connection kinds apart by their first frame. */
    private void handleConnection(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            JsonObject first = readFrame(in);
            String type = first.has("t") ? first.get("t").getAsString() : "";
            print("relay: " + type + " " + first);
            if (type.equals("hello_control")) {
                new Tunnel(s, in).serve(first);
            } else if (type.equals("hello_work")) {
                Pending p = pending.remove(first.get("conn_id").getAsLong());
                if (p == null || !p.workToken.equals(first.get("work_token").getAsString())) {
                    throw new IOException("unknown conn_id or wrong work_token");
                }
                daemon(() -> copy(p.player, s));
                copy(s, p.player);
            } else {
                throw new IOException("unexpected first frame");
            }
        } catch (IOException | RuntimeException e) {
            print("relay: connection closed: " + e);
            closeQuietly(s);
        }
    }

    /** One control connection and its public port. */
    private final class Tunnel {
        private final Socket socket;
        private final DataInputStream in;
        private final DataOutputStream out;
        private ServerSocket publicPort;

        Tunnel(Socket socket, DataInputStream in) throws IOException {
            this.socket = socket;
            this.in = in;
            this.out = new DataOutputStream(socket.getOutputStream());
        }

        void serve(JsonObject hello) throws IOException {
            tunnels.add(this);
            try {
                String given = hello.has("token") ? hello.get("token").getAsString() : null;
                if (token != null && !token.equals(given)) {
                    JsonObject error = new JsonObject();
                    error.addProperty("t", "error");
                    error.addProperty("msg", "invalid token");
                    send(error);
                    return;
                }
                publicPort = openPublicPort(hello.has("desired_port")
                        ? hello.get("desired_port").getAsInt() : 0);
                JsonObject assigned = new JsonObject();
                assigned.addProperty("t", "assigned");
                assigned.addProperty("host", HOST);
                assigned.addProperty("port", publicPort.getLocalPort());
                assigned.addProperty("max_players", MAX_PLAYERS);
                send(assigned);
                print("relay: assigned " + HOST + ":" + publicPort.getLocalPort());
                daemon(this::acceptPlayers);
                daemon(this::heartbeats);
                while (true) {
                    print("relay: " + readFrame(in));
                }
            } finally {
                close();
            }
        }

        private void acceptPlayers() {
            while (!publicPort.isClosed()) {
                try {
                    Socket player = publicPort.accept();
                    long connId = nextConnId.incrementAndGet();
                    String workToken = Long.toHexString(random.nextLong());
                    pending.put(connId, new Pending(player, workToken));
                    JsonObject open = new JsonObject();
                    open.addProperty("t", "open");
                    open.addProperty("conn_id", connId);
                    open.addProperty("work_token", workToken);
                    print("relay: player " + connId + " on port " + publicPort.getLocalPort());
                    send(open);
                } catch (IOException e) {
                    return;
                }
            }
        }

        private void heartbeats() {
            JsonObject heartbeat = new JsonObject();
            heartbeat.addProperty("t", "heartbeat");
            try {
                while (!socket.isClosed()) {
                    Thread.sleep(heartbeatMillis);
                    send(heartbeat);
                }
            } catch (IOException | InterruptedException e) {
                close();
            }
        }

        synchronized void send(JsonObject msg) throws IOException {
            byte[] body = msg.toString().getBytes(StandardCharsets.UTF_8);
            out.writeInt(body.length);
            out.write(body);
            out.flush();
        }

        void close() {
            tunnels.remove(this);
            closeQuietly(socket);
            closeQuietly(publicPort);
        }
    }

    private static final class Pending {
        final Socket player;
        final String workToken;

        Pending(Socket player, String workToken) {
            this.player = player;
            this.workToken = workToken;
        }
    }

    /** The desired port when it is free, else any free port. */
    private static ServerSocket openPublicPort(int desired) throws IOException {
        InetAddress loopback = InetAddress.getByName(HOST);
        if (desired > 0) {
            try {
                return new ServerSocket(desired, 50, loopback);
            } catch (IOException taken) {
                // fall through to any free port
            }
        }
        return new ServerSocket(0, 50, loopback);
    }

    private void handleHttp(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        print("relay: " + ex.getRequestMethod() + " " + ex.getRequestURI()
                + (body.isEmpty() ? "" : " " + body));
        JsonObject reply = new JsonObject();
        if (path.equals("/api/assign")) {
            JsonObject endpoint = new JsonObject();
            endpoint.addProperty("host", HOST);
            endpoint.addProperty("port", controlPort());
            JsonArray candidates = new JsonArray();
            candidates.add(endpoint);
            reply.addProperty("host", HOST);
            reply.addProperty("port", controlPort());
            reply.add("candidates", candidates);
            reply.addProperty("ttl_seconds", 300);
        } else if (path.equals("/api/version")) {
            reply.addProperty("latest", latestVersion);
        } else if (path.equals("/webhook") && ex.getRequestMethod().equals("POST")) {
            // Discord answers a webhook POST with 204 only when wait=true is not set; with it,
            // Discord sends 200 and the message. This stub always gives 204, and it accepts any
            // body, even an empty message that Discord refuses with 400.
            ex.sendResponseHeaders(204, -1);
            ex.close();
            return;
        } else {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JsonObject readFrame(DataInputStream in) throws IOException {
        int len = in.readInt();
        if (len < 0 || len > 64 * 1024) {
            throw new IOException("frame too large: " + len);
        }
        byte[] body = new byte[len];
        in.readFully(body);
        return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        copyStream(in, bos);
        return bos.toByteArray();
    }

    /** Copies {@code from} to {@code to} until either ends, then closes both. */
    private static void copy(Socket from, Socket to) {
        try {
            copyStream(from.getInputStream(), to.getOutputStream());
        } catch (IOException ignored) {
            // a closed side ends the splice
        } finally {
            closeQuietly(from);
            closeQuietly(to);
        }
    }

    static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[16 * 1024];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
            out.flush();
        }
    }

    private void print(String line) {
        System.out.println(line);
        seen.add(line);
    }

    static void daemon(Runnable r) {
        Thread t = new Thread(r, "relay");
        t.setDaemon(true);
        t.start();
    }

    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }
}
