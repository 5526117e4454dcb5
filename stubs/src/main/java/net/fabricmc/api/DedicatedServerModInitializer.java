// Stand-in for the Fabric API's dedicated-server entrypoint.
package net.fabricmc.api;

public interface DedicatedServerModInitializer {

    void onInitializeServer();
}
