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
 * Tunnel client core.
 *
 * <p>One daemon control thread keeps a control connection to the relay server
 * open, using either the configured {@code relay-host} or a relay assigned by
 * the API. For every {@code open} message it receives, a bounded work pool
 * opens a work connection ({@code hello_work}), dials the local server
 * ({@code 127.0.0.1:serverPort}) and copies bytes in both directions, with the
 * upstream direction running on a separate bounded splice pool.
 *
 * <p>Platform-agnostic: no {@code org.bukkit.*} or {@code net.minecraftforge.*}
 * imports. It only ever sees a {@link TunnelConfig} and logs through a
 * {@link TunnelLogger}. On a dropped control connection it waits
 * {@code reconnectSeconds}, resolves the relay again and reconnects until
 * stopped.
 *
 * <p>After the first successful assignment, every reconnect's
 * {@code hello_control} includes the last {@code assigned.port} as
 * {@code desired_port}.
 */
public final class TunnelClient {

    /**
     * The control socket must receive something, such as a heartbeat, within 60 s, or the read
     * times out and a reconnect follows.
     */
    private static final int CONTROL_READ_TIMEOUT_MS = 60_000;
    /** 10 s timeout for control + work connections and the API lookup. */
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    /** Per-pump relay buffer. */
    private static final int COPY_BUFFER = 16_384;
    /** Max work/splice threads and queued tasks each; further submissions are rejected. */
    private static final int MAX_CONCURRENT_WORK = 64;
    private static final int MAX_QUEUED_WORK = 64;
    /** Bounds the API response read so a rogue API host can't exhaust memory. */
    private static final int MAX_API_RESPONSE_BYTES = 64 * 1024;
    private static final long DEFAULT_ASSIGNMENT_TTL_MS = 60L * 60L * 1000L;
    private static final long MIN_ASSIGNMENT_TTL_MS = 60L * 1000L;
    private static final long MAX_ASSIGNMENT_TTL_MS = 24L * 60L * 60L * 1000L;
    private static final long ASSIGNMENT_RETRY_DELAY_MS = 60L * 1000L;

    private final TunnelConfig config;
    private final TunnelLogger log;
    private ExecutorService workPool;   // connection setup and downstream pumps
    private ExecutorService splicePool; // upstream pumps use a separate queue
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Every live work and local socket is tracked so stop() can close them and unblock pumps stuck
     * in read.
     */
    private final Set<Socket> openSockets = ConcurrentHashMap.newKeySet();
    private volatile Thread controlThread;
    private volatile Socket controlSocket;
    /**
     * Public port the relay server last assigned (0 until the first
     * successful {@code assigned} message). Sent on reconnect via
     * {@code hello_control.desired_port}.
     */
    private volatile int lastAssignedPort = 0;
    /**
     * Public address already posted to the Discord webhook ("host:port").
     * Guards {@link #notifyPublished(String, int)} so the webhook fires once
     * when the address first appears and not again on reconnect to the same
     * address, while a changed address re-notifies. Null until the first post.
     */
    private volatile String lastNotifiedAddress;

    /**
     * Relay endpoint (host/port) resolved for the current connection attempt.
     * With a single {@code relay-host}/{@code relay-port} this is fixed; with an
     * API it is the current candidate of the cached list.
     */
    private volatile String activeHost;
    /**
     * These are written by the control thread in resolveRelay; each open hands the values of its
     * control connection on to handleWork.
     */
    private volatile int activePort;
    private List<RelayEndpoint> relayCandidates = Collections.emptyList();
    private int relayCandidateIndex;
    private long assignmentRefreshAfterMs;
    private volatile boolean lastAttemptPublished;

    public TunnelClient(TunnelConfig config, TunnelLogger log) {
        this.config = config;
        this.log = log;
        // Two pools of the same size: setup work and upstream splices get
        // separate queues, so accepted streams cannot consume every setup worker.
        this.workPool = newBoundedExecutor("nekorelay-work", MAX_CONCURRENT_WORK, MAX_QUEUED_WORK);
        this.splicePool = newBoundedExecutor("nekorelay-splice", MAX_CONCURRENT_WORK, MAX_QUEUED_WORK);
    }

    /** Convenience: wrap a {@code java.util.logging.Logger} (Bukkit side). */
    public TunnelClient(TunnelConfig config, Logger jul) {
        this(config, TunnelLogger.fromJul(jul));
    }

    /**
     * Starts the daemon control thread. Idempotent: a second call while
     * already running is a no-op. A start after {@link #stop()} gets new pools.
     */
    public synchronized void start() {
        // compareAndSet makes start() and stop() each take effect only once per state change.
        if (!running.compareAndSet(false, true)) {
            return;
        }
        if (workPool.isShutdown()) {
            workPool = newBoundedExecutor("nekorelay-work", MAX_CONCURRENT_WORK, MAX_QUEUED_WORK);
            splicePool = newBoundedExecutor("nekorelay-splice", MAX_CONCURRENT_WORK, MAX_QUEUED_WORK);
        }
        Thread t = new Thread(this::runLoop, "nekorelay-control");
        t.setDaemon(true);
        controlThread = t;
        t.start();
    }

    /**
     * Stops the client: clears the running flag, closes the control socket and
     * all open work/local sockets, interrupts the control thread, then shuts
     * down both thread pools. Safe (no-op) if not running.
     */
    public synchronized void stop() {
        // Closing the sockets before interrupting the thread matters, because a socket read does
        // not react to interrupts but does fail when the socket is closed.
        if (!running.compareAndSet(true, false)) {
            return;
        }
        closeQuietly(controlSocket);
        for (Socket s : openSockets) {
            closeQuietly(s);
        }
        Thread t = controlThread;
        if (t != null) {
            t.interrupt();
        }
        // Drop queued setup and splice tasks.
        workPool.shutdownNow();
        splicePool.shutdownNow();
    }

    // ------------------------------------------------------------------ control

    private void runLoop() {
        log.info("nekorelay: publishing local server 127.0.0.1:" + config.serverPort
                + (config.hasDirectRelay()
                    ? " (relay " + config.relayHost + ":" + config.relayPort + ")"
                    : " (auto-select via API " + config.apiUrl + ")"));
        while (running.get()) {
            // Reset each round so that advanceRelayCandidate can tell a failure before publication
            // from a later loss of a published tunnel.
            lastAttemptPublished = false;
            try {
                connectAndServe();
            } catch (Exception e) {
                // The warning is skipped during shutdown, when the exception comes from stop()
                // closing the socket.
                if (running.get()) {
                    log.warn("nekorelay: connection lost; reconnecting ("
                            + safeFailureReason(e) + ")");
                    // Rotates to the next candidate only when the attempt failed before "assigned"
                    // arrived. A connection that was published and later dropped retries the same
                    // relay.
                    if (!lastAttemptPublished) advanceRelayCandidate();
                }
            }
            if (!running.get()) {
                break;
            }
            try {
                // At least 1 s between attempts even if reconnect-seconds is 0 or negative, for
                // example 3 gives 3000 ms.
                Thread.sleep(Math.max(1, config.reconnectSeconds) * 1000L);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        log.info("nekorelay: stopped");
    }

    /**
     * Resolves the relay, opens the control connection, handshakes, then loops
     * handling control messages until the connection drops, the relay reports
     * an error, or {@link #stop()} runs.
     */
    private void connectAndServe() throws IOException {
        resolveRelay();
        final String relayHost = activeHost;
        final int relayPort = activePort;
        Socket ctrl = new Socket();
        try {
            ctrl.connect(new InetSocketAddress(relayHost, relayPort), CONNECT_TIMEOUT_MS);
            ctrl.setTcpNoDelay(true);
            ctrl.setSoTimeout(CONTROL_READ_TIMEOUT_MS);
            // This is published before the handshake so stop() can close a socket that is still
            // connecting or handshaking.
            controlSocket = ctrl;

            OutputStream out = new BufferedOutputStream(ctrl.getOutputStream());
            DataInputStream in = new DataInputStream(new BufferedInputStream(ctrl.getInputStream()));

            Map<String, Object> hello = new LinkedHashMap<>();
            hello.put("t", "hello_control");
            if (config.name != null && !config.name.isEmpty()) {
                hello.put("name", config.name);
            }
            // Ask for the previously assigned public port on reconnect.
            if (lastAssignedPort > 0) {
                hello.put("desired_port", lastAssignedPort);
            }
            // Only present when a token is configured.
            if (config.token != null && !config.token.isEmpty()) {
                hello.put("token", config.token);
            }
            // Only present when PROXY protocol is explicitly enabled.
            if (config.proxyProtocol) {
                hello.put("proxy_protocol", true);
            }
            send(out, hello);

            Map<String, Object> first = readMsg(in);
            String t = str(first.get("t"));
            if ("assigned".equals(t)) {
                int port = intOf(first.get("port"));
                String host = str(first.get("host"));
                int maxPlayers = intOf(first.get("max_players"));
                // Stored before notifying so a reconnect after any later drop asks for this same
                // port.
                lastAssignedPort = port;
                lastAttemptPublished = true;
                log.info("nekorelay: published: " + host + ":" + port
                        + " (max " + maxPlayers + " players)");
                notifyPublished(host + ":" + port, maxPlayers);
            } else if ("error".equals(t)) {
                log.warn("nekorelay: relay returned an error: " + str(first.get("msg")));
                // Thrown so that runLoop counts this attempt as failed before publication and
                // tries the next candidate after the delay.
                throw new IOException("relay rejected tunnel");
            } else {
                throw new IOException("expected 'assigned', got '" + t + "'");
            }

            // Serve open messages until the connection drops (or we're stopped).
            while (running.get()) {
                Map<String, Object> msg = readMsg(in);
                String mt = str(msg.get("t"));
                if ("open".equals(mt)) {
                    long connId = longOf(msg.get("conn_id"));
                    // A missing token throws IOException, which drops the whole control connection
                    // and not just this open.
                    String workToken = requireWorkToken(msg);
                    try {
                        // Rejection refuses only this one connection; the control loop keeps
                        // serving.
                        workPool.execute(() -> handleWork(connId, workToken, relayHost, relayPort));
                    } catch (RejectedExecutionException rejected) {
                        if (running.get()) {
                            log.warn("nekorelay: work capacity exhausted; rejecting connection "
                                    + connId);
                        }
                    }
                } else if ("heartbeat".equals(mt)) {
                    Map<String, Object> pong = new LinkedHashMap<>();
                    pong.put("t", "pong");
                    send(out, pong);
                } else if ("pong".equals(mt)) {
                    // Tolerated; this client never sends its own heartbeat. No action.
                } else if ("error".equals(mt)) {
                    log.warn("nekorelay: relay returned an error: " + str(msg.get("msg")));
                    return;
                }
                // Unknown control types are ignored.
            }
        } finally {
            closeQuietly(ctrl);
            // The field is cleared only if it still refers to this socket, so a newer connection's
            // reference is never wiped.
            if (controlSocket == ctrl) {
                controlSocket = null;
            }
        }
    }

    /**
     * Posts the "live" notification when a webhook is configured and the
     * public address has not already been reported. Runs on the work pool so
     * the control thread stays responsive; {@link DiscordNotifier} is itself
     * best-effort and never throws. A changed address notifies again.
     */
    private void notifyPublished(String address, int maxPlayers) {
        // Only the address is compared, so a reconnect to the same host:port stays quiet even if
        // max players changed.
        if (!config.hasDiscordWebhook() || address.equals(lastNotifiedAddress)) {
            return;
        }
        // The address is marked before submitting, so a rejected submit is never retried for this
        // address.
        lastNotifiedAddress = address;
        try {
            // The notifier runs on the work pool so a slow webhook (up to 10 s per timeout) never
            // blocks control reads.
            workPool.execute(() -> DiscordNotifier.sendPublished(
                    config.discordWebhook, address, config.name, maxPlayers, log));
        } catch (RejectedExecutionException ignored) {
            // Pool full or shut down; a missed notification is acceptable.
        }
    }

    /** Writes one length-prefixed JSON control message. */
    private static void send(OutputStream out, Map<String, Object> msg) throws IOException {
        Framing.writeFrame(out, Json.write(msg).getBytes(StandardCharsets.UTF_8));
    }

    /** Reads one length-prefixed JSON control message. */
    private static Map<String, Object> readMsg(DataInputStream in) throws IOException {
        byte[] frame = Framing.readFrame(in);
        return Json.parseObject(new String(frame, StandardCharsets.UTF_8));
    }

    // -------------------------------------------------------------------- work

    /**
     * Handles one channel open: dial the relay server, send {@code hello_work},
     * dial the local server, and splice the two - upstream on the splice pool,
     * downstream on this work thread.
     */
    private void handleWork(long connId, String workToken, String relayHost, int relayPort) {
        Socket work = null;
        Socket local = null;
        try {
            work = new Socket();
            openSockets.add(work);
            // Uses the relay resolved for the control connection that delivered this open.
            work.connect(new InetSocketAddress(relayHost, relayPort), CONNECT_TIMEOUT_MS);
            work.setTcpNoDelay(true);

            // hello_work must be the first bytes on the work socket, and after it the socket
            // carries only raw game bytes.
            send(work.getOutputStream(), helloWorkMessage(connId, workToken));

            local = new Socket();
            openSockets.add(local);
            local.connect(new InetSocketAddress("127.0.0.1", config.serverPort),
                    CONNECT_TIMEOUT_MS);
            local.setTcpNoDelay(true);

            // Upstream runs in the splice pool while this worker pumps downstream.
            final Socket w = work;
            final Socket l = local;
            Future<?> upstream;
            try {
                upstream = splicePool.submit(() -> pump(l, w));
            } catch (RejectedExecutionException rejected) {
                if (running.get()) {
                    log.warn("nekorelay: splice capacity exhausted; rejecting connection " + connId);
                }
                return;
            }
            // Downstream runs here, relay to local; when it ends it closes both sockets, which
            // also ends the upstream pump.
            pump(w, l);
            try {
                // Waiting keeps this worker's finally from running until upstream has finished
                // too.
                upstream.get();
            } catch (Exception ignored) {
            }
        } catch (IOException e) {
            log.warn("nekorelay: failed to handle player connection ("
                    + safeFailureReason(e) + ")");
        } catch (RuntimeException e) {
            // Runtime failures end this connection silently.
        } finally {
            // Closing both ends unblocks any running pump().
            closeQuietly(work);
            closeQuietly(local);
        }
    }

    /**
     * Byte-for-byte copy {@code src} -> {@code dst} until either side closes,
     * then close both sockets. The bytes pass through untouched.
     */
    private void pump(Socket src, Socket dst) {
        byte[] buf = new byte[COPY_BUFFER];
        try {
            InputStream in = src.getInputStream();
            OutputStream out = dst.getOutputStream();
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
            // A closed/reset side is the normal end of a connection.
        } finally {
            closeQuietly(src);
            closeQuietly(dst);
        }
    }

    /**
     * Idempotent: pump and handleWork both close the same sockets, and a second close is harmless.
     */
    private void closeQuietly(Socket s) {
        if (s == null) {
            return;
        }
        openSockets.remove(s);
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    // --------------------------------------------------------------------- api

    /**
     * Resolves {@link #activeHost}/{@link #activePort} for the next connection
     * attempt: the configured relay host, or the relay returned by the API's
     * {@code /api/assign} endpoint.
     * Refreshes the small API-managed candidate list when needed, then points the
     * transport at the current candidate. The cached list is refreshed after its
     * server-provided expiry and kept if the refresh fails; API failures delay the
     * next attempt by a fixed retry delay.
     */
    private void resolveRelay() throws IOException {
        if (config.hasDirectRelay()) {
            activeHost = config.relayHost;
            activePort = config.relayPort;
            return;
        }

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
                    if (e instanceof IOException) throw (IOException) e;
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
        log.info("nekorelay: relay selected via API: " + endpoint.host + ":" + endpoint.port);
    }

    private void refreshRelayCandidates(long now) throws IOException {
        URL url = new URL(config.apiUrl.replaceAll("/+$", "") + "/api/assign");
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setConnectTimeout(CONNECT_TIMEOUT_MS);
        c.setReadTimeout(CONNECT_TIMEOUT_MS);
        c.setRequestProperty("Accept", "application/json");
        int code = c.getResponseCode();
        if (code != 200) {
            c.disconnect();
            throw new IOException("API " + url + " -> HTTP " + code
                    + " (no available relay?)");
        }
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
        if (candidates instanceof Iterable<?>) {
            for (Object item : (Iterable<?>) candidates) {
                // Entries that are not objects are skipped; invalid hosts or ports are dropped in
                // addRelayEndpoint.
                if (!(item instanceof Map<?, ?>)) continue;
                Map<?, ?> endpoint = (Map<?, ?>) item;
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

    /** Reads up to {@code maxBytes} from {@code in}, failing if the response is larger. */
    static byte[] readAll(InputStream in, int maxBytes) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            // Subtraction cannot overflow: bos.size() is already <= maxBytes at
            // each check, so maxBytes - bos.size() stays non-negative.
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

    /**
     * Requires a non-empty string work token in an open message.
     */
    static String requireWorkToken(Map<String, Object> open) throws IOException {
        Object raw = open.get("work_token");
        if (!(raw instanceof String) || ((String) raw).isEmpty()) {
            throw new IOException("open message missing non-empty string work_token");
        }
        return (String) raw;
    }

    /** Builds a hello_work message from both required open fields. */
    static Map<String, Object> helloWorkMessage(long connId, String workToken) {
        // This guards callers that skip requireWorkToken, since an empty token would never be
        // accepted in hello_work.
        if (workToken == null || workToken.isEmpty()) {
            throw new IllegalArgumentException("workToken must not be empty");
        }
        Map<String, Object> hello = new LinkedHashMap<>();
        hello.put("t", "hello_work");
        hello.put("conn_id", connId);
        hello.put("work_token", workToken);
        return hello;
    }

    private static ExecutorService newBoundedExecutor(String threadName,
                                                      int maxThreads,
                                                      int queueSize) {
        // Core equals max and the queue is bounded, so up to 64 run, 64 wait, and AbortPolicy
        // rejects anything beyond that.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(
                maxThreads,
                maxThreads,
                60,
                TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(queueSize),
                r -> {
                    Thread t = new Thread(r, threadName);
                    t.setDaemon(true);
                    return t;
                },
                new ThreadPoolExecutor.AbortPolicy());
        // Lets idle threads exit after 60 s, so an idle tunnel holds no pool threads.
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    // ------------------------------------------------------- small type helpers

    private static String str(Object o) {
        return o == null ? null : o.toString();
    }

    private static int intOf(Object o) {
        if (o instanceof Number) {
            // intValue truncates, so 3.9 becomes 3, and a value outside the int range wraps
            // around.
            return ((Number) o).intValue();
        }
        if (o instanceof String) {
            return Integer.parseInt(((String) o).trim());
        }
        throw new IllegalArgumentException("expected a number, got " + o);
    }

    private static long longOf(Object o) {
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }
        if (o instanceof String) {
            return Long.parseLong(((String) o).trim());
        }
        throw new IllegalArgumentException("expected a number, got " + o);
    }
}
