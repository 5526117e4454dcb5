// Stand-in for Forge's loading context: keeps the extension points a mod registers.
package net.minecraftforge.fml;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public final class ModLoadingContext {

    private static final ModLoadingContext INSTANCE = new ModLoadingContext();

    private final Map<Class<?>, Supplier<?>> extensionPoints = new ConcurrentHashMap<>();

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    public void registerExtensionPoint(Class<?> point, Supplier<?> extension) {
        // One map serves all mods, so a later registration of the same point replaces the earlier
        // one. Forge keeps extension points per mod container.
        extensionPoints.put(point, extension);
    }

    /** What was registered for {@code point}, or null. */
    public Object getExtensionPoint(Class<?> point) {
        Supplier<?> extension = extensionPoints.get(point);
        return extension == null ? null : extension.get();
    }
}
