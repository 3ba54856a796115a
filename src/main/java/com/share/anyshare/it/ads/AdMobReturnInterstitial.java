/*
 * Keeps one process-wide interstitial ad and shows it when the user leaves a screen, then runs the
 * screen's own exit action after the ad closes. prepare requests an ad on every start of a hosting
 * activity, and bindFinish sends toolbar navigation and back presses through showOrContinue. All
 * state is static, so every screen shares the same loaded ad and the same showing flag, which the
 * app-open ad also checks.
 */
package com.share.anyshare.it.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.share.anyshare.it.R;

public final class AdMobReturnInterstitial {
    private static final String TAG = "ShareLiteAdMobScenes";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static InterstitialAd loaded;
    private static boolean loading;
    private static boolean showing;

    private AdMobReturnInterstitial() {
    }

    public static void bindFinish(AppCompatActivity activity, Toolbar toolbar,
                                  String scene) {
        // Preloading is registered before the handlers so an ad can be ready by the time the user
        // leaves.
        prepare(activity);
        Runnable finishWithAd = () -> showOrContinue(activity, scene, activity::finish);
        toolbar.setNavigationOnClickListener(view -> finishWithAd.run());
        // With the activity as owner, the callback follows that activity's lifecycle; because it
        // is always enabled, back finishes the screen only through the continuation.
        activity.getOnBackPressedDispatcher().addCallback(activity,
                new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        finishWithAd.run();
                    }
                });
    }

    public static void prepare(AppCompatActivity activity) {
        activity.getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onStart(@NonNull LifecycleOwner owner) {
                preload(activity.getApplicationContext());
            }
        });
    }

    private static void preload(Context context) {
        // At most one load runs and at most one ad is held; a failed load resets loading, so the
        // next start retries.
        if (loading || loaded != null) {
            return;
        }
        loading = true;
        MobileAds.initialize(context, status -> MAIN.post(() -> {
            AdRequest request = new AdRequest.Builder().build();
            String unitId = context.getString(R.string.admob_interstitial);
            InterstitialAd.load(context, unitId, request, new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(@NonNull InterstitialAd ad) {
                    loading = false;
                    loaded = ad;
                    Log.i(TAG, "return_interstitial LOADED " + unitId);
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError error) {
                    loading = false;
                    Log.i(TAG, "return_interstitial FAILED " + error.getCode());
                }
            });
        }));
    }

    static boolean isShowing() {
        return showing;
    }

    public static void showOrContinue(Activity activity, String scene, Runnable continuation) {
        // A second exit request while an ad is up is dropped without running its continuation; the
        // first request's continuation runs after dismissal.
        if (showing) {
            return;
        }
        InterstitialAd ad = loaded;
        // With no ad ready, or with the screen already closing, the exit proceeds at once instead
        // of waiting for a load.
        if (ad == null || activity.isFinishing() || activity.isDestroyed()) {
            continuation.run();
            return;
        }
        // Clearing loaded before show makes each ad single-use.
        loaded = null;
        showing = true;
        Context context = activity.getApplicationContext();
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                Log.i(TAG, scene + " SHOWN " + context.getString(R.string.admob_interstitial));
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                complete();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(@NonNull AdError error) {
                complete();
            }

            private void complete() {
                showing = false;
                // If the screen finished or was destroyed while the ad covered it, its exit action
                // is skipped; the next ad is requested either way.
                if (!activity.isDestroyed() && !activity.isFinishing()) {
                    continuation.run();
                }
                preload(context);
            }
        });
        ad.show(activity);
    }
}
