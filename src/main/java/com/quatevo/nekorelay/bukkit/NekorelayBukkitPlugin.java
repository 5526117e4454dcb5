/*
 * Reads the plugin config when enabled, adds the server's own listening port to build a
 * TunnelConfig, and starts a TunnelClient only if that config is valid. When disabled, it stops
 * the client. The client field is set only after a successful start, so disabling after a skipped
 * start does nothing.
 */
package com.quatevo.nekorelay.bukkit;

import com.quatevo.nekorelay.core.TunnelClient;
import com.quatevo.nekorelay.core.TunnelConfig;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class NekorelayBukkitPlugin extends JavaPlugin {

    private TunnelClient client;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only if none exists yet, so the reads below see either the
        // user's values or the defaults.
        saveDefaultConfig();
        FileConfiguration cfg = getConfig();

        String host = cfg.getString("relay-host", "");
        int port = cfg.getInt("relay-port", 0);
        String apiUrl = cfg.getString("api-url", "");
        String token = cfg.getString("token", "");
        String name = cfg.getString("name", "");
        int reconnect = cfg.getInt("reconnect-seconds", 3);
        boolean proxyProtocol = cfg.getBoolean("proxy-protocol", false);
        String discordWebhook = cfg.getString("discord-webhook", "");

        // The tunnel's local target is the port this server listens on, not a config value.
        int serverPort = getServer().getPort();

        TunnelConfig tc = new TunnelConfig(host, port, name, serverPort, reconnect, apiUrl, token,
                proxyProtocol, discordWebhook);
        if (!tc.isValid()) {
            getLogger().warning("set relay-host/relay-port or api-url in "
                    + "plugins/Nekorelay/config.yml. Tunnel not started.");
            return;
        }

        client = new TunnelClient(tc, getLogger());
        client.start();
    }

    @Override
    public void onDisable() {
        if (client != null) {
            client.stop();
            // Clearing the field makes a second onDisable a no-op.
            client = null;
        }
    }
}
