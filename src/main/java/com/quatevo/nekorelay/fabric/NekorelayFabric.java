/*
 * On dedicated-server start, reads the server port from the game directory, starts an update
 * check, loads or creates the tunnel config for that port, then starts a tunnel client and
 * registers a JVM shutdown hook that stops it. An IOException is logged and skips every later
 * step, including the hook.
 */
package com.quatevo.nekorelay.fabric;

import com.quatevo.nekorelay.core.ServerProps;
import com.quatevo.nekorelay.core.TunnelClient;
import com.quatevo.nekorelay.core.TunnelConfig;
import com.quatevo.nekorelay.core.TunnelLogger;
import com.quatevo.nekorelay.core.UpdateChecker;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.loader.api.FabricLoader;

/** Fabric dedicated-server side of {@code nekorelay}. */
public final class NekorelayFabric implements DedicatedServerModInitializer {

    private static final Logger LOG = Logger.getLogger("nekorelay");

    /**
     * Volatile because it is written on the init thread and read and cleared on the shutdown-hook
     * thread.
     */
    private volatile TunnelClient client;

    @Override
    public void onInitializeServer() {
        try {
            File runDir = FabricLoader.getInstance().getGameDir().toFile();
            int serverPort = ServerProps.readPort(runDir);
            File cfgFile = FabricLoader.getInstance().getConfigDir()
                    .resolve("nekorelay.properties").toFile();
            // Update check reports through the mod's logger.
            UpdateChecker.start(UpdateChecker.implementationVersion(NekorelayFabric.class),
                    "fabric", cfgFile.getParentFile(), TunnelLogger.fromJul(LOG));

            TunnelConfig cfg = TunnelConfig.loadOrCreate(cfgFile, serverPort);
            client = new TunnelClient(cfg, LOG);
            client.start();

            // Registered only after the client has started.
            Runtime.getRuntime().addShutdownHook(new Thread(this::stop, "nekorelay-shutdown"));
        } catch (IOException e) {
            LOG.log(Level.WARNING, "nekorelay: failed to load config", e);
        }
    }

    private void stop() {
        // Local copy so the null check and stop act on one reference.
        TunnelClient c = client;
        if (c != null) {
            c.stop();
            client = null;
        }
    }
}
