/*
 * Drives the app through WebShareDevice from Home to hotspot mode, then acts as a browser against
 * the server at wlan0's IPv4 address on port 8853. Each test gets a fresh WebShareDevice, whose
 * constructor resets the process-wide singletons. tearDown closes it, stopping the session and
 * waiting for the port to stop listening, so tests do not see each other's server. The assertions
 * cover the hotspot screen's views, the HTML picked by User-Agent, the refusal of API calls made
 * before the first page, and that each route in WebPageAssets' STATIC_ASSETS map serves the
 * packaged asset's exact bytes and content type.
 */
package com.share.anyshare.it;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.share.anyshare.it.webshare.WebPageAssets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Hotspot web share as a user meets it: Home, Send, PC, hotspot mode, a browser on the hotspot. */
@RunWith(RobolectricTestRunner.class)
public class WebShareActivityTest {
    /**
     * A new device per test, because the singletons it resets are shared by the whole process.
     */
    private WebShareDevice phone;

    @Before
    public void setUp() throws Exception {
        // Must run before any activity is built, since it clears the singletons and grants the
        // permissions that the screens check.
        phone = new WebShareDevice();
    }

    @After
    public void tearDown() throws Exception {
        // Stops the session, destroys the started services and waits until nothing listens on
        // 8853, so the next test's server starts on a free port.
        phone.close();
    }

    @Test
    public void hotspotModeShowsTheAddressAndABrowserVisitOpensTheHint() throws Exception {
        WebShareActivity screen = phone.hotspotMode(phone.modesFromHome(false));

        // Built the same way the server is reached elsewhere: wlan0's first IPv4 address plus port
        // 8853.
        String url = "http://" + WebShareDevice.wlanAddress() + ":8853";
        assertEquals(url, WebShareDevice.url(screen));
        assertTrue(text(screen, R.id.sl_web_txt_hotspot).trim().startsWith("AndroidShare_"));
        assertTrue(text(screen, R.id.sl_web_txt_pass_host).trim().length() >= 8);
        assertTrue(((ImageView) screen.findViewById(R.id.sl_web_img_qr_scan)).getDrawable() != null);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.sl_web_imgQrHotspot).getVisibility());

        WebShareDevice.Browser browser = new WebShareDevice.Browser(url);
        String page = browser.text("/");
        assertTrue(page, page.contains("<script src=\"/common/web_browser.js\"></script>"));
        assertTrue(page.contains("Tap a file to download it."));
        assertTrue(browser.text("/common/web_browser.js").contains("/get/download_info"));
        // The page visit makes the hotspot screen start another activity, which appears
        // asynchronously; await drives the looper until it does, and open then checks that it is
        // the hint screen.
        WebShareDevice.await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        phone.open(WebConnectHintActivity.class, screen);
    }

    @Test
    public void phonesAndTheJioPhoneGetTheirOwnPages() throws Exception {
        WebShareDevice.Browser browser = new WebShareDevice.Browser(
                WebShareDevice.url(phone.hotspotMode(phone.modesFromHome(false))));

        // Without a User-Agent argument the client sends its own default header, which gets the
        // desktop page.
        String desktop = browser.text("/");
        String mobile = browser.text("/", "User-Agent",
                "Mozilla/5.0 (Linux; Android 14; Pixel 8) Mobile Safari/537.36");
        String jio = browser.text("/", "User-Agent",
                WebPageAssets.JIO_USER_AGENT);
        // The phone's whole header goes on past the known prefix.
        String jioWhole = browser.text("/", "User-Agent",
                WebPageAssets.JIO_USER_AGENT + ":48.0) Gecko/48.0 Firefox/48.0 KAIOS/2.5");

        assertTrue(desktop.contains("id=\"drop\""));
        // The mobile page is told apart by its viewport meta tag and by having no drop area.
        assertTrue(mobile.contains("name=\"viewport\"") && !mobile.contains("id=\"drop\""));
        assertTrue(jio.contains("<h3>Receive</h3>"));
        assertTrue(jioWhole.contains("<h3>Receive</h3>"));
    }

    @Test
    public void requestsBeforeTheFirstPageAreRefused() throws Exception {
        WebShareDevice.Browser browser = new WebShareDevice.Browser(
                WebShareDevice.url(phone.hotspotMode(phone.modesFromHome(false))));

        // The refusal shows up as an ExecutionException from reply.get(), not as an HTTP status,
        // so the server ends the request without an answer.
        assertThrows(ExecutionException.class, () -> browser.get("/get/download_info"));
        // Only after "/" is loaded does the same Browser (same cookie manager) get an answer; with
        // nothing shared, the list is the empty JSON array.
        assertEquals(200, browser.get("/").statusCode());
        HttpResponse<byte[]> info = browser.get("/get/download_info");
        assertEquals("[]", new String(info.body(), StandardCharsets.UTF_8));
    }

    @Test
    public void aBrowserGetsEveryServedAssetAndThePagesNameThem() throws Exception {
        WebShareDevice.Browser browser = new WebShareDevice.Browser(
                WebShareDevice.url(phone.hotspotMode(phone.modesFromHome(false))));
        String desktop = browser.text("/");
        String mobile = browser.text("/", "User-Agent",
                "Mozilla/5.0 (Linux; Android 14; Pixel 8) Mobile Safari/537.36");
        String jio = browser.text("/", "User-Agent", WebPageAssets.JIO_USER_AGENT);

        // The private static map is read by reflection; its keys are paths and its values carry
        // the contentType and fileName fields that field() reads.
        Field routes = WebPageAssets.class.getDeclaredField("STATIC_ASSETS");
        routes.setAccessible(true);
        Map<?, ?> assets = (Map<?, ?>) routes.get(null);
        for (Map.Entry<?, ?> route : assets.entrySet()) {
            String path = (String) route.getKey();
            HttpResponse<byte[]> reply = browser.get(path);
            assertEquals(path, 200, reply.statusCode());
            assertEquals(path, field(route.getValue(), "contentType"),
                    reply.headers().firstValue("Content-Type").orElse(null));
            try (InputStream packaged =
                    phone.app.getAssets().open("webpage/" + field(route.getValue(), "fileName"))) {
                assertArrayEquals(path, packaged.readAllBytes(), reply.body());
            }
        }

        // Each page variant is paired with the bootstrap directory it should link: 3.4.1 for
        // desktop and mobile, 3.2.0 for the JIO user agent.
        for (String[] page : new String[][] {
                {desktop, "3.4.1"}, {mobile, "3.4.1"}, {jio, "3.2.0"}}) {
            String css = "/common/bootstrap/" + page[1] + "/css/bootstrap.min.css";
            assertTrue(page[0], page[0].contains("<link rel=\"stylesheet\" href=\"" + css + "\">"));
            assertTrue(page[0], page[0].contains("<img src=\"/common/hint_icon\""));
            // The stylesheet's fonts are served routes too (a query or fragment is not sent).
            Matcher font = Pattern.compile("url\\(\\.\\./(fonts/[^?#)]+)")
                    .matcher(browser.text(css));
            // At least one font reference must exist; the do/while then checks that one and every
            // later match.
            assertTrue(css, font.find());
            do {
                assertTrue(font.group(1), assets.containsKey(
                        "/common/bootstrap/" + page[1] + "/" + font.group(1)));
            } while (font.find());
        }
        String script = browser.text("/common/web_browser.js");
        // The script must name each icon route in single quotes, exactly as '/common/<icon>'.
        for (String icon : new String[] {"upload", "download", "comp", "cloud", "error"}) {
            assertTrue(icon, script.contains("'/common/" + icon + "'"));
        }
    }

    /**
     * Reads a private String field by reflection from a STATIC_ASSETS value.
     */
    private static String field(Object asset, String name) throws ReflectiveOperationException {
        Field field = asset.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (String) field.get(asset);
    }

    private static String text(WebShareActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
