// Stand-in for the outside nuts library (not the real library): HTTP request methods.
package net.obnevex.nuts.net;

import net.obnevex.nuts.util.NOptional;

public enum NHttpMethod {
    GET, POST, PUT, DELETE, PATCH, HEAD, OPTIONS;

    /** Case-insensitive; empty for a blank or unknown name. */
    public static NOptional<NHttpMethod> parse(String value) {
        String v = value == null ? "" : value.trim().toUpperCase();
        for (NHttpMethod m : values()) {
            if (m.name().equals(v)) {
                return NOptional.of(m);
            }
        }
        return NOptional.ofNamedEmpty("http method " + value);
    }
}
