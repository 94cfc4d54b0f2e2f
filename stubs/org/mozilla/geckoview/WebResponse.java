// Stand-in for GeckoView's WebResponse.
package org.mozilla.geckoview;

import java.io.InputStream;

/**
 * Unlike GeckoView's WebResponse, holds no URI or headers.
 */
public class WebResponse {
    public final int statusCode;
    public final InputStream body;

    WebResponse(int statusCode, InputStream body) {
        this.statusCode = statusCode;
        this.body = body;
    }
}
