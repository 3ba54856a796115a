/*
 * Glide model loader that turns an AudioCover into an InputStream over the picture embedded in an
 * audio file. buildLoadData pairs a key built from the model with a new CoverFetcher. The fetcher
 * classifies the path string as a plain path or file URI, a content URI, or unsupported, and opens
 * it in a MediaMetadataRetriever. It then delivers the embedded picture bytes as an in-memory
 * stream. A RequestState shared between the loading thread and cancel or cleanup decides whether a
 * result may still be delivered, and a CancellationSignal interrupts a pending content-provider
 * open.
 */
package com.share.anyshare.it.files.media;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;
import android.os.ParcelFileDescriptor;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public final class AudioCoverModelLoader implements ModelLoader<AudioCover, InputStream> {
    private final Context applicationContext;

    public AudioCoverModelLoader(Context context) {
        // Only the application context is kept, so a loader never holds the caller's context.
        applicationContext = context.getApplicationContext();
    }

    @Override
    public LoadData<InputStream> buildLoadData(AudioCover model, int width, int height, Options options) {
        // The key relies on AudioCover's path-based equality, so two covers with the same path
        // string produce equal keys.
        return new LoadData<>(new ObjectKey(model), new CoverFetcher(applicationContext, model));
    }

    @Override
    public boolean handles(AudioCover model) {
        // Every cover is accepted here; an unsupported scheme is reported later by loadData as a
        // load failure.
        return true;
    }

    enum SourceKind {
        FILE,
        CONTENT,
        UNSUPPORTED
    }

    static SourceKind sourceKind(String source) {
        String scheme = schemeOf(source);
        if (scheme == null || "file".equals(scheme)) return SourceKind.FILE;
        return "content".equals(scheme) ? SourceKind.CONTENT : SourceKind.UNSUPPORTED;
    }

    /**
     * Returns null when there is no colon, the colon is first, or a slash comes before it. For
     * example, "/music/a:b.mp3" counts as a plain path rather than having the scheme "/music/a".
     * The scheme is lowercased, so "FILE:" matches "file".
     */
    private static String schemeOf(String source) {
        int colon = source.indexOf(':');
        int slash = source.indexOf('/');
        if (colon <= 0 || slash >= 0 && slash < colon) return null;
        return source.substring(0, colon).toLowerCase(Locale.ROOT);
    }

    private static final class CoverFetcher implements DataFetcher<InputStream> {
        private final Context context;
        private final AudioCover model;
        /**
         * State and signal are per fetcher and are touched both by the loading thread and by
         * cancel or cleanup.
         */
        private final RequestState state = new RequestState();
        private final CancellationSignal cancellationSignal = new CancellationSignal();

        CoverFetcher(Context context, AudioCover model) {
            this.context = context;
            this.model = model;
        }

        @Override
        public void loadData(Priority priority, DataCallback<? super InputStream> callback) {
            // Result and error are held until the finally block has released the retriever and
            // descriptor, so the callback runs only after those resources are freed.
            InputStream data = null;
            Exception error = null;
            MediaMetadataRetriever retriever = null;
            ParcelFileDescriptor descriptor = null;
            try {
                SourceKind kind = sourceKind(model.path());
                if (kind == SourceKind.UNSUPPORTED) {
                    throw new IOException("Only local file paths and content URIs are supported");
                }
                retriever = new MediaMetadataRetriever();
                if (kind == SourceKind.CONTENT) {
                    Uri uri = Uri.parse(model.path());
                    // Passing the signal lets cancel or cleanup abort this open, which then throws
                    // OperationCanceledException.
                    descriptor = context.getContentResolver()
                            .openFileDescriptor(uri, "r", cancellationSignal);
                    if (descriptor == null) throw new IOException("Content provider returned no file descriptor");
                    // If the fetch was cancelled while the descriptor was opening, this returns
                    // without any callback; the finally block still closes the descriptor.
                    if (!state.canDeliver()) return;
                    retriever.setDataSource(descriptor.getFileDescriptor());
                } else {
                    setFileDataSource(retriever);
                }
                // The state is checked both before and after getEmbeddedPicture, so a request
                // cancelled during that read delivers nothing.
                if (!state.canDeliver()) return;
                byte[] picture = retriever.getEmbeddedPicture();
                if (!state.canDeliver()) return;
                if (picture == null || picture.length == 0) {
                    throw new IOException("No embedded album art found");
                }
                data = new ByteArrayInputStream(picture);
            } catch (OperationCanceledException ignored) {
                return;
            } catch (Exception exception) {
                error = exception;
            } finally {
                release(retriever);
                close(descriptor);
            }

            // If cancellation arrived after the bytes were read, the stream is closed instead of
            // handed over.
            if (!state.canDeliver()) {
                close(data);
                return;
            }
            if (error != null) {
                callback.onLoadFailed(new GlideException("Unable to load embedded album art", error));
            } else if (data != null) {
                callback.onDataReady(data);
            }
        }

        private void setFileDataSource(MediaMetadataRetriever retriever) throws IOException {
            Uri uri = Uri.parse(model.path());
            String path = schemeOf(model.path()) == null ? model.path() : uri.getPath();
            if (path == null || path.isEmpty()) throw new IOException("File URI has no local path");
            File file = new File(path);
            // A missing, non-regular or unreadable file fails here with a clear IOException before
            // the retriever sees it.
            if (!file.isFile() || !file.canRead()) {
                throw new IOException("Local media file is missing or unreadable");
            }
            retriever.setDataSource(file.getPath());
        }

        @Override
        public void cleanup() {
            // Only the first cleanup continues; because cleanup also marks the request cancelled,
            // an in-flight loadData stops delivering.
            if (!state.cleanup()) return;
            cancellationSignal.cancel();
        }

        @Override
        public void cancel() {
            if (!state.cancel()) return;
            cancellationSignal.cancel();
        }

        @Override
        public Class<InputStream> getDataClass() {
            return InputStream.class;
        }

        @Override
        public DataSource getDataSource() {
            return DataSource.LOCAL;
        }

        /**
         * Release and close failures are swallowed so they cannot replace the load result or an
         * earlier error.
         */
        private static void release(MediaMetadataRetriever retriever) {
            if (retriever == null) return;
            try {
                retriever.release();
            } catch (IOException | RuntimeException ignored) {
            }
        }

        private static void close(ParcelFileDescriptor descriptor) {
            if (descriptor == null) return;
            try {
                descriptor.close();
            } catch (IOException ignored) {
            }
        }

        private static void close(InputStream inputStream) {
            if (inputStream == null) return;
            try {
                inputStream.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Tracks whether a fetch was cancelled or cleaned up; each transition happens only once. */
    static final class RequestState {
        private boolean cancelled;
        private boolean cleaned;

        /**
         * Returns true only for the first call, so the caller cancels the signal once; the lock
         * makes the flag visible to canDeliver on the loading thread.
         */
        boolean cancel() {
            synchronized (this) {
                if (cancelled) return false;
                cancelled = true;
            }
            return true;
        }

        boolean cleanup() {
            synchronized (this) {
                if (cleaned) return false;
                cleaned = true;
                // Cleanup also sets cancelled, so a later cancel() returns false and does not
                // cancel the signal again.
                cancelled = true;
            }
            return true;
        }

        synchronized boolean canDeliver() {
            return !cancelled && !cleaned;
        }
    }

    /**
     * Each build returns a new loader over the stored application context; multiFactory is unused,
     * and teardown has nothing to release.
     */
    public static final class Factory implements ModelLoaderFactory<AudioCover, InputStream> {
        private final Context applicationContext;

        public Factory(Context context) {
            applicationContext = context.getApplicationContext();
        }

        @Override
        public ModelLoader<AudioCover, InputStream> build(MultiModelLoaderFactory multiFactory) {
            return new AudioCoverModelLoader(applicationContext);
        }

        @Override
        public void teardown() {
        }
    }
}
