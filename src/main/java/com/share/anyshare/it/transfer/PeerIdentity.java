package com.share.anyshare.it.transfer;

/** Identity of a peer device and its app. */
public final class PeerIdentity {
    private final String id;
    private final String displayName;
    private final String appId;

    /** Identity for callers that have no package identity to expose. */
    public PeerIdentity(String id, String displayName) {
        // The default "unknown" still goes through the package-name check.
        this(id, displayName, "unknown");
    }

    /** Creates an identity, validating each field. */
    public PeerIdentity(String id, String displayName, String appId) {
        // Each field is checked before assignment, so an invalid argument leaves no partly built
        // identity.
        Protocol.requireText(id, 256, "Peer id");
        Protocol.requireText(displayName, 1024, "Peer display name");
        Protocol.requirePackageName(appId);
        this.id = id;
        this.displayName = displayName;
        this.appId = appId;
    }

    /** Returns the peer device identifier. */
    public String getId() { return id; }

    /** Returns the human-readable peer device name. */
    public String getDisplayName() { return displayName; }

    /** Returns the peer app's package name. */
    public String getAppId() { return appId; }
}
