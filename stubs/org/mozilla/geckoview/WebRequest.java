// Stand-in for GeckoView's WebRequest; it keeps no cache, so cacheMode is not kept.
package org.mozilla.geckoview;

import java.util.LinkedHashMap;
import java.util.Map;

public class WebRequest {
    public static final int CACHE_MODE_NO_STORE = 2;

    public final String uri;
    public String method = "GET";
    /**
     * Header names are case-sensitive keys here, while GeckoView's header map ignores case.
     */
    public final Map<String, String> headers = new LinkedHashMap<>();

    private WebRequest(String uri) {
        this.uri = uri;
    }

    public static class Builder {
        private final WebRequest request;

        public Builder(String uri) {
            request = new WebRequest(uri);
        }

        public Builder method(String method) {
            request.method = method;
            return this;
        }

        public Builder header(String name, String value) {
            request.headers.put(name, value);
            return this;
        }

        public Builder cacheMode(int cacheMode) {
            return this;
        }

        public WebRequest build() {
            return request;
        }
    }
}
