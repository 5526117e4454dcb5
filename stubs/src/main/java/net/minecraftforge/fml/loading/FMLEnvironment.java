// Stand-in for Forge's environment: the host (or a test) sets the side it runs on.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public final class FMLEnvironment {

    /**
     * This is mutable here, whereas Forge's dist is final and fixed at launch.
     */
    public static volatile Dist dist = Dist.DEDICATED_SERVER;

    private FMLEnvironment() {}
}
