package com.quatevo.nekorelay.core;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Test helpers: waiting for printed lines, a capturing logger and an echo game server. */
final class Watch {

    private Watch() {}

    /** Waits up to 10 s for a line containing {@code text}; returns every line taken until then. */
    static String await(BlockingQueue<String> lines, String text) throws InterruptedException {
        StringBuilder taken = new StringBuilder();
        // The deadline is fixed once, so the whole call waits at most 10 s however many lines
        // arrive. Once time is up, poll returns null at once.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        String line;
        // Lines read are removed from the queue, including the matching one, so a later await
        // starts after it.
        while ((line = lines.poll(end - System.nanoTime(), TimeUnit.NANOSECONDS)) != null) {
            taken.append(line).append('\n');
            if (line.contains(text)) {
                return taken.toString();
            }
        }
        // fail always throws; the return only satisfies the compiler.
        return fail("not seen: " + text + "\n" + taken);
    }

    /** A TunnelLogger whose lines land in {@link #lines}. */
    static final class Log implements TunnelLogger {
        /**
         * A blocking queue, because tunnel threads log while the test thread polls it.
         */
        final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

        @Override
        public void info(String message) {
            lines.add("INFO " + message);
        }

        @Override
        public void warn(String message) {
            lines.add("WARN " + message);
        }

        @Override
        public void warn(String message, Throwable error) {
            lines.add("WARN " + message + " " + error);
        }
    }

    /** Starts a local game server on 127.0.0.1 that echoes what it gets; returns its port. */
    static int echoServer() throws IOException {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            try {
                // This serves one connection at a time, so a second player waits until the first
                // one leaves. Bytes are echoed one by one, as they arrive.
                while (true) {
                    Socket s = server.accept();
                    InputStream in = s.getInputStream();
                    for (int b; (b = in.read()) != -1; ) {
                        s.getOutputStream().write(b);
                    }
                    s.close();
                }
            } catch (IOException ignored) {
                // server closed
            }
        });
        // A daemon thread, because the server socket is never closed and must not keep the JVM
        // alive.
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }
}
