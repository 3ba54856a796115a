/*
 * Connects PackageIcon keys to Glide. buildLoadData wraps each key in an ObjectKey cache key and a
 * fetcher that asks an IconSource for the drawable. The Factory's package-manager source returns
 * an installed app's icon by name or reads the icon from an APK file. For ".apks" archives it
 * first extracts the base APK through ArchiveSetBase and deletes that copy once the icon is
 * loaded. The fetcher passes its cancellation flag to the source, so an extraction can stop
 * midway, and results that arrive after cancellation are dropped.
 */
package com.share.anyshare.it.files.icons;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;

import java.io.File;
import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/** Glide model loader for package icons. */
public final class PackageIconModelLoader implements ModelLoader<PackageIcon, Drawable> {
    private final IconSource icons;

    PackageIconModelLoader(IconSource icons) {
        this.icons = Objects.requireNonNull(icons, "Icon source required");
    }

    @Override
    public LoadData<Drawable> buildLoadData(PackageIcon model, int width, int height, Options options) {
        // handles rejects only null, so null load data is returned only for a null model.
        if (!handles(model)) {
            return null;
        }
        return new LoadData<>(new ObjectKey(model), new PackageIconDataFetcher(icons, model));
    }

    @Override
    public boolean handles(PackageIcon model) {
        return model != null;
    }

    /** Builds loaders backed by the package manager. */
    public static final class Factory implements ModelLoaderFactory<PackageIcon, Drawable> {
        private final Context context;

        public Factory(Context context) {
            // The long-lived loader keeps the application context rather than the caller's,
            // falling back to the given context when none is returned.
            Context applicationContext = Objects.requireNonNull(context, "Application context required")
                    .getApplicationContext();
            this.context = applicationContext != null ? applicationContext : context;
        }

        @Override
        public ModelLoader<PackageIcon, Drawable> build(MultiModelLoaderFactory multiFactory) {
            return new PackageIconModelLoader(new PackageManagerIconSource(context));
        }

        @Override
        public void teardown() {
        }
    }

    interface IconSource {
        /**
         * Implementations may poll cancelled during long work; the fetcher treats a null return as
         * a failure.
         */
        Drawable load(PackageIcon model, BooleanSupplier cancelled) throws Exception;
    }

    static final class PackageIconDataFetcher implements DataFetcher<Drawable> {
        private final IconSource icons;
        private final PackageIcon model;
        /**
         * Set by both cleanup and cancel and never cleared, so a fetcher cannot load after either
         * call.
         */
        private final AtomicBoolean cancelled = new AtomicBoolean();
        /**
         * Lets loadData run its load at most once per fetcher.
         */
        private final AtomicBoolean loading = new AtomicBoolean();

        PackageIconDataFetcher(IconSource icons, PackageIcon model) {
            this.icons = Objects.requireNonNull(icons, "Icon source required");
            this.model = Objects.requireNonNull(model, "Package icon model required");
        }

        @Override
        public void loadData(Priority priority, DataCallback<? super Drawable> callback) {
            Objects.requireNonNull(callback, "Data callback required");
            // On this early return neither callback method is invoked.
            if (cancelled.get() || !loading.compareAndSet(false, true)) {
                return;
            }
            Drawable drawable = null;
            Exception failure = null;
            try {
                // Loads on the calling thread; the method reference reads the flag live, so a
                // cancel from another thread is seen during extraction.
                drawable = icons.load(model, cancelled::get);
                if (drawable == null) {
                    failure = new IOException("Package icon is unavailable");
                }
            } catch (Exception error) {
                failure = error;
            }
            // When cancelled during the load, the result or error is dropped and the callback is
            // never invoked.
            if (!cancelled.get()) {
                if (failure == null) {
                    callback.onDataReady(drawable);
                } else {
                    callback.onLoadFailed(failure);
                }
            }
        }

        @Override
        public void cleanup() {
            cancelled.set(true);
        }

        @Override
        public void cancel() {
            cancelled.set(true);
        }

        @Override
        public Class<Drawable> getDataClass() {
            return Drawable.class;
        }

        @Override
        public DataSource getDataSource() {
            return DataSource.LOCAL;
        }
    }

    private static final class PackageManagerIconSource implements IconSource {
        private final Context context;
        private final PackageManager packageManager;

        PackageManagerIconSource(Context context) {
            this.context = context;
            packageManager = context.getPackageManager();
        }

        @Override
        public Drawable load(PackageIcon model, BooleanSupplier cancelled) throws Exception {
            if (model.getKind() == PackageIcon.Kind.INSTALLED) {
                // An unknown package name makes getApplicationIcon throw NameNotFoundException,
                // which reaches the fetcher as a failure.
                Drawable installed = packageManager.getApplicationIcon(model.getPackageName());
                if (installed == null) {
                    throw new IOException("Installed package icon is unavailable");
                }
                return installed;
            }
            File archive = new File(model.getCanonicalPath());
            // Only the name suffix selects extraction; a ".apks" file that is not a valid ZIP
            // fails inside ArchiveSetBase.open.
            if (PackageIcon.isArchiveSet(archive.getName())) {
                File cache = context.getCacheDir();
                if (cache == null) {
                    throw new IOException("Icon cache unavailable");
                }
                // The drawable is produced before try-with-resources closes the base, which
                // deletes the extracted copy.
                try (ArchiveSetBase base = ArchiveSetBase.open(archive, cache, cancelled)) {
                    return archiveIcon(base.file);
                }
            }
            return archiveIcon(archive);
        }

        private Drawable archiveIcon(File archive) throws Exception {
            String path = archive.getPath();
            PackageInfo packageInfo = packageManager.getPackageArchiveInfo(path, 0);
            // An icon id of 0 means the archive declares no icon resource.
            if (packageInfo == null || packageInfo.applicationInfo == null
                    || packageInfo.applicationInfo.icon == 0) {
                throw new IOException("APK archive metadata is unavailable");
            }
            ApplicationInfo applicationInfo = packageInfo.applicationInfo;
            // Pointing both source directories at the archive lets getResourcesForApplication open
            // the resources of this uninstalled file.
            applicationInfo.sourceDir = path;
            applicationInfo.publicSourceDir = path;
            Resources appResources = packageManager.getResourcesForApplication(applicationInfo);
            return appResources.getDrawable(applicationInfo.icon, null);
        }
    }
}
