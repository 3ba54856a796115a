package com.share.anyshare.it;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.share.anyshare.it.history.TransferHistoryStore;
import com.share.anyshare.it.webshare.WebSharePreparationService;
import com.share.anyshare.it.webshare.WebSharePreparationSession;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

/**
 * The phone and its browser for the web share tests: a phone with storage access and the
 * permissions web share asks for, the system's part (starting the services the app asks for), and
 * a browser that is an HTTP client in the test JVM's network namespace, reaching wlan0's address.
 */
final class WebShareDevice {
    final Application app = RuntimeEnvironment.getApplication();
    private final List<ServiceController<WebSharePreparationService>> services = new ArrayList<>();

    WebShareDevice() throws ReflectiveOperationException {
        // Process-wide; each test starts a fresh app.
        reset(WebSharePreparationSession.class);
        reset(TransferHistoryStore.class);
        reset(ConnectionRuntime.class);
        ShadowEnvironment.addExternalDir("emulated");
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS);
    }

    /** Home, then Send (or Receive), then PC: the web share mode screen. */
    WebShareModeSelectActivity modesFromHome(boolean receive) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(receive ? R.id.sl_home_receive : R.id.sl_home_send).performClick();
        ShadowDialog.getLatestDialog().findViewById(receive
                ? R.id.sl_conn_receive_channel_pc : R.id.sl_home_send_btn_pc).performClick();
        return open(WebShareModeSelectActivity.class, home).get();
    }

    /** Hotspot mode from the mode screen, shown once its address is up. */
    WebShareActivity hotspotMode(WebShareModeSelectActivity modes) throws InterruptedException {
        modes.findViewById(R.id.sl_web_img_hotspot).performClick();
        WebShareActivity screen = open(WebShareActivity.class, modes).get();
        awaitWithServices(() -> url(screen).startsWith("http://"));
        return screen;
    }

    static String url(Activity screen) {
        return ((TextView) screen.findViewById(R.id.sl_web_txt_download)).getText().toString();
    }

    /** Opens the screen an activity started, as the system would. */
    <T extends Activity> ActivityController<T> open(Class<T> screen, Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("no screen started", next != null);
        assertTrue(next.getComponent().getClassName(),
                screen.getName().equals(next.getComponent().getClassName()));
        return Robolectric.buildActivity(screen, next).setup();
    }

    /** A file in the phone's shared storage, as another app would share it. */
    File sharedFile(String name, String text) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), "Download/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Runs the services the app asked the system to start, until the condition holds. */
    void awaitWithServices(BooleanSupplier condition) throws InterruptedException {
        await(() -> {
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                services.add(Robolectric.buildService(WebSharePreparationService.class, started)
                        .create().startCommand(0, services.size() + 1));
            }
            return condition.getAsBoolean();
        });
    }

    /** True once the app asked the system to stop the web share service. */
    boolean serviceStopRequested() {
        Intent stopped = shadowOf(app).getNextStoppedService();
        return stopped != null && stopped.getComponent().getClassName()
                .equals(WebSharePreparationService.class.getName());
    }

    /** Ends what a test left running and waits for the server's port to close. */
    void close() throws Exception {
        WebSharePreparationSession session = WebSharePreparationSession.get(app);
        java.lang.reflect.Method stop =
                WebSharePreparationSession.class.getDeclaredMethod("stop", boolean.class);
        stop.setAccessible(true);
        stop.invoke(session, true);
        for (ServiceController<WebSharePreparationService> service : services) service.destroy();
        await(() -> !listening(8853));
    }

    /** Taps the on-screen text, as a user would: the nearest clickable view holding it. */
    static void clickText(Activity screen, String text) throws InterruptedException {
        View[] found = new View[1];
        await(() -> (found[0] = find(screen.getWindow().getDecorView(), text)) != null);
        View target = found[0];
        while (!target.isClickable()) target = (View) target.getParent();
        target.performClick();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && view.isShown()
                && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (!(view instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            View found = find(group.getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static boolean listening(int port) {
        try (Socket ignored = new Socket(wlanAddress(), port)) {
            return true;
        } catch (IOException closed) {
            return false;
        }
    }

    static String wlanAddress() {
        try {
            for (InetAddress address : Collections.list(
                    NetworkInterface.getByName("wlan0").getInetAddresses())) {
                if (address instanceof Inet4Address) return address.getHostAddress();
            }
        } catch (IOException ignored) {
            // Reported below.
        }
        throw new AssertionError("wlan0 has no IPv4 address");
    }

    /** Runs the main looper, with its clock, until the condition holds or about 10 s passed. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void reset(Class<?> singleton) throws ReflectiveOperationException {
        java.lang.reflect.Field instance = singleton.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** A browser on the phone's network: keeps its cookie, as the page's browser would. */
    static final class Browser {
        private final HttpClient client = HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_1_1)
                .cookieHandler(new CookieManager())
                .connectTimeout(Duration.ofSeconds(5)).build();
        private final String base;

        Browser(String url) {
            base = url;
        }

        HttpResponse<byte[]> get(String path, String... headers) throws Exception {
            return send(HttpRequest.newBuilder(URI.create(base + path)).GET(), headers);
        }

        HttpResponse<byte[]> post(String path, byte[] body, String... headers) throws Exception {
            return send(HttpRequest.newBuilder(URI.create(base + path))
                    .POST(HttpRequest.BodyPublishers.ofByteArray(body)), headers);
        }

        String text(String path, String... headers) throws Exception {
            return new String(get(path, headers).body(), StandardCharsets.UTF_8);
        }

        /** Sent off the main thread, whose looper the server's callbacks post to. */
        private HttpResponse<byte[]> send(HttpRequest.Builder request, String... headers)
                throws Exception {
            if (headers.length > 0) request.headers(headers);
            CompletableFuture<HttpResponse<byte[]>> reply = client.sendAsync(
                    request.timeout(Duration.ofSeconds(10)).build(),
                    HttpResponse.BodyHandlers.ofByteArray());
            await(reply::isDone);
            return reply.get();
        }
    }
}
