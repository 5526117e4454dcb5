/*
 * Velocity plugin that, once the proxy starts, launches an update check, loads or creates a
 * properties config tied to the proxy's bound port, and starts a tunnel client. On proxy shutdown
 * it stops that client. The proxy's SLF4J logger is wrapped as a TunnelLogger so core classes log
 * through it, and the client sits in a volatile field shared by both event handlers.
 */
package com.quatevo.nekorelay.velocity;

import com.google.inject.Inject;
import com.quatevo.nekorelay.core.TunnelClient;
import com.quatevo.nekorelay.core.TunnelConfig;
import com.quatevo.nekorelay.core.TunnelLogger;
import com.quatevo.nekorelay.core.UpdateChecker;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import org.slf4j.Logger;

@Plugin(
    id = "nekorelay",
    name = "Nekorelay",
    version = NekorelayBuildVersion.VALUE,
    description = "Publish this Velocity proxy through a relay (no port forwarding).",
    authors = {"example-author"})
public final class NekorelayVelocity {

  private final ProxyServer server;
  private final Logger logger;
  private final Path dataDir;
  // Null until initialization builds a client and again after shutdown; volatile so the shutdown
  // handler sees the instance the initialize handler set.
  private volatile TunnelClient client;

  @Inject
  public NekorelayVelocity(ProxyServer server, Logger logger, @DataDirectory Path dataDir) {
    this.server = server;
    this.logger = logger;
    this.dataDir = dataDir;
  }

  @Subscribe
  public void onProxyInitialize(ProxyInitializeEvent event) {
    try {
      // Port the proxy is bound to, handed to the config loader below.
      int proxyPort = server.getBoundAddress().getPort();
      File cfgFile = dataDir.resolve("nekorelay.properties").toFile();
      TunnelLogger tunnelLogger = adapter(logger);
      // Started before the config is read, so a config load failure does not skip it.
      UpdateChecker.start(
          NekorelayBuildVersion.VALUE,
          "velocity",
          dataDir.toFile(),
          tunnelLogger);
      TunnelConfig cfg = TunnelConfig.loadOrCreate(cfgFile, proxyPort);
      client = new TunnelClient(cfg, tunnelLogger);
      client.start();
    } catch (IOException e) {
      logger.warn("nekorelay: failed to load config", e);
    }
  }

  @Subscribe
  public void onProxyShutdown(ProxyShutdownEvent event) {
    // Reads the field once so the null check and stop() use the same instance.
    TunnelClient c = client;
    if (c != null) {
      c.stop();
      client = null;
    }
  }

  // Forwards each TunnelLogger call unchanged to the SLF4J logger.
  private static TunnelLogger adapter(Logger logger) {
    return new TunnelLogger() {
      @Override
      public void info(String message) {
        logger.info(message);
      }

      @Override
      public void warn(String message) {
        logger.warn(message);
      }

      @Override
      public void warn(String message, Throwable error) {
        logger.warn(message, error);
      }
    };
  }
}
