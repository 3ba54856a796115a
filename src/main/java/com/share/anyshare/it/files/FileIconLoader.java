/*
 * Puts an icon into an ImageView for a file entry or a bare file. A static fallback image is set
 * at once, then Glide loads an app icon, a package icon, an audio cover or the file itself where
 * the kind allows. Each bind gives the view a fresh Binding as its tag, which cancels the view's
 * earlier queued work and lets late results check whether they still own the view. Local files are
 * inspected on a shared single background thread and handed back to the main thread. After close,
 * the bind and clear methods return at once.
 */
package com.share.anyshare.it.files;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.signature.ObjectKey;
import com.share.anyshare.it.R;
import com.share.anyshare.it.files.icons.PackageIcon;
import com.share.anyshare.it.files.media.AudioCover;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Binds file icons into image views, loading app, archive and media icons through Glide. */
public final class FileIconLoader {
    /**
     * With core size 0 and an unbounded queue, tasks run one at a time on at most one thread,
     * which ends after 10 seconds idle. The pool is static, so every loader shares it.
     */
    private static final ThreadPoolExecutor METADATA = new ThreadPoolExecutor(
            0, 1, 10L, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

    /**
     * This token is stored as the view's tag. owner lets close pick out its own views, and pending
     * holds the queued metadata task so it can be removed before it runs.
     */
    private static final class Binding {
        final FileIconLoader owner;
        Runnable pending;
        Binding(FileIconLoader owner) { this.owner = owner; }
    }

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Weak keys let views that are no longer referenced elsewhere be collected without an explicit
     * clear.
     */
    private final Set<ImageView> targets = Collections.newSetFromMap(new WeakHashMap<>());
    private boolean closed;

    public FileIconLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    public void bind(ImageView view, FileEntry entry) {
        if (closed) return;
        int fallback = fallbackIcon(entry);
        startBinding(view, fallback);
        // Kinds with no loadable icon keep the fallback, while archive-set FILE entries are loaded
        // as package archives.
        if (canLoadAsyncIcon(entry.kind) || isArchiveSetEntry(entry)) {
            load(view, entry, model(entry), fallback);
        }
    }

    public void bindLocalFile(ImageView view, File file) {
        if (closed) return;
        String name = file == null ? null : file.getName();
        int fallback = fallbackIcon(name);
        Binding binding = startBinding(view, fallback);
        // Archive-set names count as APK here, so they pass canLoadAsyncIcon and get a
        // package-archive model.
        FileEntry.Kind kind = kindOfName(name);
        if (file == null || !canLoadAsyncIcon(kind)) return;

        binding.pending = () -> {
            try {
                // This runs on the metadata thread, so the file checks and the canonicalizing
                // FileEntry constructor stay off the main thread.
                if (file.isFile() && file.canRead()) {
                    FileEntry entry = new FileEntry(file, name, kind, null, 0L);
                    Object model = model(entry);
                    main.post(() -> {
                        // Glide is started back on the main thread. The tag check drops the result
                        // if the view was rebound or cleared, or if the loader was closed, while
                        // the task ran.
                        if (!closed && view.getTag() == binding) {
                            binding.pending = null;
                            load(view, entry, model, fallback);
                        }
                    });
                }
            } catch (IOException | IllegalArgumentException | SecurityException ignored) {
                // The fallback icon set by startBinding stays in place.
            }
        };
        // pending is set before execute so cancelPending can pull the task from the queue. Once
        // the task has started, removal has no effect and the tag check above decides.
        METADATA.execute(binding.pending);
    }

    /** Received files use the same path as local files. */
    public void bindReceived(ImageView view, File file) {
        bindLocalFile(view, file);
    }

    public void bindPlaceholder(ImageView view, String fileName) {
        if (!closed) startBinding(view, fallbackIcon(fileName));
    }

    private Binding startBinding(ImageView view, int fallback) {
        // This must run before setTag, because cancelPending finds the old task through the old
        // tag. The Glide clear stops an earlier load from landing in a recycled view.
        cancelPending(view);
        Glide.with(view).clear(view);
        targets.add(view);
        Binding binding = new Binding(this);
        // The binding is the single ownership/closure token for both package icons and async metadata.
        view.setTag(binding);
        view.setImageResource(fallback);
        return binding;
    }

    private static Object model(FileEntry entry) {
        if (entry.kind == FileEntry.Kind.APP) {
            // An app with no package name gets a null model, which load ignores, so the fallback
            // stays.
            return entry.packageName == null || entry.packageName.isEmpty()
                    ? null : PackageIcon.installed(entry.packageName, entry.key);
        }
        if (entry.kind == FileEntry.Kind.APK || isArchiveSetEntry(entry)) {
            return PackageIcon.archive(entry.key);
        }
        // Photos and videos pass the File itself as the model.
        return entry.kind == FileEntry.Kind.SONG ? new AudioCover(entry.key) : entry.file;
    }

    private static void load(ImageView view, FileEntry entry, Object model, int fallback) {
        if (model == null) return;
        RequestBuilder<Drawable> request = Glide.with(view).asDrawable()
                .load(model)
                .signature(new ObjectKey(bindingKey(entry)))
                .placeholder(fallback).error(fallback).dontAnimate();
        if (model instanceof PackageIcon) {
            // Package icons skip the disk cache and are center-cropped without rounding.
            request = request.diskCacheStrategy(DiskCacheStrategy.NONE).centerCrop();
        } else {
            // About 2 dp and at least 1 px: density 2.75 gives round(5.5) = 6, and density 0.2
            // gives round(0.4) = 0, raised to 1.
            int radius = Math.max(1, Math.round(2f * view.getResources().getDisplayMetrics().density));
            request = request.transform(new CenterCrop(), new RoundedCorners(radius));
        }
        request.into(view);
    }

    private static boolean isArchiveSetEntry(FileEntry entry) {
        return entry.kind == FileEntry.Kind.FILE && PackageIcon.isArchiveSet(entry.file.getName());
    }

    private static FileEntry.Kind kindOfName(String name) {
        return PackageIcon.isArchiveSet(name) ? FileEntry.Kind.APK : FileEntry.kindOfName(name);
    }

    static String bindingKey(FileEntry entry) {
        // NUL separators keep adjacent fields from running together, and a null package name
        // becomes empty.
        return entry.key + '\0'
                + entry.kind.name() + '\0'
                + entry.modified + '\0'
                + entry.size + '\0'
                + (entry.packageName == null ? "" : entry.packageName);
    }

    static boolean canLoadAsyncIcon(FileEntry.Kind kind) {
        return kind == FileEntry.Kind.APP
                || kind == FileEntry.Kind.APK
                || kind == FileEntry.Kind.PHOTO
                || kind == FileEntry.Kind.VIDEO
                || kind == FileEntry.Kind.SONG;
    }

    /** Static icon for a kind, shown before or instead of a loaded icon. */
    static int fallbackIcon(FileEntry.Kind kind) {
        if (kind == FileEntry.Kind.DIRECTORY) return R.mipmap.img_folder;
        if (kind == FileEntry.Kind.APK || kind == FileEntry.Kind.APP) return R.mipmap.img_apk;
        if (kind == FileEntry.Kind.PHOTO) return R.drawable.placeholder;
        if (kind == FileEntry.Kind.VIDEO) return R.mipmap.icon_video_rect;
        if (kind == FileEntry.Kind.SONG) return R.mipmap.img_music;
        return R.mipmap.img_file1;
    }

    /** Static icon for a file name; plain files use their document type. */
    public static int fallbackIcon(String fileName) {
        FileEntry.Kind kind = kindOfName(fileName);
        // Only plain files go on to the document-type lookup; archive-set names have already
        // become APK.
        if (kind != FileEntry.Kind.FILE) return fallbackIcon(kind);
        switch (DocumentTypeIcon.classify(fileName)) {
            case TXT: return R.mipmap.txt;
            case PDF: return R.mipmap.pdf;
            case DOC: return R.mipmap.doc;
            case PPT: return R.mipmap.ppt;
            case XLS: return R.mipmap.xls;
            case ZIP: return R.mipmap.zip;
            case RAR: return R.mipmap.rar;
            case VCF: return R.mipmap.contacts_group;
            case MOBI: return R.mipmap.mobi;
            default: return R.mipmap.img_file1;
        }
    }

    static int fallbackIcon(FileEntry entry) {
        if (isArchiveSetEntry(entry)) return fallbackIcon(FileEntry.Kind.APK);
        // Plain files pick their icon from the display name, which may differ from the file name.
        return entry.kind == FileEntry.Kind.FILE ? fallbackIcon(entry.name) : fallbackIcon(entry.kind);
    }

    public void close() {
        if (closed) return;
        closed = true;
        // The application context makes clearing independent of whether any view's host is still
        // alive.
        RequestManager glide = Glide.with(context);
        for (ImageView view : new ArrayList<>(targets)) {
            Object tag = view.getTag();
            // Views whose tag now belongs to another loader, or has been dropped, are left
            // untouched.
            if (tag instanceof Binding && ((Binding) tag).owner == this) {
                cancelPending(view);
                glide.clear(view);
                view.setTag(null);
            }
        }
        targets.clear();
    }

    public void clear(ImageView view) {
        if (closed) return;
        cancelPending(view);
        // Through the application context, as close() does: a recycled row may be detached, and
        // Glide.with(view) would then fall back to an activity that may be destroyed.
        Glide.with(context).clear(view);
        targets.remove(view);
        // Only a Binding tag is removed, so a tag set by other code stays.
        if (view.getTag() instanceof Binding) view.setTag(null);
    }

    private static void cancelPending(ImageView view) {
        Object tag = view.getTag();
        if (tag instanceof Binding) {
            Binding binding = (Binding) tag;
            if (binding.pending != null) {
                // This removes the task only while it is still waiting in the queue.
                METADATA.remove(binding.pending);
                binding.pending = null;
            }
        }
    }
}
