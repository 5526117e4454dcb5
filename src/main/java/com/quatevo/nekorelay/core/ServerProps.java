package com.quatevo.nekorelay.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the Minecraft {@code server.properties} from the server's run
 * directory so the tunnel knows which port the local server is actually
 * listening on.
 */
public final class ServerProps {

    public static final int DEFAULT_PORT = 25565;

    private ServerProps() {}

    /**
     * Reads {@code server-port} from {@code <runDir>/server.properties}.
     * Falls back to {@link #DEFAULT_PORT} if the file is missing, unreadable,
     * lacks the key, is unparseable, or out of range. Pass {@code null} for
     * {@code runDir} to use the JVM's current working directory.
     */
    public static int readPort(File runDir) {
        // A relative "." resolves against the JVM working directory, which is normally the
        // server's run directory.
        File base = runDir == null ? new File(".") : runDir;
        File file = new File(base, "server.properties");
        if (!file.isFile()) {
            return DEFAULT_PORT;
        }
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            p.load(in);
        } catch (IOException e) {
            return DEFAULT_PORT;
        }
        String value = p.getProperty("server-port");
        if (value == null) {
            return DEFAULT_PORT;
        }
        try {
            int port = Integer.parseInt(value.trim());
            // Only ports from 1 to 65535 are accepted, so 0, negatives and 70000 all fall back to
            // 25565.
            return (port > 0 && port < 65536) ? port : DEFAULT_PORT;
        } catch (NumberFormatException e) {
            return DEFAULT_PORT;
        }
    }
}
