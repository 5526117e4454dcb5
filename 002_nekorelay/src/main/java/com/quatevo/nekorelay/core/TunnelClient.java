package com.quatevo.nekorelay.core;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

/**
 * The tunnel client: long-lived control connection plus on-demand
 * work connections.
 */
public final class TunnelClient {

    private static final int CONTROL_READ_TIMEOUT_MS = 60_000;
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int COPY_BUFFER = 16 * 1024;
    private static final int MAX_CONCURRENT_WORK = 64;
    private static final int MAX_QUEUED_WORK = 64;
    private static final int MAX_API_RESPONSE_BYTES = 64 * 1024;
    private static final long DEFAULT_ASSIGNMENT_TTL_MS = 60L * 60L * 1000L;
    private static final long MIN_ASSIGNMENT_TTL_MS = 60L * 1000L;
    private static final long MAX_ASSIGNMENT_TTL_MS = 24L * 60L * 60L * 1000L;
    private static final long ASSIGNMENT_RETRY_DELAY_MS = 60L * 1000L;

    private final TunnelConfig config;
    private final TunnelLogger log;
    private final ExecutorService workPool;
    private final ExecutorService splicePool;

    private final AtomicBoolean running = new AtomicBoolean(false);
    private final Set<Socket> openSockets = ConcurrentHashMap.newKeySet();
    private volatile Thread controlThread;
    private volatile Socket controlSocket;
    private volatile int lastAssignedPort = 0;
    private volatile String lastNotifiedAddress;
    private volatile String activeHost;
    private volatile int activePort;
    private List<RelayEndpoint> relayCandidates = List.of();
    private int relayCandidateIndex;
    private long assignmentRefreshAfterMs;
    private volatile boolean lastAttemptPublished;

    public TunnelClient(TunnelConfig config, TunnelLogger log) {
        this.config = config;
        this.log = log;
        this.workPool = newBoundedExecutor("nekorelay-work", MAX_CONCURRENT_WORK, MAX_QUEUED_WORK);
        this.splicePool = newBoundedExecutor("nekorelay-splice", MAX_CONCURRENT_WORK, MAX_QUEUED_WORK);
    }
    /** Convenience constructor wrapping a JUL Logger. */
    public TunnelClient(TunnelConfig config, Logger jul) { this(config, TunnelLogger.fromJul(jul)); }

    public synchronized void start() {
        if (!running.compareAndSet(false, true)) return;
        Thread t = new Thread(this::runLoop, "nekorelay-control");
        t.setDaemon(true);
        controlThread = t;
        t.start();
    }

    public synchronized void stop() {
        if (!running.compareAndSet(true, false)) return;
        // Closing the sockets unblocks threads stuck in blocking reads. The interrupt alone does
        // not end socket I/O.
        closeQuietly(controlSocket);
        // openSockets is a concurrent set, so work threads can still add and remove sockets while
        // this loop runs.
        for (Socket s : openSockets) closeQuietly(s);
        Thread t = controlThread;
        if (t != null) t.interrupt();
        workPool.shutdownNow();
        splicePool.shutdownNow();
    }

    private void runLoop() {
        log.info("nekorelay: starting with managed relay auto-selection");
        while (running.get()) {
            // Reset each round so that advanceRelayCandidate can tell a failure before publication
            // from a later loss of a published tunnel.
            lastAttemptPublished = false;
            try {
                connectAndServe();
            } catch (Exception e) {
                if (running.get()) {
                    log.warn("nekorelay: connection lost; reconnecting ("
                            + safeFailureReason(e) + ")");
                    // Rotates to the next candidate only when the attempt failed before "assigned"
                    // arrived. A connection that was published and later dropped retries the same
                    // relay.
                    if (!lastAttemptPublished) advanceRelayCandidate();
                }
            }
            if (!running.get()) break;
            // At least one second between attempts, even when reconnectSeconds is zero or
            // negative.
            int backoff = Math.max(1, config.reconnectSeconds);
            try {
                Thread.sleep(backoff * 1000L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        log.info("nekorelay: stopped");
    }

    private void connectAndServe() throws IOException {
        resolveRelay();
        Socket ctrl = new Socket();
        try {
            ctrl.connect(new InetSocketAddress(activeHost, activePort), CONNECT_TIMEOUT_MS);
            ctrl.setTcpNoDelay(true);
            // A read blocked longer than 60 s throws SocketTimeoutException and ends the session,
            // so the relay is expected to send something within that time.
            ctrl.setSoTimeout(CONTROL_READ_TIMEOUT_MS);
            controlSocket = ctrl;

            OutputStream out = new BufferedOutputStream(ctrl.getOutputStream());
            DataInputStream in = new DataInputStream(new BufferedInputStream(ctrl.getInputStream()));

            Map<String, Object> hello = new LinkedHashMap<>();
            hello.put("t", "hello_control");
            // Asks for the previously assigned port so players keep the same address across
            // reconnects. 0 means none was assigned yet.
            if (lastAssignedPort > 0) hello.put("desired_port", lastAssignedPort);
            if (config.token != null && !config.token.isEmpty()) hello.put("token", config.token);
            if (config.proxyProtocol) hello.put("proxy_protocol", true);
            send(out, hello);

            Map<String, Object> first = readMsg(in);
            String t = str(first.get("t"));
            if (!"assigned".equals(t)) {
                if ("error".equals(t)) throw new IOException("relay rejected tunnel");
                throw new IOException("expected 'assigned', got '" + t + "'");
            }
            final int port = intOf(first.get("port"));
            final String host = str(first.get("host"));
            final int maxPlayers = intOf(first.get("max_players"));
            lastAssignedPort = port;
            lastAttemptPublished = true;
            log.info("nekorelay: ========================================");
            log.info("nekorelay: READY - Minecraft connection address:");
            log.info("nekorelay: " + host + ":" + port);
            log.info("nekorelay: Share this address with your players (max " + maxPlayers + " players)");
            log.info("nekorelay: ========================================");
            notifyPublished(host + ":" + port, maxPlayers);

            while (running.get()) {
                Map<String, Object> msg = readMsg(in);
                String mt = str(msg.get("t"));
                if ("open".equals(mt)) {
                    long connId = longOf(msg.get("conn_id"));
                    String workToken = requireWorkToken(msg);
                    try {
                        // A rejected task only drops this one player connection, and the control
                        // loop keeps reading. A missing or empty work_token throws and ends the
                        // whole control session.
                        workPool.execute(() -> handleWork(connId, workToken));
                    } catch (RejectedExecutionException rejected) {
                        if (running.get()) {
                            log.warn("nekorelay: work capacity exhausted; rejecting connection " + connId);
                        }
                    }
                } else if ("heartbeat".equals(mt)) {
                    Map<String, Object> pong = new LinkedHashMap<>();
                    pong.put("t", "pong");
                    send(out, pong);
                } else if ("pong".equals(mt)) {
                    // nothing to do
                } else if ("error".equals(mt)) {
                    log.warn("nekorelay: relay rejected a control request; reconnecting");
                    return;
                }
            }
        } finally {
            closeQuietly(ctrl);
            // Clears the field only if it still holds this socket, so a newer control socket is
            // never cleared by mistake.
            if (controlSocket == ctrl) controlSocket = null;
        }
    }

    private void notifyPublished(String address, int maxPlayers) {
        // Notifies only when the published address changes, so a reconnect that gets the same
        // host:port does not post again.
        if (!config.hasDiscordWebhook() || address.equals(lastNotifiedAddress)) return;
        lastNotifiedAddress = address;
        String webhook = config.discordWebhook;
        try {
            workPool.execute(() -> DiscordNotifier.sendPublished(webhook, address, null, maxPlayers, log));
        } catch (RejectedExecutionException ignored) {
        }
    }

    private static void send(OutputStream out, Map<String, Object> msg) throws IOException {
        Framing.writeFrame(out, Json.write(msg).getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, Object> readMsg(DataInputStream in) throws IOException {
        byte[] frame = Framing.readFrame(in);
        return Json.parseObject(new String(frame, StandardCharsets.UTF_8));
    }

    private void handleWork(long connId, String workToken) {
        Socket work = null;
        Socket local = null;
        try {
            work = new Socket();
            openSockets.add(work);
            work.connect(new InetSocketAddress(activeHost, activePort), CONNECT_TIMEOUT_MS);
            work.setTcpNoDelay(true);
            Map<String, Object> hw = helloWorkMessage(connId, workToken);
            Framing.writeFrame(work.getOutputStream(),
                    Json.write(hw).getBytes(StandardCharsets.UTF_8));

            local = new Socket();
            openSockets.add(local);
            local.connect(new InetSocketAddress("127.0.0.1", config.serverPort), CONNECT_TIMEOUT_MS);
            local.setTcpNoDelay(true);

            Socket w = work, l = local;
            final Future<?> upstream;
            try {
                // One direction runs on the splice pool and the other on this work thread. If
                // submit is rejected, the finally block closes both sockets.
                upstream = splicePool.submit(() -> pump(l, w));
            } catch (RejectedExecutionException rejected) {
                if (running.get()) {
                    log.warn("nekorelay: splice capacity exhausted; rejecting connection " + connId);
                }
                return;
            }
            pump(w, l);
            try {
                // Waits for the upstream pump so the finally block does not close sockets that the
                // other direction is still using. Its failure is ignored because pump already
                // closes both ends.
                upstream.get();
            } catch (Exception ignored) {
            }
        } catch (IOException e) {
            log.warn("nekorelay: failed to handle player connection ("
                    + safeFailureReason(e) + ")");
        } catch (RuntimeException ignored) {
        } finally {
            closeQuietly(work);
            closeQuietly(local);
        }
    }

    private void pump(Socket src, Socket dst) {
        byte[] buf = new byte[COPY_BUFFER];
        try {
            InputStream in = src.getInputStream();
            OutputStream out = dst.getOutputStream();
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                // Flushes every chunk so interactive traffic is not held back waiting for the
                // buffer to fill.
                out.flush();
            }
        } catch (IOException ignored) {
        } finally {
            // Closing both sockets when either side ends makes the opposite pump's blocking read
            // fail, so both directions finish together.
            closeQuietly(src);
            closeQuietly(dst);
        }
    }

    private void closeQuietly(Socket s) {
        if (s == null) return;
        openSockets.remove(s);
        try { s.close(); } catch (IOException ignored) {}
    }
    /**
     * Refreshes the small API-managed candidate list when needed, then points the
     * transport at the current candidate. The cached list is refreshed after its
     * server-provided expiry and kept if the refresh fails; API failures delay the
     * next attempt by a fixed retry delay.
     */
    private void resolveRelay() throws IOException {
        long now = System.currentTimeMillis();
        // With no cached candidates, a failed API call sets a retry time; until then the call
        // fails fast, so the reconnect loop does not hit the assignment service every backoff
        // tick.
        if (relayCandidates.isEmpty() && now < assignmentRefreshAfterMs) {
            throw new IOException("relay assignment API retry is throttled");
        }
        if (relayCandidates.isEmpty() || now >= assignmentRefreshAfterMs) {
            try {
                refreshRelayCandidates(now);
            } catch (IOException | RuntimeException e) {
                if (relayCandidates.isEmpty()) {
                    assignmentRefreshAfterMs = now + ASSIGNMENT_RETRY_DELAY_MS;
                    if (e instanceof IOException ioe) throw ioe;
                    throw new IOException("invalid relay assignment", e);
                }
                // On a failed refresh with a usable cache, the retry delay still moves the next
                // refresh forward, so the service is retried once per minute rather than on every
                // reconnect.
                assignmentRefreshAfterMs = now + ASSIGNMENT_RETRY_DELAY_MS;
                log.warn("nekorelay: relay assignment refresh failed; using cached candidates: "
                        + e.getClass().getSimpleName());
            }
        }
        RelayEndpoint endpoint = relayCandidates.get(relayCandidateIndex);
        // A different relay does not know the port reserved on the old one, so desired_port is
        // dropped once the endpoint changes. The first resolve has no active host and keeps any
        // earlier port.
        if (activeHost != null && (!activeHost.equals(endpoint.host) || activePort != endpoint.port)) {
            lastAssignedPort = 0;
        }
        activeHost = endpoint.host;
        activePort = endpoint.port;
    }

    private void refreshRelayCandidates(long now) throws IOException {
        URL url = new URL("https://api.tunnel-host.example/api/assign");
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setConnectTimeout(10_000);
        c.setReadTimeout(10_000);
        c.setRequestProperty("Accept", "application/json");
        int code = c.getResponseCode();
        if (code != 200) { c.disconnect(); throw new IOException("assignment service returned HTTP " + code); }
        byte[] raw;
        try (InputStream in = c.getInputStream()) {
            raw = readAll(in, MAX_API_RESPONSE_BYTES);
        } finally {
            c.disconnect();
        }
        RelayAssignment assignment = parseAssignment(new String(raw, StandardCharsets.UTF_8), now);
        relayCandidates = assignment.endpoints;
        // A new list always starts at its first candidate, because the old index may be out of
        // range for the new list.
        relayCandidateIndex = 0;
        assignmentRefreshAfterMs = assignment.refreshAfterMs;
        log.info("nekorelay: managed relay selected (" + relayCandidates.size() + " cached candidate(s))");
    }

    /**
     * Gives a coarse cause category from the exception chain, without exception messages, for log
     * output.
     */
    static String safeFailureReason(Throwable error) {
        for (Throwable current = error; current != null; current = current.getCause()) {
            if (current instanceof SocketTimeoutException) return "timeout";
            if (current instanceof UnknownHostException) return "name resolution failed";
            if (current instanceof ConnectException) return "connection unavailable";
        }
        return error instanceof IOException ? "network error" : "internal error";
    }

    private void advanceRelayCandidate() {
        if (relayCandidates.isEmpty()) return;
        if (relayCandidates.size() > 1) {
            // The modulo wraps back to the first candidate after the last. With one candidate the
            // index stays at 0.
            relayCandidateIndex = (relayCandidateIndex + 1) % relayCandidates.size();
        }
    }

    static RelayAssignment parseAssignment(String json, long now) throws IOException {
        final Map<String, Object> root;
        try {
            root = Json.parseObject(json);
        } catch (RuntimeException e) {
            throw new IOException("invalid API response", e);
        }

        List<RelayEndpoint> endpoints = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        Object candidates = root.get("candidates");
        if (candidates instanceof Iterable<?> values) {
            for (Object item : values) {
                // Entries that are not objects are skipped; invalid hosts or ports are dropped in
                // addRelayEndpoint.
                if (!(item instanceof Map<?, ?> endpoint)) continue;
                addRelayEndpoint(endpoints, seen, endpoint.get("host"), endpoint.get("port"));
            }
        }

        // The top-level host and port are used only when no usable candidate list was found.
        if (endpoints.isEmpty()) {
            addRelayEndpoint(endpoints, seen, root.get("host"), root.get("port"));
        }
        if (endpoints.isEmpty()) throw new IOException("invalid API response (no relay candidates)");

        long ttlMs = DEFAULT_ASSIGNMENT_TTL_MS;
        Object ttl = root.get("ttl_seconds");
        if (ttl != null) {
            try {
                long seconds = longOf(ttl);
                // Caps the seconds value before multiplying so seconds * 1000 cannot overflow; an
                // overflowing TTL falls back to the maximum and is clamped again below.
                ttlMs = seconds > Long.MAX_VALUE / 1000L
                        ? MAX_ASSIGNMENT_TTL_MS
                        : seconds * 1000L;
            } catch (RuntimeException ignored) { ttlMs = DEFAULT_ASSIGNMENT_TTL_MS; }
        }
        // Clamps the TTL to between one minute and one day, so a zero, negative or huge
        // ttl_seconds can never make the client refresh constantly or never refresh. For example,
        // ttl_seconds 30 becomes 60000 ms and 100000 becomes 86400000 ms.
        ttlMs = Math.max(MIN_ASSIGNMENT_TTL_MS, Math.min(MAX_ASSIGNMENT_TTL_MS, ttlMs));
        return new RelayAssignment(Collections.unmodifiableList(endpoints), now + ttlMs);
    }

    private static void addRelayEndpoint(List<RelayEndpoint> endpoints, Set<String> seen,
                                        Object rawHost, Object rawPort) {
        String host = str(rawHost);
        final int port;
        try {
            port = intOf(rawPort);
        } catch (RuntimeException ignored) {
            return;
        }
        if (host == null) return;
        host = host.trim();
        if (host.isEmpty() || port <= 0 || port > 65535) return;
        // Host is lowercased only for the duplicate key; the endpoint keeps its original case.
        // Ports outside 1..65535 and blank hosts are skipped.
        String key = host.toLowerCase(Locale.ROOT) + ":" + port;
        if (seen.add(key)) endpoints.add(new RelayEndpoint(host, port));
    }

    static byte[] readAll(InputStream in, int maxBytes) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096]; int n;
        while ((n = in.read(buf)) != -1) {
            // Checks the room left before writing, so the total never exceeds maxBytes. A response
            // of exactly maxBytes is accepted; one byte more throws.
            if (n > maxBytes - bos.size()) {
                throw new IOException("API response too large (limit " + maxBytes + " bytes)");
            }
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    static final class RelayAssignment {
        final List<RelayEndpoint> endpoints;
        final long refreshAfterMs;

        RelayAssignment(List<RelayEndpoint> endpoints, long refreshAfterMs) {
            this.endpoints = endpoints;
            this.refreshAfterMs = refreshAfterMs;
        }
    }

    static final class RelayEndpoint {
        final String host;
        final int port;

        RelayEndpoint(String host, int port) {
            this.host = host;
            this.port = port;
        }
    }

    static String requireWorkToken(Map<String, Object> open) throws IOException {
        Object raw = open.get("work_token");
        if (!(raw instanceof String token) || token.isEmpty()) {
            throw new IOException("open message missing non-empty string work_token");
        }
        return token;
    }

    static Map<String, Object> helloWorkMessage(long connId, String workToken) {
        if (workToken == null || workToken.isEmpty()) {
            throw new IllegalArgumentException("workToken must not be empty");
        }
        Map<String, Object> hello = new LinkedHashMap<>();
        hello.put("t", "hello_work");
        hello.put("conn_id", connId);
        hello.put("work_token", workToken);
        return hello;
    }

    /**
     * Fixed-size pool with a bounded queue: at most maxThreads tasks run and queueSize wait;
     * beyond that AbortPolicy throws RejectedExecutionException. Idle threads exit after 60 s.
     */
    private static ExecutorService newBoundedExecutor(String threadName, int maxThreads, int queueSize) {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(
                maxThreads,
                maxThreads,
                60L,
                TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(queueSize),
                r -> {
                    Thread t = new Thread(r, threadName);
                    t.setDaemon(true);
                    return t;
                },
                new ThreadPoolExecutor.AbortPolicy());
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    private static String str(Object o) { return o == null ? null : o.toString(); }
    private static int intOf(Object o) {
        // Numbers are truncated by intValue, so a fractional or out-of-range value is narrowed
        // rather than rejected.
        if (o instanceof Number n) return n.intValue();
        if (o instanceof String s) return Integer.parseInt(s.trim());
        throw new IllegalArgumentException("expected a number, got " + o);
    }
    private static long longOf(Object o) {
        if (o instanceof Number n) return n.longValue();
        if (o instanceof String s) return Long.parseLong(s.trim());
        throw new IllegalArgumentException("expected a number, got " + o);
    }
}
