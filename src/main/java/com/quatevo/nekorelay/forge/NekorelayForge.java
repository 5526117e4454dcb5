package com.quatevo.nekorelay.forge;

import com.quatevo.nekorelay.core.ServerProps;
import com.quatevo.nekorelay.core.TunnelClient;
import com.quatevo.nekorelay.core.TunnelConfig;
import com.quatevo.nekorelay.core.TunnelLogger;
import com.quatevo.nekorelay.core.UpdateChecker;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.function.BiPredicate;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.minecraftforge.fml.common.Mod;

/**
 * A server-side-only Forge mod: marks itself with an {@code IGNORESERVERONLY}
 * display test and starts the tunnel only on a dedicated server. Forge APIs are
 * reached by reflection so one build loads across Forge versions.
 */
@Mod("nekorelay")
public final class NekorelayForge {

    private static final Logger LOG = Logger.getLogger("nekorelay");

    private volatile TunnelClient client;

    public NekorelayForge() {
        // Runs before the dedicated-server check so the display test is registered on every side.
        registerServerOnlyDisplayTest();
        if (!isDedicatedServer()) {
            return; // never dial out from a client / integrated server
        }
        try {
            int serverPort = ServerProps.readPort(new File("."));
            File cfgFile = configDirectory().resolve("nekorelay.properties").toFile();
            UpdateChecker.start(UpdateChecker.implementationVersion(NekorelayForge.class),
                    "forge", cfgFile.getParentFile(), TunnelLogger.fromJul(LOG));
            // The port read from server.properties is the local port the tunnel dials.
            TunnelConfig cfg = TunnelConfig.loadOrCreate(cfgFile, serverPort);
            client = new TunnelClient(cfg, LOG);
            client.start();
            // The hook stops the tunnel on JVM exit; it is added only after start() has succeeded.
            Runtime.getRuntime().addShutdownHook(new Thread(this::stop, "nekorelay-shutdown"));
        } catch (IOException e) {
            LOG.log(Level.WARNING, "nekorelay: failed to load config", e);
        }
    }

    /** {@code true} only on a dedicated server, resolved across Forge versions. */
    private static boolean isDedicatedServer() {
        try {
            Class<?> env = Class.forName("net.minecraftforge.fml.loading.FMLEnvironment");
            Object dist;
            try {
                // Older Forge exposes dist as a static field, newer Forge only through getDist();
                // both are static, hence the null receiver.
                dist = env.getField("dist").get(null);
            } catch (NoSuchFieldException e) {
                dist = env.getMethod("getDist").invoke(null);
            }
            // Compared by name so no Forge Dist enum has to be linked at compile time.
            return "DEDICATED_SERVER".equals(String.valueOf(dist));
        } catch (Throwable t) {
            LOG.warning("nekorelay: could not determine Forge dist (tunnel not started): " + t);
            // Any failure counts as not dedicated, so the tunnel stays off instead of dialing out
            // from a client.
            return false;
        }
    }

    /** The standard Forge {@code config/} directory, resolved across Forge versions. */
    private static Path configDirectory() {
        try {
            Class<?> paths = Class.forName("net.minecraftforge.fml.loading.FMLPaths");
            Object configDir = paths.getField("CONFIGDIR").get(null);
            // CONFIGDIR is an enum constant whose get() returns the resolved Path.
            return (Path) configDir.getClass().getMethod("get").invoke(configDir);
        } catch (Throwable t) {
            // Fall back to ./config.
            LOG.warning("nekorelay: could not resolve Forge config directory; using ./config: " + t);
            return new File("config").toPath();
        }
    }

    private void stop() {
        // Read into a local once because client is volatile and is cleared after stopping, so a
        // second call does nothing.
        TunnelClient c = client;
        if (c != null) {
            c.stop();
            client = null;
        }
    }

    /**
     * Registers an {@code IGNORESERVERONLY} DISPLAYTEST so clients without this mod
     * are not refused by the handshake. Uses only reflection.
     */
    private static void registerServerOnlyDisplayTest() {
        try {
            Object ctx = Class.forName("net.minecraftforge.fml.ModLoadingContext")
                    .getMethod("get").invoke(null);
            Method register = null;
            for (Method m : ctx.getClass().getMethods()) {
                // The first two-argument registerExtensionPoint is taken without checking
                // parameter types, since those types differ across Forge versions.
                if (!m.getName().equals("registerExtensionPoint") || m.getParameterCount() != 2) continue;
                register = m;
                break;
            }
            if (register == null) {
                LOG.warning("nekorelay: registerExtensionPoint not found; clients without the mod may be refused");
                return;
            }

            Class<?> displayTest = null;
            // The nested DisplayTest class exists only on newer Forge; its absence selects the
            // ExtensionPoint.DISPLAYTEST path below, keyed by a constant instead of a class.
            try {
                displayTest = Class.forName("net.minecraftforge.fml.IExtensionPoint$DisplayTest");
            } catch (ClassNotFoundException ignored) {
                // Not on this Forge version; fall back to ExtensionPoint.DISPLAYTEST below.
            }

            // IGNORESERVERONLY lives in different holder classes across Forge versions.
            String ignoreServerOnly = null;
            // Holders are tried newest first and the first one exposing the field wins; a missing
            // class or field just moves on to the next holder.
            for (String holder : new String[] {
                    "net.minecraftforge.fml.IExtensionPoint$DisplayTest",
                    "net.minecraftforge.network.NetworkConstants",
                    "net.minecraftforge.fmllegacy.network.FMLNetworkConstants",
                    "net.minecraftforge.fml.network.FMLNetworkConstants"}) {
                try {
                    ignoreServerOnly = (String) Class.forName(holder).getField("IGNORESERVERONLY").get(null);
                    break;
                } catch (ReflectiveOperationException ignored) {
                    // try next holder
                }
            }
            if (ignoreServerOnly == null) {
                LOG.warning("nekorelay: IGNORESERVERONLY constant not found; clients without the mod may be refused");
                return;
            }

            // Copied into a final local so the lambda can capture it; ignoreServerOnly itself is
            // reassigned in the loop and is not effectively final.
            final String version = ignoreServerOnly;
            Supplier<String> suppliedVersion = () -> version;
            // The predicate accepts every remote version from either side, so a peer that lacks
            // the mod still passes the display test.
            BiPredicate<String, Boolean> acceptAnyRemote = (remoteVersion, fromServer) -> true;

            Object pointKey;
            Object extension;
            if (displayTest != null) {
                pointKey = displayTest;
                extension = displayTest.getConstructor(Supplier.class, BiPredicate.class)
                        .newInstance(suppliedVersion, acceptAnyRemote);
            } else {
                // Older Forge: ExtensionPoint.DISPLAYTEST with a Pair of version supplier and predicate
                pointKey = Class.forName("net.minecraftforge.fml.ExtensionPoint")
                        .getField("DISPLAYTEST").get(null);
                // On older Forge the extension value is a commons-lang3 Pair of the version
                // supplier and the predicate, built through reflection.
                extension = Class.forName("org.apache.commons.lang3.tuple.Pair")
                        .getMethod("of", Object.class, Object.class)
                        .invoke(null, suppliedVersion, acceptAnyRemote);
            }

            Supplier<Object> supplier = () -> extension;
            register.invoke(ctx, pointKey, supplier);
        } catch (Throwable t) {
            // Never propagate: the mod still loads without the server-only flag.
            LOG.warning("nekorelay: could not mark the mod as server-only (clients without the mod may be refused): " + t);
        }
    }
}
