/*
 * Produces a 140-pixel square PNG thumbnail for a shared file. png first asks sourcePreview for a
 * content image, chosen by the file kind derived from the display name: an APK's icon, a photo, a
 * video frame or embedded audio cover art. If that yields null or throws, png draws the resource
 * icon from FileIconLoader instead. Photo and cover-art decoding reads the bounds first and
 * downsamples by a power of two before the centre crop. Each intermediate bitmap is recycled once
 * it has been consumed: square recycles its input, and png recycles the preview after encoding.
 */
package com.share.anyshare.it.webshare;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;

import androidx.core.content.ContextCompat;

import com.share.anyshare.it.files.FileEntry;
import com.share.anyshare.it.files.FileIconLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

/** Generates compact square PNG previews for files, falling back to the file-type icon. */
public final class WebFilePreviewRenderer implements WebImageSource {
    /**
     * Edge length of every bitmap this class produces, and the target size that sampleSize
     * downsamples towards.
     */
    private static final int ICON_PIXELS = 140;
    private final Context context;
    private final PackageManager packages;

    public WebFilePreviewRenderer(Context context) {
        // Holds the application context so that the renderer does not keep a caller's activity
        // alive.
        this.context = context.getApplicationContext();
        packages = this.context.getPackageManager();
    }

    @Override public byte[] png(String itemId, String displayName, File source)
            throws IOException {
        Bitmap preview = null;
        try {
            preview = sourcePreview(displayName, source);
        } catch (IOException | RuntimeException ignored) {
            // A malformed or vanished source must not remove the row icon.
        }
        // A null result here means an unsupported kind, an unusable file, or a decoder that found
        // nothing.
        if (preview == null) {
            preview = drawablePreview(FileIconLoader.fallbackIcon(displayName));
        }
        if (preview == null) throw new IOException("Fallback icon is unavailable");
        try {
            ByteArrayOutputStream encoded = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            if (!preview.compress(Bitmap.CompressFormat.PNG, 100, encoded)) {
                throw new IOException("Preview could not be encoded");
            }
            return encoded.toByteArray();
        } finally {
            // The encoded bytes no longer depend on the bitmap, so its pixels are freed even when
            // compression fails.
            preview.recycle();
        }
    }

    private Bitmap sourcePreview(String displayName, File source) throws IOException {
        // Missing files, directories and unreadable files get no content preview and fall back to
        // the icon.
        if (source == null || !source.isFile() || !source.canRead()) return null;
        // The kind comes from the display name, not from the path of the stored file.
        switch (FileEntry.kindOfName(displayName)) {
            case APK: return square(loadPackageIcon(source), ICON_PIXELS);
            case PHOTO: return square(decodeFile(source), ICON_PIXELS);
            case VIDEO: return square(videoFrame(source), ICON_PIXELS);
            case SONG: return square(audioCover(source), ICON_PIXELS);
            default: return null;
        }
    }

    private Bitmap loadPackageIcon(File source) {
        PackageInfo info = packages.getPackageArchiveInfo(source.getPath(), 0);
        if (info == null || info.applicationInfo == null) return null;
        ApplicationInfo app = info.applicationInfo;
        // Pointing both source directories at the archive lets loadIcon resolve the icon from the
        // uninstalled APK's own resources.
        app.sourceDir = source.getPath();
        app.publicSourceDir = source.getPath();
        Drawable icon = app.loadIcon(packages);
        return icon == null ? null : drawable(icon);
    }

    private Bitmap videoFrame(File source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(source.getPath());
            // Time 0 with OPTION_CLOSEST_SYNC takes the sync frame nearest the start of the video.
            return retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        } catch (RuntimeException ignored) {
            return null;
        } finally {
            release(retriever);
        }
    }

    private Bitmap audioCover(File source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(source.getPath());
            // A file without embedded art yields null, which decodeBytes turns into a null
            // preview.
            byte[] art = retriever.getEmbeddedPicture();
            return decodeBytes(art);
        } catch (RuntimeException ignored) {
            return null;
        } finally {
            release(retriever);
        }
    }

    /**
     * Every retriever is released here whether or not extraction succeeded, and failures during
     * release are swallowed.
     */
    private static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException ignored) {
            // Releasing native media handles is best effort.
        }
    }

    private Bitmap drawablePreview(int resource) {
        Drawable drawable = ContextCompat.getDrawable(context, resource);
        return drawable == null ? null : drawable(drawable);
    }

    /**
     * Scales the drawable to fill the full square, without preserving its aspect ratio.
     */
    private static Bitmap drawable(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(ICON_PIXELS, ICON_PIXELS, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, ICON_PIXELS, ICON_PIXELS);
        drawable.draw(canvas);
        return bitmap;
    }

    private static Bitmap decodeFile(File source) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // The first pass reads only the image dimensions into bounds and allocates no pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source.getPath(), bounds);
        return decode(source.getPath(), null, bounds);
    }

    private static Bitmap decodeBytes(byte[] bytes) {
        if (bytes == null || bytes.length == 0) return null;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        return decode(null, bytes, bounds);
    }

    private static Bitmap decode(String path, byte[] bytes, BitmapFactory.Options bounds) {
        // Non-positive bounds mean the header could not be decoded, so no second pass is
        // attempted.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, ICON_PIXELS);
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // A null byte array selects the file-path decode used by decodeFile; otherwise the bytes
        // are decoded.
        return bytes == null
                ? BitmapFactory.decodeFile(path, options)
                : BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    /**
     * Doubles the sample size while halving once more would still leave the larger side at or
     * above target. For example, 4000x3000 with target 140 gives 2, 4, 8 and then 16, where 125
     * falls below 140, so the image decodes at about 250x187.
     */
    private static int sampleSize(int width, int height, int target) {
        int sample = 1;
        while (Math.max(width / (sample * 2), height / (sample * 2)) >= target) sample *= 2;
        return sample;
    }

    private static Bitmap square(Bitmap source, int size) {
        if (source == null) return null;
        try {
            // Takes a centred square of the shorter side. For example, 250x187 gives edge 187,
            // left (250-187)/2 = 31 and top 0, and that region is scaled to size x size.
            int edge = Math.min(source.getWidth(), source.getHeight());
            if (edge <= 0) return null;
            int left = Math.max(0, (source.getWidth() - edge) / 2);
            int top = Math.max(0, (source.getHeight() - edge) / 2);
            Bitmap target = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            new Canvas(target).drawBitmap(source,
                    new Rect(left, top, left + edge, top + edge),
                    new Rect(0, 0, size, size), null);
            return target;
        } finally {
            // The input is recycled even if the target cannot be created, so callers must not use
            // it after this call.
            source.recycle();
        }
    }
}
