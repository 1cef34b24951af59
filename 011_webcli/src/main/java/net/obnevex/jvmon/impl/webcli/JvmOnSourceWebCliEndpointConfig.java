/*
 * Declares an endpoint config type that has no fields or methods.
 */
package net.obnevex.jvmon.impl.webcli;

public class JvmOnSourceWebCliEndpointConfig {


}
