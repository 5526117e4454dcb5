// Stand-in for the Fabric loader: the game directory is the working directory the server runs in;
// the config directory is its config folder.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.nio.file.Paths;

public final class FabricLoader {

    private static final FabricLoader INSTANCE = new FabricLoader();

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getGameDir() {
        return Paths.get(".");
    }

    public Path getConfigDir() {
        return getGameDir().resolve("config");
    }
}
