/*
 * Attaches QA AdMob banner and native ads to a fixed set of screens by registering one lifecycle
 * observer per qualifying activity. On the first onStart it initializes the Mobile Ads SDK. Back
 * on the UI thread, it picks which units to request from the activity's type, its "code" intent
 * extra, or whether a startup ad slot exists in the layout. Each loaded native ad is stored in one
 * shared field that the display callbacks read, so each callback runs right after the load that
 * set it. On Home, back presses open a bottom exit dialog whose ad slot is filled at once or
 * refreshed when the exit native arrives; onStop pauses and onDestroy releases what the observer
 * holds.
 */
package com.share.anyshare.it.ads;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatRatingBar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.share.anyshare.it.ConnectionCheckActivity;
import com.share.anyshare.it.HomeActivity;
import com.share.anyshare.it.R;
import com.share.anyshare.it.WebShareModeSelectActivity;
import com.share.anyshare.it.startup.StartupLanguageActivity;
import com.share.anyshare.it.webshare.WebHotspotPermissionActivity;

/**
 * Requests the QA AdMob banner and native units for selected screens.
 */
final class AdMobScenesQa implements DefaultLifecycleObserver {
    /**
     * Log tag shared by every load, impression and failure message from this observer.
     */
    private static final String TAG = "ShareLiteAdMobScenes";

    private final AppCompatActivity activity;
    /**
     * Set on the first onStart so SDK initialization and the ad requests happen once per observer,
     * although onStart repeats each time the screen comes back to the foreground.
     */
    private boolean requested;
    /**
     * Only created on the web share mode screen; on other screens it stays null and the resume,
     * pause and destroy calls are skipped.
     */
    private AdView banner;
    /**
     * The exit dialog while it is open, cleared by its dismiss listener; lets showExit ignore
     * repeated back presses and lets refreshExitAd find the ad host.
     */
    private Dialog exitDialog;
    /**
     * Most recently loaded native ad, overwritten by each successful load; every creative builder
     * reads its assets from this field.
     */
    private NativeAd nativeAd;
    /**
     * Last NativeAdView built by nativeCard or nativeCreative, released in onDestroy.
     */
    private NativeAdView nativeView;
    /**
     * Exit-dialog card, inflated once and then moved from host to host each time the dialog is
     * rebuilt or refreshed.
     */
    private View exitAdCard;

    /**
     * Only the listed screens get an observer. ConnectionCheckActivity qualifies only when its
     * "code" extra is 3; a missing extra reads as -1, so it gets no ads. The cast assumes every
     * listed activity is an AppCompatActivity.
     */
    static void observe(Activity activity) {
        boolean hotspotChecklist = activity instanceof ConnectionCheckActivity
                && activity.getIntent().getIntExtra("code", -1) == 3;
        if (activity instanceof HomeActivity
                || activity instanceof WebShareModeSelectActivity
                || activity instanceof WebHotspotPermissionActivity
                || activity instanceof StartupLanguageActivity
                || hotspotChecklist) {
            AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
            // The lifecycle keeps the observer, so no other reference is stored; the observer then
            // receives onStart, onStop and onDestroy for that activity.
            appCompatActivity.getLifecycle().addObserver(new AdMobScenesQa(appCompatActivity));
        }
    }

    private AdMobScenesQa(AppCompatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        // Resume runs on every start, before the one-time check, so it pairs with the pause in
        // onStop.
        if (banner != null) banner.resume();
        if (requested) return;
        requested = true;
        // The initialization callback can arrive off the main thread, so all view work is posted
        // to the UI thread. available() then drops the work if the activity finished while the SDK
        // was starting.
        MobileAds.initialize(activity, status -> activity.runOnUiThread(() -> {
            if (!available()) return;
            AdRequest request = new AdRequest.Builder().build();
            // The screen type chooses the unit: the banner for web mode selection, the small
            // native for the hotspot and checklist screens, and the exit native for Home.
            if (activity instanceof WebShareModeSelectActivity) loadWebBanner(request);
            if (activity instanceof WebHotspotPermissionActivity) {
                loadNative(request, R.string.admob_small_native, this::showHotspotNative);
            }
            if (activity instanceof ConnectionCheckActivity
                    && activity.getIntent().getIntExtra("code", -1) == 3) {
                loadNative(request, R.string.admob_small_native, this::showChecklistNative);
            }
            // This slot is found by view id rather than by activity type, so any observed screen
            // whose layout contains it gets a small native card filling the frame.
            FrameLayout startup = activity.findViewById(R.id.sl_start_language_ad);
            if (startup != null) loadNative(request, R.string.admob_small_native, () -> {
                startup.removeAllViews();
                startup.addView(smallNativeCreative(), new FrameLayout.LayoutParams(-1, -1));
                startup.setVisibility(View.VISIBLE);
            });
            if (activity instanceof HomeActivity) {
                // The back handler is installed before the exit native is requested. A back press
                // before the ad arrives opens the dialog with its ad slot hidden, and
                // refreshExitAd fills it if the dialog is still open when the ad loads.
                installBackHandler(this::showExit);
                loadNative(request, R.string.admob_native_exit, this::refreshExitAd);
            }
        }));
    }

    private boolean available() {
        return !activity.isDestroyed() && !activity.isFinishing();
    }

    private void installBackHandler(Runnable action) {
        // The callback is bound to the activity's lifecycle and created enabled, so it replaces
        // the default back behaviour; the screen then finishes only through the dialog's confirm
        // button.
        activity.getOnBackPressedDispatcher().addCallback(activity, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                action.run();
            }
        });
    }

    private void loadWebBanner(AdRequest request) {
        String unit = activity.getString(R.string.admob_banner);
        banner = new AdView(activity);
        banner.setAdUnitId(unit);
        banner.setAdSize(AdSize.BANNER);
        banner.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // The parent check stops a later onAdLoaded for the same banner from adding it to
                // the layout a second time.
                if (!available() || banner.getParent() != null) return;
                androidx.appcompat.widget.Toolbar toolbar = activity.findViewById(R.id.sl_web_toolbar);
                // Assumes the toolbar sits directly in a ConstraintLayout and the child at index 1
                // is the view below it; that view gets an id if it has none so it can be
                // constrained.
                ConstraintLayout root = (ConstraintLayout) toolbar.getParent();
                View selector = root.getChildAt(1);
                if (selector.getId() == View.NO_ID) selector.setId(View.generateViewId());
                // The banner goes under the toolbar first, then the selector's top is re-pinned to
                // the banner's bottom so the selector moves down instead of being overlapped.
                attach(root, banner, ConstraintSet.TOP, toolbar.getId(), ConstraintSet.BOTTOM);
                ConstraintSet constraints = new ConstraintSet();
                constraints.clone(root);
                constraints.connect(selector.getId(), ConstraintSet.TOP, banner.getId(), ConstraintSet.BOTTOM);
                constraints.applyTo(root);
                Log.i(TAG, "web_share LOADED " + unit);
            }

            @Override
            public void onAdImpression() {
                Log.i(TAG, "web_share IMPRESSION " + unit);
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError error) {
                failed(unit, error);
            }
        });
        banner.loadAd(request);
    }

    /**
     * Each call builds its own AdLoader. On success the ad is stored in the shared nativeAd field
     * and onReady runs, building its creative from that field. An ad that arrives after the
     * activity began finishing is destroyed, and onReady is skipped.
     */
    private void loadNative(AdRequest request, int unitResource, Runnable onReady) {
        String unit = activity.getString(unitResource);
        new AdLoader.Builder(activity, unit)
                .forNativeAd(nativeAd -> {
                    if (!available()) {
                        nativeAd.destroy();
                        return;
                    }
                    this.nativeAd = nativeAd;
                    Log.i(TAG, activity.getClass().getSimpleName() + " LOADED " + unit);
                    onReady.run();
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdImpression() {
                        Log.i(TAG, activity.getClass().getSimpleName() + " IMPRESSION " + unit);
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError error) {
                        failed(unit, error);
                    }
                })
                .build()
                .loadAd(request);
    }

    private void showHotspotNative() {
        // Places the code-built creative at the bottom of the hotspot view's parent, stretched
        // between the parent's start and end edges.
        ConstraintLayout root = (ConstraintLayout) activity.findViewById(R.id.sl_web_ly_hotspot).getParent();
        attach(root, nativeCreative(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
    }

    /**
     * Inserts the ad above the next pane, then re-anchors the rows above the ad, so the vertical
     * order becomes rows, ad, next pane.
     */
    private void showChecklistNative() {
        View rows = activity.findViewById(R.id.connection_check_rows);
        android.widget.RelativeLayout root = (android.widget.RelativeLayout) rows.getParent();
        NativeAdView view = nativeCreative();
        // A generated id is needed so the rows' ABOVE rule can reference the ad.
        view.setId(View.generateViewId());
        android.widget.RelativeLayout.LayoutParams layout = new android.widget.RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // alignWithParent makes the ABOVE rule fall back to the parent if the next pane is missing
        // or GONE.
        layout.alignWithParent = true;
        layout.addRule(android.widget.RelativeLayout.ABOVE, R.id.connection_check_next_pane);
        root.addView(view, layout);
        android.widget.RelativeLayout.LayoutParams rowsLayout =
                (android.widget.RelativeLayout.LayoutParams) rows.getLayoutParams();
        rowsLayout.addRule(android.widget.RelativeLayout.ABOVE, view.getId());
        rows.setLayoutParams(rowsLayout);
    }

    private void showExit() {
        // A new dialog is built on each back press unless one is already showing, so repeated
        // presses do not stack dialogs.
        if (exitDialog != null && exitDialog.isShowing()) return;
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View layout = activity.getLayoutInflater().inflate(R.layout.sl_native_ad_exit_dialog, null, false);
        dialog.setContentView(layout);
        dialog.setCanceledOnTouchOutside(true);
        // Fills the ad host right away: hidden when no native ad has loaded yet, otherwise showing
        // the card.
        populateExitAd(layout.findViewById(R.id.sl_native_ad_exit_host));
        layout.findViewById(R.id.sl_native_ad_exit_close).setOnClickListener(v -> dialog.dismiss());
        layout.findViewById(R.id.sl_native_ad_exit_confirm)
                .setOnClickListener(v -> {
                    dialog.dismiss();
                    activity.finish();
                });
        dialog.setOnDismissListener(dismissed -> {
            // The identity check keeps a late dismiss of an older dialog from clearing the
            // reference to a newer one.
            if (exitDialog == dialog) exitDialog = null;
        });
        exitDialog = dialog;
        dialog.show();

        // Window attributes are set after show(); if the dialog has no window, the styling is
        // skipped and the dialog keeps its defaults.
        Window window = dialog.getWindow();
        if (window == null) return;
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // A dim amount of 0.45 darkens the content behind the dialog by 45 percent.
        window.setDimAmount(0.45f);
    }

    private void refreshExitAd() {
        // Runs when the exit native loads. It only updates a dialog that is open; otherwise the
        // next showExit picks up the stored ad.
        if (exitDialog == null || !exitDialog.isShowing() || nativeAd == null) return;
        FrameLayout host = exitDialog.findViewById(R.id.sl_native_ad_exit_host);
        if (host != null) populateExitAd(host);
    }

    /**
     * With no ad yet the host is emptied and GONE, so the dialog shows only its buttons.
     */
    private void populateExitAd(FrameLayout host) {
        if (host == null) return;
        if (nativeAd == null) {
            host.removeAllViews();
            host.setVisibility(View.GONE);
            return;
        }
        // The card is built from whichever ad is stored at the first call and then reused; it is
        // not rebuilt for later ads.
        if (exitAdCard == null) exitAdCard = nativeCard(R.layout.sl_native_ad_exit);
        // A view can have only one parent, and addView throws IllegalStateException otherwise, so
        // the card is detached from a previous dialog's host first.
        ViewParent parent = exitAdCard.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(exitAdCard);
        }
        host.addView(exitAdCard, new FrameLayout.LayoutParams(-1, -1));
        host.setVisibility(View.VISIBLE);
    }

    private View smallNativeCreative() {
        return nativeCard(R.layout.sl_native_ad_small);
    }

    /**
     * The inflated layout must contain the NativeAdView, badge and headline, which are used
     * without null checks. Body, icon, media, call to action and stars are optional and checked.
     * Each asset view is registered on the NativeAdView before setNativeAd binds the ad at the
     * end.
     */
    private View nativeCard(int layoutId) {
        View root = activity.getLayoutInflater().inflate(layoutId, null, false);
        nativeView = root.findViewById(R.id.sl_native_ad_view);

        TextView badge = root.findViewById(R.id.sl_native_ad_badge);
        TextView headline = root.findViewById(R.id.sl_native_ad_headline);
        TextView body = root.findViewById(R.id.sl_native_ad_body);
        ImageView icon = root.findViewById(R.id.sl_native_ad_icon);
        MediaView media = root.findViewById(R.id.sl_native_ad_media);
        AppCompatButton cta = root.findViewById(R.id.sl_native_ad_cta);
        AppCompatRatingBar stars = root.findViewById(R.id.sl_native_ad_stars);

        badge.setVisibility(View.VISIBLE);
        headline.setText(nativeAd.getHeadline());
        headline.setVisibility(visible(nativeAd.getHeadline()));
        nativeView.setHeadlineView(headline);

        String bodyText = nativeAd.getBody();
        // The body is registered only when its text is non-blank; otherwise the view is hidden and
        // left unregistered.
        if (body != null && bodyText != null && !bodyText.trim().isEmpty()) {
            body.setText(bodyText);
            body.setVisibility(View.VISIBLE);
            nativeView.setBodyView(body);
        } else if (body != null) body.setVisibility(View.GONE);

        NativeAd.Image adIcon = nativeAd.getIcon();
        if (icon != null) {
            nativeView.setIconView(icon);
            if (adIcon != null) {
                icon.setImageDrawable(adIcon.getDrawable());
                icon.setVisibility(View.VISIBLE);
            } else icon.setVisibility(View.GONE);
        }

        // The media view is registered only when the ad has media content, so an ad without media
        // leaves it GONE.
        if (media != null && nativeAd.getMediaContent() != null) {
            nativeView.setMediaView(media);
            media.setVisibility(View.VISIBLE);
        } else if (media != null) media.setVisibility(View.GONE);

        String ctaText = nativeAd.getCallToAction();
        if (cta != null) {
            nativeView.setCallToActionView(cta);
            cta.setText(ctaText);
            cta.setVisibility(visible(ctaText));
        }

        Double rating = nativeAd.getStarRating();
        // Stars show only for a present, positive rating: 4.5 gives 4.5 stars, while null or 0
        // hides the bar.
        if (stars != null && rating != null && rating > 0) {
            stars.setRating(rating.floatValue());
            stars.setVisibility(View.VISIBLE);
            nativeView.setStarRatingView(stars);
        } else if (stars != null) stars.setVisibility(View.GONE);

        // Binding comes last, after every asset view is registered.
        nativeView.setNativeAd(nativeAd);
        return root;
    }

    /**
     * Null or whitespace-only text hides the view: "  " gives GONE, "Install" gives VISIBLE.
     */
    private int visible(String value) {
        return value == null || value.trim().isEmpty() ? View.GONE : View.VISIBLE;
    }

    /**
     * Builds a creative entirely in code: a vertical column inside a new NativeAdView holding a
     * fixed label, the headline, a 128dp media view when the ad has media, and a button when it
     * has a call to action.
     */
    private NativeAdView nativeCreative() {
        nativeView = new NativeAdView(activity);
        LinearLayout container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);
        // Padding is 16dp on the sides and 8dp top and bottom, converted with dp().
        container.setPadding(dp(16), dp(8), dp(16), dp(8));
        nativeView.addView(container);

        TextView label = new TextView(activity);
        label.setText("广告");
        container.addView(label);

        TextView headline = new TextView(activity);
        headline.setText(nativeAd.getHeadline());
        headline.setTextSize(17);
        container.addView(headline);
        nativeView.setHeadlineView(headline);

        if (nativeAd.getMediaContent() != null) {
            MediaView media = new MediaView(activity);
            container.addView(media, new LinearLayout.LayoutParams(-1, dp(128)));
            nativeView.setMediaView(media);
        }
        if (nativeAd.getCallToAction() != null) {
            Button action = new Button(activity);
            action.setText(nativeAd.getCallToAction());
            container.addView(action);
            nativeView.setCallToActionView(action);
        }
        nativeView.setNativeAd(nativeAd);
        return nativeView;
    }

    /**
     * Adds the ad with a fresh id and constrains it between the parent's start and end. A banner
     * keeps WRAP_CONTENT width, so it stays at its fixed size centered; any other view uses
     * MATCH_CONSTRAINT to stretch edge to edge. The set is cloned after addView so it includes the
     * new view.
     */
    private void attach(
            ConstraintLayout root,
            View ad,
            int edge,
            int target,
            int targetEdge) {
        ad.setId(View.generateViewId());
        root.addView(ad, new ConstraintLayout.LayoutParams(
                ad instanceof AdView ? ViewGroup.LayoutParams.WRAP_CONTENT : ConstraintLayout.LayoutParams.MATCH_CONSTRAINT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        ConstraintSet constraints = new ConstraintSet();
        constraints.clone(root);
        constraints.connect(ad.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
        constraints.connect(ad.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
        constraints.connect(ad.getId(), edge, target, targetEdge);
        constraints.applyTo(root);
    }

    /**
     * Converts dp to pixels with rounding: at density 2.75, dp(16) is 44 and dp(128) is 352.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Failures are only logged, with domain, code and message; nothing is retried.
     */
    private void failed(String unit, @NonNull LoadAdError error) {
        Log.i(TAG, "FAILED " + unit + " "
                + error.getDomain() + "/" + error.getCode() + " " + error.getMessage());
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        // Only the banner is paused; the native ads have no pause call here.
        if (banner != null) banner.pause();
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        if (banner != null) banner.destroy();
        if (exitDialog != null) exitDialog.dismiss();
        if (nativeView != null) nativeView.destroy();
        if (nativeAd != null) nativeAd.destroy();
    }

}
