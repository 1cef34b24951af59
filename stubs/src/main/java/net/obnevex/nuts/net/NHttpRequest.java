// Stand-in for the outside nuts library (not the real library): an HTTP request (JDK java.net.http, HTTP/1.1) with headers, auth, body and timeouts.
package net.obnevex.nuts.net;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import net.obnevex.nuts.elem.NElementFormatterStyle;
import net.obnevex.nuts.elem.NElementWriter;
import net.obnevex.nuts.time.NDuration;

public final class NHttpRequest {
    private NHttpMethod method;
    private String uri;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private byte[] body;
    private NDuration connectTimeout;
    private NDuration readTimeout;

    NHttpRequest(NHttpMethod method) {
        this.method = method == null ? NHttpMethod.GET : method;
    }

    public NHttpRequest uri(String uri) {
        this.uri = uri;
        return this;
    }

    public NHttpRequest header(String name, String value) {
        if (value == null) {
            headers.remove(name);
        } else {
            headers.put(name, value);
        }
        return this;
    }

    public NHttpRequest contentType(String contentType) {
        return header("Content-Type", contentType);
    }

    public NHttpRequest authorizationBasic(String user, String password) {
        String token = (user == null ? "" : user) + ":" + (password == null ? "" : password);
        return header("Authorization", "Basic " + Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8)));
    }

    public NHttpRequest authorizationBearer(String token) {
        return header("Authorization", "Bearer " + token);
    }

    public NHttpRequest connectTimeout(NDuration timeout) {
        this.connectTimeout = timeout;
        return this;
    }

    public NHttpRequest readTimeout(NDuration timeout) {
        this.readTimeout = timeout;
        return this;
    }

    public NHttpRequest requestBody(String body) {
        this.body = body == null ? null : body.getBytes(StandardCharsets.UTF_8);
        return this;
    }

    public NHttpRequest requestBody(byte[] body) {
        this.body = body;
        return this;
    }

    /** The value (Map, List, String, Number, Boolean, null) as a JSON body; sets the JSON content type when none is set. */
    public NHttpRequest jsonRequestBody(Object value) {
        headers.putIfAbsent("Content-Type", "application/json; charset=UTF-8");
        return requestBody(NElementWriter.ofPlainJson().formatter(NElementFormatterStyle.COMPACT).formatPlain(value));
    }

    /** Sends the request and reads the whole response. */
    public NHttpResponse run() {
        if (uri == null) {
            throw new IllegalArgumentException("missing http uri");
        }
        HttpClient.Builder cb = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
                .followRedirects(HttpClient.Redirect.NORMAL);
        if (connectTimeout != null && connectTimeout.toMillis() > 0) {
            cb.connectTimeout(Duration.ofMillis(connectTimeout.toMillis()));
        }
        HttpRequest.Builder rb = HttpRequest.newBuilder(URI.create(uri));
        if (readTimeout != null && readTimeout.toMillis() > 0) {
            rb.timeout(Duration.ofMillis(readTimeout.toMillis()));
        }
        headers.forEach(rb::header);
        rb.method(method.name(), body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
        try {
            HttpResponse<byte[]> r = cb.build().send(rb.build(), HttpResponse.BodyHandlers.ofByteArray());
            return new NHttpResponse(r.statusCode(), r.body());
        } catch (IOException ex) {
            throw new UncheckedIOException(ex.getClass().getSimpleName() + ": " + method + " " + uri + " : " + ex.getMessage(), ex);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrupted: " + method + " " + uri, ex);
        }
    }

    @Override
    public String toString() {
        return method + " " + uri;
    }
}
