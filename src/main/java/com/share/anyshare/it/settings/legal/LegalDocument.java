/*
 * Lists the legal pages, each with a lookup key, a title string resource and an optional URL; a
 * null URL marks the page as unavailable. LegalLinkPolicy parses the PRIVACY URL when its class
 * loads, so that URL must stay non-null and parseable.
 */
package com.share.anyshare.it.settings.legal;

import com.share.anyshare.it.R;

import java.util.Locale;

public enum LegalDocument {
    PRIVACY(
            "privacy",
            R.string.policy,
            "https://policy.example/view/app-pp/home"
    ),
    TERMS(
            "terms",
            R.string.terms_of_use,
            null
    );
    private final String key;
    private final int titleResource;
    private final String url;

    LegalDocument(String key, int titleResource, String url) {
        this.key = key;
        this.titleResource = titleResource;
        this.url = url;
    }

    public String key() {
        return key;
    }

    public int titleResource() {
        return titleResource;
    }

    public String url() {
        return url;
    }

    public boolean isAvailable() {
        return url != null;
    }

    /**
     * Keys are matched after trimming and lower-casing, so the stored keys must be lower case.
     * Null, blank or unknown keys all fall back to PRIVACY.
     */
    public static LegalDocument fromKey(String key) {
        String normalized = key == null
                ? ""
                : key.trim().toLowerCase(Locale.ROOT);
        for (LegalDocument document : values()) {
            if (document.key.equals(normalized)) {
                return document;
            }
        }
        return PRIVACY;
    }
}
