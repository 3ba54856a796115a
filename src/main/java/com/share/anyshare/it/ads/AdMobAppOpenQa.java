/*
 * Shows an app-open ad when the app returns to the foreground onto an eligible screen, and holds
 * at most one loaded ad at a time. The process lifecycle decides that a return happened. onResumed
 * and onPaused, which callers forward from activities, decide where and when the ad may appear. A
 * return arms pendingForeground, and the next resume consumes it and schedules a delayed attempt;
 * a pause of that activity or a process stop cancels the attempt. Each eligible resume and each
 * finished show requests another ad, and the interstitial's showing state keeps the two
 * full-screen ads from stacking.
 */
package com.share.anyshare.it.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.share.anyshare.it.BaseActivity;
import com.share.anyshare.it.MainActivity;
import com.share.anyshare.it.R;
import com.share.anyshare.it.SplashActivity;
import com.share.anyshare.it.WebShareIntroActivity;
import com.share.anyshare.it.startup.OnboardingActivity;
import com.share.anyshare.it.startup.StartupLanguageActivity;
import com.share.anyshare.it.startup.StoragePermissionActivity;

final class AdMobAppOpenQa implements DefaultLifecycleObserver {
    private static final String TAG = "ShareLiteAdMobScenes";
    private static final long FOREGROUND_DELAY_MS = 500L;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Kept as a single Runnable instance so removeCallbacks can cancel exactly the pending
     * attempt.
     */
    private final Runnable foregroundAttempt = this::showOnResumedActivity;
    private AppOpenAd loaded;
    private Activity resumed;
    private boolean loading;
    private boolean showing;
    private boolean pendingForeground;

    AdMobAppOpenQa() {
        // Registering on the process lifecycle makes onStart and onStop track the whole app
        // entering and leaving the foreground, not single activities.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        // A return arms a show only if an ad is already in hand, so an ad that finishes loading
        // later is not shown for this return.
        pendingForeground = loaded != null && !showing && !AdMobReturnInterstitial.isShowing();
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        pendingForeground = false;
        main.removeCallbacks(foregroundAttempt);
    }

    void onResumed(Activity activity) {
        resumed = activity;
        // The flag is read and cleared before the eligibility check, so only the first resume
        // after a return can trigger a show; if that screen is ineligible, the chance is dropped.
        boolean foreground = pendingForeground;
        pendingForeground = false;
        if (!eligible(activity)) {
            return;
        }
        if (foreground) {
            // Example: returning to an eligible screen with a loaded ad schedules the show 500 ms
            // later; if that screen pauses within those 500 ms, onPaused removes the attempt.
            main.postDelayed(foregroundAttempt, FOREGROUND_DELAY_MS);
        }
        preload(activity.getApplicationContext());
    }

    void onPaused(Activity activity) {
        // A late pause from the previous activity is ignored, so it cannot clear the screen that
        // has just resumed.
        if (resumed != activity) {
            return;
        }
        resumed = null;
        main.removeCallbacks(foregroundAttempt);
    }

    private void showOnResumedActivity() {
        Activity activity = resumed;
        // The screen is re-checked when the attempt fires, because during the delay it may start
        // finishing or the interstitial may appear.
        if (activity == null || !eligible(activity) || activity.isFinishing()
                || activity.isDestroyed() || AdMobReturnInterstitial.isShowing()) {
            return;
        }
        show(activity);
    }

    private boolean eligible(Activity activity) {
        return activity instanceof BaseActivity
                && !(activity instanceof MainActivity)
                && !(activity instanceof SplashActivity)
                && !(activity instanceof StartupLanguageActivity)
                && !(activity instanceof OnboardingActivity)
                && !(activity instanceof StoragePermissionActivity)
                && !(activity instanceof WebShareIntroActivity)
                && !(activity instanceof AdMobDebugActivity);
    }

    private void preload(Context context) {
        // These guards keep one ad in flight: no second load while one runs or one is held, and
        // none during display, since complete() reloads afterwards.
        if (loading || loaded != null || showing) {
            return;
        }
        loading = true;
        MobileAds.initialize(context, status -> main.post(() -> {
            AdRequest request = new AdRequest.Builder().build();
            String unitId = context.getString(R.string.admob_app_open);
            AppOpenAd.load(context, unitId, request, new AppOpenAd.AppOpenAdLoadCallback() {
                @Override
                public void onAdLoaded(@NonNull AppOpenAd ad) {
                    loading = false;
                    loaded = ad;
                    Log.i(TAG, "app_open LOADED " + unitId);
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError error) {
                    loading = false;
                    Log.i(TAG, "app_open FAILED "
                            + error.getDomain() + "/" + error.getCode());
                }
            });
        }));
    }

    private void show(Activity activity) {
        AppOpenAd ad = loaded;
        if (ad == null || showing) {
            return;
        }
        // The ad leaves loaded before it is shown, so it is used at most once; showing blocks
        // preload and further shows until complete() runs.
        loaded = null;
        showing = true;
        Context context = activity.getApplicationContext();
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                Log.i(TAG, "app_open SHOWN "
                        + activity.getClass().getSimpleName() + " "
                        + context.getString(R.string.admob_app_open));
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                complete();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(@NonNull AdError error) {
                Log.i(TAG, "app_open SHOW_FAILED "
                        + error.getDomain() + "/" + error.getCode());
                complete();
            }

            // Both dismissal and show failure end here, which frees the slot and requests the next
            // ad through the application context.
            private void complete() {
                showing = false;
                preload(context);
            }
        });
        ad.show(activity);
    }
}
