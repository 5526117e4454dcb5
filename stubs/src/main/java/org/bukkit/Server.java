// Stand-in for the Bukkit server API (no registry serves it here): only what nekorelay calls.
package org.bukkit;

public interface Server {

    /** The port the game server listens on. */
    int getPort();
}
