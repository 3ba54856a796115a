/*
 * Contract for publishing a receive attempt for discovery, toggled by setAdvertising and ended by
 * close.
 */
package com.share.anyshare.it.connection;

/** Discovery publication for a receive attempt. */
interface ReceiveAdvertisement extends AutoCloseable {
    void setAdvertising(boolean advertising);
    @Override void close();

    interface Factory {
        ReceiveAdvertisement create(ConnectionDescriptor descriptor, int port);
    }
}
