/* Stand-in for the Google Mobile Ads SDK's NativeAd (not served on Maven Central): the asset getters the app
 * reads; loads answer no fill, so no instance is ever handed out. */
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.MediaContent;

public abstract class NativeAd {
    public abstract String getHeadline();

    public abstract String getBody();

    public abstract Image getIcon();

    public abstract MediaContent getMediaContent();

    public abstract String getCallToAction();

    public abstract Double getStarRating();

    public abstract void destroy();

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    public abstract static class Image {
        public abstract Drawable getDrawable();
    }
}
