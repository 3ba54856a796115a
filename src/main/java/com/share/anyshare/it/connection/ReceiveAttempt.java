package com.share.anyshare.it.connection;

/**
 * One receive attempt. Closing releases its resources, and isCleanupConfirmed reports whether
 * shutdown completed.
 */
public interface ReceiveAttempt extends AutoCloseable {
    void start();
    @Override void close();
    /** Close and notify once all owned resources have completed shutdown. */
    void close(Runnable onCleanupComplete);
    boolean isListening();
    boolean isCleanupConfirmed();
}
