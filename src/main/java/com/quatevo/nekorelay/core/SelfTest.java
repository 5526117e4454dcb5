package com.quatevo.nekorelay.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Self-test for the JSON, framing and config code the relay protocol depends on.
 * No JUnit, no test framework — just a {@code main} with checks, so it runs
 * anywhere with plain {@code java}. A non-zero exit means a check failed. Covers:
 * <ol>
 *   <li>JSON round-trip — {@code assigned}/{@code error} parse; string escapes;
 *       {@code hello_control} MUST omit {@code null} {@code name}/{@code desired_port} fields.</li>
 *   <li>{@code conn_id} precision for large values and {@code Long.MAX_VALUE}
 *       (a double/float JSON parse would round them) and echo/parse round-trip.</li>
 *   <li>Length-prefixed framing round-trip + oversize rejection.</li>
 *   <li>{@code proxy-protocol} config parsing and its {@code hello_control} JSON.</li>
 * </ol>
 */
public final class SelfTest {
    private static int failures = 0;

    public static void main(String[] args) throws Exception {
        jsonRoundTrip();
        helloControlOmitsNull();
        connIdPrecision();
        framingRoundTrip();
        framingRejectsOversized();
        proxyProtocolConfig();

        if (failures == 0) {
            System.out.println("ALL PASS");
        } else {
            System.out.println(failures + " FAILURE(S)");
            System.exit(1);
        }
    }

    // 1. JSON round-trip for assigned / error, plus a string-escape round-trip.
    private static void jsonRoundTrip() {
        // assigned — parse a typical message.
        Map<String, Object> m = Json.parseObject(
                "{\"t\":\"assigned\",\"port\":25570,\"host\":\"play.example.com\",\"max_players\":20}");
        check("assigned.t", "assigned".equals(m.get("t")));
        check("assigned.port", ((Number) m.get("port")).intValue() == 25570);
        check("assigned.host", "play.example.com".equals(m.get("host")));
        check("assigned.max_players", ((Number) m.get("max_players")).intValue() == 20);

        // error — write then re-parse with escapes so we know both directions agree.
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("t", "error");
        e.put("msg", "a\"b\\c\n\u0001d");
        String json = Json.write(e);
        Map<String, Object> back = Json.parseObject(json);
        check("escape round-trip", "a\"b\\c\n\u0001d".equals(back.get("msg")));

        // Whitespace + field order tolerance.
        Map<String, Object> ws = Json.parseObject("  {\n \"conn_id\" : 7 , \"t\":\"open\" }\n");
        check("whitespace+order", "open".equals(ws.get("t")) && ((Number) ws.get("conn_id")).longValue() == 7L);
    }

    // 2. hello_control must OMIT null optional fields.
    private static void helloControlOmitsNull() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("t", "hello_control");
        m.put("name", null);
        m.put("desired_port", null);
        check("hello_control omits null", "{\"t\":\"hello_control\"}".equals(Json.write(m)));

        Map<String, Object> m2 = new LinkedHashMap<>();
        m2.put("t", "hello_control");
        m2.put("name", "survival");
        m2.put("desired_port", 25570);
        check("hello_control with fields", "{\"t\":\"hello_control\",\"name\":\"survival\",\"desired_port\":25570}".equals(Json.write(m2)));
    }

    // 3. conn_id precision — the value must survive parse and echo.
    private static void connIdPrecision() {
        // 9007199254740993 = 2^53 + 1 — NOT representable as a double; a naive double parse rounds it.
        long big = 9007199254740993L;
        Map<String, Object> parsed = Json.parseObject("{\"t\":\"open\",\"conn_id\":" + big + "}");
        long got = ((Number) parsed.get("conn_id")).longValue();
        check("conn_id parse precision", got == big);

        // Echo the parsed value back verbatim — must match the original digits.
        Map<String, Object> hw = new LinkedHashMap<>();
        hw.put("t", "hello_work");
        hw.put("conn_id", got);
        check("conn_id echo precision", ("{\"t\":\"hello_work\",\"conn_id\":" + big + "}").equals(Json.write(hw)));

        // Long.MAX_VALUE must survive the parse as well.
        long max = Long.MAX_VALUE;
        long maxBack = ((Number) Json.parseObject("{\"conn_id\":" + max + "}").get("conn_id")).longValue();
        check("conn_id Long.MAX_VALUE", maxBack == max);
    }

    // 4. Length-prefixed framing round-trip.
    private static void framingRoundTrip() throws Exception {
        String body = "{\"t\":\"pong\"}";
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Framing.writeFrame(bos, body.getBytes(StandardCharsets.UTF_8));
        byte[] framed = bos.toByteArray();

        // 4-byte big-endian prefix == body length.
        int expectedLen = body.getBytes(StandardCharsets.UTF_8).length;
        int lenPrefix = ((framed[0] & 0xff) << 24) | ((framed[1] & 0xff) << 16)
                | ((framed[2] & 0xff) << 8) | (framed[3] & 0xff);
        check("frame length prefix", lenPrefix == expectedLen);

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(framed));
        byte[] read = Framing.readFrame(in);
        check("frame body round-trip", body.equals(new String(read, StandardCharsets.UTF_8)));
    }

    // 5. An oversized length header is rejected.
    private static void framingRejectsOversized() {
        boolean threw = false;
        try {
            // Header declaring a 0x00020000-byte body, with no body bytes following.
            byte[] header = { 0, 2, 0, 0 };
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(header));
            Framing.readFrame(in);
        } catch (Exception ex) {
            // Running out of body bytes is not the size check rejecting the header.
            threw = !(ex instanceof EOFException);
        }
        check("frame rejects oversized length", threw);
    }

    // 6. PROXY-protocol config flag parses (default false; api-url and relay-host configs),
    //    plus the hello JSON carrying the flag.
    private static void proxyProtocolConfig() {
        Properties on = new Properties();
        on.setProperty("api-url", "https://api.relay.example");
        on.setProperty("proxy-protocol", "true");
        check("proxy-protocol=true parsed", TunnelConfig.fromProperties(on, 25565).proxyProtocol);

        Properties yes = new Properties();
        yes.setProperty("relay-host", "r");
        yes.setProperty("relay-port", "7000");
        yes.setProperty("proxy-protocol", "YES");
        check("proxy-protocol=YES parsed", TunnelConfig.fromProperties(yes, 25565).proxyProtocol);

        Properties def = new Properties();
        def.setProperty("api-url", "https://api.relay.example");
        check("proxy-protocol default false", !TunnelConfig.fromProperties(def, 25565).proxyProtocol);

        // hello_control carries proxy_protocol when it is enabled.
        Map<String, Object> hello = new LinkedHashMap<>();
        hello.put("t", "hello_control");
        hello.put("proxy_protocol", true);
        check("hello proxy_protocol json",
                "{\"t\":\"hello_control\",\"proxy_protocol\":true}".equals(Json.write(hello)));
    }

    private static void check(String name, boolean ok) {
        if (ok) {
            System.out.println("PASS " + name);
        } else {
            System.out.println("FAIL " + name);
            failures++;
        }
    }

    private SelfTest() {}
}
