/*
 * Runs one SHAREit-style transfer session over a TCP control connection. The session either joins
 * by dialling the group owner's control ports or hosts by taking an already accepted socket. Both
 * paths go through exchange, which opens ShareitFiles for the data plane and ShareitControl for
 * JSON messages, then drives a Batch. The Batch does the presence handshake, offers or receives
 * items, polls messages, runs one download at a time, and finally lingers, announces offline and
 * waits for an ack. Other threads may call cancelRecord and close; these share offeredRecords,
 * cancelRequests and the active socket and files under the session lock.
 */
package com.share.anyshare.it.shareit;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;

import javax.net.SocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ShareitSession implements Closeable {
  /**
   * Upper bound on selected files and on the item count a peer may announce for one batch.
   */
  static final int MAX_ITEMS = 128;
  private static final Logger LOG = Logger.getLogger("ShareLiteShareit");
  /**
   * Tried in this order by connect; a refusal moves on to the next port, any other failure aborts.
   */
  private static final int[] CONTROL_PORTS = {55283, 55157, 61791};
  /**
   * Total byte budget for one batch (16 GiB), enforced cumulatively in Batch.add.
   */
  private static final long MAX_BYTES = 16L << 30;
  /**
   * Idle timeout: the transfer fails if no offer, message-driven step or data progress pushes
   * nextDeadline forward within this many milliseconds before completion.
   */
  private static final long WAIT_MS = 120_000;
  /**
   * How long to wait for final receipts, an offline ack, or a last download once the peer leaves.
   */
  private static final long ACK_MS = 1_500;
  /**
   * Pause after every item is settled before sending the offline presence, giving late peer
   * messages a chance to arrive.
   */
  private static final long LINGER_MS = 3_000;

  /**
   * Callbacks fire on the thread running the batch, except where the caller's own thread reaches
   * them.
   */
  public interface Listener {
    void onStatus(String text);
    default void onOffer(boolean send, String recordId, String name, long bytes) {}
    default void onProgress(boolean send, String recordId, long done, long total) {}
    default void onSettledFile(boolean send, String recordId, File file, long bytes) {}
    /**
     * Defaults to the three-argument form, so an implementation may override either overload.
     */
    default void onFile(boolean send, String recordId, String name, long bytes) {
      onFile(send, name, bytes);
    }
    default void onCanceled(boolean send, String recordId) {}
    default void onFailed(boolean send, String recordId) {}
    default void onFile(boolean send, String name, long bytes) {}
  }

  private enum Outcome { COMPLETE, CANCELED, FAILED }

  private final String displayName;
  private final File receiveDirectory;
  private final List<File> outgoing;
  private final Listener listener;
  /**
   * Record ids that are still unsettled and may be cancelled locally; guarded by the session lock
   * because cancelRecord runs on caller threads.
   */
  private final Set<String> offeredRecords = new HashSet<>();
  /**
   * Filled by cancelRecord and drained by the batch loop through nextCancellation, so cancellation
   * work runs on the batch thread.
   */
  private final ArrayDeque<String> cancelRequests = new ArrayDeque<>();
  /**
   * One-shot guard: a session runs at most once, and close at the end makes any later start fail
   * in checkOpen.
   */
  private boolean started;
  /**
   * Volatile so the batch thread sees close() without taking the lock on every check.
   */
  private volatile boolean closed;
  /**
   * Kept so close() from another thread can close the socket and unblock a pending connect or
   * read.
   */
  private Socket activeSocket;
  private ShareitFiles activeFiles;

  public ShareitSession(String displayName, File receiveDirectory, List<File> outgoing, Listener listener) {
    this.displayName = Objects.requireNonNull(displayName);
    this.receiveDirectory = Objects.requireNonNull(receiveDirectory);
    // Size is checked before copying; the copy keeps later changes to the caller's list out of the
    // batch.
    if (outgoing.size() > MAX_ITEMS) throw new IllegalArgumentException("Too many selected files");
    this.outgoing = new ArrayList<>(outgoing);
    this.listener = Objects.requireNonNull(listener);
  }

  /**
   * Joiner entry point; blocks until the batch ends and always closes the session afterwards.
   */
  public void run(InetAddress host, SocketFactory factory) throws IOException {
    // Only a concrete IPv4 unicast address is accepted, so wildcard and multicast targets are
    // rejected before any socket is made.
    if (!(host instanceof Inet4Address) || host.isAnyLocalAddress() || host.isMulticastAddress()
        || factory == null) {
      throw new IOException("A selected IPv4 group owner and socket factory are required");
    }
    // Display names must be 1 to 128 characters.
    if (displayName.isEmpty() || displayName.length() > 128) {
      throw new IOException("Invalid display name");
    }
    synchronized (this) {
      checkOpen();
      if (started) throw new IOException("SHAREit session already started");
      started = true;
    }
    try (Socket control = connect(host, factory)) {
      exchange(control, factory, Role.JOINER);
    } finally {
      close();
    }
  }

  /**
   * Host entry point for a socket accepted elsewhere; host sessions may only receive, so a
   * non-empty outgoing list is rejected.
   */
  void receiveFrom(Socket accepted, SocketFactory factory) throws IOException {
    try (Socket control = accepted) {
      synchronized (this) {
        checkOpen();
        if (started || !outgoing.isEmpty()) throw new IOException("Invalid host session");
        started = true;
        // Registered before the exchange so close() can close the accepted socket while the
        // handshake blocks.
        activeSocket = control;
      }
      try {
        exchange(control, factory, Role.HOST);
      } finally {
        close();
      }
    }
  }

  private enum Role { HOST, JOINER }

  /**
   * Both ends are read from the connected control socket, so the files layer and presence messages
   * use the addresses actually in use.
   */
  private void exchange(Socket control, SocketFactory factory, Role role) throws IOException {
    InetAddress localAddress = control.getLocalAddress();
    InetAddress peerAddress = control.getInetAddress();
    try (ShareitFiles files = new ShareitFiles(localAddress, peerAddress, factory, receiveDirectory);
        ShareitControl connection = new ShareitControl(control)) {
      // Registering the files under the lock after checkOpen means a close() that raced ahead
      // makes this fail instead of leaving the files open.
      synchronized (this) {
        checkOpen();
        activeFiles = files;
      }
      // The peer's textual address is later compared with the "ip" field of its presence message.
      new Batch(peerAddress.getHostAddress(), localAddress.getHostAddress(), connection, files, role).run();
    } catch (JSONException e) {
      throw new IOException("Malformed SHAREit message", e);
    }
  }

  private void checkOpen() throws IOException {
    if (closed) throw new IOException("SHAREit session closed");
  }

  /**
   * All ports share one 10-second budget: if the first port is refused after 2 s, the next attempt
   * gets about 8 s.
   */
  private Socket connect(InetAddress host, SocketFactory factory) throws IOException {
    long deadline = ShareitControl.now() + 10_000;
    for (int index = 0; index < CONTROL_PORTS.length; index++) {
      checkOpen();
      Socket socket = factory.createSocket();
      boolean connected = false;
      try {
        // Each attempt's socket becomes the active one so close() can abort an in-progress
        // connect.
        synchronized (this) {
          checkOpen();
          activeSocket = socket;
        }
        int timeout = (int) (deadline - ShareitControl.now());
        if (timeout <= 0) throw new SocketTimeoutException("Group owner connection timed out");
        try {
          socket.connect(new InetSocketAddress(host, CONTROL_PORTS[index]), timeout);
        } catch (ConnectException e) {
          // Only a refusal on a non-final port moves on; timeouts, unreachable hosts and a refusal
          // on the last port propagate.
          if (!refused(e) || index == CONTROL_PORTS.length - 1) throw e;
          continue;
        }
        checkOpen();
        // The connected peer must be the requested host, otherwise the socket is closed by the
        // finally block.
        if (!host.equals(socket.getInetAddress())) throw new IOException("Unexpected control peer");
        socket.setKeepAlive(true);
        connected = true;
        return socket;
      } finally {
        if (!connected) socket.close();
      }
    }
    throw new ConnectException("Group owner refused the control connection");
  }

  /**
   * The first ErrnoException in the cause chain decides; without one, the exception message is
   * compared case-insensitively.
   */
  private static boolean refused(ConnectException failure) {
    for (Throwable cause = failure.getCause(); cause != null; cause = cause.getCause()) {
      if (cause instanceof ErrnoException) {
        return ((ErrnoException) cause).errno == OsConstants.ECONNREFUSED;
      }
    }
    String message = failure.getMessage();
    return "Connection refused".equalsIgnoreCase(message)
        || "Connection refused: connect".equalsIgnoreCase(message);
  }

  /**
   * Only records still offered are queued, so repeated or late cancels for settled records are
   * ignored.
   */
  public synchronized void cancelRecord(String recordId) {
    if (!closed && offeredRecords.remove(recordId)) cancelRequests.add(recordId);
  }

  private synchronized String nextCancellation() {
    return cancelRequests.poll();
  }

  /**
   * Marks closed, then takes and clears the active resources under the lock and closes them
   * outside it; the files are closed even if closing the socket throws.
   */
  @Override public void close() {
    Socket socket;
    ShareitFiles files;
    synchronized (this) {
      closed = true;
      socket = activeSocket;
      files = activeFiles;
      activeSocket = null;
      activeFiles = null;
    }
    try {
      if (socket != null) socket.close();
    } catch (IOException ignored) {
    } finally {
      if (files != null) files.close();
    }
  }

  /**
   * One offered record, keyed by recordId in the batch; a null outcome means not yet settled.
   */
  private static final class Item {
    final String recordId;
    final String itemId;
    final String name;
    final String type;
    final long size;
    /**
     * Split names are only set for application items; an empty list means a single APK.
     */
    List<String> splitNames = Collections.emptyList();
    String versionedId;
    /**
     * Set when the peer reports it already has the item; readyToLeave(true) counts such items as
     * settled for starting the linger.
     */
    boolean alreadyPresent;
    File file;
    Outcome outcome;

    Item(String recordId, String itemId, String name, String type, long size) {
      this.recordId = recordId;
      this.itemId = itemId;
      this.name = name;
      this.type = type;
      this.size = size;
    }

    /**
     * Rejects non-empty or non-array app_datas and any appmask other than 1, collects string split
     * names, then chooses .apks when any split names remain after ShareitFiles.appSplitNames.
     */
    static Item application(JSONObject item, String recordId, String id, long size) throws IOException {
      JSONArray appData = item.optJSONArray("app_datas");
      if (item.has("app_datas") && (appData == null || appData.length() != 0)
          || item.has("appmask")
              && ShareitMessages.number(item, "appmask", Integer.MAX_VALUE) != 1) {
        throw new IOException("Unsupported SHAREit application data");
      }
      List<String> splits = new ArrayList<>();
      if (item.has("split_names")) {
        JSONArray values = item.optJSONArray("split_names");
        if (values == null) throw new IOException("Invalid SHAREit split list");
        for (int index = 0; index < values.length(); index++) {
          Object value = values.opt(index);
          if (!(value instanceof String)) throw new IOException("Invalid SHAREit split name");
          splits.add((String) value);
        }
      }
      splits = ShareitFiles.appSplitNames(splits);
      String base = applicationName(item, splits.isEmpty() ? ".apk" : ".apks");
      Item result = new Item(recordId, id, base, "app", size);
      result.splitNames = splits;
      // A missing, JSON null or empty versionedid leaves versionedId null; any other value must be
      // text within 2048 characters.
      if (item.has("versionedid") && !item.isNull("versionedid")
          && !"".equals(item.opt("versionedid"))) {
        result.versionedId = ShareitMessages.text(item, "versionedid", 2048);
        ShareitFileHttp.validateText(result.versionedId, 2048);
      }
      return result;
    }

    /**
     * Tries the keys in order, strips a trailing .apk or .apks case-insensitively and appends the
     * wanted extension; e.g. "Maps.APK" with ".apks" gives "Maps.apks". The first name passing
     * checkFilename wins, otherwise "application" plus the extension.
     */
    static String applicationName(JSONObject item, String extension) {
      String[] keys = {"name", "appname", "packagename", "rawfilename"};
      for (String key : keys) {
        Object value = item.opt(key);
        if (!(value instanceof String)) continue;
        String name = (String) value;
        if (name.isEmpty()) continue;
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".apks")) name = name.substring(0, name.length() - 5);
        else if (lower.endsWith(".apk")) name = name.substring(0, name.length() - 4);
        if (name.isEmpty()) continue;
        name += extension;
        try {
          ShareitFileStore.checkFilename(name);
          return name;
        } catch (IOException ignored) {
        }
      }
      return "application" + extension;
    }
  }

  /**
   * State for one exchange; all fields except progressBytes are only touched on the batch thread.
   */
  private final class Batch {
    final String peerAddress;
    final ShareitControl control;
    final ShareitFiles files;
    final Role role;
    /**
     * The session sends when it has outgoing files and receives otherwise; one batch never does
     * both.
     */
    final boolean sending = !outgoing.isEmpty();
    final Map<String, Item> items = new LinkedHashMap<>();
    /**
     * Latest byte count per record, written by the files layer's progress callback and drained by
     * reportProgress.
     */
    final Map<String, Long> progressBytes = new ConcurrentHashMap<>();
    final ArrayDeque<Item> waiting = new ArrayDeque<>();
    /**
     * A single thread so downloads run strictly one after another.
     */
    final ExecutorService downloads = Executors.newSingleThreadExecutor();
    /**
     * Hard cap of two hours for the whole batch, regardless of progress.
     */
    final long end = ShareitControl.now() + 2 * 3_600_000L;
    final ShareitMessages messages;
    String sid;
    int expected;
    int peerPort;
    long totalBytes;
    /**
     * Initially a 60-second budget for the handshake; later reset to now plus WAIT_MS.
     */
    long nextDeadline = ShareitControl.now() + 60_000;
    /**
     * completedAt and leaveAt are 0 until every item is settled and until the offline presence is
     * sent.
     */
    long completedAt;
    long leaveAt;
    long lastDataProgress;
    Item current;
    Future<?> download;
    boolean transferring;

    Batch(String peerAddress, String localAddress, ShareitControl control, ShareitFiles files,
        Role role) {
      this.peerAddress = peerAddress;
      this.control = control;
      this.files = files;
      this.role = role;
      // Only the latest count per record is kept, so several updates between polls collapse into
      // one onProgress call.
      files.setProgressListener((send, recordId, done, total) -> progressBytes.put(recordId, done));
      messages = new ShareitMessages(displayName, localAddress, files.port());
    }

    /**
     * Cleanup happens before outcomes are judged. The files are closed, downloads stopped, final
     * states refreshed and pending local cancels applied without telling the peer. Completed files
     * are then reported via onSettledFile.
     */
    void run() throws IOException, JSONException {
      IOException primary = null;
      try {
        transfer();
      } catch (IOException e) {
        primary = e;
      } catch (JSONException e) {
        primary = new IOException("Malformed SHAREit message", e);
      } finally {
        files.close();
        downloads.shutdownNow();
        refreshRecords();
        processLocalCancels(false);
        for (Item item : items.values()) {
          if (item.outcome == Outcome.COMPLETE) {
            listener.onSettledFile(sending, item.recordId, item.file, item.size);
          }
        }
      }
      // A whole-operation peer cancel marks every unsettled item CANCELED and propagates.
      if (primary instanceof PeerCanceledException) {
        finishRemaining(Outcome.CANCELED);
        throw primary;
      }
      // If everything is settled but some items were cancelled, the caller gets a record-scoped
      // cancel instead of plain success.
      if (!closed && readyToLeave(false) && hasOutcome(Outcome.CANCELED)) {
        throw new PeerCanceledException(true);
      }
      // Anything still unsettled after an error or early exit counts as FAILED before the original
      // error is rethrown.
      if (!closed) finishRemaining(Outcome.FAILED);
      if (primary != null) throw primary;
      checkOpen();
      // Success needs every expected item settled with no FAILED one; items only flagged
      // alreadyPresent do not count here.
      if (!readyToLeave(false) || hasOutcome(Outcome.FAILED)) {
        throw new IOException("Peer did not receive every offered file");
      }
    }

    void transfer() throws IOException, JSONException {
      // The joiner opens with control.send(null) and then its presence; the host waits and answers
      // inside handshake.
      if (role == Role.JOINER) {
        control.send(null);
        control.send(messages.presence(true));
      }
      handshake();
      listener.onStatus("connected");
      checkOpen();
      nextDeadline = ShareitControl.now() + WAIT_MS;
      if (sending) offer();
      // Each pass applies local cancels, refreshes item states, starts or collects a download when
      // receiving, and forwards data progress. It then runs the completion, linger and leave
      // timers and handles at most one message.
      for (;;) {
        checkOpen();
        processLocalCancels(true);
        refreshRecords();
        if (!sending) advanceDownload();
        long dataProgress = files.lastProgressNanos();
        // New data activity resets the idle deadline to WAIT_MS after that activity, so long
        // transfers without control messages do not time out.
        if (dataProgress != 0 && dataProgress != lastDataProgress) {
          lastDataProgress = dataProgress;
          control.dataProgress(dataProgress);
          nextDeadline = TimeUnit.NANOSECONDS.toMillis(dataProgress) + WAIT_MS;
        }
        long now = ShareitControl.now();
        if (completedAt == 0 && readyToLeave(true)) completedAt = now;
        // Three seconds after everything is settled, the offline presence is sent; 1.5 seconds
        // after that the loop ends even without an ack.
        if (leaveAt == 0 && completedAt != 0 && now - completedAt >= LINGER_MS) {
          control.send(messages.presence(false));
          leaveAt = now;
        }
        if (leaveAt != 0 && now - leaveAt >= ACK_MS) break;
        // The idle deadline only applies before completion, while the two-hour cap always applies.
        if (now >= end || completedAt == 0 && now >= nextDeadline) {
          throw new SocketTimeoutException("SHAREit transfer timed out");
        }
        JSONObject message;
        try {
          message = control.poll();
        } catch (EOFException e) {
          // After our offline presence, a closed control stream counts as a normal end.
          if (leaveAt != 0) break;
          throw e;
        }
        if (message != null && handle(message)) break;
      }
      checkOpen();
    }

    /**
     * Polls until the 60-second handshake budget runs out, skipping messages not addressed to this
     * side. The joiner needs its own uid in "to"; the host accepts "" or "all".
     */
    void handshake() throws IOException, JSONException {
      while (ShareitControl.now() < nextDeadline) {
        checkOpen();
        JSONObject message = control.poll();
        if (message == null) continue;
        String type = envelopeType(message);
        Object to = message.opt("to");
        if (role == Role.JOINER && !messages.uid.equals(to)
            || role == Role.HOST && !"".equals(to) && !"all".equals(to)) continue;
        if ("user_kicked".equals(type)) throw new IOException("Peer declined the connection");
        if (!"user_presence".equals(type)) continue;
        if (!Boolean.TRUE.equals(message.opt("presence"))
            || !peerAddress.equals(message.opt("ip"))
            || !"presence".equals(message.opt("packet_type"))) {
          throw new IOException("Invalid group owner presence");
        }
        // The port arrives as text of up to 5 digits and must fall in 1024..65535; e.g. "8080"
        // passes, "80" fails the range and "123456" fails the pattern.
        String port = ShareitMessages.text(message, "port", 5);
        if (!port.matches("[0-9]{1,5}")) throw new IOException("Invalid peer data port");
        peerPort = Integer.parseInt(port);
        if (peerPort < 1024 || peerPort > 65535) throw new IOException("Invalid peer data port");
        // The peer uid from here on filters every later message in handle.
        messages.peer = ShareitMessages.text(message, "from", 256);
        if (messages.uid.equals(messages.peer)) throw new IOException("Invalid peer identity");
        // The host answers with its own presence marked RECEIVE only after validating the joiner.
        if (role == Role.HOST) {
          control.send(messages.presence(true).put("status", "RECEIVE"));
        }
        return;
      }
      throw new SocketTimeoutException("Peer did not accept the connection");
    }

    /**
     * Requires msg_id and from text, msg_ver 1, a string "to", and an identity equal to from when
     * present, then returns msg_type.
     */
    String envelopeType(JSONObject message) throws IOException {
      ShareitMessages.text(message, "msg_id", 256);
      String from = ShareitMessages.text(message, "from", 256);
      if (ShareitMessages.number(message, "msg_ver", 1) != 1
          || !(message.opt("to") instanceof String)
          || message.has("identity") && !from.equals(message.opt("identity"))) {
        throw new IOException("Invalid SHAREit envelope");
      }
      return ShareitMessages.text(message, "msg_type", 64);
    }

    /**
     * Rejects more items than announced, a repeated record id, or a size exceeding the remaining
     * budget. The subtraction avoids overflow: with 10 GiB already counted, a 7 GiB item fails
     * since 7 > 16 - 10.
     */
    void add(Item item) throws IOException {
      if (items.size() >= expected || items.containsKey(item.recordId)
          || item.size > MAX_BYTES - totalBytes) {
        throw new IOException("Invalid batch size or duplicate record");
      }
      totalBytes += item.size;
      items.put(item.recordId, item);
      synchronized (ShareitSession.this) {
        offeredRecords.add(item.recordId);
      }
      listener.onOffer(sending, item.recordId, item.name, item.size);
    }

    /**
     * Each file is added before validation, so a file that cannot be offered still counts toward
     * expected and is reported FAILED rather than silently dropped.
     */
    void offer() throws IOException, JSONException {
      sid = ShareitMessages.id();
      expected = outgoing.size();
      List<JSONObject> offers = new ArrayList<>(expected);
      for (File file : outgoing) {
        checkOpen();
        if (file == null) throw new IOException("Missing selected file");
        Item item = new Item(ShareitMessages.id(), ShareitMessages.id(), file.getName(), "file",
            file.length());
        item.file = file;
        add(item);
        try {
          ShareitMessages.filename(item.name);
          files.offer(item.recordId, item.itemId, file);
          // The length is read again after files.offer, so a file that changed size in between
          // fails.
          if (file.length() != item.size) throw new IOException("Selected file size changed");
        } catch (IOException e) {
          checkOpen();
          stopRecord(item, Outcome.FAILED);
          continue;
        }
        offers.add(messages.item(sid, item.recordId, item.itemId, item.name, item.size,
            file.lastModified()));
      }
      if (offers.isEmpty()) throw new IOException("No selected files could be offered");
      control.send(messages.session(sid, offers.size()));
      // Items go out in chunks of at most 8; 20 offers give messages of 8, 8 and 4.
      for (int position = 0; position < offers.size(); position += 8) {
        JSONArray batch = new JSONArray();
        for (int index = position; index < Math.min(position + 8, offers.size()); index++) {
          batch.put(offers.get(index));
        }
        control.send(messages.items(batch));
      }
      nextDeadline = ShareitControl.now() + WAIT_MS;
      listener.onStatus("transferring");
    }

    /**
     * Returns true when the loop should end; messages from anyone but the handshake peer, or
     * addressed elsewhere, are ignored.
     */
    boolean handle(JSONObject message) throws IOException, JSONException {
      String type = envelopeType(message);
      Object to = message.opt("to");
      if (!messages.peer.equals(message.opt("from"))
          || !messages.uid.equals(to) && !"".equals(to) && !"all".equals(to)) return false;
      switch (type) {
        case "contents_session":
          if (!sending) beginIncoming(ShareitMessages.payload(message, JSONObject.class));
          break;
        case "content_items":
          if (!sending) enqueue(ShareitMessages.payload(message, JSONArray.class), 8);
          break;
        case "contents_notify":
          if (!sending) enqueue(message.getJSONArray("contents"), 128);
          break;
        case "content_item_exist":
        case "content_item_error":
          if (!sending) break;
          JSONObject receipt = ShareitMessages.payload(message, JSONObject.class);
          Item item = items.get(ShareitMessages.text(receipt, "record_id", 256));
          if (item == null) break;
          if ("content_item_exist".equals(type)) {
            item.alreadyPresent = true;
            break;
          }
          // A share_type other than 1 refers to the other direction and is ignored; items already
          // cancelled or failed are left unchanged.
          if (receipt.has("share_type")
              && !Long.valueOf(1).equals(receipt.opt("share_type"))) break;
          if (item.outcome == Outcome.CANCELED || item.outcome == Outcome.FAILED) break;
          files.cancelRecord(item.recordId);
          terminal(item, Outcome.FAILED, item.name);
          break;
        case "cancel_shared_item":
        case "cancel_shared_records":
          peerCancel(message, "cancel_shared_item".equals(type));
          break;
        case "user_presence":
          // When the peer goes offline it is acknowledged. A sender gives receipts up to ACK_MS to
          // settle. A receiver whose last download is still running, with the full offer received,
          // waits up to ACK_MS for it.
          if (Boolean.FALSE.equals(message.opt("presence"))) {
            control.send(messages.envelope("user_ack").put("ack_type", "offline"));
            if (sending) awaitFinalReceipts();
            else if (download != null && waiting.isEmpty() && items.size() == expected) {
              finishDownload(ACK_MS);
            }
            return true;
          }
          break;
        case "user_ack":
          // An offline ack only ends the loop after this side has sent its own offline presence.
          return leaveAt != 0 && "offline".equals(message.opt("ack_type"));
        case "user_kicked":
          throw new PeerCanceledException(false);
        default:
          break;
      }
      return false;
    }

    /**
     * Polls every 25 ms for up to ACK_MS until every item is settled, without notifying the peer
     * of local cancels.
     */
    void awaitFinalReceipts() throws IOException, JSONException {
      long finalEnd = ShareitControl.now() + ACK_MS;
      while (ShareitControl.now() < finalEnd) {
        checkOpen();
        processLocalCancels(false);
        refreshRecords();
        if (readyToLeave(false)) return;
        try {
          Thread.sleep(25);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          throw new IOException("SHAREit transfer interrupted", e);
        }
      }
    }

    /**
     * Only one batch per session; the count is bounded by MAX_ITEMS when read and zero is
     * rejected.
     */
    void beginIncoming(JSONObject offer) throws IOException {
      if (sid != null) throw new IOException("Unexpected additional SHAREit batch");
      sid = ShareitMessages.text(offer, "sid", 256);
      expected = (int) ShareitMessages.number(offer, "count", MAX_ITEMS);
      if (expected == 0) throw new IOException("Empty SHAREit batch");
      nextDeadline = ShareitControl.now() + WAIT_MS;
    }

    /**
     * content_items may carry up to 8 entries and contents_notify up to 128, and together they may
     * not exceed the announced count.
     */
    void enqueue(JSONArray contents, int limit) throws IOException, JSONException {
      if (sid == null || contents.length() == 0 || contents.length() > limit
          || contents.length() > expected - items.size()) {
        throw new IOException("Unexpected SHAREit file offer");
      }
      for (int index = 0; index < contents.length(); index++) {
        JSONObject item = contents.getJSONObject(index);
        String type = ShareitMessages.text(item, "type", 16);
        // Each entry must belong to this batch's sid, and record_type and is_collection, when
        // present, must be 0 and false.
        if (!sid.equals(item.opt("sid"))
            || item.has("record_type") && !Long.valueOf(0).equals(item.opt("record_type"))
            || item.has("is_collection") && !Boolean.FALSE.equals(item.opt("is_collection"))) {
          throw new IOException("Unsupported SHAREit file offer");
        }
        String recordId = ShareitMessages.text(item, "record_id", 256);
        String id = ShareitMessages.text(item, "id", 2048);
        long size = ShareitMessages.number(item, "filesize", MAX_BYTES);
        Item received;
        if ("app".equals(type)) {
          try {
            received = Item.application(item, recordId, id, size);
          } catch (IOException e) {
            LOG.info("app_offer=rejected_metadata");
            received = new Item(recordId, id, Item.applicationName(item, ".apk"), type, size);
            add(received);
            stopRecord(received, Outcome.FAILED);
            control.send(messages.downloadError(recordId));
            continue;
          }
          LOG.info("app_offer=parsed splits=" + received.splitNames.size());
        } else if (type.matches("file|photo|video|music|doc|zip|ebook")) {
          // rawfilename is preferred over name when present.
          String rawFile = item.has("rawfilename") ? "rawfilename" : "name";
          received = new Item(recordId, id,
              ShareitMessages.filename(ShareitMessages.text(item, rawFile, 255)), type, size);
        } else {
          throw new IOException("Unsupported SHAREit file offer");
        }
        add(received);
        waiting.add(received);
      }
    }

    /**
     * Collects a finished download (isDone, so a zero timeout returns at once), then starts the
     * next queued item.
     */
    void advanceDownload() throws IOException, JSONException {
      if (download != null && download.isDone()) finishDownload(0);
      if (download != null || waiting.isEmpty()) return;
      if (!transferring) {
        // The host waits for the complete offer and checks every queued name before the first
        // download; a bad name throws and ends the batch.
        if (role == Role.HOST) {
          if (items.size() < expected) return; // wait for the complete offer first
          for (Item item : waiting) ShareitFileStore.checkFilename(item.name);
        }
        transferring = true;
        listener.onStatus("transferring");
      }
      checkOpen();
      Item next = current = waiting.remove();
      nextDeadline = ShareitControl.now() + WAIT_MS;
      // The lambda captures next rather than current, because current is cleared when the download
      // is collected.
      download = downloads.submit(() -> files.receive(peerPort, next.recordId, next.itemId,
          next.type, next.name, next.size, next.splitNames, next.versionedId));
    }

    /**
     * A timeout means the peer left before the download ended. A download that threw marks the
     * item FAILED unless the session is closing. After a normal return, refresh picks up the
     * published file.
     */
    void finishDownload(long timeout) throws IOException, JSONException {
      try {
        download.get(timeout, TimeUnit.MILLISECONDS);
        refresh(current);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new IOException("SHAREit transfer interrupted", e);
      } catch (TimeoutException e) {
        throw new IOException("Peer left before download completed", e);
      } catch (ExecutionException e) {
        if (!closed) {
          if ("app".equals(current.type)) {
            LOG.info("app_download=failed cause=" + e.getCause().getClass().getSimpleName());
          }
          stopRecord(current, Outcome.FAILED);
        }
      }
      // The peer is told about any failure of the current item, including a size mismatch found by
      // refresh.
      if (!closed && current.outcome == Outcome.FAILED) {
        control.send(messages.downloadError(current.recordId));
      }
      download = null;
      current = null;
      nextDeadline = ShareitControl.now() + WAIT_MS;
    }

    /**
     * Drains queued local cancels; the peer is only notified while the loop runs, not during final
     * cleanup.
     */
    void processLocalCancels(boolean notifyPeer) throws IOException, JSONException {
      for (String recordId; (recordId = nextCancellation()) != null;) {
        Item item = items.get(recordId);
        if (!stopRecord(item, Outcome.CANCELED) || !notifyPeer) continue;
        // share_type is 0 from a sender and 1 from a receiver, matching what peerCancel expects
        // from the other side.
        JSONObject inner = new JSONObject().put("share_type", sending ? 0 : 1);
        if ("all".equals(recordId)) {
          inner.put("record_ids", new JSONArray().put(recordId)).put("start", 0)
              .put("end", Long.MAX_VALUE);
          control.send(messages.envelope("cancel_shared_records").put("message", inner.toString()));
        } else {
          inner.put("record_id", recordId);
          control.send(messages.envelope("cancel_shared_item").put("packet_type", "message")
              .put("subject", "cancel_item").put("message", inner.toString()));
        }
      }
    }

    /**
     * Messages for the other direction are ignored. A single-item cancel without a usable id, a
     * record list with no non-empty ids, or any parse error is treated as cancelling the whole
     * operation.
     */
    void peerCancel(JSONObject message, boolean single) throws PeerCanceledException {
      try {
        JSONObject inner = ShareitMessages.payload(message, JSONObject.class);
        if (inner.has("share_type")
            && !Long.valueOf(sending ? 1 : 0).equals(inner.opt("share_type"))) return;
        if (single) {
          Object recordId = inner.opt("record_id");
          if (!(recordId instanceof String) || ((String) recordId).isEmpty()
              || "all".equals(recordId)) throw new PeerCanceledException(false);
          stopRecord(items.get(recordId), Outcome.CANCELED);
          return;
        }
        JSONArray ids = inner.optJSONArray("record_ids");
        boolean known = false;
        for (int index = 0; ids != null && index < ids.length(); index++) {
          Object recordId = ids.opt(index);
          if (!(recordId instanceof String) || ((String) recordId).isEmpty()) continue;
          stopRecord(items.get(recordId), Outcome.CANCELED);
          known = true;
        }
        if (!known) throw new PeerCanceledException(false);
      } catch (IOException | JSONException e) {
        throw new PeerCanceledException(false);
      }
    }

    /**
     * Returns false for unknown or settled items. When the files layer cancels nothing, the item
     * is refreshed first, so a completion that already happened wins. After that only a CANCELED
     * request still proceeds.
     */
    boolean stopRecord(Item item, Outcome outcome) {
      if (item == null || item.outcome != null) return false;
      if (!files.cancelRecord(item.recordId)) {
        refresh(item);
        if (item.outcome != null || outcome != Outcome.CANCELED) return false;
      }
      waiting.remove(item);
      terminal(item, outcome, item.name);
      return true;
    }

    void refreshRecords() {
      for (Item item : items.values()) refresh(item);
    }

    /**
     * A sender settles an item as COMPLETE once the files layer reports it served. A receiver
     * settles it once a file is published, COMPLETE only when the published byte count equals the
     * offered size, otherwise FAILED.
     */
    void refresh(Item item) {
      if (item.outcome != null) return;
      reportProgress(item);
      if (sending) {
        if (files.served(item.recordId)) terminal(item, Outcome.COMPLETE, item.name);
        return;
      }
      File file = files.published(item.recordId);
      if (file == null) return;
      boolean exact = files.publishedBytes(item.recordId) == item.size;
      if ("app".equals(item.type)) LOG.info("app_download=" + (exact ? "saved" : "size_mismatch"));
      if (exact) item.file = file;
      // The reported name is the published file's name, which may differ from the offered name.
      terminal(item, exact ? Outcome.COMPLETE : Outcome.FAILED, file.getName());
    }

    /**
     * Removing the entry means each progress value is reported at most once.
     */
    void reportProgress(Item item) {
      Long done = progressBytes.remove(item.recordId);
      if (done != null) listener.onProgress(sending, item.recordId, done, item.size);
    }

    /**
     * Flushes pending progress before the outcome so the listener never sees progress after the
     * final callback; removing the record makes later cancelRecord calls no-ops.
     */
    void terminal(Item item, Outcome outcome, String name) {
      reportProgress(item);
      item.outcome = outcome;
      synchronized (ShareitSession.this) {
        offeredRecords.remove(item.recordId);
      }
      switch (outcome) {
        case COMPLETE:
          listener.onFile(sending, item.recordId, name, item.size);
          break;
        case CANCELED:
          listener.onCanceled(sending, item.recordId);
          break;
        case FAILED:
          listener.onFailed(sending, item.recordId);
          break;
        default:
          break;
      }
    }

    void finishRemaining(Outcome outcome) {
      for (Item item : items.values()) {
        if (item.outcome == null) terminal(item, outcome, item.name);
      }
    }

    boolean hasOutcome(Outcome outcome) {
      for (Item item : items.values()) {
        if (item.outcome == outcome) return true;
      }
      return false;
    }

    /**
     * Needs a non-zero expected count with every item known, and each item settled or, when
     * allowed, already present at the peer.
     */
    boolean readyToLeave(boolean allowAlreadyPresent) {
      if (expected == 0 || items.size() != expected) return false;
      for (Item item : items.values()) {
        if (item.outcome == null && (!allowAlreadyPresent || !item.alreadyPresent)) return false;
      }
      return true;
    }
  }

  /**
   * recordScoped is true when only some records were cancelled and the batch otherwise ended,
   * false when the peer cancelled the whole operation.
   */
  public static final class PeerCanceledException extends IOException {
    private final boolean recordScoped;

    PeerCanceledException(boolean recordScoped) {
      super(recordScoped ? "SHAREit records were cancelled" : "Peer cancelled the SHAREit operation");
      this.recordScoped = recordScoped;
    }

    public boolean isRecordScoped() {
      return recordScoped;
    }
  }
}
