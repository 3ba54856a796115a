package com.share.anyshare.it.webshare;

import android.app.Application;

import com.share.anyshare.it.ConnectionRuntime;
import com.share.anyshare.it.history.TransferHistoryStore;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.UUID;

/** A browser upload stored in the receive folder and recorded as WebReceiveHistory records it. */
public final class BrowserUploads {
    private BrowserUploads() {
    }

    /** Records the upload as completed at the given time, so that it falls on that day. */
    public static void record(Application app, String name, byte[] bytes, long completedAtMs)
            throws Exception {
        File file = new File(ConnectionRuntime.get(app).receiveDirectory(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        String sha = String.format("%064x",
                new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(bytes)));
        TransferHistoryStore.getInstance(app).recordWebReceive("web:" + UUID.randomUUID(), name,
                new MultipartUpload.ReceivedFile(file, name, bytes.length, sha),
                completedAtMs - 1000L, completedAtMs, "");
    }
}
