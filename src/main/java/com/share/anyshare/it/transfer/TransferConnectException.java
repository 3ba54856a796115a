/*
 * Classifies a connection failure by the stage it happened in (storage, socket or handshake) and a
 * coarse reason, and carries both in an IOException whose message is CONNECT_<stage>_<reason>, for
 * example CONNECT_SOCKET_REFUSED. Callers build one through at(), which wraps an underlying
 * failure, or through the package-private constructor when there is no cause.
 */
package com.share.anyshare.it.transfer;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.util.Objects;

public final class TransferConnectException extends IOException {
  public enum Stage { STORAGE, SOCKET, HANDSHAKE }

  public enum Reason {
    OTHER,
    TIMEOUT,
    REFUSED,
    NO_ROUTE,
    PEER_MISMATCH,
    AUTH_REJECTED,
    PROTOCOL_INCOMPATIBLE
  }

  private final Stage stage;
  private final Reason reason;

  TransferConnectException(Stage stage, Reason reason) {
    this(stage, reason, null);
  }

  private TransferConnectException(Stage stage, Reason reason, Throwable cause) {
    super(
        "CONNECT_" + Objects.requireNonNull(stage).name() + "_"
            + Objects.requireNonNull(reason).name(),
        cause);
    this.stage = stage;
    this.reason = reason;
  }

  public Stage stage() { return stage; }

  public Reason reason() { return reason; }

  /**
   * Returns the cause unchanged when it is already a TransferConnectException of the same stage,
   * while one from another stage is wrapped again with reason OTHER. Otherwise the reason depends
   * on both stage and type: a SocketTimeoutException at SOCKET or HANDSHAKE gives TIMEOUT, but
   * NoRouteToHostException and ConnectException map to NO_ROUTE and REFUSED only at SOCKET, so a
   * ConnectException at HANDSHAKE stays OTHER.
   */
  public static TransferConnectException at(Stage stage, Throwable cause) {
    Throwable failure = Objects.requireNonNull(cause, "Failure cause required");
    if (failure instanceof TransferConnectException) {
      TransferConnectException exception = (TransferConnectException) failure;
      if (exception.stage() == stage) {
        return exception;
      }
    }
    Reason reason = Reason.OTHER;
    if (stage != Stage.STORAGE && failure instanceof SocketTimeoutException) {
      reason = Reason.TIMEOUT;
    } else if (stage == Stage.SOCKET && failure instanceof NoRouteToHostException) {
      reason = Reason.NO_ROUTE;
    } else if (stage == Stage.SOCKET && failure instanceof ConnectException) {
      reason = Reason.REFUSED;
    }
    return new TransferConnectException(stage, reason, failure);
  }
}
