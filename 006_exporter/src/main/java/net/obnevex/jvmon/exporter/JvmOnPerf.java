/*
 * Runtime-visible method annotation carrying a module and a name, both defaulting to empty
 * strings.
 */
package net.obnevex.jvmon.exporter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface JvmOnPerf {
    String module() default "";
    String name() default "";
}
