/*
 * Places a standard banner ad in a given container and ties its life to a lifecycle owner, so one
 * bind call is the whole setup. The first start initializes the SDK, then creates and loads the
 * AdView once. Later starts and stops resume and pause it, and destroy detaches and releases it.
 * The container is made visible when an ad loads and is hidden when loading fails.
 */
package com.share.anyshare.it.ads;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.share.anyshare.it.R;

public final class AdMobBusinessBanner implements DefaultLifecycleObserver {
    private static final String TAG = "ShareLiteAdMobScenes";
    private final Activity activity;
    private final FrameLayout slot;
    private final String scene;
    private AdView banner;
    private boolean requested;

    /**
     * The observer holds the only reference to the banner and nothing is returned, so the owner's
     * lifecycle is the only way to pause, resume or release it.
     */
    public static void bind(Activity activity, LifecycleOwner owner, FrameLayout slot, String scene) {
        owner.getLifecycle().addObserver(new AdMobBusinessBanner(activity, slot, scene));
    }

    private AdMobBusinessBanner(Activity activity, FrameLayout slot, String scene) {
        this.activity = activity;
        this.slot = slot;
        this.scene = scene;
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        // On the first start banner is still null because it is created asynchronously below;
        // later starts resume the existing view.
        if (banner != null) {
            banner.resume();
        }
        if (requested) {
            return;
        }
        // Set before initialization finishes, so repeated starts never create a second banner
        // while the first request is pending.
        requested = true;
        MobileAds.initialize(activity, status -> activity.runOnUiThread(() -> {
            // Initialization can complete after the owner is destroyed, and by then onDestroy has
            // already run and would never release a view built here.
            if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
                return;
            }
            AdRequest request = new AdRequest.Builder().build();
            String unitId = activity.getString(R.string.admob_banner);
            banner = new AdView(activity);
            banner.setAdUnitId(unitId);
            banner.setAdSize(AdSize.BANNER);
            slot.addView(banner, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    android.view.Gravity.CENTER_HORIZONTAL));
            banner.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // A load is ignored if it arrives after onDestroy cleared the field or while
                    // the activity is finishing.
                    if (banner != null && !activity.isFinishing()) {
                        slot.setVisibility(View.VISIBLE);
                        Log.i(TAG, scene + " LOADED " + unitId);
                    }
                }

                @Override
                public void onAdImpression() {
                    Log.i(TAG, scene + " IMPRESSION " + unitId);
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError error) {
                    slot.setVisibility(View.GONE);
                    Log.i(TAG, scene + " FAILED " + error.getCode());
                }
            });
            banner.loadAd(request);
            // If the owner stopped while initialization was pending, onStop found no banner, so
            // the new view is paused here instead.
            if (!owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                banner.pause();
            }
        }));
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        if (banner != null) {
            banner.pause();
        }
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        if (banner == null) {
            return;
        }
        // The listener is cleared first so a late callback cannot change the slot's visibility
        // after the view is removed and destroyed.
        banner.setAdListener(null);
        slot.removeView(banner);
        banner.destroy();
        banner = null;
    }
}
