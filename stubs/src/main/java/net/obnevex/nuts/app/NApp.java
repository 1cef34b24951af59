// Stand-in for the outside nuts library (not the real library): marks the application class that NApplication.builder(..).run() starts.
package net.obnevex.nuts.app;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface NApp {
}
