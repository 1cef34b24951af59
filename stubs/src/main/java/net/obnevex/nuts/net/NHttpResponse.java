// Stand-in for the outside nuts library (not the real library): a received HTTP response (status, headers, body).
package net.obnevex.nuts.net;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import net.obnevex.nuts.elem.NElementReader;

public final class NHttpResponse {
    private final int status;
    private final byte[] content;

    NHttpResponse(int status, byte[] content) {
        this.status = status;
        this.content = content == null ? new byte[0] : content;
    }

    public NHttpCode statusCode() {
        return NHttpCode.of(status);
    }

    public int intStatusCode() {
        return status;
    }

    public byte[] contentAsBytes() {
        return content.clone();
    }

    public String contentAsString() {
        return new String(content, StandardCharsets.UTF_8);
    }

    /** The body as a JSON object (nested Maps, Lists, Strings, Numbers, Booleans); an empty body is an empty map. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> contentAsJsonMap() {
        String s = contentAsString();
        if (s.trim().isEmpty()) {
            return new LinkedHashMap<>();
        }
        Object v = NElementReader.of().read(s, Object.class);
        if (!(v instanceof Map)) {
            throw new IllegalArgumentException("expected a json object, got : " + s);
        }
        return (Map<String, Object>) v;
    }

    @Override
    public String toString() {
        return String.valueOf(statusCode());
    }
}
