// Stand-in for Forge's extension points: the display test only.
package net.minecraftforge.fml;

import java.util.function.BiPredicate;
import java.util.function.Supplier;

public interface IExtensionPoint<T> {

    final class DisplayTest implements IExtensionPoint<DisplayTest> {

        /** The version a server-only mod reports, so clients without it are let in. */
        public static final String IGNORESERVERONLY = "IGNORESERVERONLY";

        private final Supplier<String> suppliedVersion;
        private final BiPredicate<String, Boolean> remoteVersionTest;

        public DisplayTest(Supplier<String> suppliedVersion,
                BiPredicate<String, Boolean> remoteVersionTest) {
            this.suppliedVersion = suppliedVersion;
            this.remoteVersionTest = remoteVersionTest;
        }

        public Supplier<String> suppliedVersion() {
            return suppliedVersion;
        }

        public BiPredicate<String, Boolean> remoteVersionTest() {
            return remoteVersionTest;
        }
    }
}
