/*
 * Sorts a link into one of three destinations. Https pages under the privacy document's directory
 * are INTERNAL; other http or https links with a host, and mailto links with a target, are
 * EXTERNAL; everything else is BLOCKED. The privacy host and path root are derived once, when the
 * class loads, from LegalDocument.PRIVACY, and classify checks them through isPrivacyUrl.
 */
package com.share.anyshare.it.settings.legal;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

public final class LegalLinkPolicy {
    public enum Destination {
        INTERNAL,
        EXTERNAL,
        BLOCKED
    }

    private static final String PRIVACY_HOST =
            URI.create(LegalDocument.PRIVACY.url()).getHost();
    private static final String PRIVACY_ROOT =
            privacyRoot(LegalDocument.PRIVACY.url());

    private LegalLinkPolicy() {
    }

    public static Destination classify(String url) {
        if (url == null) {
            return Destination.BLOCKED;
        }
        final URI uri;
        try {
            uri = new URI(url.trim());
        } catch (URISyntaxException exception) {
            return Destination.BLOCKED;
        }
        // Relative links and unparseable strings are blocked. The scheme is compared in lower
        // case, so "HTTPS" matches as well.
        if (!uri.isAbsolute()) {
            return Destination.BLOCKED;
        }
        URI normalized = uri.normalize();
        String scheme = lowerCase(normalized.getScheme());
        if ("https".equals(scheme)) {
            if (isPrivacyUrl(normalized)) {
                return Destination.INTERNAL;
            }
            return hasHost(normalized)
                    ? Destination.EXTERNAL
                    : Destination.BLOCKED;
        }
        if ("http".equals(scheme)) {
            return hasHost(normalized)
                    ? Destination.EXTERNAL
                    : Destination.BLOCKED;
        }
        if ("mailto".equals(scheme)) {
            String target = normalized.getSchemeSpecificPart();
            return target == null || target.trim().isEmpty()
                    ? Destination.BLOCKED
                    : Destination.EXTERNAL;
        }
        return Destination.BLOCKED;
    }

    private static boolean isPrivacyUrl(URI uri) {
        if (PRIVACY_HOST == null
                || PRIVACY_ROOT == null
                || !PRIVACY_HOST.equalsIgnoreCase(uri.getHost())
                || uri.getUserInfo() != null
                || uri.getPort() != -1 && uri.getPort() != 443) {
            return false;
        }
        String rawPath = uri.getRawPath();
        if (rawPath == null) {
            return false;
        }
        // Encoded dots and slashes could hide path traversal
        String encodedPath = rawPath.toLowerCase(Locale.ROOT);
        if (encodedPath.contains("%2e")
                || encodedPath.contains("%2f")
                || encodedPath.contains("%5c")) {
            return false;
        }
        String path = uri.getPath();
        if (path == null) {
            return false;
        }
        // Splitting with limit -1 keeps trailing empty segments. Any dot segment or backslash
        // still present after normalization rejects the link.
        for (String segment : path.split("/", -1)) {
            if (".".equals(segment)
                    || "..".equals(segment)
                    || segment.indexOf('\\') >= 0) {
                return false;
            }
        }
        // The prefix test needs the separating slash: with root "/a/b", both "/a/b" and "/a/b/c"
        // pass, but "/a/bc" does not.
        return PRIVACY_ROOT.equals(path)
                || path.startsWith(PRIVACY_ROOT + "/");
    }

    /**
     * Drops the last path segment, so "/a/b/home" yields "/a/b". A single-segment path such as
     * "/home" is returned whole. An empty path gives null, and then isPrivacyUrl returns false for
     * every link.
     */
    private static String privacyRoot(String url) {
        if (url == null) {
            return null;
        }
        String path = URI.create(url).getPath();
        if (path == null || path.isEmpty()) {
            return null;
        }
        int slash = path.lastIndexOf('/');
        return slash > 0 ? path.substring(0, slash) : path;
    }

    /**
     * Links that carry user info are blocked even when their host is valid.
     */
    private static boolean hasHost(URI uri) {
        return uri.getHost() != null
                && !uri.getHost().trim().isEmpty()
                && uri.getUserInfo() == null;
    }

    private static String lowerCase(String value) {
        return value == null
                ? ""
                : value.toLowerCase(Locale.ROOT);
    }
}
