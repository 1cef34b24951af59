/*
 * Marker annotation for types, kept at runtime so reflection can see it; it carries no elements.
 */
package net.obnevex.jvmon.exporter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface JvmOnExportBean {

}
