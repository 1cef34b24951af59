package net.obnevex.jvmon.api;

/**
 * JMX-free marker of an object name; visitors print it through its toString().
 */
public interface JObjectName {
}
