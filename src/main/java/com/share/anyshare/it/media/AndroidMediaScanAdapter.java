package com.share.anyshare.it.media;

import android.content.Context;
import android.media.MediaScannerConnection;

import com.share.anyshare.it.transfer.TransferItem;
import com.share.anyshare.it.transfer.TransferReceipt;

import java.io.File;

/** Hands each received file to the platform media scanner, so galleries and players list it. */
public final class AndroidMediaScanAdapter {
    private AndroidMediaScanAdapter() { }

    /**
     * Runs on the session's reader thread ahead of analytics and observers, so it never throws.
     * A SEND receipt names a local source that is already known to the media store.
     */
    public static void onCompleted(Context context, TransferReceipt receipt) {
        try {
            if (context == null || receipt == null
                    || receipt.getItem().getDirection() != TransferItem.Direction.RECEIVE) {
                return;
            }
            File file = receipt.getFile();
            if (file == null || !file.isFile()) return;
            // A null MIME type lets the scanner decide from the file name.
            MediaScannerConnection.scanFile(context.getApplicationContext(),
                    new String[] {file.getAbsolutePath()}, null, null);
        } catch (RuntimeException ignored) {
            // A scan failure must never reach the transfer.
        }
    }
}
