package net.obnevex.jvmon.api.extension.source;

/**
 * What a source receives when it is configured. No source reads anything from it yet.
 */
public interface JvmOnSourceConfigureContext {
}
