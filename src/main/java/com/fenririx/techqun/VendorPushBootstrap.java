/*
 * Fetches a push configuration JSON from the push host and hands each enabled vendor section to
 * that vendor's push SDK, loaded by reflection, which yields a token passed to
 * PushDeviceRegistrar.register. start picks the transport: a plain HttpURLConnection sending a
 * saved cookie when one exists, otherwise a GeckoView fetch. RUNNING and INITIALIZED are shared
 * guards: RUNNING lets only one attempt be in flight and is cleared when the fetch or parse fails,
 * so a later start can retry, while INITIALIZED ends all further attempts once a config has been
 * applied. Reading, parsing and vendor setup run on one background thread, and delayed token reads
 * run on the main looper.
 */
package com.fenririx.techqun;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.mozilla.geckoview.GeckoWebExecutor;
import org.mozilla.geckoview.WebRequest;

final class VendorPushBootstrap {
    /**
     * Claimed by compareAndSet in start and left true after success, so it is only cleared by the
     * failure paths.
     */
    private static final AtomicBoolean RUNNING = new AtomicBoolean();
    private static final AtomicBoolean INITIALIZED = new AtomicBoolean();
    /**
     * One worker thread keeps network reads, JSON parsing and the reflective SDK calls off the
     * caller's thread.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private VendorPushBootstrap() {}

    static void start(Context context) {
        // Example: a second call while the first fetch is pending fails compareAndSet and returns;
        // after a failed fetch RUNNING is false again, so the next call retries; after success
        // INITIALIZED stops every call.
        if (INITIALIZED.get() || !RUNNING.compareAndSet(false, true)) return;
        // The application context is captured by async callbacks and delayed main-looper tasks,
        // which can outlive the caller.
        Context app = context.getApplicationContext();
        String systemCookie = app.getSharedPreferences("message_connection", Context.MODE_PRIVATE)
                .getString("system_webview_cookie", "");
        // A non-blank saved cookie selects the HttpURLConnection path; the empty default falls
        // through to Gecko.
        if (systemCookie != null && !systemCookie.isBlank()) {
            EXECUTOR.execute(() -> fetchWithSystemWebViewCookie(app, systemCookie));
            return;
        }
        // No-store cache mode makes each attempt fetch a fresh config.
        WebRequest request = new WebRequest.Builder(PushDeviceRegistrar.pushHost(app) + "/api/mobile/push-config")
                .method("GET")
                .header("Accept", "application/json")
                .cacheMode(WebRequest.CACHE_MODE_NO_STORE)
                .build();
        GeckoWebExecutor executor = new GeckoWebExecutor(GeckoRuntimeProvider.get(app));
        executor.fetch(request, GeckoWebExecutor.FETCH_FLAGS_NONE)
                .accept(response -> {
                    // A missing response, any status other than 200, or a missing body clears
                    // RUNNING so start can be called again.
                    if (response == null || response.statusCode != 200 || response.body == null) {
                        RUNNING.set(false);
                        return;
                    }
                    // Reading and parsing run on the single-thread executor, not inside the Gecko
                    // callback.
                    EXECUTOR.execute(() -> {
                        // readLine strips line breaks, which is harmless here because JSON strings
                        // cannot hold raw newlines.
                        try (BufferedReader reader = new BufferedReader(new InputStreamReader(response.body, StandardCharsets.UTF_8))) {
                            StringBuilder body = new StringBuilder();
                            String line;
                            while ((line = reader.readLine()) != null) body.append(line);
                            initialize(app, new JSONObject(body.toString()));
                            // Set only after initialize returns; a JSON parse error skips this and
                            // reaches the catch, which clears RUNNING.
                            INITIALIZED.set(true);
                        } catch (Exception ignored) {
                            RUNNING.set(false);
                        }
                    });
                }, ignored -> RUNNING.set(false));
    }

    /**
     * Runs on EXECUTOR; both timeouts are 10 s, so a stalled host ends in an exception that clears
     * RUNNING.
     */
    private static void fetchWithSystemWebViewCookie(Context app, String cookie) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(PushDeviceRegistrar.pushHost(app) + "/api/mobile/push-config").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Cookie", cookie);
            if (connection.getResponseCode() != 200) {
                RUNNING.set(false);
                return;
            }
            StringBuilder body = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) body.append(line);
            }
            initialize(app, new JSONObject(body.toString()));
            INITIALIZED.set(true);
        } catch (Exception ignored) {
            RUNNING.set(false);
        } finally {
            // Runs on every path, including the early return on a non-200 status.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * A missing vendor key gives null from optJSONObject, which enabled treats as off; each vendor
     * method catches its own exceptions, so one failing SDK does not stop the others.
     */
    private static void initialize(Context app, JSONObject config) {
        initHuawei(app, config.optJSONObject("huawei"));
        initXiaomi(app, config.optJSONObject("xiaomi"));
        initOppo(app, config.optJSONObject("oppo"));
        initVivo(app, config.optJSONObject("vivo"));
    }

    private static boolean enabled(JSONObject config) {
        // optBoolean yields false when "enabled" is absent, so a section must opt in explicitly.
        return config != null && config.optBoolean("enabled");
    }

    private static void initHuawei(Context app, JSONObject config) {
        // Requires a non-blank appId; a missing HMS class throws ClassNotFoundException, which the
        // catch absorbs.
        if (!enabled(config) || config.optString("appId").isBlank()) return;
        try {
            Class<?> idClass = Class.forName("com.huawei.hms.aaid.HmsInstanceId");
            Object instance = idClass.getMethod("getInstance", Context.class).invoke(null, app);
            Method getToken = idClass.getMethod("getToken", String.class, String.class);
            // The token is requested synchronously on the calling thread with scope "HCM" and the
            // configured appId.
            Object token = getToken.invoke(instance, config.optString("appId"), "HCM");
            PushDeviceRegistrar.register(app, "HUAWEI", String.valueOf(token));
        } catch (Exception ignored) {
        }
    }

    private static void initXiaomi(Context app, JSONObject config) {
        // Needs both appId and appKey to be non-blank.
        if (!enabled(config) || config.optString("appId").isBlank() || config.optString("appKey").isBlank()) return;
        try {
            Class<?> clientClass = Class.forName("com.xiaomi.mipush.sdk.MiPushClient");
            Method register = clientClass.getMethod("registerPush", Context.class, String.class, String.class);
            register.invoke(null, app, config.optString("appId"), config.optString("appKey"));
            Handler handler = new Handler(Looper.getMainLooper());
            // The registration id is not taken from a callback but read once after a fixed 4000 ms
            // delay on the main looper.
            handler.postDelayed(() -> {
                try {
                    Method getRegId = clientClass.getMethod("getRegId", Context.class);
                    PushDeviceRegistrar.register(app, "XIAOMI", String.valueOf(getRegId.invoke(null, app)));
                } catch (Exception ignored) {
                }
            }, 4000L);
        } catch (Exception ignored) {
        }
    }

    private static void initOppo(Context app, JSONObject config) {
        // Needs both appKey and appSecret to be non-blank.
        if (!enabled(config) || config.optString("appKey").isBlank() || config.optString("appSecret").isBlank()) return;
        try {
            Class<?> managerClass = Class.forName("com.heytap.msp.push.HeytapPushManager");
            managerClass.getMethod("init", Context.class, boolean.class).invoke(null, app, false);
            boolean supported = Boolean.TRUE.equals(managerClass.getMethod("isSupportPush").invoke(null));
            // Only an explicit Boolean.TRUE from isSupportPush continues; false or null stops
            // before registering.
            if (!supported) return;
            Class<?> callbackClass = Class.forName("com.heytap.msp.push.callback.ICallBackResultService");
            // A dynamic proxy implements the callback interface. Only onRegister with at least two
            // arguments and a numeric first argument equal to 0 registers args[1]; for example
            // onRegister(0, "abc") registers "abc", while onRegister(1, "abc") is ignored, and
            // every other method returns null.
            Object callback = Proxy.newProxyInstance(callbackClass.getClassLoader(), new Class<?>[]{callbackClass}, (proxy, method, args) -> {
                if ("onRegister".equals(method.getName()) && args != null && args.length >= 2
                        && args[0] instanceof Number && ((Number) args[0]).intValue() == 0) {
                    PushDeviceRegistrar.register(app, "OPPO", String.valueOf(args[1]));
                }
                return null;
            });
            Method register = managerClass.getMethod("register", Context.class, String.class, String.class, callbackClass);
            register.invoke(null, app, config.optString("appKey"), config.optString("appSecret"), callback);
        } catch (Exception ignored) {
        }
    }

    private static void initVivo(Context app, JSONObject config) {
        // Needs appId, appKey and appSecret all non-blank, although only the client instance is
        // used below.
        if (!enabled(config) || config.optString("appId").isBlank() || config.optString("appKey").isBlank()
                || config.optString("appSecret").isBlank()) return;
        try {
            Class<?> clientClass = Class.forName("com.vivo.push.PushClient");
            Object client = clientClass.getMethod("getInstance", Context.class).invoke(null, app);
            // initialize is optional; an SDK without it gives NoSuchMethodException, which is
            // skipped, and setup continues.
            try {
                clientClass.getMethod("initialize").invoke(client);
            } catch (NoSuchMethodException ignored) {
            }
            try {
                Class<?> listener = Class.forName("com.vivo.push.IPushActionListener");
                // A no-op listener; a failure here does not prevent the delayed regId read below.
                Object callback = Proxy.newProxyInstance(listener.getClassLoader(), new Class<?>[]{listener}, (proxy, method, args) -> null);
                clientClass.getMethod("turnOnPush", listener).invoke(client, callback);
            } catch (Exception ignored) {
            }
            Handler handler = new Handler(Looper.getMainLooper());
            // As with Xiaomi, the id is read once after 4000 ms on the main looper, using the same
            // client instance.
            handler.postDelayed(() -> {
                try {
                    Method getRegId = clientClass.getMethod("getRegId");
                    PushDeviceRegistrar.register(app, "VIVO", String.valueOf(getRegId.invoke(client)));
                } catch (Exception ignored) {
                }
            }, 4000L);
        } catch (Exception ignored) {
        }
    }
}
