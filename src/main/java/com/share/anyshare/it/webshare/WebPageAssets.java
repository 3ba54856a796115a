/*
 * Builds HTTP replies for the browser-sharing page and for a fixed set of static files. Bytes come
 * either from a caller-supplied AssetSource or from one canonical directory, never both. A page
 * request picks one of three HTML files from the User-Agent, decodes it as strict UTF-8, swaps
 * placeholder tokens for localized text, fails if any token-shaped word is left, then rewrites
 * title texts. Static requests look up the exact path in a fixed table that names the file and its
 * Content-Type. Every reply carries the same headers from baseHeaders, and every read stops at 4
 * MiB.
 */
package com.share.anyshare.it.webshare;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/** Serves only whitelisted WebShare pages and static files. */
public final class WebPageAssets {
  /**
   * Compared with startsWith, so a header matches only if it begins with this whole string; any
   * text after it is allowed.
   */
  public static final String JIO_USER_AGENT =
      "Mozilla/5.0 (Mobile; LYF/F220B/LYF-F220B-003-01-45-051119;Android; rv";

  private static final String DESKTOP_PAGE = "webshare_server.html";
  private static final String MOBILE_PAGE = "webshare_server_mobile.html";
  private static final String JIO_PAGE = "webshare_server_jio.html";
  /**
   * 4 MiB is 4,194,304 bytes; a resource of exactly this size is accepted, and one byte more
   * fails.
   */
  private static final int MAX_RESOURCE_BYTES = 4 * 1024 * 1024;
  private static final String HTML_CONTENT_TYPE = "text/html;charset=utf-8";
  private static final String CSS_CONTENT_TYPE = "text/css;charset=utf-8";
  private static final String JS_CONTENT_TYPE = "text/javascript;charset=utf-8";
  private static final String PNG_CONTENT_TYPE = "image/png";
  private static final String WEBP_CONTENT_TYPE = "image/webp";
  private static final String EOT_CONTENT_TYPE = "application/vnd.ms-fontobject";
  private static final String WOFF_CONTENT_TYPE = "font/woff";
  private static final String TTF_CONTENT_TYPE = "font/ttf";
  private static final String SVG_CONTENT_TYPE = "image/svg+xml";
  private static final Charset UTF_8 = Charset.forName("UTF-8");
  /**
   * Each placeholder, as it appears in a page template, is paired with the localization key whose
   * value replaces it. A page that contains a token fails to render if that token's key is absent
   * from the localization map.
   */
  private static final LocalizationToken[] LOCALIZATION_TOKENS = {
    new LocalizationToken("_select_files_place_", "select_files"),
    new LocalizationToken("_history_la_", "history"),
    new LocalizationToken("_hint_msg_", "web_down_hint"),
    new LocalizationToken("_send_la_", "drag_files"),
    new LocalizationToken("_or_place_", "or"),
    new LocalizationToken("_empty_la_", "no_task"),
    new LocalizationToken("_receive_", "receive"),
    new LocalizationToken("_send_", "send")
  };
  /**
   * Built once at class load. Keys are full request paths matched exactly; values name the file to
   * read and the Content-Type to send.
   */
  private static final Map<String, StaticAsset> STATIC_ASSETS = staticAssets();
  /**
   * Exactly one of assetSource and assetDirectory is non-null, and readWhitelisted branches on
   * assetSource to choose how it reads.
   */
  private final AssetSource assetSource;
  private final File assetDirectory;
  /**
   * Canonical directory path plus a trailing separator, so the prefix test in readWhitelisted
   * rejects sibling directories whose names merely start with the same text.
   */
  private final String assetDirectoryPrefix;
  private final Map<String, String> localization;

  /**
   * Creates an asset server rooted only at the supplied asset directory.
   *
   * @param explicitAssetDirectory the directory containing WebShare resources
   * @param localization localized values keyed by name
   */
  public WebPageAssets(
      final File explicitAssetDirectory,
      final Map<String, String> localization) {
    this.assetSource = null;
    Objects.requireNonNull(explicitAssetDirectory, "Explicit asset directory required");
    Objects.requireNonNull(localization, "Localization map required");
    try {
      // Canonicalizing here resolves ".." segments and links once, so the prefix check in
      // readWhitelisted compares canonical paths on both sides.
      final File directory = explicitAssetDirectory.getCanonicalFile();
      if (!directory.isDirectory()) {
        throw new IllegalArgumentException("Explicit asset directory must be a directory");
      }
      assetDirectory = directory;
      assetDirectoryPrefix = assetDirectory.getPath() + File.separator;
    } catch (final IOException error) {
      throw new IllegalArgumentException("Unable to resolve explicit asset directory", error);
    }
    // Copied entry by entry so a null key or value fails at construction, and later changes to the
    // caller's map do not reach this instance.
    final Map<String, String> values = new LinkedHashMap<>();
    for (final Map.Entry<String, String> entry : localization.entrySet()) {
      values.put(
          Objects.requireNonNull(entry.getKey(), "Localization key required"),
          Objects.requireNonNull(entry.getValue(), "Localization value required"));
    }
    this.localization = Collections.unmodifiableMap(values);
  }

  /**
   * Creates an asset server that reads only exact whitelisted names from an asset source.
   *
   * @param source the asset source
   * @param localization localized values keyed by name
   */
  public static WebPageAssets fromAssets(
      final AssetSource source, final Map<String, String> localization) {
    return new WebPageAssets(source, localization);
  }

  private WebPageAssets(
      final AssetSource source, final Map<String, String> localization) {
    this.assetSource = Objects.requireNonNull(source, "Asset source required");
    this.assetDirectory = null;
    this.assetDirectoryPrefix = null;
    // Copied without per-entry checks; a null value here surfaces later in localize as a missing
    // value, because get returns null for it.
    this.localization =
        Collections.unmodifiableMap(new LinkedHashMap<>(
            Objects.requireNonNull(localization, "Localization required")));
  }

  /** Selects and localizes the WebShare page for the given User-Agent. */
  public WebReply page(final String userAgent) throws IOException {
    return page(userAgent, null);
  }

  /**
   * Selects and localizes the page and, when a browser id is given, sets its identity cookie.
   *
   * @param userAgent the request User-Agent header
   * @param browserId the browser identity to store in the cookie, or null
   */
  public WebReply page(final String userAgent, final String browserId)
      throws IOException {
    // Steps run in this order: choose the file, read, decode, localize (which also rejects
    // leftover tokens), then rewrite titles as the reply is built. Any read, decode or
    // localization failure propagates as IOException instead of producing a reply.
    final PageProfile profile = pageProfile(userAgent);
    final String page = decodeUtf8(readWhitelisted(profile.fileName));
    final String localizedPage = localize(page);
    // baseHeaders returns a fresh mutable map on each call, so adding Set-Cookie here affects only
    // this reply.
    final Map<String, String> headers = baseHeaders(HTML_CONTENT_TYPE, "PAGE_READY");
    if (browserId != null) {
      headers.put("Set-Cookie", WebBrowserIdentity.cookieHeader(browserId));
    }
    return WebReply.text(200, headers, applyProductIdentity(localizedPage));
  }

  /** Reads one static asset mapped from the complete request path. */
  public WebReply staticAsset(
      final String requestPath) {
    // Exact string lookup: any path not identical to a key, for example one with a trailing slash
    // or different case, gets the 404 below.
    final StaticAsset asset = STATIC_ASSETS.get(requestPath);
    if (asset == null) {
      return WebReply.text(404,
          baseHeaders("text/plain;charset=utf-8", "UNKNOWN_STATIC_ASSET"),
          "Unknown WebShare asset");
    }
    try {
      final byte[] bytes = readWhitelisted(asset.fileName);
      return WebReply.bytes(200,
          baseHeaders(asset.contentType, "STATIC_ASSET_READY"), bytes);
    } catch (final IOException ignored) {
      return WebReply.text(500,
          baseHeaders("text/plain;charset=utf-8", "RESOURCE_PENDING"),
          "Unable to load this resource.");
    }
  }

  /**
   * Scans left to right. At each index it either copies one character or, when a known token
   * starts there on word boundaries, appends that token's value and jumps past the token. Inserted
   * values are not rescanned here, but rejectUnresolvedTokens checks the whole output afterwards,
   * so a localized value that itself looks like a token also fails.
   */
  private String localize(
      final String template) throws IOException {
    final StringBuilder localized = new StringBuilder(template.length() + 128);
    int index = 0;
    while (index < template.length()) {
      final LocalizationToken token = tokenAt(template, index);
      if (token == null) {
        localized.append(template.charAt(index));
        ++index;
        continue;
      }
      final String value = localization.get(token.key);
      if (value == null) {
        throw new IOException("Localization value missing: " + token.key);
      }
      localized.append(value);
      index += token.token.length();
    }
    final String output = localized.toString();
    rejectUnresolvedTokens(output);
    return output;
  }

  /**
   * Returns the first token in array order that matches at index. The boundary check stops
   * "_send_" from matching inside "_send_la_": the character after "_send_" is 'l', a token
   * character, so only the longer token fits.
   */
  private static LocalizationToken tokenAt(
      final String template, final int index) {
    for (final LocalizationToken candidate : LOCALIZATION_TOKENS) {
      if (template.startsWith(candidate.token, index)
          && isTokenBoundary(template, index, candidate.token.length())) {
        return candidate;
      }
    }
    return null;
  }

  /**
   * Fails on any run that starts with a '_' not preceded by a token character, consists of
   * letters, digits and underscores, is longer than two characters and ends with '_', unless the
   * run is exactly "_end_". For example, "_foo_" throws; "__" and "_foo" pass; and "a_foo_" passes
   * because its '_' follows a letter.
   */
  private static void rejectUnresolvedTokens(
      final String value) throws IOException {
    for (int index = 0; index < value.length(); ++index) {
      if (value.charAt(index) != '_'
          || (index > 0 && isTokenCharacter(value.charAt(index - 1)))) {
        continue;
      }
      int end = index + 1;
      while (end < value.length() && isTokenCharacter(value.charAt(end))) {
        ++end;
      }
      if (end - index > 2
          && value.charAt(end - 1) == '_'
          && !"_end_".equals(value.substring(index, end))) {
        throw new IOException("Unresolved WebShare page localization token");
      }
      // Skips the rest of the run so underscores inside it are not treated as new starts; the
      // loop's ++index then lands on end.
      index = end - 1;
    }
  }

  /**
   * True when the character before index and the character at index + length are each either
   * absent or not a token character.
   */
  private static boolean isTokenBoundary(
      final String value,
      final int index,
      final int length) {
    if (index > 0 && isTokenCharacter(value.charAt(index - 1))) {
      return false;
    }
    final int end = index + length;
    return end >= value.length() || !isTokenCharacter(value.charAt(end));
  }

  private static boolean isTokenCharacter(
      final char value) {
    return value >= 'a' && value <= 'z'
        || value >= 'A' && value <= 'Z'
        || value >= '0' && value <= '9'
        || value == '_';
  }

  /**
   * Literal replacements that run after localization, so they change only these exact title and
   * label markups and leave other occurrences of the names untouched.
   */
  private static String applyProductIdentity(
      final String page) {
    return page.replace("<title>InShare</title>", "<title>Share Lite</title>")
        .replace("<title>ShareIn</title>", "<title>Share Lite</title>")
        .replace(">InShare</label>", ">Share Lite</label>")
        .replace(">ShareIn</label>", ">Share Lite</label>");
  }

  /**
   * File names reach this method only from the page profiles and STATIC_ASSETS, never from request
   * text. In both branches, content over MAX_RESOURCE_BYTES fails with IOException.
   */
  private byte[] readWhitelisted(
      final String exactFileName) throws IOException {
    if (assetSource != null) {
      final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      // try-with-resources closes the stream from the source whether reading succeeds or fails.
      try (InputStream input = assetSource.open(exactFileName)) {
        final byte[] buffer = new byte[8192];
        for (int read = input.read(buffer); read != -1; read = input.read(buffer)) {
          if (read == 0) {
            continue;
          }
          // Written as size > MAX - read rather than size + read > MAX so the sum cannot overflow.
          // With 4,190,000 bytes buffered and an 8,192-byte read, 4,190,000 > 4,186,112, so it
          // throws.
          if (bytes.size() > MAX_RESOURCE_BYTES - read) {
            throw new IOException("Asset exceeds size limit");
          }
          bytes.write(buffer, 0, read);
        }
      }
      return bytes.toByteArray();
    }
    // After canonicalization the path must still begin with the directory prefix; a name such as
    // "../x" resolves outside the directory and is rejected before any existence check.
    final File file = new File(assetDirectory, exactFileName).getCanonicalFile();
    if (!file.getPath().startsWith(assetDirectoryPrefix)) {
      throw new IOException("Whitelisted asset escaped its explicit directory");
    }
    if (!file.isFile() || !file.canRead()) {
      throw new FileNotFoundException("Whitelisted WebShare asset is unavailable");
    }
    // Checked before reading so the presized buffer's int cast is at most 4 MiB. The loop below
    // still counts bytes in case the file grows while it is read.
    if (file.length() > MAX_RESOURCE_BYTES) {
      throw new IOException("Whitelisted WebShare asset exceeds its size limit");
    }
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream((int) file.length());
    try (InputStream input = new FileInputStream(file)) {
      final byte[] buffer = new byte[8192];
      for (int read = input.read(buffer); read >= 0; read = input.read(buffer)) {
        if (read == 0) {
          continue;
        }
        if (bytes.size() > MAX_RESOURCE_BYTES - read) {
          throw new IOException("Whitelisted WebShare asset exceeds its size limit");
        }
        bytes.write(buffer, 0, read);
      }
    }
    return bytes.toByteArray();
  }

  /**
   * A fresh decoder set to REPORT makes invalid byte sequences throw instead of becoming
   * replacement characters, so a damaged page fails rather than rendering garbled text.
   */
  private static String decodeUtf8(
      final byte[] bytes) throws IOException {
    try {
      return UTF_8
          .newDecoder()
          .onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(CodingErrorAction.REPORT)
          .decode(ByteBuffer.wrap(bytes))
          .toString();
    } catch (final CharacterCodingException error) {
      throw new IOException("WebShare page is not valid UTF-8", error);
    }
  }

  /**
   * When the prefix does not match, the result is DESKTOP for a null header, for a header
   * containing the first string tested, or for a header that lacks the second string and either
   * contains the third or lacks "Android"; anything else is MOBILE. For example, a header with
   * "Android" and none of the other strings gives MOBILE.
   */
  private static PageProfile pageProfile(
      final String userAgent) {
    // Matches any header that begins with the constant prefix. Any other text falls through to the
    // checks below.
    if (userAgent != null && userAgent.startsWith(JIO_USER_AGENT)) {
      return new PageProfile("JIO", JIO_PAGE);
    }
    if (userAgent == null
        || userAgent.contains("Macintosh")
        || (!userAgent.contains("iPhone")
            && (userAgent.contains("iPad")
                || !userAgent.contains("Android")))) {
      return new PageProfile("DESKTOP", DESKTOP_PAGE);
    }
    return new PageProfile("MOBILE", MOBILE_PAGE);
  }

  /**
   * Returns a new mutable map on each call. WebReply copies it into an immutable map and rejects
   * any name or value that contains CR, LF or NUL.
   */
  private static Map<String, String> baseHeaders(
      final String contentType, final String cacheState) {
    final Map<String, String> headers = new LinkedHashMap<>();
    headers.put("Content-Type", contentType);
    headers.put("Cache-Control", "no-store");
    headers.put("Content-Security-Policy",
        "default-src 'self'; img-src 'self' data: blob:; style-src 'self' 'unsafe-inline'; "
            + "script-src 'self'; connect-src 'self'; font-src 'self'; object-src 'none'; "
            + "base-uri 'none'; frame-ancestors 'none'");
    headers.put("Referrer-Policy", "no-referrer");
    headers.put("X-Content-Type-Options", "nosniff");
    headers.put("X-Frame-Options", "DENY");
    headers.put("Access-Control-Allow-Origin", "*");
    return headers;
  }

  /**
   * Twenty entries: ten single files, five fonts for the 3.4.1 set from the loop, and the 3.2.0
   * stylesheet with four fonts (no woff2 entry).
   */
  private static Map<String, StaticAsset> staticAssets() {
    final Map<String, StaticAsset> assets = new LinkedHashMap<>();
    assets.put("/favicon.ico", new StaticAsset("launcher.png", PNG_CONTENT_TYPE));
    assets.put("/common/upload", new StaticAsset("sl_browser_upload.webp", WEBP_CONTENT_TYPE));
    assets.put("/common/download",
        new StaticAsset("sl_browser_cancel.webp", WEBP_CONTENT_TYPE));
    assets.put("/common/empty", new StaticAsset("sl_browser_empty.png", PNG_CONTENT_TYPE));
    assets.put("/common/comp", new StaticAsset("sl_browser_checked.webp", WEBP_CONTENT_TYPE));
    assets.put("/common/cloud",
        new StaticAsset("sl_browser_cloud_download.png", PNG_CONTENT_TYPE));
    assets.put("/common/error", new StaticAsset("sl_browser_warning.webp", WEBP_CONTENT_TYPE));
    assets.put("/common/hint_icon", new StaticAsset("web_hint.png", PNG_CONTENT_TYPE));
    assets.put("/common/web_browser.js",
        new StaticAsset("web_browser.js", JS_CONTENT_TYPE));
    assets.put("/common/bootstrap/3.4.1/css/bootstrap.min.css",
        new StaticAsset("vendor/bootstrap/3.4.1/css/bootstrap.min.css", CSS_CONTENT_TYPE));
    // Parallel arrays: the extension at index i gets the type at index i, so both arrays must keep
    // the same length and order.
    final String[] fontExtensions = {"eot", "woff", "woff2", "ttf", "svg"};
    final String[] fontTypes = {
      EOT_CONTENT_TYPE, WOFF_CONTENT_TYPE, "font/woff2", TTF_CONTENT_TYPE, SVG_CONTENT_TYPE
    };
    for (int index = 0; index < fontExtensions.length; ++index) {
      final String relativePath =
          "fonts/glyphicons-halflings-regular." + fontExtensions[index];
      assets.put("/common/bootstrap/3.4.1/" + relativePath,
          new StaticAsset("vendor/bootstrap/3.4.1/" + relativePath, fontTypes[index]));
    }
    assets.put("/common/bootstrap/3.2.0/css/bootstrap.min.css",
        new StaticAsset("vendor/bootstrap/3.2.0/css/bootstrap.min.css", CSS_CONTENT_TYPE));
    assets.put("/common/bootstrap/3.2.0/fonts/glyphicons-halflings-regular.eot",
        new StaticAsset("vendor/bootstrap/3.2.0/fonts/glyphicons-halflings-regular.eot",
            EOT_CONTENT_TYPE));
    assets.put("/common/bootstrap/3.2.0/fonts/glyphicons-halflings-regular.woff",
        new StaticAsset("vendor/bootstrap/3.2.0/fonts/glyphicons-halflings-regular.woff",
            WOFF_CONTENT_TYPE));
    assets.put("/common/bootstrap/3.2.0/fonts/glyphicons-halflings-regular.ttf",
        new StaticAsset("vendor/bootstrap/3.2.0/fonts/glyphicons-halflings-regular.ttf",
            TTF_CONTENT_TYPE));
    assets.put("/common/bootstrap/3.2.0/fonts/glyphicons-halflings-regular.svg",
        new StaticAsset("vendor/bootstrap/3.2.0/fonts/glyphicons-halflings-regular.svg",
            SVG_CONTENT_TYPE));
    return Collections.unmodifiableMap(assets);
  }

  /** Supplies one exact bundled asset file. */
  public interface AssetSource {
    /**
     * Called with an exact whitelisted file name; readWhitelisted closes the returned stream after
     * reading it.
     */
    InputStream open(String exactFileName) throws IOException;
  }

  private static final class PageProfile {
    final String name;
    final String fileName;

    PageProfile(final String name, final String fileName) {
      this.name = name;
      this.fileName = fileName;
    }
  }

  /**
   * token is matched literally in the template; key is looked up in the localization map.
   */
  private static final class LocalizationToken {
    final String token;
    final String key;

    LocalizationToken(final String token, final String key) {
      this.token = token;
      this.key = key;
    }
  }

  private static final class StaticAsset {
    final String fileName;
    final String contentType;

    StaticAsset(
        final String fileName,
        final String contentType) {
      this.fileName = fileName;
      this.contentType = contentType;
    }
  }
}
