/*
 * Registers application-wide activity callbacks that wire up the QA ads. Each created activity is
 * offered to AdMobScenesQa, HomeActivity also gets a bottom banner observer, and resume and pause
 * events go to one shared app-open handler. HomeBanner initializes the SDK on its first start,
 * requests the banner on the UI thread, and on load inserts it at the bottom of the Home root
 * while pushing the scroll view up. Stop pauses the banner, start resumes it and destroy releases
 * it.
 */
package com.share.anyshare.it.ads;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.share.anyshare.it.HomeActivity;
import com.share.anyshare.it.R;

/**
 * Installs the QA AdMob scenes, including the app-open handling and the Home banner.
 */
public final class AdMobTestScenes {
    private static final String TAG = "ShareLiteAdMobHomeQa";

    private AdMobTestScenes() {
    }

    /**
     * Activities created before this call receive none of these callbacks, so it must run before
     * the screens it should cover are created.
     */
    public static void install(Application application) {
        // One app-open handler is shared across all activities so it sees every resume and pause
        // in the app.
        AdMobAppOpenQa appOpen = new AdMobAppOpenQa();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
                // Home gets both this banner and, through observe, the exit dialog from
                // AdMobScenesQa.
                if (activity instanceof HomeActivity) {
                    HomeActivity home = (HomeActivity) activity;
                    home.getLifecycle().addObserver(new HomeBanner(home));
                }
                AdMobScenesQa.observe(activity);
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                appOpen.onResumed(activity);
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
                appOpen.onPaused(activity);
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
            }
        });
    }

    private static final class HomeBanner implements DefaultLifecycleObserver {
        private final HomeActivity activity;
        private AdView banner;
        /**
         * Makes SDK initialization and the banner request happen once, on the first start only.
         */
        private boolean requested;

        private HomeBanner(HomeActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onStart(@NonNull LifecycleOwner owner) {
            if (banner != null) banner.resume();
            if (requested) return;
            requested = true;
            // The initialization callback may run off the main thread, so load is posted to the UI
            // thread.
            MobileAds.initialize(activity, status -> activity.runOnUiThread(this::load));
        }

        private void load() {
            // Skips the request if the activity began finishing while the SDK was initializing.
            if (activity.isFinishing() || activity.isDestroyed()) return;

            Bundle extras = new Bundle();
            // The "collapsible" extra is passed through the AdMob adapter's network extras;
            // whether the loaded banner is collapsible is logged in onAdLoaded.
            extras.putString("collapsible", "bottom");
            AdRequest request = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();

            // Bottom-collapsible anchored adaptive banner.
            banner = new AdView(activity);
            // The width is 320dp; the SDK picks the anchored adaptive height for the current
            // orientation.
            banner.setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, 320));
            String unit = activity.getString(R.string.admob_banner);
            banner.setAdUnitId(unit);
            banner.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    Log.i(TAG, "HOME_BANNER LOADED " + unit
                            + " collapsible=" + banner.isCollapsible());
                    display();
                }

                @Override
                public void onAdImpression() {
                    Log.i(TAG, "HOME_BANNER IMPRESSION " + unit);
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError error) {
                    Log.i(TAG, "HOME_BANNER FAILED "
                            + error.getDomain() + "/" + error.getCode() + " " + error.getMessage());
                }
            });
            banner.loadAd(request);
        }

        private void display() {
            // The parent check stops later onAdLoaded calls for the same banner from adding it
            // twice.
            if (banner == null || activity.isFinishing() || activity.isDestroyed()
                    || banner.getParent() != null) return;

            ConstraintLayout root = activity.findViewById(R.id.sl_home_root);
            banner.setId(View.generateViewId());
            root.addView(banner, new ConstraintLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            ConstraintSet constraints = new ConstraintSet();
            constraints.clone(root);
            constraints.connect(banner.getId(), ConstraintSet.START,
                    ConstraintSet.PARENT_ID, ConstraintSet.START);
            constraints.connect(banner.getId(), ConstraintSet.END,
                    ConstraintSet.PARENT_ID, ConstraintSet.END);
            constraints.connect(banner.getId(), ConstraintSet.BOTTOM,
                    ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
            // The scroll view's bottom is re-pinned to the banner's top, so content ends above the
            // banner instead of running under it.
            constraints.connect(R.id.sl_home_scroll, ConstraintSet.BOTTOM,
                    banner.getId(), ConstraintSet.TOP);
            constraints.applyTo(root);
        }

        @Override
        public void onStop(@NonNull LifecycleOwner owner) {
            if (banner != null) banner.pause();
        }

        @Override
        public void onDestroy(@NonNull LifecycleOwner owner) {
            if (banner != null) {
                banner.destroy();
                // Cleared after destroy so a late display() call finds null and returns.
                banner = null;
            }
        }
    }
}
