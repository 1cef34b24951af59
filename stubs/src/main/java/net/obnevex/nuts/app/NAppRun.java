// Stand-in for the outside nuts library (not the real library): marks the method of an @NApp class that runs the application.
package net.obnevex.nuts.app;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface NAppRun {
}
