/*
 * A single-use HTTP listener. start binds a server socket through WebListenerBinding, then a
 * daemon acceptor thread takes connections and hands each one to a pool of four worker threads
 * with a queue of sixteen. Each worker reads one request with HttpCodec, passes it to the Handler,
 * drains the request body for success replies, writes headers and a body checked against the
 * declared length, and then always closes the connection. Counters, per-worker stage names and the
 * last failure feed dumpDiagnostics. close sets a shared flag that the acceptor and workers check,
 * closes the listener and every open client socket, stops the pool and notifies the Observer.
 */
package com.share.anyshare.it.webshare;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public final class WebShareServer implements Closeable {
    /**
     * Runs on a worker thread once per parsed request; a null reply or a thrown exception becomes
     * a 500 reply with an empty body, provided nothing has been written yet.
     */
    public interface Handler { WebReply handle(HttpRequest request) throws IOException; }

    /**
     * onResponseWritten runs only after a reply is fully written and flushed while the server is
     * open; onListenerClosed runs once, on the first close.
     */
    public interface Observer {
        default void onResponseWritten(HttpRequest request, WebReply reply) {}
        default void onListenerClosed() {}
    }

    private final Handler handler;
    private final Observer observer;
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Connections accepted and not yet finished; concurrent so the acceptor, workers and close can
     * change it without the monitor.
     */
    private final Set<Socket> clients =
            Collections.newSetFromMap(new ConcurrentHashMap<Socket, Boolean>());
    /**
     * With four busy threads and sixteen queued tasks, AbortPolicy makes execute throw, so the
     * 21st concurrent connection is closed by accept without a reply.
     */
    private final ThreadPoolExecutor workers = new ThreadPoolExecutor(
            4, 4, 10L, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(16),
            runnable -> daemon(runnable, "sharein-web-client"),
            new ThreadPoolExecutor.AbortPolicy());

    private ServerSocket server;
    private WebListenerBinding binding;
    private Thread acceptor;

    public WebShareServer(Handler handler) {
        this(handler, new Observer() {});
    }

    public WebShareServer(Handler handler, Observer observer) {
        if (handler == null) throw new IllegalArgumentException("Request handler required");
        if (observer == null) throw new IllegalArgumentException("Observer required");
        this.handler = handler;
        this.observer = observer;
    }

    public synchronized int start() throws IOException { return start(0, 0); }

    public synchronized int start(int preferredPort, int fallbackPort) throws IOException {
        return start(InetAddress.getByName("127.0.0.1"), preferredPort, fallbackPort);
    }

    public synchronized int start(InetAddress loopback, int preferredPort, int fallbackPort)
            throws IOException {
        // A second start fails even before close, and a start after close fails too.
        if (closed.get() || server != null) throw new IllegalStateException("Server is single-use");
        binding = WebListenerBinding.bind(loopback, preferredPort, fallbackPort);
        server = binding.serverSocket();
        acceptor = daemon(this::accept, "sharein-web-accept");
        // Set before the thread starts so diagnostics show STARTING until the loop reaches ACCEPT.
        acceptStage = "STARTING";
        acceptor.start();
        // Returns the port actually bound, which may be the fallback one; usedFallback tells
        // which.
        return server.getLocalPort();
    }

    public synchronized boolean usedFallback() { return binding != null && binding.usedFallback(); }

    public synchronized boolean isListening() { return !closed.get() && server != null && server.isBound() && !server.isClosed(); }

    private final AtomicLong acceptedCount = new AtomicLong();
    private final AtomicLong parsedCount = new AtomicLong();
    private final AtomicLong responseCount = new AtomicLong();
    private final AtomicLong rejectedCount = new AtomicLong();
    private final Map<Thread, String> stages = new ConcurrentHashMap<>();
    private volatile String lastFailure = "none";
    private volatile String acceptStage = "NOT_STARTED";

    /**
     * Loops until closed; close shuts the listener, so a blocked accept throws and the loop ends.
     * Any IOException here while still open is recorded and shuts the whole server down instead of
     * retrying.
     */
    private void accept() {
        try {
        while (!closed.get()) {
            Socket socket = null;
            try {
                acceptStage = "ACCEPT";
                socket = server.accept();
                acceptStage = "CONFIGURE_CLIENT";
                // A connection accepted during close is dropped rather than dispatched.
                if (closed.get()) {
                    closeSocket(socket);
                    return;
                }
                socket.setSoTimeout(30_000);
                socket.setTcpNoDelay(true);
                // Tracked before dispatch so close can close it while it still waits in the pool
                // queue.
                clients.add(socket);
                acceptedCount.incrementAndGet();
                acceptStage = "DISPATCH_CLIENT";
                Socket accepted = socket;
                workers.execute(() -> serve(accepted));
            } catch (RejectedExecutionException ignored) {
                rejectedCount.incrementAndGet();
                if (socket != null) {
                    clients.remove(socket);
                    closeSocket(socket);
                }
            } catch (IOException error) {
                if (!closed.get()) lastFailure = "ACCEPT:" + error.getClass().getSimpleName();
                if (socket != null) {
                    clients.remove(socket);
                    closeSocket(socket);
                }
                // On a failure caused by close itself, this call returns at once because the flag
                // is already set.
                close();
            }
        }
        } finally { acceptStage = "STOPPED"; }
    }

    private void serve(Socket socket) {
        Thread worker = Thread.currentThread();
        // Status of the error reply: 500 while the handler runs, 400 while reading or draining.
        int errorStatus = 400;
        // Once the response has started, no error reply is written.
        boolean writeStarted = false;
        HttpRequest request = null;
        try {
            stages.put(worker, "READ_HEADERS");
            InputStream input = socket.getInputStream();
            OutputStream output = socket.getOutputStream();
            HttpRequest parsed = HttpCodec.read(input);
            // A null parse result, or a close that happened while reading, ends the connection
            // with no reply; the finally block still closes it.
            if (parsed == null || closed.get()) return;
            // The request carries an action that closes this socket.
            request = parsed.withAbortAction(() -> closeSocket(socket));
            errorStatus = 500;
            parsedCount.incrementAndGet();
            stages.put(worker, "HANDLE_REQUEST");
            WebReply reply = handler.handle(request);
            if (reply == null) throw new IOException("Handler supplied no response");
            errorStatus = 400;
            // The request body is read to its end only for replies below 400; error replies leave
            // it unread.
            if (reply.status < 400) {
                stages.put(worker, "DRAIN_REQUEST_BODY");
                byte[] consumed = new byte[8192];
                while (request.body.read(consumed) != -1) { /* drain */ }
            }
            // Set before the headers, so a failure while writing headers or body produces no
            // second reply and the connection is just closed.
            writeStarted = true;
            stages.put(worker, "WRITE_RESPONSE");
            HttpCodec.writeHeaders(output, reply.status, reason(reply.status), reply.headers,
                    reply.contentLength);
            BodyOutput body = new BodyOutput(output, reply.contentLength);
            if (reply.body != null) reply.body.writeTo(body);
            // A short body is also an error: declared 10, body writes 7, this throws, and since
            // writing started the connection closes with no error reply.
            if (reply.contentLength >= 0 && body.written != reply.contentLength) {
                throw new IOException("Response ended before its declared byte length");
            }
            output.flush();
            stages.put(worker, "RESPONSE_CALLBACK");
            // The observer is skipped after close, but the response is still counted.
            if (!closed.get()) observer.onResponseWritten(request, reply);
            responseCount.incrementAndGet();
        } catch (IOException | RuntimeException error) {
            // Records the stage and exception type, for example HANDLE_REQUEST:IOException.
            if (!closed.get()) lastFailure = stages.get(worker) + ":" + error.getClass().getSimpleName();
            if (!writeStarted && !closed.get()) {
                int status = errorStatus;
                try {
                    HttpCodec.writeHeaders(socket.getOutputStream(), status, reason(status),
                            Collections.singletonMap("Content-Type", "text/plain; charset=utf-8"), 0);
                    socket.getOutputStream().flush();
                } catch (IOException ignored) { }
            }
        } finally {
            stages.put(worker, "CLOSE_CONNECTION");
            // connectionClosed is called for every parsed request, whether or not the reply
            // succeeded.
            if (request != null) request.connectionClosed();
            clients.remove(socket);
            closeSocket(socket);
            stages.remove(worker);
        }
    }

    /** Writes listener counters and up to four worker stages. */
    void dumpDiagnostics(PrintWriter writer) {
        writer.println("web.dump=begin");
        writer.flush();
        // Sizes are read separately without a lock, so the counts are approximate; with 6 open
        // clients and 4 active stages, waitingApprox is 2, never below 0.
        int active = stages.size();
        int open = clients.size();
        writer.println("web.closed=" + closed.get()
                + " clients=" + open
                + " accepted=" + acceptedCount.get()
                + " parsed=" + parsedCount.get()
                + " responses=" + responseCount.get()
                + " rejected=" + rejectedCount.get());
        writer.println("web.workers.activeApprox=" + active
                + " waitingApprox=" + Math.max(0, open - active)
                + " lastFailure=" + lastFailure);
        writer.println("web.accept.stage=" + acceptStage);
        int shown = 0;
        for (String stage : stages.values()) {
            // The post-increment breaks on the fifth entry, so at most four stages print, in the
            // map's iteration order.
            if (shown++ == 4) break;
            writer.println("web.worker.stage=" + stage);
        }
        writer.println("web.dump=end");
        writer.flush();
    }

    /**
     * Only the first call does the work. Closing the listener and client sockets unblocks accept
     * and worker reads; shutdownNow interrupts the workers and drops queued tasks, whose sockets
     * were already closed through clients.
     */
    @Override public synchronized void close() {
        if (!closed.compareAndSet(false, true)) return;
        if (binding != null) try { binding.close(); } catch (IOException ignored) { }
        for (Socket client : clients) closeSocket(client);
        clients.clear();
        workers.shutdownNow();
        observer.onListenerClosed();
    }

    /**
     * Status codes not listed get the generic reason Response.
     */
    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 201: return "Created";
            case 204: return "No Content";
            case 206: return "Partial Content";
            case 400: return "Bad Request";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 408: return "Request Timeout";
            case 416: return "Range Not Satisfiable";
            case 500: return "Internal Server Error";
            case 501: return "Not Implemented";
            case 503: return "Service Unavailable";
            default: return "Response";
        }
    }

    /**
     * Daemon threads do not keep the JVM running.
     */
    private static Thread daemon(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        return thread;
    }

    private static void closeSocket(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Counts body bytes and refuses any write that would go past the declared length before it
     * reaches the socket; a declared length of -1 means no limit.
     */
    private static final class BodyOutput extends OutputStream {
        private final OutputStream output;
        private final long declared;
        private long written;

        BodyOutput(OutputStream output, long declared) throws IOException {
            if (declared < -1L) throw new IOException("Invalid response length");
            this.output = output;
            this.declared = declared;
        }

        @Override public void write(int value) throws IOException {
            reserve(1);
            output.write(value);
            written += 1L;
        }

        @Override public void write(byte[] bytes, int offset, int length) throws IOException {
            if (offset < 0 || length < 0 || offset > bytes.length - length) {
                throw new IndexOutOfBoundsException();
            }
            reserve(length);
            output.write(bytes, offset, length);
            written += length;
        }

        /**
         * The first test guards the counter against overflow. Example: declared 100, written 95, a
         * write of 8 leaves 5 < 8, so it throws and nothing is written.
         */
        private void reserve(int amount) throws IOException {
            if (written > Long.MAX_VALUE - amount
                    || (declared >= 0L && declared - written < amount)) {
                throw new IOException("Response exceeds its declared byte length");
            }
        }

        @Override public void flush() throws IOException { output.flush(); }
        /**
         * Only flushes, leaving the socket stream open; serve closes the socket itself.
         */
        @Override public void close() throws IOException { flush(); }
    }
}
