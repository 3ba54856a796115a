/*
 * Receives callbacks from one TransferServer bound for a receive attempt and routes them into
 * ReceiveController. The receive token, group fingerprint and address are captured at construction
 * and serve as the keys. Callbacks may arrive off the main thread, so state changes are posted to
 * controller.main and rechecked there against the live token and server, and a stale listener's
 * events are dropped. onSession admits at most one session at a time through admittedSession under
 * serverLock. onSessionClosed releases that slot and re-arms loss monitoring and the ready-info
 * query. Accept-failure recovery is decided by ReceiveListenerRecoveryPolicy.
 */
package com.share.anyshare.it.connection;

import android.os.SystemClock;
import android.system.OsConstants;
import android.util.Log;

import com.share.anyshare.it.transfer.TransferServer;
import com.share.anyshare.it.transfer.TransferSession;

import java.io.IOException;
import java.net.InetAddress;

    final class ReceiveServerListener implements TransferServer.Listener {
        private final ReceiveController controller;
        private final int token;
        /**
         * Compared by reference with controller.ownedFingerprint, so an equal but distinct
         * fingerprint object counts as a different group.
         */
        private final ReceiveController.GroupFingerprint expectedFingerprint;
        private final InetAddress expectedAddress;

        ReceiveServerListener(final ReceiveController controller, final int receiveToken,
                                  final ReceiveController.GroupFingerprint fingerprint,
                                  final InetAddress address) {
            this.controller = controller;
            this.token = receiveToken;
            this.expectedFingerprint = fingerprint;
            this.expectedAddress = address;
        }

        @Override
        public void onStateChanged(final TransferServer listener, final TransferServer.State state) {
            // Only CLOSED matters here. The liveness check is repeated on the main thread because
            // the server may be replaced between this callback and the posted task.
            if (state != TransferServer.State.CLOSED) return;
            controller.main.post(() -> {
                if (!controller.isActive(token) || controller.server != listener) return;
                controller.listenerUnavailable(listener);
            });
        }

        @Override
        public boolean onSession(final TransferServer listener, final TransferSession transferSession) {
            synchronized (controller.serverLock) {
                // The compareAndSet succeeds only when no session is admitted, so a second
                // concurrent connection is closed and refused.
                if (!controller.isLiveServer(token, listener)
                        || !controller.admittedSession.compareAndSet(null, transferSession)) {
                    transferSession.close();
                    return false;
                }
                // If the controller's listener refuses the native session, the slot is released
                // only if it still holds this session. The session is then closed and ready info
                // is requested again on the main thread.
                if (!controller.listener.tryAdmitNativeSession(transferSession)) {
                    controller.admittedSession.compareAndSet(transferSession, null);
                    transferSession.close();
                    controller.main.post(controller::requestReadyInfo);
                    return false;
                }
                // Loss monitoring for this generation is suspended while a session is admitted, so
                // link misses during a transfer cannot mark the group LOST; ready in
                // onSessionClosed re-arms it.
                controller.groupLoss.suspend(token);
            }
            // The transfer listener is attached outside serverLock, before the posted task checks
            // that the session is still CONNECTED.
            transferSession.setListener(controller.transfers);
            controller.main.post(() -> {
                if (!controller.isLiveServer(token, listener)
                        || transferSession.getState() != TransferSession.State.CONNECTED) {
                    transferSession.close();
                    return;
                }
                // Once the session is confirmed live on the main thread, the code clears the
                // confirmation, cancels the info poll and stops advertising, and only then hands
                // the session to the controller's listener.
                controller.clearConfirmation();
                controller.main.removeCallbacks(controller.infoPoll);
                if (controller.advertisement != null) controller.advertisement.setAdvertising(false);
                controller.listener.onSession(transferSession);
            });
            return true;
        }

        @Override
        public void onSessionClosed(final TransferServer listener, final TransferSession closedSession) {
            // Only the currently admitted session re-arms the ready state.
            if (!controller.admittedSession.compareAndSet(closedSession, null)) return;
            // Clearing the pending flag and bumping the query id before requestReadyInfo lets a
            // new info query start under a fresh id.
            controller.main.post(() -> {
                if (!controller.isLiveServer(token, listener)) return;
                controller.groupLoss.ready(token, SystemClock.elapsedRealtime());
                controller.infoQueryPending = false;
                controller.infoQueryId++;
                controller.requestReadyInfo();
            });
        }

        @Override
        public void onFailure(final TransferServer listener, final IOException exception) {
            // Logs only for the live server, recording the exception and cause kinds, the errno,
            // and whether the failing thread is named like the accept loop.
            if (controller.isActive(token) && controller.server == listener) {
                final Throwable cause = exception.getCause();
                Log.w("ShareInReceive", "receive_listener_io kind=" + exception.getClass().getSimpleName()
                        + " cause_kind=" + (cause == null ? "none" : cause.getClass().getSimpleName())
                        + " errno=" + ReceiveController.errnoOf(exception)
                        + " accept_loop=" + Thread.currentThread().getName().startsWith("sharein-listen")
                        + " listener_state=" + listener.getState());
            }
            // A failure that leaves the server open is only logged. A CLOSED server is reported as
            // unavailable through the same posted recheck as onStateChanged.
            if (listener.getState() != TransferServer.State.CLOSED) return;
            controller.main.post(() -> {
                if (!controller.isActive(token) || controller.server != listener) return;
                controller.listenerUnavailable(listener);
            });
        }

        @Override
        public boolean shouldRecoverAcceptFailure(final TransferServer listener, final IOException exception) {
            // All seven conditions must hold. For example, an EINVAL failure after the owned group
            // was replaced fails the fingerprint comparison, and no rebind happens.
            return ReceiveListenerRecoveryPolicy.permitsRebind(
                    controller.isActive(token), controller.server == listener, controller.linkConfirmed,
                    controller.entryUnavailable,
                    controller.ownedFingerprint == expectedFingerprint,
                    expectedAddress.equals(controller.confirmedAddress),
                    ReceiveController.errnoOf(exception) == OsConstants.EINVAL);
        }

        @Override
        public void onListenerRecovered(final TransferServer recoveredListener) {
            // Logs the recovery only if the recovered server is still live for this token and the
            // group and address still match those captured at construction.
            if (!controller.isLiveServer(token, recoveredListener)
                    || controller.ownedFingerprint != expectedFingerprint
                    || !expectedAddress.equals(controller.confirmedAddress)) {
                return;
            }
            Log.i("ShareInReceive", "receive_listener_recovered attempts=1");
        }
    }
