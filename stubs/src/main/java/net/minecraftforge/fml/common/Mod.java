// Stand-in for Forge's @Mod, with the members of both Forge generations.
package net.minecraftforge.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {

    /** The mod id (current Forge). */
    String value() default "";

    /** The mod id (legacy Forge). */
    String modid() default "";

    String name() default "";

    String acceptableRemoteVersions() default "";

    boolean serverSideOnly() default false;
}
