/*
 * Serves the app's own installed APK over HTTP with NanoHTTPD, so a peer can download it. start
 * binds a FixedApkEndpoint once, moving the shared state from NEW through STARTING to LISTENING,
 * or to CLOSED on any failure; close also ends in CLOSED. CLOSED is final: a closed instance, or
 * one whose start failed, cannot start again, and a new one must be built. isListening and port
 * read the volatile state and endpoint without the lock, while start and close serialize on the
 * lifecycle monitor.
 */
package com.share.anyshare.it.invite.hotspot;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public final class ApkShareServer implements Closeable {

    public static final String APK_MIME = "application/vnd.android.package-archive";
    public static final int DEFAULT_PORT = 10089;

    private enum State { NEW, STARTING, LISTENING, CLOSED }

    private final File installedApk;
    private final int requestedPort;
    private final Object lifecycle = new Object();

    private volatile State state = State.NEW;
    private volatile FixedApkEndpoint endpoint;

    /**
     * Rejects a null file or a port outside 0..65535; port 0 is accepted and passed to NanoHTTPD
     * as it is.
     */
    public ApkShareServer(File apk, int port) {
        if (apk == null || port < 0 || port > 0xffff) {
            throw new IllegalArgumentException("Own APK and valid port are required");
        }
        installedApk = apk;
        requestedPort = port;
    }

    /**
     * A repeat call while listening returns quietly, and a call after close or after a failed
     * start throws. The file is checked before any socket is opened, so a missing or unreadable
     * APK closes the instance without binding.
     */
    public void start() throws IOException {
        synchronized (lifecycle) {
            if (isListening()) {
                return;
            }
            if (state != State.NEW) {
                throw new IOException("APK endpoint is closed");
            }
            state = State.STARTING;
            if (!installedApk.isFile() || !installedApk.canRead()) {
                state = State.CLOSED;
                throw new IOException("Installed own APK is unavailable");
            }
            FixedApkEndpoint next = new FixedApkEndpoint(requestedPort);
            endpoint = next;
            try {
                // Uses a 5000 ms socket read timeout and a daemon listener thread; a dead thread
                // or a port below 1 after start counts as a bind failure.
                next.start(5000, true);
                if (!next.isAlive() || next.getListeningPort() < 1) {
                    throw new IOException("APK endpoint did not bind");
                }
                state = State.LISTENING;
            } catch (IOException | RuntimeException failure) {
                state = State.CLOSED;
                next.stop();
                endpoint = null;
                if (failure instanceof IOException) {
                    throw (IOException) failure;
                }
                throw new IOException("Unable to start APK endpoint", failure);
            }
        }
    }

    public boolean isListening() {
        FixedApkEndpoint current = endpoint;
        return state == State.LISTENING && current != null && current.isAlive();
    }

    /**
     * Returns the bound port only while listening, otherwise -1; endpoint is copied to a local so
     * the null check and the call use the same object.
     */
    public int port() {
        FixedApkEndpoint current = endpoint;
        return state == State.LISTENING && current != null && current.isAlive()
                ? current.getListeningPort()
                : -1;
    }

    /**
     * Repeat calls do nothing. State turns CLOSED before the endpoint stops, so a request racing
     * the shutdown sees CLOSED in serve and gets 404.
     */
    @Override
    public void close() {
        synchronized (lifecycle) {
            if (state == State.CLOSED) {
                return;
            }
            state = State.CLOSED;
            FixedApkEndpoint current = endpoint;
            endpoint = null;
            if (current != null) {
                current.stop();
            }
        }
    }

    private final class FixedApkEndpoint extends NanoHTTPD {

        FixedApkEndpoint(int port) {
            super(port);
        }

        /**
         * Answers every request, whatever its path or method, with the whole APK and the length
         * read from the file channel. Setting stream to null once a response holds it hands
         * ownership to that response, so finally closes the file only when a failure leaves it
         * unhanded.
         */
        @Override
        public Response serve(IHTTPSession session) {
            FileInputStream stream = null;
            if (state == State.CLOSED || !installedApk.isFile()) {
                return unavailable();
            }
            try {
                stream = new FileInputStream(installedApk);
                long length = stream.getChannel().size();
                if (session.getMethod() == Method.HEAD) {
                    // HEAD reports the APK length without sending its body
                    stream.close();
                    stream = null;
                    return newFixedLengthResponse(Response.Status.OK, APK_MIME,
                            new ByteArrayInputStream(new byte[0]), length);
                }
                Response response = newFixedLengthResponse(Response.Status.OK, APK_MIME, stream, length);
                stream = null;
                return response;
            } catch (IOException | SecurityException failure) {
                return unavailable();
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }

        /**
         * A 404 with an empty body covers a closed server, a missing file, and any read or
         * permission failure.
         */
        private Response unavailable() {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, null, "");
        }
    }
}
