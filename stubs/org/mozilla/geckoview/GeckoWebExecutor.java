// Stand-in for GeckoView's GeckoWebExecutor: sends the request over HTTP with the JDK's client,
// on a thread of its own, and hands back the real status and body.
package org.mozilla.geckoview;

import java.net.HttpURLConnection;
import java.net.URL;

public class GeckoWebExecutor {
    public static final int FETCH_FLAGS_NONE = 0;

    public GeckoWebExecutor(GeckoRuntime runtime) {}

    /**
     * flags is ignored here, so redirects are followed as HttpURLConnection does by default;
     * GeckoView honours flags such as FETCH_FLAGS_NO_REDIRECTS.
     */
    public GeckoResult<WebResponse> fetch(WebRequest request, int flags) {
        GeckoResult<WebResponse> result = new GeckoResult<>();
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(request.uri).openConnection();
                connection.setRequestMethod(request.method);
                request.headers.forEach(connection::setRequestProperty);
                int status = connection.getResponseCode();
                result.future.complete(new WebResponse(status,
                        status < 400 ? connection.getInputStream() : connection.getErrorStream()));
            } catch (Exception e) {
                result.future.completeExceptionally(e);
            }
        }).start();
        return result;
    }
}
