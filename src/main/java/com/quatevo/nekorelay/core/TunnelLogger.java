package com.quatevo.nekorelay.core;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The core's logging interface, so {@link TunnelClient} stays free of any
 * platform logger. Each platform either adapts its own logger or wraps a
 * {@code java.util.logging.Logger} through {@link #fromJul(Logger)}.
 */
public interface TunnelLogger {

    /**
     * Routine messages; the JUL adapter logs them at INFO.
     */
    void info(String message);

    void warn(String message);

    /**
     * Carries the cause, so the JUL adapter can log its stack trace with the message.
     */
    void warn(String message, Throwable error);

    /** Logs info at {@link Level#INFO} and warnings at {@link Level#WARNING}. */
    static TunnelLogger fromJul(Logger jul) {
        // The adapter keeps no state of its own; every call goes straight to the wrapped logger.
        return new TunnelLogger() {
            @Override
            public void info(String message) {
                jul.info(message);
            }

            @Override
            public void warn(String message) {
                jul.warning(message);
            }

            @Override
            public void warn(String message, Throwable error) {
                jul.log(Level.WARNING, message, error);
            }
        };
    }
}
