/*
 * Plain holder of sent and received byte and file totals.
 */
package com.share.anyshare.it.history;

public final class TransferSummary {

    public long sentBytes;

    public long receivedBytes;
    public long sentFiles;
    public long receivedFiles;

}
