/*
 * Registers the app's Glide components, letting Glide load AudioCover models as input streams and
 * PackageIcon models as drawables through the app's model loaders. Manifest-declared modules are
 * not scanned.
 */
package com.share.anyshare.it;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.module.AppGlideModule;
import com.share.anyshare.it.files.icons.PackageIcon;
import com.share.anyshare.it.files.icons.PackageIconModelLoader;
import com.share.anyshare.it.files.media.AudioCover;
import com.share.anyshare.it.files.media.AudioCoverModelLoader;

import java.io.InputStream;

public final class ShareInGlideModule extends AppGlideModule {
    @Override
    public boolean isManifestParsingEnabled() {
        // Returning false tells Glide not to look for modules declared in the manifest.
        return false;
    }

    @Override
    public void registerComponents(
            Context context,
            Glide glide,
            Registry registry) {
        // append places these loaders after Glide's built-in ones for the same types.
        registry.append(
                AudioCover.class,
                InputStream.class,
                new AudioCoverModelLoader.Factory(context));
        registry.append(
                PackageIcon.class,
                Drawable.class,
                new PackageIconModelLoader.Factory(context));
    }
}
