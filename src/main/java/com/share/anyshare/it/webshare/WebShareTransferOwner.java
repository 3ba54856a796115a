/*
 * Owns one web share session's SharedGroupRegistry and WebTaskLedger, and forwards route observer
 * events to the ledger while open. Every method except groups is synchronized on the owner, so
 * registration, cancellation, snapshots and events are ordered against close. After close,
 * register and cancel return false and events are dropped; close itself clears the registry and
 * ledger and runs the owned source releases.
 */
package com.share.anyshare.it.webshare;

import com.share.anyshare.it.analytics.TransferAnalytics;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

final class WebShareTransferOwner implements WebShareRoutes.Observer {
    private final SharedGroupRegistry groups = new SharedGroupRegistry();
    private final WebTaskLedger ledger;
    private final List<Runnable> ownedSourceReleases = new ArrayList<>();
    private boolean closed;

    WebShareTransferOwner(Runnable changed, Runnable received) {
        // Defaults: no connection id, mode unknown, a recorder that ignores events and a package
        // reader that returns an empty string.
        this(changed, received, () -> null, () -> "unknown", (event, bytes) -> { });
    }

    WebShareTransferOwner(Runnable changed, Runnable received,
                          Supplier<String> connectionIdSource, Supplier<String> modeSource,
                          TransferAnalytics.Recorder recorder) {
        this(changed, received, connectionIdSource, modeSource, recorder, file -> "");
    }

    WebShareTransferOwner(Runnable changed, Runnable received,
                          Supplier<String> connectionIdSource, Supplier<String> modeSource,
                          TransferAnalytics.Recorder recorder,
                          Function<File, String> packageReader) {
        ledger = new WebTaskLedger(changed, received, connectionIdSource, modeSource, recorder,
                packageReader);
    }

    /**
     * Returned without taking the owner's lock.
     */
    SharedGroupRegistry groups() { return groups; }

    /** Registers the selection while the owner is open; returns false if it was not accepted. */
    synchronized boolean register(SharedSelection selection) {
        return register(selection, null);
    }

    synchronized boolean register(SharedSelection selection, Runnable ownedSourceRelease) {
        // A selection the registry refuses is not tracked, and its release is not kept, so this
        // owner never runs it.
        if (closed || !groups.add(selection)) return false;
        // Owned releases run only when the owner closes.
        if (ownedSourceRelease != null) ownedSourceReleases.add(ownedSourceRelease);
        ledger.register(selection);
        return true;
    }

    synchronized WebTransferSnapshot snapshot() { return ledger.snapshot(); }

    /** Cancellations are rejected once the owner is closed. */
    synchronized boolean cancel(String id, WebShareRoutes routes) {
        // The closed check comes first, so the ledger is not touched after close.
        return !closed && ledger.cancel(id, routes);
    }
    synchronized void close() {
        closed = true;
        // Detach groups and ledger in the same critical section.
        groups.clear();
        ledger.clear();
        // Each release goes through WebSelectionDraft.releaseSafely.
        for (Runnable release : ownedSourceReleases) WebSelectionDraft.releaseSafely(release);
        // Cleared so a repeated close does not run the releases again.
        ownedSourceReleases.clear();
    }

    /**
     * This and each event method below forward to the ledger only while the owner is open.
     */
    @Override public synchronized void onInboundDeclared(String id, String name, long size) {
        if (!closed) ledger.onInboundDeclared(id, name, size);
    }
    @Override public synchronized void onRequestClient(String client) {
        if (!closed) ledger.onRequestClient(client);
    }
    @Override public synchronized void onInboundBatchDeclared(String group, List<WebShareRoutes.BatchItem> items) {
        if (!closed) ledger.onInboundBatchDeclared(group, items);
    }
    @Override public synchronized void onInboundDeclaration(String id, String name, long size, int revision,
                                                           boolean failed) {
        if (!closed) ledger.onInboundDeclaration(id, name, size, revision, failed);
    }
    @Override public synchronized void onAttemptStarted(String group, String id, String name, File source,
                                                       boolean receiving,
                                                       WebTransferControl control) {
        if (!closed) ledger.onAttemptStarted(group, id, name, source, receiving, control);
    }
    @Override public synchronized void onInboundStored(String id, MultipartUpload.ReceivedFile file) {
        if (!closed) ledger.onInboundStored(id, file);
    }
    @Override public synchronized void onInboundFailed(String id) {
        if (!closed) ledger.onInboundFailed(id);
    }
    @Override public synchronized void onInboundFailed(String id, String errorCode) {
        if (!closed) ledger.onInboundFailed(id, errorCode);
    }
    @Override public synchronized void onInboundCancelled(String id) {
        if (!closed) ledger.onInboundCancelled(id);
    }
    @Override public synchronized void onOutboundCancelled(String group, String id) {
        if (!closed) ledger.onOutboundCancelled(group, id);
    }
    @Override public synchronized void onCancelRequested(String group, String id) {
        if (!closed) ledger.onCancelRequested(group, id);
    }
    @Override public synchronized void onCancelFinished(String group, String id, boolean accepted) {
        if (!closed) ledger.onCancelFinished(group, id, accepted);
    }
}
