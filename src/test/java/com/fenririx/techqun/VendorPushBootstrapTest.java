/*
 * Runs app start under Robolectric against a local push host and checks which requests reach it.
 * Each test writes the host's config file and preferences. next() then calls onCreate again and
 * again, draining the main looper, until the host logs a request, so repeated starts act as
 * reopenings of the app. The tests expect these rules: a config fetch that succeeds is not
 * repeated, each enabled vendor that has its keys registers once, a stored cookie goes with every
 * request, and a failed fetch is tried again on a later start.
 */
package com.fenririx.techqun;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pushhost.PushHost;

@RunWith(RobolectricTestRunner.class)
public class VendorPushBootstrapTest {
    /**
     * Two spaces: a GET has an empty body, and the host's log line puts the body between the URI
     * and Cookie.
     */
    private static final String FETCH = "GET /api/mobile/push-config  Cookie: ";

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every vendor ID in these tests ends in this suffix, for example HCM-hw followed by it for
     * Huawei.
     */
    private final String pkg = "-" + app.getPackageName();
    private Path config;
    private HttpServer host;

    @Before
    public void startPushHost() throws Exception {
        config = folder.getRoot().toPath().resolve("push-config.json");
        // Port 0 lets the OS pick a free port, which is read back below with getAddress.
        host = PushHost.start(config, 0);
        // LINES is static, so it is cleared after start; otherwise a line left by an earlier test
        // could be taken for this test's.
        PushHost.LINES.clear();
        // commit stores the address before returning, so the first start already reads the local
        // host.
        prefs().putString("push_host", "http://127.0.0.1:" + host.getAddress().getPort()).commit();
    }

    @After
    public void stopPushHost() throws Exception {
        // stop(0) closes the server at once, without waiting for open exchanges.
        host.stop(0);
        // The flags outlive a test in Robolectric's sandbox.
        for (String flag : new String[] {"RUNNING", "INITIALIZED"}) {
            // The flags are read by reflection and set back to false, so the next test's first
            // start behaves as a cold start.
            Field field = VendorPushBootstrap.class.getDeclaredField(flag);
            field.setAccessible(true);
            ((AtomicBoolean) field.get(null)).set(false);
        }
    }

    @Test
    public void appStartFetchesConfigOnceAndRegistersEachVendor() throws Exception {
        // The expected tokens show that this sample enables all four vendors: Huawei appId hw,
        // Xiaomi mi and mk, OPPO key ok and secret os.
        Files.copy(Path.of("src/test/resources/push-config.json"), config);
        // No cookie is stored, so getFirst gives null and the concatenation prints null.
        assertEquals(FETCH + null, next());
        // Compared as a set, so the four registrations may arrive in any order.
        assertEquals(Set.of(device("HUAWEI", "HCM-hw" + pkg, null), device("XIAOMI", "mi-mi-mk" + pkg, null),
                        device("OPPO", "oppo-ok-os" + pkg, null), device("VIVO", "vivo" + pkg, null)),
                new HashSet<>(Arrays.asList(next(), next(), next(), next())));
        // A further run of starts must bring neither a second config fetch nor a repeat
        // registration.
        assertNull(next());
    }

    @Test
    public void storedCookieGoesWithConfigFetchAndRegistrations() throws Exception {
        Files.writeString(config, "{\"huawei\": {\"enabled\": true, \"appId\": \"hw\"}}");
        prefs().putString("system_webview_cookie", "sid=7").commit();
        assertEquals(FETCH + "sid=7", next());
        assertEquals(device("HUAWEI", "HCM-hw" + pkg, "sid=7"), next());
        // The literal "null" and the blank token are both dropped before any request is made, so
        // the next line the host logs is the one for o1.
        PushDeviceRegistrar.register(app, "OPPO", "null");
        PushDeviceRegistrar.register(app, "OPPO", " ");
        PushDeviceRegistrar.register(app, "OPPO", "o1");
        assertEquals(device("OPPO", "o1", "sid=7"), next());
    }

    @Test
    public void failedOrUnparsableFetchLetsALaterStartFetchAgain() throws Exception {
        assertEquals(FETCH + null, next()); // 404: no config yet
        // Bad JSON must not count as fetched, so the next start asks again.
        Files.writeString(config, "not json");
        assertEquals(FETCH + null, next());
        // {} parses, so after this fetch no later start fetches again, and with no vendors nothing
        // registers.
        Files.writeString(config, "{}");
        assertEquals(FETCH + null, next());
        assertNull(next());
    }

    @Test
    public void vendorMissingDisabledOrLackingAKeyIsSkipped() throws Exception {
        // Huawei is off, Xiaomi has no appKey and vivo is absent. Only OPPO is enabled with both
        // keys, so it alone registers.
        Files.writeString(config, "{\"huawei\": {\"enabled\": false, \"appId\": \"hw\"},"
                + " \"xiaomi\": {\"enabled\": true, \"appId\": \"mi\"},"
                + " \"oppo\": {\"enabled\": true, \"appKey\": \"ok\", \"appSecret\": \"os\"}}");
        assertEquals(FETCH + null, next());
        assertEquals(device("OPPO", "oppo-ok-os" + pkg, null), next());
        assertNull(next());
    }

    /** Starts the app again until the push host prints a line, running the main looper 4 s on each time. */
    private String next() throws InterruptedException {
        // There are 30 tries with 4 s of looper time each. A missing line ends in null after 120 s
        // of simulated time and about 3 s of real waiting.
        for (int i = 0; i < 30; i++) {
            app.onCreate();
            // idleFor moves the paused main looper's clock forward, running posted and delayed
            // tasks due within 4 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            // The host answers on its own threads, so some real waiting is needed besides looper
            // time.
            String line = PushHost.LINES.poll(100, MILLISECONDS);
            if (line != null) return line;
        }
        return null;
    }

    /**
     * Matches the host's log format. For example, device("OPPO", "o1", "sid=7") gives POST
     * /api/mobile/push-device {"vendor":"OPPO","token":"o1"} Cookie: sid=7.
     */
    private static String device(String vendor, String token, String cookie) {
        return "POST /api/mobile/push-device {\"vendor\":\"" + vendor + "\",\"token\":\"" + token + "\"} Cookie: " + cookie;
    }

    private SharedPreferences.Editor prefs() {
        return app.getSharedPreferences("message_connection", Context.MODE_PRIVATE).edit();
    }
}
