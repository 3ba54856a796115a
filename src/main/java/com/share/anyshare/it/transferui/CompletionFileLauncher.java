/*
 * Checks that a received file is still a readable file, turns it into a FileProvider content Uri
 * and starts an external app with read access to it; each failure along the way ends in a short
 * toast rather than an exception.
 */
package com.share.anyshare.it.transferui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.share.anyshare.it.R;

import java.io.File;

/** Starts the system handler for a completed received file through a scoped content Uri. */
public final class CompletionFileLauncher {
  private CompletionFileLauncher() {}

  public static void open(Activity activity, File file) {
    if (activity == null) return;
    if (file == null || !file.isFile() || !file.canRead()) {
      Toast.makeText(activity, R.string.transfer_complete_file_missing, Toast.LENGTH_SHORT).show();
      return;
    }

    Uri uri;
    try {
      // The authority is the app package name plus ".share"; getUriForFile throws
      // IllegalArgumentException for a file outside the provider's configured paths, which is
      // reported as a missing file.
      uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".share", file);
    } catch (IllegalArgumentException | SecurityException ignored) {
      Toast.makeText(activity, R.string.transfer_complete_file_missing, Toast.LENGTH_SHORT).show();
      return;
    }

    String type = CompletionFileOpenPolicy.mimeType(file.getName());
    boolean apk = "application/vnd.android.package-archive".equals(type);
    // APKs go through ACTION_SEND in a chooser with the Uri as EXTRA_STREAM, while every other
    // type opens with ACTION_VIEW on the Uri.
    Intent intent = apk
        ? new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uri)
        : new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type);
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    // ClipData carries the Uri so the read grant also reaches the EXTRA_STREAM of the send intent,
    // which is not the intent's data.
    intent.setClipData(ClipData.newRawUri(file.getName(), uri));
    try {
      activity.startActivity(apk
          ? Intent.createChooser(intent, activity.getText(R.string.transfer_complete_apk_other_app))
          : intent);
    } catch (ActivityNotFoundException | SecurityException ignored) {
      Toast.makeText(activity, R.string.transfer_complete_open_unavailable, Toast.LENGTH_SHORT).show();
    }
  }
}
