/*
 * Contract for an object that starts and closes a hotspot, exposes its SSID and passphrase, and
 * reports start, numbered failure reasons and stop to a Listener.
 */
package com.share.anyshare.it.invite.hotspot;

interface HotspotOwner {

    int FAILED = 1;
    int MANUAL_REQUIRED = 2;
    int FAILED_IN_USE = 3;

    interface Listener {
        void onStarted();

        void onFailed(int reason);

        void onStopped();
    }

    void start();

    boolean isStarted();

    String ssid();

    String passphrase();

    default boolean adoptExisting() {
        return false;
    }

    void close();
}
