package com.quatevo.nekorelay.core;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Posts a one-shot "the server is live" message to a Discord webhook once the
 * tunnel has published its public address.
 *
 * <p>Posting is best-effort: a webhook outage or bad URL only logs a warning,
 * it never affects the tunnel.
 */
public final class DiscordNotifier {

    private static final int TIMEOUT_MS = 10_000;
    private static final int COLOR_SUCCESS = 0x57F287; // Discord green

    private DiscordNotifier() {}

    /** POSTs the address-published embed to {@code webhookUrl}. Never throws. */
    public static void sendPublished(String webhookUrl, String address, String name,
                                     int maxPlayers, TunnelLogger log) {
        try {
            byte[] body = Json.write(buildPublishedPayload(address, name, maxPlayers))
                    .getBytes(StandardCharsets.UTF_8);
            post(webhookUrl, body);
            log.info("nekorelay: posted the public address to the Discord webhook");
        } catch (Exception e) {
            // Best-effort: never let a webhook problem break the tunnel.
            log.warn("nekorelay: failed to post the Discord webhook ("
                    + e.getClass().getSimpleName() + ")");
        }
    }

    /**
     * Builds the Discord webhook payload describing the published address.
     */
    static Map<String, Object> buildPublishedPayload(String address, String name, int maxPlayers) {
        // LinkedHashMap keeps the JSON keys in insertion order, so the payload serializes in the
        // same order every time.
        Map<String, Object> addressField = new LinkedHashMap<>();
        addressField.put("name", "Address");
        // Backticks make Discord render the address as inline code, for example
        // `relay.example:25601`.
        addressField.put("value", "`" + address + "`");
        addressField.put("inline", false);

        Map<String, Object> playersField = new LinkedHashMap<>();
        playersField.put("name", "Max players");
        playersField.put("value", String.valueOf(maxPlayers));
        playersField.put("inline", true);

        List<Object> fields = new ArrayList<>();
        fields.add(addressField);
        fields.add(playersField);

        Map<String, Object> embed = new LinkedHashMap<>();
        embed.put("title", "Minecraft server published");
        // The description key is left out entirely for a null or empty name, so no empty string is
        // sent.
        if (name != null && !name.isEmpty()) {
            embed.put("description", name);
        }
        embed.put("color", COLOR_SUCCESS);
        embed.put("fields", fields);

        List<Object> embeds = new ArrayList<>();
        embeds.add(embed);

        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("username", "nekorelay");
        payload.put("embeds", embeds);
        return payload;
    }

    private static void post(String webhookUrl, byte[] body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(webhookUrl).openConnection();
        try {
            c.setRequestMethod("POST");
            c.setConnectTimeout(TIMEOUT_MS);
            c.setReadTimeout(TIMEOUT_MS);
            c.setDoOutput(true);
            // The body size is known up front, so fixed-length streaming sends a Content-Length
            // header instead of buffering or chunking.
            c.setFixedLengthStreamingMode(body.length);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            c.setRequestProperty("User-Agent", "nekorelay");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
            // Reading the status code is what actually waits for the response; writing the body
            // alone does not confirm delivery.
            int code = c.getResponseCode();
            // Accept any 2xx status.
            if (code < 200 || code >= 300) {
                throw new IOException("Discord webhook returned HTTP " + code);
            }
        } finally {
            // Disconnect runs on both success and failure so each post leaves no open connection
            // behind.
            c.disconnect();
        }
    }
}
