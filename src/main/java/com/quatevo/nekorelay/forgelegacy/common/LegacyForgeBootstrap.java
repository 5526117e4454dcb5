/*
 * Starts the tunnel client only when the game runs as a physical server, and stops it when the JVM
 * exits. start() first works out the FML side by reflection. It tries the common handler's
 * instance().getSide(), then falls back to the launch handler's static side(). It then reads the
 * server port, starts the update checker, loads or creates the config, starts the client and
 * registers a shutdown hook that calls stop().
 */
package com.quatevo.nekorelay.forgelegacy.common;

import com.quatevo.nekorelay.core.ServerProps;
import com.quatevo.nekorelay.core.TunnelClient;
import com.quatevo.nekorelay.core.TunnelConfig;
import com.quatevo.nekorelay.core.TunnelLogger;
import com.quatevo.nekorelay.core.UpdateChecker;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Shared legacy Forge lifecycle logic. The FML side is probed reflectively
 * through the handler class names passed in by the mod entry.
 */
public final class LegacyForgeBootstrap {

    private final Logger log;
    private final String commonHandlerClass;
    private final String launchHandlerClass;
    /**
     * Volatile because stop() can run on the shutdown-hook thread, not the thread that ran
     * start().
     */
    private volatile TunnelClient client;

    public LegacyForgeBootstrap(Logger log, String commonHandlerClass, String launchHandlerClass) {
        this.log = log;
        this.commonHandlerClass = commonHandlerClass;
        this.launchHandlerClass = launchHandlerClass;
    }

    public void start() {
        if (!isPhysicalServer()) {
            return;
        }
        try {
            File runDir = new File(".");
            int serverPort = ServerProps.readPort(runDir);
            File cfgFile = new File(new File(runDir, "config"), "nekorelay.properties");
            // The update checker starts before the config is loaded, so it keeps running even if
            // the config load throws.
            UpdateChecker.start(UpdateChecker.implementationVersion(LegacyForgeBootstrap.class),
                    "forge", cfgFile.getParentFile(), TunnelLogger.fromJul(log));
            TunnelConfig cfg = TunnelConfig.loadOrCreate(cfgFile, serverPort);
            client = new TunnelClient(cfg, log);
            client.start();
            // The hook is only registered once the client has started; an IOException skips it.
            Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
                public void run() {
                    stop();
                }
            }, "nekorelay-shutdown"));
        } catch (IOException e) {
            log.log(Level.WARNING, "nekorelay: failed to load config", e);
        }
    }

    public void stop() {
        // A local copy is taken so the null check and stop() act on the same client; a later call
        // finds null and does nothing.
        TunnelClient active = client;
        if (active != null) {
            active.stop();
            client = null;
        }
    }

    private boolean isPhysicalServer() {
        Object side = sideFromCommonHandler();
        if (side == null) {
            side = sideFromLaunchHandler();
        }
        if (side == null) {
            log.warning("nekorelay: could not determine the FML side; tunnel not started");
            return false;
        }
        // The side's string form is compared, so a client side returns false without logging a
        // warning.
        return "SERVER".equals(String.valueOf(side));
    }

    private Object sideFromCommonHandler() {
        try {
            Class<?> handler = Class.forName(commonHandlerClass);
            Object instance = handler.getMethod("instance").invoke(null);
            return handler.getMethod("getSide").invoke(instance);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private Object sideFromLaunchHandler() {
        try {
            Class<?> handler = Class.forName(launchHandlerClass);
            return handler.getMethod("side").invoke(null);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
