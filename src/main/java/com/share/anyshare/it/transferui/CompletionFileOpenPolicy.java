/*
 * Decides whether a restored history record is a completed, receiver-persisted receive whose file
 * can still be opened, locates that file and picks a MIME type from its name.
 */
package com.share.anyshare.it.transferui;

import com.share.anyshare.it.history.HistoryFileOpenPolicy;
import com.share.anyshare.it.history.TransferRecord;

import java.io.File;
import java.net.URLConnection;
import java.util.Locale;

/** Re-verifies whether a restored completed record may expose its local file. */
public final class CompletionFileOpenPolicy {
  private CompletionFileOpenPolicy() {}

  public static boolean isVerifiedReceive(TransferRecord record) {
    return record != null
        && "RECEIVE".equals(record.direction)
        && "COMPLETED".equals(record.status)
        && record.receiverPersisted;
  }

  public static boolean canOpen(TransferRecord record, File file) {
    return isVerifiedReceive(record) && file != null && file.isFile() && file.canRead();
  }

  public static File fileFor(TransferRecord record) {
    // A null record, a null path and an empty path all give null rather than a File.
    String path = record == null || record.actualPath == null ? "" : record.actualPath;
    return path.isEmpty() ? null : new File(path);
  }

  public static String mimeType(String fileName) {
    String name = fileName == null ? "" : fileName.toLowerCase(Locale.ROOT);
    // Checks use the lower-cased name, so Setup.APK matches. The .apk, .apks and .vcf types are
    // fixed before the history policy is asked, and an application/octet-stream answer is replaced
    // by URLConnection's guess when one exists.
    if (name.endsWith(".apk")) return "application/vnd.android.package-archive";
    if (name.endsWith(".apks")) return "application/zip";
    if (name.endsWith(".vcf")) return "text/x-vcard";
    String type = HistoryFileOpenPolicy.mimeType(name);
    if (!"application/octet-stream".equals(type)) return type;
    String guessed = URLConnection.guessContentTypeFromName(name);
    return guessed == null ? type : guessed;
  }
}
