/*
 * Routes HTTP requests from a browser-based file share to three kinds of work: serving shared
 * files to the browser, accepting uploads the browser has first declared, and reporting or
 * cancelling transfers. The handle method dispatches on method and path. Outbound downloads are
 * looked up in a SharedGroupRegistry and tracked by one WebTransferControl per group and item.
 * Inbound uploads must first be declared through a JSON manifest on POST /list_info before a
 * multipart POST / may store them. Outbound state sits under outboundLock and inbound state under
 * inboundLock; the code takes these one at a time and calls the Observer only after releasing
 * them. Errors are answered as small JSON bodies carrying the status, an error code and a detail
 * text.
 */
package com.share.anyshare.it.webshare;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Router for the static web share: outbound downloads, inbound uploads and
 * transfer state. Unmatched routes and methods are rejected with JSON errors.
 */
public final class WebShareRoutes {
    /**
     * Image source copied into routers built without an explicit one. It is volatile so an install
     * on one thread is seen by routers created on another. Each router reads it once at
     * construction, so later installs leave existing routers unchanged.
     */
    private static volatile WebImageSource defaultImages = WebImageSource.NONE;

    /**
     * Caps for POST /list_info: at most 1000 declared items, and a body of at most 64 KiB of JSON
     * plus the suffix, which is 65536 + 5 = 65541 bytes.
     */
    private static final int MAX_MANIFEST_ITEMS = 1000;
    private static final int MAX_MANIFEST_BYTES = 64 * 1024;
    /**
     * Marker the browser appends after the manifest JSON; readManifest requires it at the end of
     * the trimmed body and strips it before parsing.
     */
    private static final String MANIFEST_SUFFIX = "_end_";
    private static final String LIST_INFO_SOURCE =
            "contract:POST /list_info";
    private static final String DECLARATION_FAILURE_SOURCE =
            "extension:POST /fail_declaration; exact browser declaration revision only";
    private static final String UPLOAD_SOURCE =
            "contract:POST /";
    private static final String OPTIONS_SOURCE =
            "contract:OPTIONS *";
    private static final String DOWNLOAD_INFO_SOURCE =
            "contract:GET /get/download_info";
    private static final String DOWNLOAD_ITEM_SOURCE =
            "contract:GET /get/download_item";
    private static final String DOWNLOAD_URL_SOURCE =
            "contract:GET /get/download_url";
    private static final String TRANSFER_INFO_SOURCE =
            "extension:GET /get/transfer_info; browser reload truth from the active HTTP registry";
    private static final String THUMBNAIL_SOURCE =
            "contract:GET /img/{item_id}";
    private static final String CANCEL_SOURCE =
            "contract:GET /cancel_item";
    private static final String UNKNOWN_SOURCE =
            "contract:no static route match";

    /**
     * Guards outboundAttempts and cancelledOutbound together, so a claim and a cancellation on the
     * same key cannot interleave between their checks.
     */
    private final Object outboundLock = new Object();
    /**
     * Latest transfer control per group and item. An entry stays after its attempt ends;
     * claimOutbound replaces it only when its state is no longer WAITING or ACTIVE, so at most one
     * live attempt exists per key.
     */
    private final Map<TransferKey, WebTransferControl> outboundAttempts = new LinkedHashMap<>();
    /**
     * Keys cancelled by the browser or the host; nothing in this class removes a key. While a key
     * is present, download refuses with 409, claimOutbound returns null, downloadInfo leaves the
     * item out and transferInfo reports it as cancelled.
     */
    private final Set<TransferKey> cancelledOutbound = new HashSet<>();

    /**
     * Guards inboundItems, inboundAttempts and the mutable fields of the InboundItem objects they
     * hold.
     */
    private final Object inboundLock = new Object();
    /**
     * Declared uploads by browser item id, in declaration order. It is filled by listInfo and
     * never emptied here, so later transfer_info replies keep listing completed, cancelled and
     * failed items.
     */
    private final Map<String, InboundItem> inboundItems = new LinkedHashMap<>();
    /**
     * Most recent upload attempt per item id. An entry is overwritten by the next upload of that
     * id but not removed when an attempt fails, so progress and cancelItem can still reach a
     * finished control.
     */
    private final Map<String, InboundAttempt> inboundAttempts = new LinkedHashMap<>();

    /** Observation of user and transfer-attempt state without HTTP coupling. */
    public interface Observer {
        /**
         * Called by handle with the requesting browser's identity before routing and with null
         * once the request ends, bracketing the other callbacks made while that request is routed.
         */
        default void onRequestClient(String clientId) { }
        default void onInboundDeclared(String itemId, String name, long bytes) { }
        /**
         * Default forwards to onInboundDeclared and, when immediateFailure is set, to
         * onInboundFailed with the code declaration_failed. An observer that only overrides those
         * older callbacks therefore still sees POST /fail_declaration.
         */
        default void onInboundDeclaration(String itemId, String name, long bytes,
                                          int declarationRevision, boolean immediateFailure) {
            onInboundDeclared(itemId, name, bytes);
            if (immediateFailure) {
                onInboundFailed(itemId, "declaration_failed");
            }
        }
        default void onInboundBatchDeclared(String batchId, List<BatchItem> items) { }
        default void onInboundFailed(String itemId) { }
        /**
         * Default drops the error code and forwards to the one-argument variant.
         */
        default void onInboundFailed(String itemId, String errorCode) {
            onInboundFailed(itemId);
        }
        default void onInboundCancelled(String itemId) { }
        /**
         * An IOException here makes upload delete the stored file, put the item back to waiting as
         * failed and answer 500 UPLOAD_HISTORY_FAILED.
         */
        default void onInboundStored(String itemId, MultipartUpload.ReceivedFile receivedFile)
                throws IOException { }
        /**
         * outboundFile is the file being served for single-file downloads and null for zip bundles
         * and for uploads; inbound tells the two directions apart.
         */
        default void onAttemptStarted(String groupId, String itemId, String fileName,
                                      File outboundFile, boolean inbound,
                                      WebTransferControl control) { }
        default void onOutboundCancelled(String groupId, String itemId) { }
        default void onCancelRequested(String groupId, String itemId) { }
        default void onCancelFinished(String groupId, String itemId, boolean cancelled) { }
    }

    /** Immutable item projection for one inbound declaration batch. */
    public static final record BatchItem(String id, String name, long size) {
        /**
         * Rejects null or empty ids and names and negative sizes, so every batch item handed to
         * onInboundBatchDeclared meets these bounds; listInfo has already applied stricter checks
         * by then.
         */
        public BatchItem {
            if (id == null || id.isEmpty() || name == null || name.isEmpty() || size < 0) {
                throw new IllegalArgumentException("Valid inbound batch item required");
            }
        }
    }

    /**
     * Mutable record of one declared upload, whose changing fields are read and written under
     * inboundLock. It moves from WAITING to UPLOADING, then to COMPLETE, to CANCELLED, or back to
     * WAITING with lastFailed set after a failed attempt. A waiting item with no attempt can also
     * be cancelled directly.
     */
    private static final class InboundItem {
        enum State { WAITING, UPLOADING, COMPLETE, CANCELLED }

        final String id;
        final String name;
        final long size;
        /**
         * Revision sent by the browser with the declaration, or 0 when the manifest entry had
         * none. Uploads and declaration failures must present the same number.
         */
        final int declarationRevision;
        State state = State.WAITING;
        /**
         * Attempt currently bound to the item. resetInbound clears it after a failure, while
         * cancelled and completed items keep it so their snapshot stays visible to transferInfo.
         */
        InboundAttempt attempt;
        /**
         * Stored upload, set only by markInboundComplete after validation and the observer's
         * record. transferInfo shows a completed control as still active while this is null, and
         * thumbnail passes it to the image source.
         */
        File file;
        /**
         * Makes onInboundCancelled fire once per item even when cancelItem, notifyCancelled and
         * resetInbound all observe the same cancellation.
         */
        boolean cancellationNotified;
        /**
         * Set when the latest attempt or declaration failed. transferInfo then reports a waiting
         * item as failed instead of queued, and a new upload clears it.
         */
        boolean lastFailed;

        InboundItem(String id, String name, long size, int declarationRevision) {
            this.id = id;
            this.name = name;
            this.size = size;
            this.declarationRevision = declarationRevision;
        }
    }

    /**
     * Binds one upload's control to its item. Identity comparison of these wrappers lets
     * resetInbound, markInboundComplete and reconcileInboundCancellation ignore an attempt that
     * has since been superseded.
     */
    private static final class InboundAttempt {
        final WebTransferControl control;
        InboundAttempt(WebTransferControl control) { this.control = control; }
    }

    /**
     * Parsed manifest object. revision is kept as long so listInfo can reject values above
     * Integer.MAX_VALUE before narrowing to int.
     */
    private static final class ManifestEntry {
        final String name;
        final String id;
        final long size;
        final long revision;

        ManifestEntry(String name, String id, long size, long revision) {
            this.name = name;
            this.id = id;
            this.size = size;
            this.revision = revision;
        }
    }

    /**
     * Map and set key for outbound transfers, pairing a group id with an item id; the same item id
     * in two groups gives two distinct keys.
     */
    private static final class TransferKey {
        final String groupId;
        final String itemId;

        TransferKey(String groupId, String itemId) {
            this.groupId = groupId;
            this.itemId = itemId;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof TransferKey)) {
                return false;
            }
            TransferKey key = (TransferKey) other;
            return itemId.equals(key.itemId) && groupId.equals(key.groupId);
        }

        @Override
        public int hashCode() {
            // Combines both ids so equal keys hash equally, matching equals, which compares both
            // fields.
            return groupId.hashCode() * 31 + itemId.hashCode();
        }
    }

    /**
     * Mutable row for the transfer_info reply. bytes and declarationRevision keep their default 0
     * when a branch does not set them, as for queued or cancelled items and every outbound row.
     */
    private static final class TransferInfo {
        String id;
        String groupId;
        String name;
        long size;
        long bytes;
        int type;
        int declarationRevision;
        String direction;
        String state;
    }

    /**
     * Outcome of validateReceived. Success has a null error and status 0; a failure carries the
     * HTTP status, the error code and a detail text for the reply.
     */
    private static final class Validation {
        final int status;
        final String error;
        final String detail;

        private Validation(int status, String error, String detail) {
            this.status = status;
            this.error = error;
            this.detail = detail;
        }

        static Validation success() { return new Validation(0, null, null); }
        static Validation failure(int status, String error, String detail) {
            return new Validation(status, error, detail);
        }
    }

    private final Observer observer;
    private final WebImageSource images;
    private final SharedGroupRegistry outboundGroups;
    /**
     * Canonical upload directory and its path string. validateReceived compares a stored file's
     * canonical parent against the string, so both must come from the same canonicalization.
     */
    private final File uploadDirectory;
    private final String uploadDirectoryPath;

    /** Creates selected-resource routes with a default no-op observer. */
    public WebShareRoutes(SharedSelection selection, File ownedUploadDirectory) throws IOException {
        // Wraps one selection in a fresh registry, so this router serves that selection. The
        // images come from the default installed at this moment.
        this(ownedUploadDirectory, registryFor(selection), new Observer() { }, defaultImages);
    }

    /** Creates a shared-link router with a no-op observer. */
    public static WebShareRoutes forGroups(SharedGroupRegistry groups,
                                           File ownedUploadDirectory) throws IOException {
        return forGroups(groups, ownedUploadDirectory, new Observer() { });
    }

    /** Creates a shared-link router with the default image source. */
    public static WebShareRoutes forGroups(SharedGroupRegistry groups,
                                           File ownedUploadDirectory,
                                           Observer observer) throws IOException {
        return new WebShareRoutes(
                ownedUploadDirectory, groups, observer, defaultImages);
    }

    /** Installs the image source used by routers created without an explicit one. */
    static void installDefaultImages(WebImageSource source) {
        // Rejects null, so defaultImages is never null: it starts at WebImageSource.NONE and is
        // cleared back to it.
        defaultImages = Objects.requireNonNull(source, "Default image source required");
    }

    static void clearDefaultImages(WebImageSource expected) {
        // Resets only when the current default is the very object the caller installed, so a
        // caller holding an older source cannot remove a newer one installed since. The reference
        // comparison means an equal but distinct object does not match.
        if (defaultImages == expected) {
            defaultImages = WebImageSource.NONE;
        }
    }

    /** Creates a shared-link router with an explicit thumbnail renderer. */
    public static WebShareRoutes forGroups(SharedGroupRegistry groups,
                                           File ownedUploadDirectory,
                                           Observer observer,
                                           WebImageSource images) throws IOException {
        return new WebShareRoutes(ownedUploadDirectory, groups, observer, images);
    }

    /**
     * Validates every dependency before touching the file system. It then canonicalizes the upload
     * directory, creates it when absent and requires it to be writable. Any failure aborts
     * construction, so a built router had a writable destination when it was made.
     */
    private WebShareRoutes(File ownedUploadDirectory,
                           SharedGroupRegistry groups,
                           Observer observer,
                           WebImageSource images) throws IOException {
        this.observer = Objects.requireNonNull(observer, "Observer required");
        this.images = Objects.requireNonNull(images, "Image source required");
        this.outboundGroups = Objects.requireNonNull(groups, "Shared groups required");
        Objects.requireNonNull(ownedUploadDirectory, "Upload directory required");
        File destination = ownedUploadDirectory.getCanonicalFile();
        if (destination.exists() && !destination.isDirectory()) {
            throw new IllegalArgumentException("Owned upload destination must be a directory");
        }
        // mkdirs returning false while the directory is absent means creation failed; an existing
        // directory skips this step.
        if (!destination.exists() && !destination.mkdirs()) {
            throw new IOException("Unable to create owned upload destination");
        }
        if (!destination.canWrite()) {
            throw new IOException("Owned upload destination is not writable");
        }
        uploadDirectory = destination;
        uploadDirectoryPath = uploadDirectory.getPath();
    }

    /**
     * Supplies the registry for the public constructor. The null check runs here because that
     * constructor must call this() as its first statement.
     */
    private static SharedGroupRegistry registryFor(SharedSelection selection) {
        SharedGroupRegistry registry = new SharedGroupRegistry();
        registry.add(Objects.requireNonNull(selection, "Shared selection required"));
        return registry;
    }

    /** Returns the current state for one visible outbound or inbound attempt. */
    public WebTransferControl.Snapshot progress(String groupId, String itemId) {
        // A blank item id never matches. A blank group id selects the inbound attempts; any other
        // group id selects the outbound map keyed by group and item. Returns null when no attempt
        // has been registered.
        if (isBlank(itemId)) {
            return null;
        }
        WebTransferControl control = null;
        if (isBlank(groupId)) {
            synchronized (inboundLock) {
                InboundAttempt attempt = inboundAttempts.get(itemId);
                if (attempt != null) {
                    control = attempt.control;
                }
            }
        } else {
            synchronized (outboundLock) {
                control = outboundAttempts.get(new TransferKey(groupId, itemId));
            }
        }
        return control == null ? null : control.snapshot();
    }

    /** Cancels only a resource registered in this router's current selection set. */
    public boolean cancelRegistered(String groupId, String itemId) {
        // Cancels by id in either direction. Inbound: unknown, completed or already cancelled
        // items refuse; a declared item with no attempt is marked cancelled at once; otherwise the
        // attempt's control decides. Outbound: the pair must exist in the registry; a missing
        // attempt records the key as cancelled, and a present one must accept the cancel first.
        if (isBlank(itemId)) {
            return false;
        }
        if (isBlank(groupId)) {
            WebTransferControl control;
            synchronized (inboundLock) {
                InboundItem item = inboundItems.get(itemId);
                if (item == null || item.state == InboundItem.State.COMPLETE
                        || item.state == InboundItem.State.CANCELLED) {
                    return false;
                }
                control = item.attempt == null ? null : item.attempt.control;
                if (control == null) {
                    item.state = InboundItem.State.CANCELLED;
                    return true;
                }
            }
            // control.cancel runs outside inboundLock, so the control's own cancellation work
            // never happens while the lock is held.
            boolean requestAccepted = control.cancel();
            if (requestAccepted) {
                synchronized (inboundLock) {
                    InboundItem item = inboundItems.get(itemId);
                    // Rechecks under the lock that the item still holds this same control, since
                    // another thread may have reset or replaced the attempt while cancel ran.
                    if (item != null && item.attempt != null && item.attempt.control == control) {
                        item.state = InboundItem.State.CANCELLED;
                    }
                }
            }
            return requestAccepted;
        }
        // Unregistered pairs are refused before any state changes, so this call cannot add keys
        // for items the registry does not hold.
        if (outboundGroups.find(groupId, itemId) == null) {
            return false;
        }
        TransferKey key = new TransferKey(groupId, itemId);
        WebTransferControl control;
        synchronized (outboundLock) {
            control = outboundAttempts.get(key);
            if (control == null) {
                // Returns false when the key was already recorded, so a repeated cancel of a
                // never-started item reports no change. Example: the first call adds the key and
                // returns true, a second call returns false.
                return cancelledOutbound.add(key);
            }
        }
        boolean requestAccepted = control.cancel();
        if (requestAccepted) {
            synchronized (outboundLock) {
                cancelledOutbound.add(key);
            }
        }
        return requestAccepted;
    }

    /** Handles one complete request; malformed and unmatched requests get error replies. */
    public WebReply handle(HttpRequest request) throws IOException {
        // Rejects a missing method or target with 400. OPTIONS is answered before the target is
        // checked, so OPTIONS * succeeds; every other target must start with a slash. The query
        // string is stripped before routing, and methods other than GET and POST get 405.
        Objects.requireNonNull(request, "HTTP request required");
        // The finally block below clears the client identity even when a route throws, so the
        // observer is never left holding this request's client.
        observer.onRequestClient(WebBrowserIdentity.fromRequest(request));
        try {
            // Locale.US keeps upper-casing independent of the default locale; example: get becomes
            // GET.
            String method = request.method == null ? "" : request.method.toUpperCase(java.util.Locale.US);
            String target = request.target == null ? "" : request.target;
            if (method.length() == 0 || target.length() == 0) {
                return error(400, "MALFORMED_REQUEST", "Method and target are required", UNKNOWN_SOURCE);
            }
            if (method.equals("OPTIONS")) {
                return options();
            }
            if (target.charAt(0) != '/') {
                return error(400, "ORIGIN_FORM_REQUIRED",
                        "Request target must begin with '/'", UNKNOWN_SOURCE);
            }

            // Only the path is routed. Example: /get/download_url?g_id=a&id=b routes as
            // /get/download_url, and downloadUrl reads the query later from the full target.
            String path = pathOf(target);
            if (method.equals("GET")) {
                return handleGet(request, path);
            }
            if (method.equals("POST")) {
                return handlePost(request, path);
            }
            return methodNotAllowed(sourceFor(path), "GET, POST, OPTIONS");
        } finally {
            observer.onRequestClient(null);
        }
    }

    /**
     * Matches exact paths, except the /common/ and /img/ prefixes. The page, icon and common
     * assets answer 501 with JSON codes, POST-only paths answer 405 with Allow: POST, and anything
     * else is 404.
     */
    private WebReply handleGet(HttpRequest request, String path) throws IOException {
        if (path.equals("/")) {
            return pending(501, "HTML_PAGE_PENDING", "Page is unavailable",
                    "contract:GET /");
        }
        if (path.equals("/favicon.ico")) {
            return pending(501, "FAVICON_PENDING", "Icon is unavailable",
                    "contract:GET /favicon.ico");
        }
        if (path.startsWith("/common/")) {
            return pending(501, "COMMON_ASSET_PENDING", "Resource is unavailable",
                    "contract:GET /common/{asset}");
        }
        if (path.startsWith("/img/")) {
            return thumbnail(path);
        }
        if (path.equals("/get/download_info")) {
            return downloadInfo();
        }
        if (path.equals("/get/transfer_info")) {
            return transferInfo();
        }
        if (path.equals("/get/download_item")) {
            return downloadItem(request);
        }
        if (path.equals("/get/download_url")) {
            return downloadUrl(request);
        }
        if (path.equals("/list_info")) {
            return methodNotAllowed(LIST_INFO_SOURCE, "POST");
        }
        if (path.equals("/fail_declaration")) {
            return methodNotAllowed(DECLARATION_FAILURE_SOURCE, "POST");
        }
        if (path.equals("/cancel_item")) {
            return cancelItem(request);
        }
        return error(404, "ROUTE_NOT_FOUND", "Resource was not found", UNKNOWN_SOURCE);
    }

    private WebReply handlePost(HttpRequest request, String path) throws IOException {
        if (path.equals("/list_info")) {
            return listInfo(request);
        }
        if (path.equals("/fail_declaration")) {
            return failDeclaration(request);
        }
        if (path.equals("/")) {
            return upload(request);
        }
        // Known GET-only paths answer 405 with an Allow header rather than 404.
        if (path.equals("/get/download_info")
                || path.equals("/get/transfer_info")
                || path.equals("/get/download_item")
                || path.equals("/get/download_url")
                || path.equals("/cancel_item")
                || path.equals("/favicon.ico")
                || path.startsWith("/common/")
                || path.startsWith("/img/")) {
            return methodNotAllowed(sourceFor(path), "GET, OPTIONS");
        }
        return error(404, "ROUTE_NOT_FOUND", "No static WebShare route matches this POST target",
                UNKNOWN_SOURCE);
    }

    private WebReply thumbnail(String path) {
        // Everything after /img/ is the id; blank ids and ids holding a slash, such as /img/a/b,
        // are 404. The reserved id cover skips lookup and renders with no file.
        String itemId = path.substring("/img/".length());
        if (isBlank(itemId) || itemId.indexOf('/') >= 0) {
            return error(404, "THUMBNAIL_NOT_FOUND",
                    "Thumbnail identity is invalid", THUMBNAIL_SOURCE);
        }
        File thumbnailSource = null;
        String name = "file";
        if (!"cover".equals(itemId)) {
            // The outbound registry is searched first by id alone, then the inbound items. An
            // inbound item yields a null file until its upload is marked complete, and the image
            // source receives that null.
            SharedSelection.Item item = outboundGroups.findById(itemId);
            if (item != null) {
                name = item.name;
                thumbnailSource = item.file;
            } else {
                synchronized (inboundLock) {
                    InboundItem inbound = inboundItems.get(itemId);
                    if (inbound != null) {
                        name = inbound.name;
                        thumbnailSource = inbound.file;
                    } else {
                        return error(404, "THUMBNAIL_NOT_FOUND",
                                "Thumbnail identity is not registered", THUMBNAIL_SOURCE);
                    }
                }
            }
        }

        // A failed or rejected render for a real item falls back to the cover image; only when
        // cover also fails is the reply 500.
        byte[] png = renderImage(itemId, name, thumbnailSource);
        if (png == null && !"cover".equals(itemId)) {
            png = renderImage("cover", "file", null);
        }
        if (png == null) {
            return error(500, "THUMBNAIL_UNAVAILABLE",
                    "Thumbnail could not be rendered", THUMBNAIL_SOURCE);
        }
        return WebReply.bytes(200, baseHeaders("image/png", THUMBNAIL_SOURCE), png);
    }

    /**
     * Any IOException or RuntimeException from the image source, a null or empty result, or one
     * larger than 4194304 bytes (4 × 1024 × 1024) counts as no image, so callers only check for
     * null.
     */
    private byte[] renderImage(String imageId, String name, File file) {
        try {
            byte[] image = images.png(imageId, name, file);
            return image == null || image.length == 0
                    || image.length > 4194304
                    ? null
                    : image;
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Preflight reply with an empty body that allows the three routed methods and the listed
     * request headers, including item_id, g_id, declaration_revision and Range read by the routes.
     */
    private WebReply options() {
        Map<String, String> headers = baseHeaders("text/plain;charset=utf-8", OPTIONS_SOURCE);
        headers.put("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
        headers.put("Access-Control-Allow-Headers",
                "item_id, g_id, status, declaration_revision, Range, Content-Type");
        return WebReply.bytes(200, headers, new byte[0]);
    }

    private WebReply downloadInfo() {
        // takeUndelivered is called before outboundLock is taken. Items whose key is in
        // cancelledOutbound are then dropped from the reply, so a cancelled item is not offered to
        // the browser.
        List<SharedSelection.Item> claimedSelections = outboundGroups.takeUndelivered();
        List<SharedSelection.Item> items;
        synchronized (outboundLock) {
            items = new ArrayList<>();
            for (SharedSelection.Item item : claimedSelections) {
                if (!cancelledOutbound.contains(new TransferKey(item.groupId, item.id))) {
                    items.add(item);
                }
            }
        }
        // Initial capacity estimates 96 characters per item plus the two brackets; the builder
        // grows if entries are longer.
        StringBuilder json = new StringBuilder(items.size() * 96 + 2);
        json.append('[');
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) {
                json.append(',');
            }
            SharedSelection.Item item = items.get(i);
            // Each element holds name, size, id, g_id and type; text fields pass through
            // jsonEscape and numbers are written as they are.
            json.append("{\"name\":\"").append(jsonEscape(item.name)).append("\",\"size\":")
                    .append(item.size).append(",\"id\":\"").append(jsonEscape(item.id))
                    .append("\",\"g_id\":\"").append(jsonEscape(item.groupId))
                    .append("\",\"type\":").append(item.type).append('}');
        }
        json.append(']');
        return WebReply.text(200, baseHeaders("application/json;charset=utf-8", DOWNLOAD_INFO_SOURCE),
                json.toString());
    }

    /**
     * Builds the reload view: all declared inbound items first, then every registry item, each
     * group of rows under its own lock in turn. Inbound rows carry an empty g_id, type 0 and
     * direction send. Outbound rows carry their group, type and direction receive, and revision 0.
     */
    private WebReply transferInfo() {
        List<TransferInfo> transfers = new ArrayList<>();
        synchronized (inboundLock) {
            for (InboundItem item : inboundItems.values()) {
                WebTransferControl.Snapshot progress =
                        item.attempt == null ? null : item.attempt.control.snapshot();
                TransferInfo info = new TransferInfo();
                info.id = item.id;
                info.groupId = "";
                info.name = item.name;
                info.size = item.size;
                info.type = 0;
                info.direction = "send";
                info.declarationRevision = item.declarationRevision;
                if (progress != null) {
                    // Reported bytes never exceed the declared size. A control that reports
                    // COMPLETED while the item has no stored file yet is shown as active, because
                    // upload still has to validate the file and notify the observer before
                    // markInboundComplete records it.
                    info.bytes = Math.min(item.size, progress.currentBytes);
                    info.state = progress.state == WebTransferControl.State.COMPLETED
                            && item.file == null
                            ? "active" : stateFor(progress.state);
                } else if (item.state == InboundItem.State.COMPLETE) {
                    info.bytes = item.size;
                    info.state = "completed";
                } else if (item.state == InboundItem.State.CANCELLED) {
                    info.state = "cancelled";
                } else if (item.lastFailed) {
                    info.state = "failed";
                } else {
                    info.state = "queued";
                }
                transfers.add(info);
            }
        }
        synchronized (outboundLock) {
            for (SharedSelection.Item item : outboundGroups.items()) {
                TransferInfo info = new TransferInfo();
                info.id = item.id;
                info.groupId = item.groupId;
                info.name = item.name;
                info.size = item.size;
                info.type = item.type;
                info.direction = "receive";
                TransferKey key = new TransferKey(item.groupId, item.id);
                WebTransferControl control = outboundAttempts.get(key);
                // A cancelled key wins over any control state, and a key never claimed is queued.
                // Otherwise the control's snapshot gives bytes capped at the item size and the
                // state name.
                if (cancelledOutbound.contains(key)) {
                    info.state = "cancelled";
                } else if (control == null) {
                    info.state = "queued";
                } else {
                    WebTransferControl.Snapshot progress = control.snapshot();
                    info.bytes = Math.min(item.size, progress.currentBytes);
                    info.state = stateFor(progress.state);
                }
                transfers.add(info);
            }
        }

        // Element fields are name, size, bytes, id, g_id, type, revision, direction and state.
        // direction and state come from fixed strings, so only the free-text fields are escaped.
        StringBuilder json = new StringBuilder(transfers.size() * 128 + 2);
        json.append('[');
        for (int i = 0; i < transfers.size(); i++) {
            if (i > 0) {
                json.append(',');
            }
            TransferInfo info = transfers.get(i);
            json.append("{\"name\":\"").append(jsonEscape(info.name)).append("\",\"size\":")
                    .append(info.size).append(",\"bytes\":").append(info.bytes)
                    .append(",\"id\":\"").append(jsonEscape(info.id)).append("\",\"g_id\":\"")
                    .append(jsonEscape(info.groupId)).append("\",\"type\":")
                    .append(info.type).append(",\"revision\":")
                    .append(info.declarationRevision).append(",\"direction\":\"")
                    .append(info.direction).append("\",\"state\":\"")
                    .append(info.state).append("\"}");
        }
        json.append(']');
        return WebReply.text(200,
                baseHeaders("application/json;charset=utf-8", TRANSFER_INFO_SOURCE),
                json.toString());
    }

    /**
     * Identifies the item by the item_id and g_id request headers. Both are required and the pair
     * must be registered, otherwise 400 or 404 before any transfer state is touched.
     */
    private WebReply downloadItem(HttpRequest request) throws IOException {
        String itemId = request.header("item_id");
        String groupId = request.header("g_id");
        if (isBlank(itemId) || isBlank(groupId)) {
            return error(400, "ITEM_ID_REQUIRED", "item_id and g_id headers are required",
                    DOWNLOAD_ITEM_SOURCE);
        }
        SharedSelection.Item item = outboundGroups.find(groupId, itemId);
        if (item == null) {
            return error(404, "SELECTION_NOT_FOUND",
                    "The requested opaque item is not registered in this selection",
                    DOWNLOAD_ITEM_SOURCE);
        }
        return download(item, request, request.header("Range"), DOWNLOAD_ITEM_SOURCE);
    }

    private WebReply downloadUrl(HttpRequest request) throws IOException {
        // Same as downloadItem but reads g_id and id from the raw query string. Values are not
        // percent-decoded, so ids must match as sent. Example: ?g_id=g1&id=i2 looks up group g1,
        // item i2.
        Map<String, String> query = queryParameters(request.target);
        String groupId = query.get("g_id");
        String itemId = query.get("id");
        if (isBlank(groupId) || isBlank(itemId)) {
            return error(400, "ITEM_ID_REQUIRED", "g_id and id query parameters are required",
                    DOWNLOAD_URL_SOURCE);
        }
        SharedSelection.Item item = outboundGroups.find(groupId, itemId);
        if (item == null) {
            return error(404, "SELECTION_NOT_FOUND",
                    "The requested opaque item is not registered in this selection",
                    DOWNLOAD_URL_SOURCE);
        }
        return download(item, request, request.header("Range"), DOWNLOAD_URL_SOURCE);
    }

    /**
     * Checks cancellation, then branches. Type 1 items stream as a zip bundle. Other items must
     * still match the registered file size and are served whole with a tracked attempt, or in part
     * without one when a Range header is present. Example: a 1000-byte file with Range
     * bytes=100-199, if ByteRange yields start 100, end 199 and length 100, gets 206 with
     * Content-Range bytes 100-199/1000.
     */
    private WebReply download(SharedSelection.Item item, HttpRequest request,
                              String rangeHeader, String responseSource)
            throws IOException {
        synchronized (outboundLock) {
            if (cancelledOutbound.contains(new TransferKey(item.groupId, item.id))) {
                return error(409, "TRANSFER_CANCELLED",
                        "The transfer was cancelled", responseSource);
            }
        }

        // Type 1 items are served as a zip bundle, which does not support ranges.
        if (item.type == 1) {
            return rangeHeader == null
                    ? downloadBundle(item, request, responseSource)
                    : malformedRange(responseSource);
        }

        File file;
        try {
            // Any IOException from verifiedFile, and any length other than the registered size,
            // answers 409 SOURCE_CHANGED.
            file = item.verifiedFile();
        } catch (IOException unavailable) {
            return error(409, "SOURCE_CHANGED",
                    "The selected file is no longer available", responseSource);
        }
        long fileLength = file.length();
        if (fileLength != item.size) {
            return error(409, "SOURCE_CHANGED",
                    "The selected file size changed after registration", responseSource);
        }

        // Defaults describe the whole file: status 200, start 0, length fileLength and last index
        // fileLength - 1; a valid Range overwrites all four.
        int status = 200;
        long payloadStart = 0;
        long contentLength = fileLength;
        long endInclusive = fileLength - 1;
        if (rangeHeader != null) {
            try {
                ByteRange range = ByteRange.parse(rangeHeader, fileLength);
                if (!validRange(range, fileLength)) {
                    return rangeNotSatisfiable(responseSource, fileLength);
                }
                status = 206;
                payloadStart = range.start;
                contentLength = range.length;
                endInclusive = range.endInclusive;
            } catch (ByteRange.RangeNotSatisfiableException invalidRequestedRange) {
                return rangeNotSatisfiable(responseSource, fileLength);
            } catch (IllegalArgumentException malformedRange) {
                return malformedRange(responseSource);
            }
        }

        // Ranged requests are served without claiming or tracking a transfer attempt.
        if (rangeHeader != null) {
            Map<String, String> headers = baseHeaders(mimeTypeFor(item.name), responseSource);
            headers.put("Content-Disposition", "attachment;filename=" + percentEncode(item.name));
            headers.put("name", percentEncode(item.name));
            headers.put("Accept-Ranges", "bytes");
            headers.put("Content-Range", "bytes " + payloadStart + "-" + endInclusive + "/" + fileLength);
            // The reply length is the range length and the body streams only that slice. No
            // control is passed, so progress and cancellation do not see this request.
            return new WebReply(status, headers, contentLength,
                    WebReply.fileRange(file, payloadStart, contentLength));
        }

        // Claims a new control keyed by group and item. Null means the key is cancelled or an
        // earlier attempt is still WAITING or ACTIVE, answered 409 TRANSFER_ALREADY_ACTIVE.
        WebTransferControl control = claimOutbound(item.groupId, item.id, contentLength);
        if (control == null) {
            return transferAlreadyActive(responseSource);
        }
        // A start failure is recorded on the claimed control before the 409 reply.
        if (!startAttempt(request, control)) {
            control.fail("transfer_start_failed");
            return error(409, "TRANSFER_START_FAILED",
                    "The transfer attempt could not be started", responseSource);
        }
        // The observer learns of the attempt only after it has started, and receives the verified
        // file.
        observer.onAttemptStarted(item.groupId, item.id, item.name, file, false, control);

        String encodedName = percentEncode(item.name);
        Map<String, String> headers = baseHeaders(mimeTypeFor(item.name), responseSource);
        headers.put("Content-Disposition", "attachment;filename=" + encodedName);
        headers.put("name", encodedName);
        headers.put("Accept-Ranges", "bytes");
        if (status == 206) {
            headers.put("Content-Range", "bytes " + payloadStart + "-" + endInclusive + "/" + fileLength);
        }
        // Building the streaming reply may fail while preparing the file; the failure is then
        // recorded on the control and the reply is 500 SOURCE_READ_FAILED.
        try {
            return new WebReply(status, headers, contentLength,
                    WebReply.fileRange(file, payloadStart, contentLength, control));
        } catch (IOException | RuntimeException streamPreparationFailure) {
            control.fail("source_read_failed");
            return error(500, "SOURCE_READ_FAILED",
                    "The selected file could not be prepared for streaming", responseSource);
        }
    }

    /**
     * Streams the bundle with unknown length (-1) under a .zip name. The expected byte count given
     * to claimOutbound is the bundle's uncompressed size. Example: item name Photos is sent as
     * Photos.zip.
     */
    private WebReply downloadBundle(SharedSelection.Item item, HttpRequest request,
                                    String responseSource) {
        final ZipBundle bundle;
        try {
            bundle = item.verifiedBundle();
        } catch (IOException unavailable) {
            return error(409, "SOURCE_CHANGED",
                    "The selected bundle source is no longer available", responseSource);
        }

        WebTransferControl control =
                claimOutbound(item.groupId, item.id, bundle.uncompressedBytes());
        if (control == null) {
            return transferAlreadyActive(responseSource);
        }
        if (!startAttempt(request, control)) {
            control.fail("transfer_start_failed");
            return error(409, "TRANSFER_START_FAILED",
                    "The transfer attempt could not be started", responseSource);
        }
        observer.onAttemptStarted(item.groupId, item.id, item.name, null, false, control);

        String encodedName = percentEncode(item.name + ".zip");
        Map<String, String> headers = baseHeaders("application/zip", responseSource);
        // The bundle reply is sent without the Access-Control-Allow-Origin header that baseHeaders
        // adds to every other reply.
        headers.remove("Access-Control-Allow-Origin");
        headers.put("Content-Disposition", "attachment;filename=" + encodedName);
        headers.put("name", encodedName);
        try {
            // The writer runs when the body is written. Any failure there, including an Error, is
            // recorded on the control as transfer_io and rethrown to the writer's caller.
            return new WebReply(200, headers, -1, out -> {
                try {
                    bundle.writeTo(out, control);
                } catch (IOException | RuntimeException | Error terminal) {
                    control.fail("transfer_io");
                    throw terminal;
                }
            });
        } catch (RuntimeException preventedBeforeResponse) {
            control.fail("source_read_failed");
            return error(500, "SOURCE_READ_FAILED",
                    "The selected bundle could not be prepared for streaming", responseSource);
        }
    }

    /**
     * Cancels by headers: item_id is required and a blank g_id selects the inbound direction.
     * onCancelRequested and onCancelFinished bracket every outcome after the id check. With no
     * registered attempt the request falls back to cancelRegistered, which can still cancel a
     * declared or registered item that has not started.
     */
    private WebReply cancelItem(HttpRequest request) {
        String itemId = request.header("item_id");
        String groupId = request.header("g_id");
        if (isBlank(itemId)) {
            return error(400, "ITEM_ID_REQUIRED", "item_id header is required", CANCEL_SOURCE);
        }
        observer.onCancelRequested(groupId, itemId);
        boolean inbound = isBlank(groupId);
        WebTransferControl control = null;
        InboundAttempt inboundAttempt = null;
        if (inbound) {
            synchronized (inboundLock) {
                inboundAttempt = inboundAttempts.get(itemId);
                if (inboundAttempt != null) {
                    control = inboundAttempt.control;
                }
            }
        } else {
            synchronized (outboundLock) {
                control = outboundAttempts.get(new TransferKey(groupId, itemId));
            }
        }
        if (control == null) {
            boolean cancelled = cancelRegistered(groupId, itemId);
            if (!cancelled) {
                observer.onCancelFinished(groupId, itemId, false);
                return error(404, "TRANSFER_NOT_FOUND",
                        "The requested attempt is not registered for this direction", CANCEL_SOURCE);
            }
            notifyCancelled(groupId, itemId);
            observer.onCancelFinished(groupId, itemId, true);
            return WebReply.text(200,
                    baseHeaders("text/plain;charset=utf-8", CANCEL_SOURCE), "\n");
        }
        // A refused cancel still succeeds if the attempt was already cancelled or the registered
        // item itself can still be cancelled. Otherwise terminal states answer 409.
        // onCancelFinished is always paired with onCancelRequested.
        boolean requestAccepted = control.cancel();
        // The snapshot after cancel decides the reply: an attempt already CANCELLED, or an item
        // cancelRegistered can still cancel, counts as success.
        WebTransferControl.Snapshot result = control.snapshot();
        // For uploads, the item's state is synced to the control's terminal state before replying.
        if (inboundAttempt != null) {
            reconcileInboundCancellation(itemId, inboundAttempt, result);
        }
        if (!requestAccepted && result.state != WebTransferControl.State.CANCELLED
                && !cancelRegistered(groupId, itemId)) {
            observer.onCancelFinished(groupId, itemId, false);
            return error(409, "TRANSFER_NOT_CANCELLABLE",
                    "The registered attempt is already terminal", CANCEL_SOURCE);
        }
        // Successful outbound cancels record the key, blocking any later claim, listing or
        // download of it.
        if (!inbound) {
            synchronized (outboundLock) {
                cancelledOutbound.add(new TransferKey(groupId, itemId));
            }
        }
        notifyCancelled(groupId, itemId);
        observer.onCancelFinished(groupId, itemId, true);
        return WebReply.text(200,
                baseHeaders("text/plain;charset=utf-8", CANCEL_SOURCE), "\n");
    }

    /**
     * Inbound notifications are sent once per item through cancellationNotified, and an unknown
     * inbound id sends nothing. Outbound notifications are sent on every successful call.
     */
    private void notifyCancelled(String groupId, String itemId) {
        if (isBlank(groupId)) {
            boolean notify = false;
            synchronized (inboundLock) {
                InboundItem item = inboundItems.get(itemId);
                if (item != null && !item.cancellationNotified) {
                    notify = true;
                    item.cancellationNotified = true;
                }
            }
            if (notify) {
                observer.onInboundCancelled(itemId);
            }
        } else {
            observer.onOutboundCancelled(groupId, itemId);
        }
    }

    /**
     * Checks and replaces under outboundLock in one step. A cancelled key or a live previous
     * control yields null; otherwise a new control with the expected byte count replaces any
     * finished one. Example: a first download claims; a second while the first is ACTIVE gets
     * null; after the first completes, a third claims anew.
     */
    private WebTransferControl claimOutbound(String groupId, String itemId,
                                             long expectedBytes) {
        synchronized (outboundLock) {
            TransferKey key = new TransferKey(groupId, itemId);
            if (cancelledOutbound.contains(key)) {
                return null;
            }
            WebTransferControl previous = outboundAttempts.get(key);
            if (previous != null && isLive(previous.snapshot().state)) {
                return null;
            }
            WebTransferControl control = new WebTransferControl(expectedBytes);
            outboundAttempts.put(key, control);
            return control;
        }
    }

    private static boolean startAttempt(HttpRequest request, WebTransferControl control) {
        // The close hook is registered before starting, so a connection that drops right after
        // start still fails the control with transfer_io. The control receives the request's
        // abortConnection method as its abort action.
        request.onConnectionClosed(() -> control.fail("transfer_io"));
        try {
            control.start(request::abortConnection);
            return true;
        } catch (IOException monitorStartFailure) {
            control.fail("transfer_start_failed");
            return false;
        }
    }

    /**
     * Only WAITING and ACTIVE block a new claim; any other state lets claimOutbound replace the
     * control.
     */
    private static boolean isLive(WebTransferControl.State state) {
        return state == WebTransferControl.State.WAITING
                || state == WebTransferControl.State.ACTIVE;
    }

    private WebReply transferAlreadyActive(String responseSource) {
        return error(409, "TRANSFER_ALREADY_ACTIVE",
                "The same item already has a live transfer attempt", responseSource,
                baseHeaders("application/json;charset=utf-8", responseSource));
    }

    /**
     * Declares a batch of uploads. The Content-Length guard rejects oversized bodies before
     * reading, readManifest enforces the same cap while reading, then the JSON is parsed and each
     * entry checked. The whole batch is validated against existing items before any is stored, so
     * a rejected request changes nothing.
     */
    private WebReply listInfo(HttpRequest request) throws IOException {
        // Cast to long so the sum compares against a long Content-Length; 5 + 65536 = 65541.
        long maximumBodyBytes = (long) MANIFEST_SUFFIX.length() + MAX_MANIFEST_BYTES;
        if (request.contentLength > maximumBodyBytes) {
            return error(413, "MANIFEST_TOO_LARGE",
                    "Manifest exceeds the static preparation limit", LIST_INFO_SOURCE);
        }
        String json;
        try {
            json = readManifest(request.body);
        } catch (IOException incomplete) {
            return error(400, "MALFORMED_MANIFEST",
                    "Manifest must end with _end_ within the bounded body", LIST_INFO_SOURCE);
        }
        List<ManifestEntry> entries;
        try {
            entries = new ManifestParser(json).parse();
        } catch (IllegalArgumentException malformed) {
            return error(400, "MALFORMED_MANIFEST",
                    "Manifest must be a JSON array of name,id,size objects", LIST_INFO_SOURCE);
        }
        // The item count is checked after parsing, so a manifest within the byte cap but holding
        // 1001 entries still parses fully before the 413.
        if (entries.size() > MAX_MANIFEST_ITEMS) {
            return error(413, "MANIFEST_ITEM_LIMIT",
                    "Manifest contains too many inbound items", LIST_INFO_SOURCE);
        }

        Map<String, InboundItem> candidates = new LinkedHashMap<>();
        for (ManifestEntry entry : entries) {
            // Each entry needs an id of up to 256 characters without control characters, a name of
            // up to 1024 without controls or slashes, a non-negative size and a revision from 0 to
            // Integer.MAX_VALUE. The first bad entry rejects the batch.
            if (!validInboundId(entry.id) || !validInboundName(entry.name)
                    || entry.size < 0L
                    || entry.revision < 0L
                    || entry.revision > Integer.MAX_VALUE) {
                return error(400, "INVALID_MANIFEST_ITEM",
                        "Inbound id, name or size is outside the safe wire contract", LIST_INFO_SOURCE);
            }
            InboundItem candidate = new InboundItem(
                    entry.id, entry.name, entry.size, (int) entry.revision);
            // put returns the earlier item for a repeated id, so two entries with the same id in
            // one manifest give 409.
            if (candidates.put(candidate.id, candidate) != null) {
                return error(409, "DUPLICATE_INBOUND_ID",
                        "Inbound ids must be unique", LIST_INFO_SOURCE);
            }
        }

        // Compares each candidate with an already declared item of the same id. A redeclaration is
        // accepted only if both revisions are non-zero and name and size match; a lower revision
        // is stale; a higher one may replace only an item still waiting with no attempt.
        synchronized (inboundLock) {
            for (InboundItem candidate : candidates.values()) {
                InboundItem existing = inboundItems.get(candidate.id);
                if (existing == null) {
                    continue;
                }
                // Example: existing revision 2, name a.txt, size 10. Candidate revision 3 with
                // a.txt and 10 replaces it while it waits; revision 2 is accepted unchanged;
                // revision 1 is STALE_DECLARATION; revision 0, or name b.txt, is
                // DUPLICATE_INBOUND_ID.
                boolean sameIdentity = candidate.declarationRevision != 0
                        && existing.declarationRevision != 0
                        && candidate.name.equals(existing.name)
                        && candidate.size == existing.size;
                if (!sameIdentity) {
                    return error(409, "DUPLICATE_INBOUND_ID",
                            "Inbound ids must be unique", LIST_INFO_SOURCE);
                }
                if (candidate.declarationRevision < existing.declarationRevision) {
                    return error(409, "STALE_DECLARATION",
                            "A newer declaration exists", LIST_INFO_SOURCE);
                }
                if (candidate.declarationRevision > existing.declarationRevision
                        && (existing.state != InboundItem.State.WAITING
                        || existing.attempt != null)) {
                    return error(409, "DECLARATION_ALREADY_STARTED",
                            "Cannot replace an upload attempt", LIST_INFO_SOURCE);
                }
            }
            // Candidates whose revision equals the stored one are dropped, so a repeated
            // declaration neither resets the existing item nor notifies the observer again.
            candidates.entrySet().removeIf(entry -> {
                InboundItem current = inboundItems.get(entry.getKey());
                return current != null && current.declarationRevision
                        == entry.getValue().declarationRevision;
            });
            // putAll puts fresh WAITING items in place of those with lower revisions and appends
            // new ids.
            inboundItems.putAll(candidates);
        }
        // The observer hears only new or replaced items: one batch call with a random id made of
        // webrecv_ and a dashless UUID, then one declaration call per item with immediateFailure
        // false.
        if (!candidates.isEmpty()) {
            List<BatchItem> batchItems = new ArrayList<>(candidates.size());
            for (InboundItem candidate : candidates.values()) {
                batchItems.add(new BatchItem(candidate.id, candidate.name, candidate.size));
            }
            observer.onInboundBatchDeclared(
                    "webrecv_" + UUID.randomUUID().toString().replace("-", ""), batchItems);
        }
        for (Map.Entry<String, InboundItem> entry : candidates.entrySet()) {
            InboundItem announced = entry.getValue();
            observer.onInboundDeclaration(entry.getKey(), announced.name, announced.size,
                    announced.declarationRevision, false);
        }

        return WebReply.bytes(200, baseHeaders("text/plain;charset=utf-8", LIST_INFO_SOURCE),
                new byte[0]);
    }

    /**
     * Marks one unstarted declaration as failed at the browser's request. item_id must pass the
     * inbound id checks, declaration_revision must be positive and equal the stored revision, and
     * the item must still be waiting without an attempt. The item stays declared, so a later
     * upload with the same revision is still accepted.
     */
    private WebReply failDeclaration(HttpRequest request) {
        String itemId = request.header("item_id");
        int revision = declarationRevision(request);
        if (!validInboundId(itemId) || revision <= 0) {
            return error(400, "DECLARATION_ID_REQUIRED",
                    "An item and positive declaration revision are required",
                    DECLARATION_FAILURE_SOURCE);
        }
        InboundItem item;
        synchronized (inboundLock) {
            item = inboundItems.get(itemId);
            if (item == null) {
                return error(404, "INBOUND_ITEM_NOT_FOUND",
                        "Declaration has not arrived", DECLARATION_FAILURE_SOURCE);
            }
            if (item.declarationRevision != revision
                    || item.state != InboundItem.State.WAITING || item.attempt != null) {
                return error(409, "DECLARATION_NOT_WAITING",
                        "Only the matching unstarted declaration may fail",
                        DECLARATION_FAILURE_SOURCE);
            }
            item.lastFailed = true;
        }
        observer.onInboundDeclaration(itemId, item.name, item.size, revision, true);
        return WebReply.bytes(200,
                baseHeaders("text/plain;charset=utf-8", DECLARATION_FAILURE_SOURCE),
                new byte[0]);
    }

    /**
     * A missing header gives 0, which matches declarations made without a revision. A non-number
     * gives -1, which never matches since stored revisions are at least 0. Example: header 3 gives
     * 3.
     */
    private static int declarationRevision(HttpRequest request) {
        String value = request.header("declaration_revision");
        if (value == null) {
            return 0;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException malformed) {
            return -1;
        }
    }

    /**
     * Receives one declared file. The item must exist, carry the request's declaration revision
     * and be waiting; it is bound to a new attempt under inboundLock before any body bytes are
     * read. Storage, validation and the observer's record follow, and each failure answered here
     * goes through resetInbound so the item leaves UPLOADING.
     */
    private WebReply upload(HttpRequest request) throws IOException {
        String itemId = request.header("item_id");
        if (isBlank(itemId)) {
            return error(400, "ITEM_ID_REQUIRED", "item_id header is required", UPLOAD_SOURCE);
        }
        // The boundary is parsed before the item is looked up, so a non-multipart request gets 415
        // without touching inbound state.
        String boundary = multipartBoundary(request.header("Content-Type"));
        if (boundary == null) {
            return error(415, "MULTIPART_REQUIRED",
                    "Content-Type must be multipart/form-data with a boundary", UPLOAD_SOURCE);
        }

        InboundItem item;
        InboundAttempt attempt;
        synchronized (inboundLock) {
            item = inboundItems.get(itemId);
            if (item == null) {
                return error(404, "INBOUND_ITEM_NOT_FOUND",
                        "Upload item_id must first be declared through /list_info", UPLOAD_SOURCE);
            }
            // Example: an item declared with revision 2 accepts only uploads whose
            // declaration_revision header is 2; a missing header gives 0 and is refused as stale.
            if (item.declarationRevision != declarationRevision(request)) {
                return error(409, "STALE_DECLARATION",
                        "Upload belongs to another declaration", UPLOAD_SOURCE);
            }
            if (item.state != InboundItem.State.WAITING) {
                return error(409, "INBOUND_ITEM_NOT_WAITING",
                        "Inbound item is already uploading or complete", UPLOAD_SOURCE);
            }
            // The control expects the declared size. The attempt is stored on the item and in
            // inboundAttempts so progress and cancelItem can reach it during the upload.
            attempt = new InboundAttempt(new WebTransferControl(item.size));
            item.attempt = attempt;
            item.state = InboundItem.State.UPLOADING;
            item.lastFailed = false;
            inboundAttempts.put(itemId, attempt);
        }
        // Starting happens outside the lock; on failure resetInbound returns the item to waiting
        // as failed.
        if (!startAttempt(request, attempt.control)) {
            resetInbound(itemId, item, attempt, "transfer_start_failed");
            return error(409, "TRANSFER_START_FAILED",
                    "The upload attempt could not be started", UPLOAD_SOURCE);
        }
        observer.onAttemptStarted("", itemId, item.name, null, true, attempt.control);

        List<MultipartUpload.ReceivedFile> received;
        try {
            received = MultipartUpload.storeSingle(
                    request.body, boundary, uploadDirectory, item.name, item.size,
                    attempt.control);
        } catch (MultipartUpload.ValidationException invalid) {
            resetInbound(itemId, item, attempt, invalid.errorCode());
            return error(409, "UPLOAD_VALIDATION_FAILED",
                    "Upload must contain one file matching the declared name and byte size", UPLOAD_SOURCE);
        } catch (IOException | RuntimeException storageFailure) {
            // A storage failure after the control was cancelled is reported as 409
            // TRANSFER_CANCELLED; any other IOException or RuntimeException is 500
            // UPLOAD_STORE_FAILED.
            if (attempt.control.snapshot().state == WebTransferControl.State.CANCELLED) {
                resetInbound(itemId, item, attempt, "transfer_cancelled");
                return error(409, "TRANSFER_CANCELLED",
                        "The upload attempt was cancelled", UPLOAD_SOURCE);
            }
            resetInbound(itemId, item, attempt, "upload_store_failed");
            return error(500, "UPLOAD_STORE_FAILED",
                    "Multipart storage did not complete", UPLOAD_SOURCE);
        }

        // The storage result is rechecked even after storeSingle returns. The error code
        // lowercased, such as upload_size_mismatch, becomes the control's failure code.
        Validation validation = validateReceived(received, item);
        if (validation.error != null) {
            resetInbound(itemId, item, attempt,
                    validation.error.toLowerCase(java.util.Locale.ROOT));
            return error(validation.status, validation.error, validation.detail, UPLOAD_SOURCE);
        }

        MultipartUpload.ReceivedFile stored = received.get(0);
        try {
            // The observer records the stored file before the item is marked complete; until then
            // transfer_info shows the item as active if its control already reports completion.
            observer.onInboundStored(itemId, stored);
        } catch (IOException historyFailure) {
            stored.file.delete();
            resetInbound(itemId, item, attempt, "upload_history_failed");
            return error(500, "UPLOAD_HISTORY_FAILED",
                    "The received file could not be added to saved transfers", UPLOAD_SOURCE);
        }
        // Completes the item only if it still holds this attempt; the reply is 200 upload success
        // either way.
        markInboundComplete(itemId, item, attempt, stored.file);
        return WebReply.text(200, baseHeaders("text/plain;charset=utf-8", UPLOAD_SOURCE),
                "upload success");
    }

    /**
     * Checks the storage result in order: exactly one file; usable metadata with a name free of
     * slashes and dot names; a canonical location directly inside the owned directory that is a
     * regular file; byte counts equal to the declared size, as reported and on disk; and a
     * 64-character hexadecimal SHA-256 digest. The first failing check decides status and code.
     */
    private Validation validateReceived(List<MultipartUpload.ReceivedFile> received,
                                        InboundItem expected) {
        if (received == null || received.isEmpty()) {
            return Validation.failure(500, "EMPTY_MULTIPART",
                    "Multipart produced no stored file");
        }
        if (received.size() != 1) {
            return Validation.failure(400, "UNEXPECTED_FILE_COUNT",
                    "The static browser flow uploads exactly one file part");
        }
        MultipartUpload.ReceivedFile result = received.get(0);
        if (result == null || result.file == null || !validStoredName(result.fileName)) {
            return Validation.failure(500, "INVALID_STORED_FILE",
                    "Multipart storage returned invalid file metadata");
        }
        try {
            // Canonicalizing resolves links and relative parts, so a file placed elsewhere, or in
            // a subdirectory, has a parent path other than uploadDirectoryPath.
            File canonical = result.file.getCanonicalFile();
            File parent = canonical.getParentFile();
            if (parent == null || !parent.getPath().equals(uploadDirectoryPath)
                    || !canonical.isFile()) {
                return Validation.failure(500, "UNSAFE_STORED_FILE",
                        "Stored file is not a regular file in the owned destination");
            }
        } catch (IOException invalidPath) {
            return Validation.failure(500, "UNSAFE_STORED_FILE",
                    "Stored file path could not be verified");
        }
        // Example: a declared 10-byte file stored as 9 bytes, by either measure, is a 409
        // mismatch.
        if (result.bytes != expected.size || result.file.length() != expected.size) {
            return Validation.failure(409, "UPLOAD_SIZE_MISMATCH",
                    "Stored bytes do not match the declared manifest size");
        }
        if (!validSha256(result.sha256)) {
            return Validation.failure(500, "INVALID_SHA256",
                    "Multipart storage did not return a SHA256 digest");
        }
        return Validation.success();
    }

    /**
     * Ends a failed attempt: the control is failed first and its resulting state read. If the item
     * or its attempt has changed since, nothing else happens. A cancelled control marks the item
     * cancelled and notifies once; a completed one with a stored file marks it complete; otherwise
     * the item goes back to waiting with lastFailed, ready for another upload.
     */
    private void resetInbound(String itemId, InboundItem expected, InboundAttempt attempt,
                              String errorCode) {
        attempt.control.fail(errorCode);
        WebTransferControl.Snapshot terminal = attempt.control.snapshot();
        boolean cancelled = false;
        synchronized (inboundLock) {
            // The identity check on both the map entry and the attempt keeps a late reset from
            // touching a redeclared item or a newer attempt.
            if (inboundItems.get(itemId) != expected || expected.attempt != attempt) {
                return;
            }
            if (terminal.state == WebTransferControl.State.CANCELLED) {
                expected.state = InboundItem.State.CANCELLED;
                if (!expected.cancellationNotified) {
                    cancelled = true;
                    expected.cancellationNotified = true;
                }
            } else if (terminal.state == WebTransferControl.State.COMPLETED
                    && expected.file != null) {
                expected.state = InboundItem.State.COMPLETE;
            } else {
                expected.attempt = null;
                expected.state = InboundItem.State.WAITING;
                expected.lastFailed = true;
            }
        }
        // The observer hears a failure with the given code unless the control ended cancelled; a
        // superseded attempt returned earlier and notifies nothing.
        if (terminal.state == WebTransferControl.State.CANCELLED) {
            if (cancelled) {
                observer.onInboundCancelled(itemId);
            }
        } else {
            observer.onInboundFailed(itemId, errorCode);
        }
    }

    /**
     * Records the stored file and COMPLETE only when the control reports COMPLETED and the item
     * still holds this attempt; a control found cancelled marks the item cancelled instead.
     */
    private void markInboundComplete(String itemId, InboundItem expected,
                                     InboundAttempt attempt, File storedFile) {
        WebTransferControl.Snapshot terminal = attempt.control.snapshot();
        synchronized (inboundLock) {
            if (inboundItems.get(itemId) != expected || expected.attempt != attempt) {
                return;
            }
            if (terminal.state == WebTransferControl.State.CANCELLED) {
                expected.state = InboundItem.State.CANCELLED;
            } else if (terminal.state == WebTransferControl.State.COMPLETED) {
                expected.state = InboundItem.State.COMPLETE;
                expected.file = storedFile;
                expected.lastFailed = false;
            }
        }
    }

    /**
     * Called by cancelItem after cancelling an upload. It requires the attempt to be current both
     * in inboundAttempts and on the item, then copies a CANCELLED state, or a completed state with
     * a stored file, onto the item.
     */
    private void reconcileInboundCancellation(String itemId, InboundAttempt attempt,
                                              WebTransferControl.Snapshot terminal) {
        synchronized (inboundLock) {
            if (inboundAttempts.get(itemId) != attempt) {
                return;
            }
            InboundItem current = inboundItems.get(itemId);
            if (current == null || current.attempt != attempt) {
                return;
            }
            if (terminal.state == WebTransferControl.State.CANCELLED) {
                current.state = InboundItem.State.CANCELLED;
            } else if (terminal.state == WebTransferControl.State.COMPLETED
                    && current.file != null) {
                current.state = InboundItem.State.COMPLETE;
            }
        }
    }

    /**
     * Reads the whole body in 4 KiB chunks and fails as soon as the running total passes 65541
     * bytes, so no more than that is buffered whatever Content-Length said. The text is decoded as
     * UTF-8 and trimmed, must end with _end_, and is returned without it, trimmed again. Example:
     * [] _end_ followed by a newline yields [].
     */
    private String readManifest(InputStream inputStream) throws IOException {
        if (inputStream == null) {
            throw new IOException("Manifest body required");
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[4 * 1024];
        int total = 0;
        while (true) {
            int read = inputStream.read(buffer);
            if (read < 0) {
                break;
            }
            total += read;
            if (total > MANIFEST_SUFFIX.length() + MAX_MANIFEST_BYTES) {
                throw new IOException("Manifest too large");
            }
            data.write(buffer, 0, read);
        }
        String manifest = new String(data.toByteArray(), StandardCharsets.UTF_8).trim();
        if (!manifest.endsWith(MANIFEST_SUFFIX)) {
            throw new IOException("Manifest suffix missing");
        }
        return manifest.substring(0, manifest.length() - MANIFEST_SUFFIX.length()).trim();
    }

    /**
     * Requires the first segment to be multipart/form-data in any case, then takes the first
     * boundary parameter and removes surrounding quotes. Empty values, values longer than 200
     * characters and values with control characters give null. Example: multipart/form-data;
     * boundary="xyz" yields xyz.
     */
    private static String multipartBoundary(String contentType) {
        if (contentType == null) {
            return null;
        }
        String[] segments = contentType.split(";");
        if (!segments[0].trim().equalsIgnoreCase("multipart/form-data")) {
            return null;
        }
        for (int i = 1; i < segments.length; i++) {
            String segment = segments[i].trim();
            int equals = segment.indexOf('=');
            if (equals <= 0 || !segment.substring(0, equals).trim().equalsIgnoreCase("boundary")) {
                continue;
            }
            String value = segment.substring(equals + 1).trim();
            if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            return value.length() == 0 || value.length() > 200 || hasHeaderControl(value)
                    ? null : value;
        }
        return null;
    }

    /**
     * Ids may not be blank, exceed 256 characters or contain control characters.
     */
    private static boolean validInboundId(String value) {
        return !isBlank(value) && value.length() <= 256 && !hasHeaderControl(value);
    }

    /**
     * Declared names follow the same control-character rule, are limited to 1024 characters and
     * exclude forward and back slashes.
     */
    private static boolean validInboundName(String value) {
        return !isBlank(value) && value.length() <= 1024
                && !hasHeaderControl(value)
                && value.indexOf('/') < 0 && value.indexOf('\\') < 0;
    }

    /**
     * Stored names repeat the declared-name rules and also reject . and .., the two names that
     * refer to directories.
     */
    private static boolean validStoredName(String value) {
        return !isBlank(value) && value.length() <= 1024
                && !hasHeaderControl(value)
                && value.indexOf('/') < 0 && value.indexOf('\\') < 0
                && !value.equals(".") && !value.equals("..");
    }

    /**
     * Accepts exactly 64 hexadecimal characters in either case, the length of a SHA-256 digest
     * written as hex.
     */
    private static boolean validSha256(String value) {
        if (value == null || value.length() != 64) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            char character = value.charAt(i);
            boolean valid = character >= '0' && character <= '9'
                    || character >= 'a' && character <= 'f'
                    || character >= 'A' && character <= 'F';
            if (!valid) {
                return false;
            }
        }
        return true;
    }

    /**
     * Rejects ranges that start before 0, are empty, end before they start, end at or past the
     * file length, or whose length disagrees with the bounds. Example: start 100, end 199, length
     * 100 on a 1000-byte file passes; end 1000 fails.
     */
    private static boolean validRange(ByteRange range, long totalLength) {
        return range != null
                && range.start >= 0
                && range.length > 0
                && range.endInclusive >= range.start
                && range.endInclusive < totalLength
                && range.length == range.endInclusive - range.start + 1;
    }

    private WebReply rangeNotSatisfiable(String responseSource, long totalLength) {
        Map<String, String> headers = baseHeaders("application/json;charset=utf-8", responseSource);
        headers.put("Content-Range", "bytes */" + totalLength);
        return error(416, "RANGE_NOT_SATISFIABLE",
                "Range is syntactically valid but cannot be satisfied by the selected file",
                responseSource, headers);
    }

    /**
     * Also used for any Range on a zip bundle, which is only served whole.
     */
    private WebReply malformedRange(String responseSource) {
        return error(400, "MALFORMED_OR_UNSUPPORTED_RANGE",
                "Range must contain one supported byte range; empty values are not absent",
                responseSource,
                baseHeaders("application/json;charset=utf-8", responseSource));
    }

    private WebReply pending(int status, String errorCode, String message, String source) {
        return error(status, errorCode, message, source,
                baseHeaders("application/json;charset=utf-8", source));
    }

    /**
     * Shorthand for error replies with the default JSON headers.
     */
    private WebReply error(int status, String errorCode, String detail, String source) {
        return error(status, errorCode, detail, source,
                baseHeaders("application/json;charset=utf-8", source));
    }

    private WebReply methodNotAllowed(String source, String allow) {
        Map<String, String> headers = baseHeaders("application/json;charset=utf-8", source);
        headers.put("Allow", allow);
        return error(405, "METHOD_NOT_ALLOWED", "Method is not allowed for this resource",
                source, headers);
    }

    /**
     * Builds the JSON error body from the status, the escaped code and the escaped detail;
     * example: 404 with ROUTE_NOT_FOUND gives status 404 and error ROUTE_NOT_FOUND. The caller's
     * headers are used as given.
     */
    private WebReply error(int status, String errorCode, String detail,
                           String source, Map<String, String> headers) {
        String body = "{\"status\":" + status + ",\"error\":\"" + jsonEscape(errorCode)
                + "\",\"detail\":\"" + jsonEscape(detail) + "\"}";
        return WebReply.text(status, headers, body);
    }

    /**
     * Returns a fresh mutable map per reply, so callers may add or remove headers. Replies forbid
     * caching and allow any origin unless a caller removes that header.
     */
    private static Map<String, String> baseHeaders(String contentType, String source) {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Content-Type", contentType);
        headers.put("Cache-Control", "no-store");
        headers.put("Access-Control-Allow-Origin", "*");
        return headers;
    }

    /**
     * Maps a path to its route label for 405 replies; paths without an entry, such as
     * /favicon.ico, get the unmatched label.
     */
    private static String sourceFor(String path) {
        if (path.equals("/get/download_info")) {
            return DOWNLOAD_INFO_SOURCE;
        }
        if (path.equals("/get/transfer_info")) {
            return TRANSFER_INFO_SOURCE;
        }
        if (path.equals("/get/download_item")) {
            return DOWNLOAD_ITEM_SOURCE;
        }
        if (path.equals("/get/download_url")) {
            return DOWNLOAD_URL_SOURCE;
        }
        if (path.equals("/list_info")) {
            return LIST_INFO_SOURCE;
        }
        if (path.equals("/")) {
            return "contract:GET / and POST /";
        }
        if (path.equals("/cancel_item")) {
            return CANCEL_SOURCE;
        }
        if (path.startsWith("/img/")) {
            return THUMBNAIL_SOURCE;
        }
        return UNKNOWN_SOURCE;
    }

    /**
     * Cuts at the first question mark; a target without one is its own path.
     */
    private static String pathOf(String target) {
        int query = target.indexOf('?');
        return query < 0 ? target : target.substring(0, query);
    }

    /**
     * Splits the query on & and keeps each name's first value. Pairs without = or with an empty
     * name are skipped, and nothing is percent-decoded. Example: ?id=b&id=c&flag gives only id=b.
     */
    private static Map<String, String> queryParameters(String target) {
        Map<String, String> values = new LinkedHashMap<>();
        int question = target.indexOf('?');
        if (question < 0 || question == target.length() - 1) {
            return values;
        }
        String query = target.substring(question + 1);
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            if (equals <= 0) {
                continue;
            }
            String name = pair.substring(0, equals);
            if (!values.containsKey(name)) {
                values.put(name, pair.substring(equals + 1));
            }
        }
        return values;
    }

    /**
     * Chooses the Content-Type from the text after the last dot, compared in lower case. Example:
     * Clip.MP4 is video/mp4; notes.tar.gz and README are application/octet-stream.
     */
    private static String mimeTypeFor(String name) {
        int dot = name.lastIndexOf('.');
        String extension = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(java.util.Locale.US);
        if (extension.equals("mp4")) {
            return "video/mp4";
        }
        if (extension.equals("mkv")) {
            return "video/x-matroska";
        }
        if (extension.equals("mov")) {
            return "video/quicktime";
        }
        if (extension.equals("webm")) {
            return "video/webm";
        }
        if (extension.equals("mp3")) {
            return "audio/x-mpeg";
        }
        if (extension.equals("wav")) {
            return "audio/x-wav";
        }
        if (extension.equals("jpg") || extension.equals("jpeg")) {
            return "image/jpeg";
        }
        if (extension.equals("gif")) {
            return "image/gif";
        }
        if (extension.equals("png")) {
            return "image/png";
        }
        if (extension.equals("bmp")) {
            return "image/bmp";
        }
        if (extension.equals("jar")) {
            return "application/zip";
        }
        return "application/octet-stream";
    }

    /**
     * Encodes the UTF-8 bytes, keeping letters, digits and - _ . ~ and writing every other byte as
     * % with two uppercase hex digits. Example: my file.txt becomes my%20file.txt, and é becomes
     * %C3%A9.
     */
    private static String percentEncode(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        StringBuilder encoded = new StringBuilder(bytes.length);
        char[] hex = "0123456789ABCDEF".toCharArray();
        for (byte b : bytes) {
            int unsigned = b & 0xff;
            boolean safe = unsigned >= 'a' && unsigned <= 'z'
                    || unsigned >= 'A' && unsigned <= 'Z'
                    || unsigned >= '0' && unsigned <= '9'
                    || unsigned == '-' || unsigned == '_' || unsigned == '.'
                    || unsigned == '~';
            if (safe) {
                encoded.append((char) unsigned);
            } else {
                encoded.append('%').append(hex[unsigned >>> 4]).append(hex[unsigned & 15]);
            }
        }
        return encoded.toString();
    }

    private static String jsonEscape(String value) {
        StringBuilder escaped = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char character = value.charAt(i);
            if (character == '"' || character == '\\') {
                escaped.append('\\').append(character);
            } else if (character == '\n') {
                escaped.append("\\n");
            } else if (character == '\r') {
                escaped.append("\\r");
            } else if (character == '\t') {
                escaped.append("\\t");
            } else if (character < 0x20) {
                escaped.append(String.format(java.util.Locale.US, "\\u%04x", (int) character));
            } else {
                escaped.append(character);
            }
        }
        return escaped.toString();
    }

    /**
     * Null and whitespace-only values, such as three spaces, are blank; trim removes characters up
     * to U+0020.
     */
    private static boolean isBlank(String value) {
        return value == null || value.trim().length() == 0;
    }

    /**
     * True for any character below U+0020 or for U+007F, which covers CR and LF.
     */
    private static boolean hasHeaderControl(String value) {
        for (int i = 0; i < value.length(); i++) {
            char character = value.charAt(i);
            if (character < 0x20 || character == 0x7f) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps control states to the lowercase names used by transfer_info; WAITING and any other
     * value report queued.
     */
    private static String stateFor(WebTransferControl.State state) {
        switch (state) {
            case ACTIVE:
                return "active";
            case COMPLETED:
                return "completed";
            case CANCELLED:
                return "cancelled";
            case FAILED:
                return "failed";
            case WAITING:
            default:
                return "queued";
        }
    }

    /**
     * Small recursive-descent JSON reader over the manifest text, with one cursor, index, that
     * every helper advances. It accepts only an array of objects, reads the name, id, size and
     * revision keys, skips other values and fails with IllegalArgumentException on anything else.
     */
    private static final class ManifestParser {
        private final String source;
        private int index;

        ManifestParser(String source) {
            this.source = source;
        }

        /**
         * Accepts [] or a comma-separated list of objects, then requires only whitespace to
         * remain. Example: a trailing comma before the closing bracket fails, because the comma
         * must be followed by another object.
         */
        List<ManifestEntry> parse() {
            List<ManifestEntry> result = new ArrayList<>();
            skipWhitespace();
            expect('[');
            skipWhitespace();
            if (consume(']')) {
                finish();
                return result;
            }
            while (true) {
                result.add(parseEntry());
                skipWhitespace();
                if (consume(']')) {
                    break;
                }
                expect(',');
                skipWhitespace();
            }
            finish();
            return result;
        }

        /**
         * Reads keys in any order, and a repeated key keeps its last value. name, id and size are
         * required and revision defaults to 0, so an empty object or a missing field is invalid.
         */
        private ManifestEntry parseEntry() {
            expect('{');
            skipWhitespace();
            String name = null;
            String id = null;
            Long size = null;
            long revision = 0L;
            if (!consume('}')) {
                while (true) {
                    skipWhitespace();
                    String key = parseString();
                    skipWhitespace();
                    expect(':');
                    skipWhitespace();
                    if (key.equals("name")) {
                        name = parseString();
                    } else if (key.equals("id")) {
                        id = parseString();
                    } else if (key.equals("size")) {
                        size = parseSize();
                    } else if (key.equals("revision")) {
                        revision = parseSize();
                    } else {
                        // Unknown keys are consumed without inspection, so extra fields in an
                        // entry do not break parsing.
                        skipValue();
                    }
                    skipWhitespace();
                    if (consume('}')) {
                        break;
                    }
                    expect(',');
                }
            }
            if (name == null || id == null || size == null) {
                throw invalid();
            }
            return new ManifestEntry(name, id, size, revision);
        }

        /**
         * Accepts an unsigned run of digits or a quoted string parsed by Long.parseLong. Unquoted
         * -5 fails here; quoted -5 parses and is rejected later by listInfo's size and revision
         * checks. Values beyond Long.MAX_VALUE fail either way, and 3.5 stops at the dot so the
         * caller's next expect fails.
         */
        private long parseSize() {
            if (peek() == '"') {
                String value = parseString();
                try {
                    return Long.parseLong(value);
                } catch (NumberFormatException invalid) {
                    throw invalid();
                }
            }
            int start = index;
            while (index < source.length() && Character.isDigit(source.charAt(index))) {
                index++;
            }
            if (start == index) {
                throw invalid();
            }
            try {
                return Long.parseLong(source.substring(start, index));
            } catch (NumberFormatException invalid) {
                throw invalid();
            }
        }

        private String parseString() {
            expect('"');
            StringBuilder value = new StringBuilder();
            while (index < source.length()) {
                char character = source.charAt(index++);
                if (character == '"') {
                    return value.toString();
                }
                if (character == '\\') {
                    if (index >= source.length()) {
                        throw invalid();
                    }
                    char escaped = source.charAt(index++);
                    switch (escaped) {
                        case '"':
                        case '\\':
                        case '/':
                            value.append(escaped);
                            break;
                        case 'b':
                            value.append('\b');
                            break;
                        case 'f':
                            value.append('\f');
                            break;
                        case 'n':
                            value.append('\n');
                            break;
                        case 'r':
                            value.append('\r');
                            break;
                        case 't':
                            value.append('\t');
                            break;
                        case 'u':
                            if (index + 4 > source.length()) {
                                throw invalid();
                            }
                            try {
                                value.append((char) Integer.parseInt(
                                        source.substring(index, index + 4), 16));
                            } catch (NumberFormatException invalid) {
                                throw invalid();
                            }
                            index += 4;
                            break;
                        default:
                            throw invalid();
                    }
                } else if (character < 0x20) {
                    throw invalid();
                } else {
                    value.append(character);
                }
            }
            throw invalid();
        }

        /**
         * Skips a string, a bracketed value or a bare token. Brackets are matched by counting only
         * the opening kind and its partner, and nested strings are parsed so brackets inside them
         * are ignored. A bare token runs until a comma, closing brace or whitespace, as with true,
         * null or 12.5.
         */
        private void skipValue() {
            char first = peek();
            if (first == '"') {
                parseString();
                return;
            }
            if (first == '{' || first == '[') {
                char opening = source.charAt(index++);
                char closing = opening == '{' ? '}' : ']';
                int depth = 1;
                while (index < source.length() && depth > 0) {
                    char character = source.charAt(index++);
                    if (character == '"') {
                        index--;
                        parseString();
                    } else if (character == opening) {
                        depth++;
                    } else if (character == closing) {
                        depth--;
                    }
                }
                if (depth != 0) {
                    throw invalid();
                }
                return;
            }
            int start = index;
            while (index < source.length()) {
                char character = source.charAt(index);
                if (character == ',' || character == '}' || Character.isWhitespace(character)) {
                    break;
                }
                index++;
            }
            if (start == index) {
                throw invalid();
            }
        }

        /**
         * Rejects anything but whitespace after the array; example: [] x fails.
         */
        private void finish() {
            skipWhitespace();
            if (index != source.length()) {
                throw invalid();
            }
        }

        private void skipWhitespace() {
            while (index < source.length() && Character.isWhitespace(source.charAt(index))) {
                index++;
            }
        }

        private boolean consume(char expected) {
            if (index < source.length() && source.charAt(index) == expected) {
                index++;
                return true;
            }
            return false;
        }

        /**
         * Throws at end of input, so callers reading a value never run past the text.
         */
        private char peek() {
            if (index >= source.length()) {
                throw invalid();
            }
            return source.charAt(index);
        }

        private void expect(char expected) {
            if (!consume(expected)) {
                throw invalid();
            }
        }

        private IllegalArgumentException invalid() {
            return new IllegalArgumentException("Invalid manifest JSON");
        }
    }
}
