// Stand-in for legacy Forge's common handler: the host (or a test) sets the side it runs on.
package net.minecraftforge.fml.common;

import net.minecraftforge.fml.relauncher.Side;

public final class FMLCommonHandler {

    private static final FMLCommonHandler INSTANCE = new FMLCommonHandler();

    private volatile Side side = Side.SERVER;

    public static FMLCommonHandler instance() {
        return INSTANCE;
    }

    public Side getSide() {
        return side;
    }

    /**
     * Forge offers no setter here; its side follows how the game was launched.
     */
    public void setSide(Side side) {
        this.side = side;
    }
}
