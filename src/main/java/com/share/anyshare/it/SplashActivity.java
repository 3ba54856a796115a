/*
 * Shows a splash screen that colours the app name and draws the window edge to edge. On a fresh
 * launch it also tries to show an interstitial ad, then passes the launch intent on to
 * MainActivity. A delayed runnable on the main handler is the fallback timeout. openMain is the
 * one exit point, and the timer, a failed load and ad dismissal all call it. The routed and
 * showingAd flags ensure only the first eligible call navigates. startedAt survives recreation, so
 * a restored splash only waits out the rest of its display time.
 */
package com.share.anyshare.it;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.lifecycle.Lifecycle;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.share.anyshare.it.settings.SettingsLanguage;
import com.share.anyshare.it.ui.NavigationBarAppearance;

public final class SplashActivity extends AppCompatActivity
{
    private static final long DISPLAY_DURATION_MS = 900L;
    private static final long AD_TIMEOUT_MS = 3500L;
    private static final String STATE_STARTED_AT = "splash_started_at";

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Built once so removeCallbacks can cancel the same Runnable object that postDelayed queued;
     * each new method reference would be a different object and would not match.
     */
    private final Runnable openMain = this::openMain;
    private long startedAt;
    /**
     * True while the interstitial is on screen; it blocks openMain so the timeout cannot navigate
     * underneath the ad.
     */
    private boolean showingAd;
    /**
     * Set once navigation begins, so repeated openMain calls do nothing.
     */
    private boolean routed;

    @Override
    protected void onCreate(Bundle state)
    {
        SettingsLanguage.applyStored(this);
        super.onCreate(state);
        setContentView(R.layout.sl_start_activity_splash);

        configureProductName();
        configureWindow();

        // On restore, falls back to the current time if the key is absent, which gives the full
        // display duration.
        startedAt = state == null
                ? SystemClock.elapsedRealtime()
                : state.getLong(STATE_STARTED_AT, SystemClock.elapsedRealtime());
        // A fresh start waits for the ad up to the timeout; a restored splash only finishes its display time.
        boolean freshStart = state == null;
        long delay = freshStart ? AD_TIMEOUT_MS : DISPLAY_DURATION_MS;
        // A fresh start gives about 3500 - 0 = 3500 ms. A splash restored 400 ms after start gets
        // 900 - 400 = 500 ms. A splash restored after 2000 ms gives -1100, which is clamped to 0,
        // so it opens at once.
        long remaining = delay - (SystemClock.elapsedRealtime() - startedAt);
        main.postDelayed(openMain, Math.max(0L, remaining));
        if (freshStart)
            loadAd();
    }

    private void loadAd()
    {
        // Switches to the UI thread so the flag checks and the load run on the same thread as the
        // timer and openMain.
        MobileAds.initialize(this, status -> runOnUiThread(() ->
        {
            // The timeout may already have routed while the SDK was initialising.
            if (routed || isFinishing() || isDestroyed())
                return;
            AdRequest request = new AdRequest.Builder().build();
            String unit = getString(R.string.admob_interstitial_splash);
            InterstitialAd.load(this, unit, request, new InterstitialAdLoadCallback()
            {
                @Override
                public void onAdLoaded(InterstitialAd ad)
                {
                    Log.i("ShareLiteAdMobScenes", "splash LOADED " + unit);
                    // An ad that loads while the activity is not resumed is dropped, and the
                    // pending timeout stays in charge.
                    if (routed || isFinishing() || isDestroyed()
                            || !getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED))
                        return;
                    showingAd = true;
                    // The timer is cancelled before show, so only dismissal or a show failure can
                    // now route.
                    main.removeCallbacks(openMain);
                    ad.setFullScreenContentCallback(new FullScreenContentCallback()
                    {
                        @Override
                        public void onAdShowedFullScreenContent()
                        {
                            Log.i("ShareLiteAdMobScenes", "splash SHOWN " + unit);
                        }

                        @Override
                        public void onAdDismissedFullScreenContent()
                        {
                            continueAfterAd();
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError)
                        {
                            // A failure to show clears the flag just as dismissal does; otherwise
                            // openMain would stay blocked and the splash would never leave.
                            continueAfterAd();
                        }
                    });
                    ad.show(SplashActivity.this);
                }

                @Override
                public void onAdFailedToLoad(LoadAdError adError)
                {
                    Log.i("ShareLiteAdMobScenes", "splash FAILED " + unit + " " + adError.getCode());
                    // Routes straight away instead of waiting for the remaining timeout.
                    openMain();
                }
            });
        }));
    }

    private void continueAfterAd()
    {
        showingAd = false;
        openMain();
    }

    @Override
    protected void onSaveInstanceState(Bundle state)
    {
        // Saves the original start time rather than a fresh one, so elapsed time keeps counting
        // across recreation.
        state.putLong(STATE_STARTED_AT, startedAt);
        super.onSaveInstanceState(state);
    }

    @Override
    protected void onDestroy()
    {
        // Stops a pending timeout from firing after destruction.
        main.removeCallbacks(openMain);
        super.onDestroy();
    }

    private void configureWindow()
    {
        getWindow().setStatusBarColor(getColor(R.color.sl_start_lp_background));
        NavigationBarAppearance.applyLightSurface(getWindow());
        if (Build.VERSION.SDK_INT >= 28)
        {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            // API 30 and later uses ALWAYS, while API 28 and 29 use SHORT_EDGES.
            params.layoutInDisplayCutoutMode = Build.VERSION.SDK_INT >= 30
                    ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                    : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(params);
        }
        if (Build.VERSION.SDK_INT >= 29)
        {
            getWindow().setStatusBarContrastEnforced(false);
            getWindow().setNavigationBarContrastEnforced(false);
        }
        // Content draws behind the system bars, and the status bar is set to dark icons for a
        // light background.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
                .setAppearanceLightStatusBars(true);
    }

    private void configureProductName()
    {
        String appName = getString(R.string.app_name);
        // The part before the second capitalised word gets the primary colour.
        int firstCapital = appName.length();
        // Scans from index 1, so a leading capital is ignored. For "MyApp", 'A' at index 2 splits
        // it into "My" and "App". With no later capital, firstCapital stays at the length, the
        // whole name gets the primary colour and the second span is empty.
        for (int index = 1; index < appName.length(); index++)
        {
            if (Character.isUpperCase(appName.charAt(index)))
                {
                    firstCapital = index;
                    break;
                }
        }
        SpannableString styledName = new SpannableString(appName);
        styledName.setSpan(new ForegroundColorSpan(getColor(R.color.sl_start_color_primary)),
                0, firstCapital, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        styledName.setSpan(new ForegroundColorSpan(getColor(R.color.sl_start_splash_text)),
                firstCapital, appName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView) findViewById(R.id.sl_start_tvAppName)).setText(styledName);
    }

    private void openMain()
    {
        if (routed || showingAd || isFinishing() || isDestroyed())
            return;
        // Set before starting the activity, so the guard above rejects any later caller.
        routed = true;
        main.removeCallbacks(openMain);
        Intent incoming = getIntent();
        // Copies the action, data, type and extras, so a share or view intent reaches MainActivity
        // as if sent there directly.
        Intent mainIntent = new Intent(this, MainActivity.class)
                .setAction(incoming.getAction())
                .setDataAndType(incoming.getData(), incoming.getType())
                .putExtras(incoming);
        if (incoming.getClipData() != null)
            mainIntent.setClipData(incoming.getClipData());
        // Keeps only the incoming URI-permission grant flags, so access to the forwarded content
        // URIs carries over; other incoming flags are dropped.
        mainIntent.addFlags(incoming.getFlags()
                & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
        startActivity(mainIntent);
        finish();
        // Removes the transition animation between the splash and MainActivity.
        overridePendingTransition(0, 0);
    }
}
