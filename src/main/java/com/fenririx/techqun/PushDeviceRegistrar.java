/*
 * Reports a push token from a phone maker's SDK to the push host as a JSON POST to
 * /api/mobile/push-device, with any cookie saved under system_webview_cookie. Both the host
 * address and the cookie come from the message_connection preferences, so whatever writes them
 * there decides where and how tokens are sent. register returns at once. One background thread
 * sends the requests in the order they were queued, and a failed send is dropped without a retry.
 */
package com.fenririx.techqun;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class PushDeviceRegistrar {
    /**
     * A single thread, so two registrations never run at the same time. A slow host holds up every
     * later one, by up to about 20 s each with the two timeouts below.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private PushDeviceRegistrar() {}

    static String pushHost(Context app) {
        // Gives the reserved example address when push_host was never written; the tests write a
        // loopback address here first.
        return prefs(app).getString("push_host", "https://push-host.example");
    }

    private static SharedPreferences prefs(Context app) {
        return app.getSharedPreferences("message_connection", Context.MODE_PRIVATE);
    }

    static void register(Context app, String vendor, String token) {
        // "null" is what String.valueOf gives while a maker's SDK has no ID yet.
        if (token == null || token.isBlank() || token.equals("null")) return;
        // Xiaomi and vivo call this on the main looper, so the request runs on this executor.
        EXECUTOR.execute(() -> {
            HttpURLConnection connection = null;
            try {
                // The host is read on each send, so a changed push_host applies to the next token
                // without a restart.
                connection = (HttpURLConnection) new URL(pushHost(app) + "/api/mobile/push-device").openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                // With no stored cookie the empty default applies and the request goes out with no
                // Cookie header at all.
                String cookie = prefs(app).getString("system_webview_cookie", "");
                if (!cookie.isBlank()) connection.setRequestProperty("Cookie", cookie);
                try (OutputStream out = connection.getOutputStream()) {
                    // For vendor OPPO and token o1 this writes {"vendor":"OPPO","token":"o1"}.
                    out.write(new JSONObject().put("vendor", vendor).put("token", token).toString()
                            .getBytes(StandardCharsets.UTF_8));
                }
                // Reading the status makes the request complete. The code is not checked, so a 4xx
                // or 5xx answer is treated the same as a 204.
                connection.getResponseCode();
            } catch (Exception ignored) {
            } finally {
                // Runs whether the send worked or not, so the connection is released either way.
                if (connection != null) connection.disconnect();
            }
        });
    }
}
