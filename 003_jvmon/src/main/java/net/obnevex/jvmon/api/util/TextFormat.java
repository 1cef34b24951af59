package net.obnevex.jvmon.api.util;

/**
 * Body format of a notification message.
 */
public enum TextFormat {
    TEXT,
    HTML
}
