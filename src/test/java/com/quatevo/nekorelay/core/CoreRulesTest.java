package com.quatevo.nekorelay.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import standin.Relay;

/** The rules the jobs rest on: JSON, framing, settings, the relay API answer, webhook, update check. */
class CoreRulesTest {

    @Test
    void jsonKeepsLongsExactEscapesStringsAndLeavesOutNull() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("s", "q\"b\\s\n\u0001");
        m.put("absent", null);
        m.put("id", 9007199254740993L);
        m.put("max", Long.MAX_VALUE);
        m.put("ok", true);
        m.put("list", Arrays.asList(1L, Collections.singletonMap("k", "v")));
        String json = Json.write(m);
        assertFalse(json.contains("absent"));
        m.remove("absent");
        assertEquals(m, Json.parseObject(" \n" + json.replace(",", " , ") + "\t"));
        for (String bad : new String[] {"", "{\"a\":}", "{\"a\":1", "{\"a\":1}x", "[1]", "{\"a\":\"\\q\"}"}) {
            assertThrows(IllegalArgumentException.class, () -> Json.parseObject(bad), bad);
        }
    }

    @Test
    void framingRoundTripsAndRejectsOversizeBothWays() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Framing.writeFrame(bos, "{\"t\":\"pong\"}".getBytes("UTF-8"));
        byte[] back = Framing.readFrame(new DataInputStream(new ByteArrayInputStream(bos.toByteArray())));
        assertEquals("{\"t\":\"pong\"}", new String(back, "UTF-8"));
        assertThrows(IOException.class,
                () -> Framing.writeFrame(new ByteArrayOutputStream(), new byte[Framing.MAX_MSG_LEN + 1]));
        byte[] header = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
        assertThrows(IOException.class,
                () -> Framing.readFrame(new DataInputStream(new ByteArrayInputStream(header))));
    }

    @Test
    void configTemplateIsWrittenAndReadBackValid() throws IOException {
        File file = new File("rules/nekorelay.properties");
        file.delete();
        TunnelConfig cfg = TunnelConfig.loadOrCreate(file, 25570);
        assertTrue(file.isFile());
        assertTrue(cfg.isValid() && cfg.hasApi() && !cfg.hasDirectRelay());
        assertEquals(25570, cfg.serverPort);
        assertEquals(3, cfg.reconnectSeconds);
        assertNull(cfg.name);
        assertNull(cfg.discordWebhook);
    }

    @Test
    void configBlanksBecomeNullAndBadValuesFallBack() {
        Properties p = new Properties();
        p.setProperty("relay-host", " r ");
        p.setProperty("relay-port", "x");
        p.setProperty("name", "  ");
        p.setProperty("token", " t ");
        p.setProperty("reconnect-seconds", "-5");
        p.setProperty("proxy-protocol", "on");
        TunnelConfig cfg = TunnelConfig.fromProperties(p, 1);
        assertNull(cfg.name);
        assertEquals("t", cfg.token);
        assertEquals(3, cfg.reconnectSeconds);
        assertFalse(cfg.isValid());
        assertTrue(cfg.proxyProtocol);
        p.setProperty("proxy-protocol", "ture");
        assertFalse(TunnelConfig.fromProperties(p, 1).proxyProtocol);
    }

    @Test
    void serverPortFallsBackToDefault() throws IOException {
        File dir = new File("props");
        dir.mkdirs();
        new File(dir, "server.properties").delete();
        assertEquals(25565, ServerProps.readPort(dir));
        String[][] cases = {{"25570", "25570"}, {"70000", "25565"}, {"0", "25565"}, {"abc", "25565"}};
        for (String[] c : cases) {
            try (Writer w = new FileWriter(new File(dir, "server.properties"))) {
                w.write("server-port=" + c[0] + "\n");
            }
            assertEquals(Integer.parseInt(c[1]), ServerProps.readPort(dir), c[0]);
        }
    }

    @Test
    void assignmentTakesCandidatesDropsBadOnesAndClampsTtl() throws IOException {
        TunnelClient.RelayAssignment a = TunnelClient.parseAssignment("{\"candidates\":["
                + "{\"host\":\"A.example\",\"port\":7000},{\"host\":\"a.example\",\"port\":7000},"
                + "\"x\",{\"host\":\" \",\"port\":1},{\"host\":\"b\",\"port\":70000},"
                + "{\"host\":\"c\",\"port\":\"7001\"}],\"host\":\"top\",\"port\":1,\"ttl_seconds\":30}", 0);
        assertEquals(2, a.endpoints.size());
        assertEquals("A.example", a.endpoints.get(0).host);
        assertEquals(7001, a.endpoints.get(1).port);
        assertEquals(60_000, a.refreshAfterMs);

        a = TunnelClient.parseAssignment("{\"candidates\":[1],\"host\":\"top\",\"port\":7,"
                + "\"ttl_seconds\":100000}", 5);
        assertEquals("top", a.endpoints.get(0).host);
        assertEquals(5 + 86_400_000L, a.refreshAfterMs);
        assertEquals(3_600_000L, TunnelClient.parseAssignment("{\"host\":\"h\",\"port\":7}", 0).refreshAfterMs);

        assertThrows(IOException.class, () -> TunnelClient.parseAssignment("{\"host\":\"h\"}", 0));
        IOException e = assertThrows(IOException.class, () -> TunnelClient.parseAssignment("<html>", 0));
        assertEquals("invalid API response", e.getMessage());
    }

    @Test
    void discordPayloadNamesTheServerOnlyWhenNamed() {
        Map<String, Object> named = DiscordNotifier.buildPublishedPayload("r:1", "lobby", 20);
        String json = Json.write(named);
        assertTrue(json.contains("\"description\":\"lobby\"") && json.contains("`r:1`"), json);
        assertFalse(Json.write(DiscordNotifier.buildPublishedPayload("r:1", null, 20)).contains("description"));
    }

    @Test
    void failingWebhookOnlyWarns() throws Exception {
        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        Watch.Log log = new Watch.Log();
        DiscordNotifier.sendPublished("http://127.0.0.1:" + closedPort + "/webhook", "r:1", "n", 1, log);
        assertTrue(log.lines.poll().startsWith("WARN nekorelay: failed to post the Discord webhook"));
    }

    @Test
    void updateCheckLogsOnlyANewerVersion() throws Exception {
        Relay relay = new Relay(0, 0, "0.0.100", null, 20_000);
        try {
            File dir = new File("update");
            dir.mkdirs();
            try (Writer w = new FileWriter(new File(dir, "nekorelay.properties"))) {
                w.write("api-url=http://127.0.0.1:" + relay.httpPort() + "/\n");
            }
            Watch.Log log = new Watch.Log();
            UpdateChecker.start("0.0.100", "fabric", dir, log);
            Watch.await(relay.seen, "GET /api/version?platform=fabric");
            UpdateChecker.start("0.0.24", "fabric", dir, log);
            String lines = Watch.await(log.lines, "newer version");
            assertEquals("INFO nekorelay: a newer version 0.0.100 is available (running 0.0.24)\n", lines);
        } finally {
            relay.close();
        }
    }
}
