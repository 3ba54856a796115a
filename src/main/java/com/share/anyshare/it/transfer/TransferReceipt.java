package com.share.anyshare.it.transfer;

import java.io.File;

/**
 * Receiver-side result of one item. The hash is the item's declared value and is not recomputed
 * from the file.
 */
public final class TransferReceipt {
  private final TransferItem item;
  private final File file;
  private final String receiverRelativePath;

  TransferReceipt(TransferItem item, File file, String receiverRelativePath) {
    this.item = item;
    this.file = file;
    this.receiverRelativePath = receiverRelativePath;
  }

  public TransferItem getItem() { return item; }

  /** Receiver-side file of the completed transfer. */
  public File getFile() { return file; }

  public String getSha256() { return item.getSha256(); }

  /** Receiver-local relative path at completion. */
  public String getReceiverRelativePath() { return receiverRelativePath; }

  /** Always true: a receipt stands for a file persisted on the receiver side. */
  public boolean isReceiverPersisted() { return true; }
}
