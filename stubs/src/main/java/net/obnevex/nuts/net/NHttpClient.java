// Stand-in for the outside nuts library (not the real library): entry point for HTTP requests.
package net.obnevex.nuts.net;

public final class NHttpClient {
    private NHttpClient() {
    }

    public static NHttpClient of() {
        return new NHttpClient();
    }

    public NHttpRequest req(NHttpMethod method) {
        return new NHttpRequest(method);
    }

    public NHttpRequest GET(String url) {
        return req(NHttpMethod.GET).uri(url);
    }

    public NHttpRequest POST(String url) {
        return req(NHttpMethod.POST).uri(url);
    }
}
