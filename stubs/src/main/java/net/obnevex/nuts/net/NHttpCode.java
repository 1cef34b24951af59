// Stand-in for the outside nuts library (not the real library): an HTTP status code; known codes are shared constants (== works); prints as "code NAME".
package net.obnevex.nuts.net;

import java.util.LinkedHashMap;
import java.util.Map;

public final class NHttpCode {
    private static final Map<Integer, NHttpCode> KNOWN = new LinkedHashMap<>();
    public static final NHttpCode OK = known(200, "OK");
    public static final NHttpCode CREATED = known(201, "CREATED");
    public static final NHttpCode NO_CONTENT = known(204, "NO_CONTENT");
    public static final NHttpCode BAD_REQUEST = known(400, "BAD_REQUEST");
    public static final NHttpCode UNAUTHORIZED = known(401, "UNAUTHORIZED");
    public static final NHttpCode FORBIDDEN = known(403, "FORBIDDEN");
    public static final NHttpCode NOT_FOUND = known(404, "NOT_FOUND");
    public static final NHttpCode INTERNAL_SERVER_ERROR = known(500, "INTERNAL_SERVER_ERROR");

    private final int code;
    private final String name;

    private NHttpCode(int code, String name) {
        this.code = code;
        this.name = name;
    }

    private static NHttpCode known(int code, String name) {
        NHttpCode c = new NHttpCode(code, name);
        KNOWN.put(code, c);
        return c;
    }

    /** The constant for a known code, else a new code object. */
    public static NHttpCode of(int code) {
        NHttpCode c = KNOWN.get(code);
        return c != null ? c : new NHttpCode(code, "HTTP_" + code);
    }

    public int getCode() {
        return code;
    }

    public String name() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NHttpCode && ((NHttpCode) o).code == code;
    }

    @Override
    public int hashCode() {
        return code;
    }

    @Override
    public String toString() {
        return code + " " + name;
    }
}
