/*
 * Runs one preparation session as a foreground service. onCreate installs a preview image source
 * and obtains the shared session. onStartCommand promotes the service to the foreground with an
 * ongoing notification, then hands control to the session. The service stops itself if the session
 * declines or the foreground start throws. onDestroy tells the session and clears the same image
 * source. dump prints session diagnostics.
 */
package com.share.anyshare.it.webshare;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import com.share.anyshare.it.R;

import java.io.FileDescriptor;
import java.io.PrintWriter;

/**
 * Foreground preparation owner for one startup session.
 */
public final class WebSharePreparationService extends Service {
  static final String CHANNEL_ID = "web_file_sharing";
  static final int NOTIFICATION_ID = 2107;

  private WebSharePreparationSession runtime;
  private WebImageSource images;

  @Override public void onCreate() {
    super.onCreate();
    // The same instance is passed to clearDefaultImages in onDestroy.
    images = new WebFilePreviewRenderer(this);
    WebShareRoutes.installDefaultImages(images);
    runtime = WebSharePreparationSession.get(this);
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    try {
      // Uses the connected-device foreground type on API 29 and newer, and no type below that.
      ServiceCompat.startForeground(
          this,
          NOTIFICATION_ID,
          notification(),
          Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
              ? ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
              : 0);
      // A false result means the session will not run here, so the foreground state and the
      // service are dropped at once.
      if (!runtime.serviceStarted(this)) {
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
      }
    } catch (RuntimeException foregroundRefused) {
      // The session is told about the failure before the service stops.
      runtime.serviceStartFailed(this);
      stopForeground(STOP_FOREGROUND_REMOVE);
      stopSelf();
    }
    // After being killed, the service is not restarted by the system.
    return START_NOT_STICKY;
  }

  private Notification notification() {
    NotificationManager manager = getSystemService(NotificationManager.class);
    // Channels exist only on API 26 and newer. Creating the same channel id again keeps a single
    // channel.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      manager.createNotificationChannel(new NotificationChannel(
          CHANNEL_ID,
          getString(R.string.webshare_notification_channel),
          NotificationManager.IMPORTANCE_LOW));
    }
    NotificationCompat.Builder builder =
        new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle(getString(R.string.webshare_notification_title))
            .setContentText(getString(R.string.webshare_notification_body))
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOnlyAlertOnce(true)
            .setOngoing(true);
    // This can be null, in which case the notification has no tap action.
    Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
    if (launch != null) {
      builder.setContentIntent(PendingIntent.getActivity(
          this,
          0,
          launch,
          PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
    }
    return builder.build();
  }

  @Override public IBinder onBind(Intent intent) { return null; }

  @Override public void onDestroy() {
    // The session is notified before the image source is cleared and the foreground state removed.
    runtime.serviceDestroyed(this);
    WebShareRoutes.clearDefaultImages(images);
    stopForeground(STOP_FOREGROUND_REMOVE);
    super.onDestroy();
  }

  @Override
  protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
    writer.println("web.service.dump=entered");
    writer.flush();
    // The field may still be null if dump runs before onCreate.
    WebSharePreparationSession session = runtime;
    if (session == null) writer.println("web.session=absent");
    else session.dumpDiagnostics(writer);
    writer.flush();
  }
}
