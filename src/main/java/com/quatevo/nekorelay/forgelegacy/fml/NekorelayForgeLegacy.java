package com.quatevo.nekorelay.forgelegacy.fml;

import com.quatevo.nekorelay.forgelegacy.common.LegacyForgeBootstrap;

import java.util.logging.Logger;

import net.minecraftforge.fml.common.Mod;

/**
 * Legacy Forge mod entry. The tunnel is only started when the FML side
 * reports a physical server.
 */
@Mod(modid = "nekorelay", name = "Nekorelay",
        acceptableRemoteVersions = "*", serverSideOnly = true)
public final class NekorelayForgeLegacy {

    private static final Logger LOG = Logger.getLogger("nekorelay");

    /**
     * Handler names are passed as strings so the bootstrap never links against FML classes
     * directly.
     */
    private final LegacyForgeBootstrap bootstrap = new LegacyForgeBootstrap(
            LOG,
            "net.minecraftforge.fml.common.FMLCommonHandler",
            "net.minecraftforge.fml.relauncher.FMLLaunchHandler");

    // Shutdown is covered by the JVM shutdown hook registered in start().
    public NekorelayForgeLegacy() {
        // Starting from the constructor means the tunnel comes up when FML instantiates the mod,
        // with no lifecycle event involved.
        bootstrap.start();
    }
}
