/*
 * Opens the legal pages through Settings and checks what each shows. The privacy page loads its
 * document's address into the WebView; a failed main-frame load swaps in an error panel, and retry
 * brings the page back. The terms page has no address, loads nothing and shows an unavailable
 * message with no retry. openFromSettings resets singletons and adds shared storage, then builds
 * the legal screen from the intent Settings started.
 */
package com.share.anyshare.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import com.share.anyshare.it.settings.legal.LegalDocument;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.Map;

/** The legal pages as Settings opens them. */
@RunWith(RobolectricTestRunner.class)
public class LegalDocumentActivityTest {
    @Test
    public void privacyLoadsItsAddressAndALoadErrorOffersRetry() throws Exception {
        LegalDocumentActivity page = openFromSettings(R.id.policy);
        WebView web = page.findViewById(R.id.legal_webview);
        assertEquals(LegalDocument.PRIVACY.url(), shadowOf(web).getLastLoadedUrl());

        // Calls the screen's WebViewClient directly with a main-frame request and a stub error, as
        // a failed page load reports itself.
        shadowOf(web).getWebViewClient().onReceivedError(web, mainFrame(LegalDocument.PRIVACY.url()),
                new WebResourceError() {
                    @Override public int getErrorCode() { return -2; }
                    @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
                });
        assertEquals(View.VISIBLE, page.findViewById(R.id.legal_error_panel).getVisibility());
        assertEquals("The page could not be loaded", text(page, R.id.legal_error_title));

        page.findViewById(R.id.legal_retry).performClick();
        assertEquals(View.GONE, page.findViewById(R.id.legal_error_panel).getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    @Test
    public void termsHaveNoAddressAndShowUnavailable() throws Exception {
        LegalDocumentActivity page = openFromSettings(R.id.terms);

        // Without an address nothing is ever loaded, and the retry button stays hidden since there
        // is nothing to retry.
        assertNull(shadowOf((WebView) page.findViewById(R.id.legal_webview)).getLastLoadedUrl());
        assertEquals("Terms of use unavailable", text(page, R.id.legal_error_title));
        assertEquals(View.GONE, page.findViewById(R.id.legal_retry).getVisibility());
    }

    private static LegalDocumentActivity openFromSettings(int row) throws Exception {
        Singletons.reset();
        ShadowEnvironment.addExternalDir("emulated");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(row).performClick();
        return Robolectric.buildActivity(LegalDocumentActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
    }

    private static String text(LegalDocumentActivity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /**
     * Stub request for url, marked as the main frame's, not a redirect and not from a gesture, as
     * onReceivedError gets for the page itself.
     */
    private static WebResourceRequest mainFrame(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
