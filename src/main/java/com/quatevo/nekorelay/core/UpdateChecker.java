package com.quatevo.nekorelay.core;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Best-effort update check: asks {@code <api-url>/api/version?platform=P} on a
 * daemon thread for {@code {"latest":"x.y.z"}} and logs when that is newer than
 * the running version. A failed check only logs a warning.
 */
public final class UpdateChecker {

    private static final int TIMEOUT_MS = 10_000;
    /**
     * Upper bound passed to readAll for the response body.
     */
    private static final int MAX_RESPONSE_BYTES = 64 * 1024;

    private UpdateChecker() {}

    /** The Implementation-Version of the jar that holds {@code type}, or null. */
    public static String implementationVersion(Class<?> type) {
        Package p = type.getPackage();
        return p == null ? null : p.getImplementationVersion();
    }

    /**
     * Reads {@code api-url} from {@code dir/nekorelay.properties} and starts the
     * check. Does nothing without that file, an api-url or a current version.
     * Never throws.
     */
    public static void start(String currentVersion, String platform, File dir, TunnelLogger log) {
        try {
            File file = new File(dir, "nekorelay.properties");
            if (currentVersion == null || !file.isFile()) {
                return;
            }
            // Only apiUrl is used from this config, so the port argument is just 0.
            TunnelConfig cfg = TunnelConfig.load(file, 0);
            if (!cfg.hasApi()) {
                return;
            }
            // Trailing slashes are stripped, so an api-url ending in "/" or "//" still gives one
            // "/" before api/version. The platform is URL-encoded so it cannot break the query.
            String url = cfg.apiUrl.replaceAll("/+$", "") + "/api/version?platform="
                    + URLEncoder.encode(platform, "UTF-8");
            Thread t = new Thread(() -> check(url, currentVersion, log), "nekorelay-update-check");
            // A daemon thread, so a slow request never keeps the JVM from exiting; the timeouts
            // bound connect and each read to 10 s.
            t.setDaemon(true);
            t.start();
        } catch (Exception e) {
            log.warn("nekorelay: update check failed (" + e.getClass().getSimpleName() + ")");
        }
    }

    private static void check(String url, String currentVersion, TunnelLogger log) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            byte[] raw;
            try {
                c.setConnectTimeout(TIMEOUT_MS);
                c.setReadTimeout(TIMEOUT_MS);
                c.setRequestProperty("Accept", "application/json");
                // Any status other than 200 ends the check as a logged failure.
                if (c.getResponseCode() != 200) {
                    throw new IOException("HTTP " + c.getResponseCode());
                }
                try (InputStream in = c.getInputStream()) {
                    raw = TunnelClient.readAll(in, MAX_RESPONSE_BYTES);
                }
            } finally {
                // Runs on every path, including a non-200 status.
                c.disconnect();
            }
            Object latest = Json.parseObject(new String(raw, StandardCharsets.UTF_8)).get("latest");
            // A missing "latest" key logs nothing; a non-string value is compared by its string
            // form.
            if (latest != null && isNewer(latest.toString(), currentVersion)) {
                log.info("nekorelay: a newer version " + latest + " is available (running "
                        + currentVersion + ")");
            }
        } catch (Exception e) {
            log.warn("nekorelay: update check failed (" + e.getClass().getSimpleName() + ")");
        }
    }

    /** Compares dotted version numbers part by part; a missing part counts as 0. */
    static boolean isNewer(String latest, String current) {
        String[] a = latest.trim().split("\\.");
        String[] b = current.trim().split("\\.");
        // Example: "1.10" is newer than "1.9" (10 > 9); "1.2" and "1.2.0" are equal, so the result
        // is false.
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = part(a, i);
            int y = part(b, i);
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }

    private static int part(String[] parts, int i) {
        // Only the leading digits count, so "24-SNAPSHOT" compares as 24.
        String digits = i < parts.length ? parts[i].replaceAll("\\D.*", "") : "";
        // A digit run too long for an int throws NumberFormatException, which check reports as a
        // failed check.
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
