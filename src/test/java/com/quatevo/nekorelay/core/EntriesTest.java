package com.quatevo.nekorelay.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatevo.nekorelay.bukkit.NekorelayBukkitPlugin;
import com.quatevo.nekorelay.fabric.NekorelayFabric;
import com.quatevo.nekorelay.forge.NekorelayForge;
import com.quatevo.nekorelay.forgelegacy.fml.NekorelayForgeLegacy;
import com.quatevo.nekorelay.velocity.NekorelayVelocity;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.IExtensionPoint;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.FMLCommonHandler;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.relauncher.Side;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import standin.Relay;

/**
 * Each platform entry, started as its host starts it (working directory target/test-run), opens a
 * tunnel that the relay stand-in sees. Fabric and Forge tunnels stop only at JVM exit.
 */
class EntriesTest {

    /**
     * Shared by every test: started once before all of them and closed after all of them.
     */
    private static Relay relay;

    @BeforeAll
    static void startRelay() throws IOException {
        relay = new Relay(0, 0, null, null, 20_000);
    }

    @AfterAll
    static void stopRelay() {
        relay.close();
    }

    private static void write(String path, String text) throws IOException {
        File file = new File(path);
        // Creates the parent folders first, so a test can write to a config path that does not yet
        // exist under the working directory.
        file.getParentFile().mkdirs();
        try (Writer w = new FileWriter(file)) {
            w.write(text);
        }
    }

    private static void properties(String path, String name) throws IOException {
        write(path, "relay-host=127.0.0.1\nrelay-port=" + relay.controlPort() + "\nname=" + name + "\n");
    }

    @Test
    void bukkitStartsAndStopsTheTunnelOnlyWithARelaySet() throws Exception {
        // The handler stays attached to the named logger for the rest of the run, so it collects
        // into a thread-safe list.
        List<String> warnings = new CopyOnWriteArrayList<>();
        Logger.getLogger("Nekorelay").addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                warnings.add(record.getMessage());
            }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        });
        NekorelayBukkitPlugin plugin = new NekorelayBukkitPlugin();
        plugin.init(() -> 25565, new File("plugins/Nekorelay"));
        // With both relay-host and api-url empty, onEnable is expected to log exactly one warning
        // that names this config file.
        write("plugins/Nekorelay/config.yml", "relay-host: \"\"\napi-url: \"\"\n");
        plugin.onEnable();
        assertEquals(1, warnings.size());
        assertTrue(warnings.get(0).contains("plugins/Nekorelay/config.yml"));

        write("plugins/Nekorelay/config.yml", "relay-host: 127.0.0.1\nrelay-port: " + relay.controlPort()
                + "\nname: bukkit\n");
        // The same plugin is enabled again after the config is rewritten, so this call has to read
        // the new file to send the bukkit name.
        plugin.onEnable();
        Watch.await(relay.seen, "\"name\":\"bukkit\"");
        plugin.onDisable();
        Watch.await(relay.seen, "connection closed");
    }

    @Test
    void fabricStartsTheTunnel() throws Exception {
        properties("config/nekorelay.properties", "fabric");
        new NekorelayFabric().onInitializeServer();
        Watch.await(relay.seen, "\"name\":\"fabric\"");
    }

    @Test
    void forgeRegistersTheDisplayTestAndStartsOnlyOnADedicatedServer() throws Exception {
        // On the client dist the entry is expected to register the display test but not open a
        // tunnel.
        FMLEnvironment.dist = Dist.CLIENT;
        properties("config/nekorelay.properties", "forge-client");
        new NekorelayForge();
        IExtensionPoint.DisplayTest test = (IExtensionPoint.DisplayTest)
                ModLoadingContext.get().getExtensionPoint(IExtensionPoint.DisplayTest.class);
        assertEquals(IExtensionPoint.DisplayTest.IGNORESERVERONLY, test.suppliedVersion().get());
        // The remote version test accepts any version string, here "any" with true.
        assertTrue(test.remoteVersionTest().test("any", true));

        FMLEnvironment.dist = Dist.DEDICATED_SERVER;
        // The config is rewritten between constructions, so a hello from each instance would carry
        // a different name.
        properties("config/nekorelay.properties", "forge-server");
        new NekorelayForge();
        // await returns every line taken up to the server's hello, so finding no forge-client
        // among them shows the client-side instance sent none first.
        assertFalse(Watch.await(relay.seen, "\"name\":\"forge-server\"").contains("forge-client"));
    }

    @Test
    void legacyForgeStartsOnlyOnTheServerSide() throws Exception {
        // Same client-then-server pattern as the Forge test, with the side chosen through
        // FMLCommonHandler instead of FMLEnvironment.
        FMLCommonHandler.instance().setSide(Side.CLIENT);
        properties("config/nekorelay.properties", "legacy-client");
        new NekorelayForgeLegacy();
        FMLCommonHandler.instance().setSide(Side.SERVER);
        properties("config/nekorelay.properties", "legacy-server");
        new NekorelayForgeLegacy();
        assertFalse(Watch.await(relay.seen, "\"name\":\"legacy-server\"").contains("legacy-client"));
    }

    @Test
    void velocityStartsAndStopsTheTunnel() throws Exception {
        properties("plugins/nekorelay/nekorelay.properties", "velocity");
        // The entry gets its address through a supplier, an slf4j logger and its data directory,
        // which is where the properties above were written.
        NekorelayVelocity plugin = new NekorelayVelocity(() -> new InetSocketAddress("127.0.0.1", 25565),
                LoggerFactory.getLogger("nekorelay"), Paths.get("plugins/nekorelay"));
        plugin.onProxyInitialize(new ProxyInitializeEvent());
        Watch.await(relay.seen, "\"name\":\"velocity\"");
        // Shutdown must close the control connection opened on initialize.
        plugin.onProxyShutdown(new ProxyShutdownEvent());
        Watch.await(relay.seen, "connection closed");
    }
}
