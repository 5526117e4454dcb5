package com.quatevo.nekorelay.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Relay;

/** TunnelClient against the relay stand-in: relaying, reconnects, control messages, webhook. */
class TunnelJobsTest {

    private Relay relay;
    private TunnelClient client;
    /**
     * Captures the client's log lines so tests can await messages such as the relay's error reply.
     */
    private final Watch.Log log = new Watch.Log();

    /** A relay that sends a heartbeat every 300 ms, and a client on it. */
    private void start(String token, String name, boolean webhook, int serverPort) throws IOException {
        relay = new Relay(0, 0, null, token, 300);
        client = new TunnelClient(new TunnelConfig("127.0.0.1", relay.controlPort(), name, serverPort,
                1, null, null, false, webhook ? "http://127.0.0.1:" + relay.httpPort() + "/webhook" : null),
                log);
        client.start();
    }

    @AfterEach
    void stop() {
        client.stop();
        relay.close();
    }

    private static int assignedPort(String lines) {
        Matcher m = Pattern.compile("assigned 127.0.0.1:(\\d+)").matcher(lines);
        assertTrue(m.find(), lines);
        return Integer.parseInt(m.group(1));
    }

    /** A player on the public port sends {@code text} and reads it back from the echo server. */
    private static void assertPlayerGetsBack(int port, String text) throws IOException {
        try (Socket player = new Socket("127.0.0.1", port)) {
            // A five-second read timeout turns a stalled tunnel into a failure instead of a hang.
            player.setSoTimeout(5000);
            player.getOutputStream().write(text.getBytes("UTF-8"));
            // The texts used are ASCII, so their byte count equals their length.
            byte[] back = new byte[text.length()];
            new DataInputStream(player.getInputStream()).readFully(back);
            assertEquals(text, new String(back, "UTF-8"));
        }
    }

    @Test
    void playerBytesGoThroughTheTunnelAndBack() throws Exception {
        // The client forwards to the echo server, so whatever the player sends comes back
        // unchanged.
        start(null, "", false, Watch.echoServer());
        assertPlayerGetsBack(assignedPort(Watch.await(relay.seen, "relay: assigned")), "hello");
    }

    @Test
    void aClientStartedAgainAfterStopStillRelaysPlayers() throws Exception {
        start(null, "", false, Watch.echoServer());
        Watch.await(relay.seen, "relay: assigned");
        client.stop();
        // Stopping and starting the same instance must produce a new assignment that still relays.
        client.start();
        assertPlayerGetsBack(assignedPort(Watch.await(relay.seen, "relay: assigned")), "again");
    }

    @Test
    void reconnectAsksForTheLastPortAnswersHeartbeatsAndPostsTheAddressOnce() throws Exception {
        // Server port 1 is never connected to, since no player joins in this test.
        start(null, "lobby", true, 1);
        int port = assignedPort(Watch.await(relay.seen, "relay: assigned"));
        String posted = Watch.await(relay.seen, "POST /webhook");
        assertTrue(posted.contains("`127.0.0.1:" + port + "`") && posted.contains("lobby"), posted);
        Watch.await(relay.seen, "relay: {\"t\":\"pong\"}");
        // Cutting the tunnels forces a reconnect, whose hello must ask for the earlier port
        // through desired_port.
        relay.dropTunnels();
        String again = Watch.await(relay.seen, "relay: assigned");
        assertTrue(again.contains("\"desired_port\":" + port), again);
        assertEquals(port, assignedPort(again));
        Thread.sleep(500);
        // The earlier await took the first POST line off the queue, so a POST /webhook still
        // queued after 500 ms would be a second post for the same address.
        assertFalse(String.join("\n", relay.seen).contains("POST /webhook"));
    }

    @Test
    void openWithoutWorkTokenEndsTheControlConnection() throws Exception {
        start(null, "", false, 1);
        Watch.await(relay.seen, "relay: assigned");
        // An open message without a work token should end the control connection, after which the
        // client connects again with a new hello_control.
        relay.send("{\"t\":\"open\",\"conn_id\":1}");
        Watch.await(relay.seen, "connection closed");
        Watch.await(relay.seen, "hello_control");
    }

    @Test
    void errorReplyToHelloLeadsToALaterRetry() throws Exception {
        // The relay is started with the token "secret"; the client is expected to log its error
        // reply and later send hello_control again.
        start("secret", "", false, 1);
        Watch.await(relay.seen, "hello_control");
        Watch.await(log.lines, "relay returned an error: invalid token");
        Watch.await(relay.seen, "hello_control");
    }

    @Test
    void relayIsChosenThroughTheApiWhenOnlyApiUrlIsSet() throws Exception {
        relay = new Relay(0, 0, null, null, 20_000);
        // An empty relay host and port 0 leave only the API URL, so the client must first ask
        // /api/assign for a relay.
        client = new TunnelClient(new TunnelConfig("", 0, null, 1, 1, "http://127.0.0.1:" + relay.httpPort()), log);
        client.start();
        Watch.await(relay.seen, "GET /api/assign");
        Watch.await(relay.seen, "relay: assigned");
    }
}
