/*
 * Hosts an invite hotspot session and shows its network name, passphrase, URL and two QR codes
 * once the session reports ready. The session survives configuration changes as the
 * non-configuration instance and is re-pointed at the new activity. It is closed when the activity
 * is destroyed for good or a failure ends the flow. The flags for awaiting return and manual
 * hotspot required, plus a terminal failure tag, are saved in the bundle. A recreated activity
 * therefore either reshows the failure dialog or resumes the manual prompt and adoption cycle.
 */
package com.share.anyshare.it;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.zxing.WriterException;
import com.share.anyshare.it.invite.hotspot.InviteHotspotQr;
import com.share.anyshare.it.invite.hotspot.InviteHotspotSession;

public final class HotspotShareActivity extends BaseActivity implements InviteHotspotSession.Callback {
    public static final String EXTRA_ENTRY = "entry";

    private static final String STATE_AWAITING_MANUAL_RETURN = "awaiting_manual_hotspot_return";
    private static final String STATE_MANUAL_HOTSPOT_REQUIRED = "manual_hotspot_required";
    /**
     * Holds TERMINAL_EXISTING, TERMINAL_CREATE_FAILED or null. When it is non-null on restore, no
     * session is created or reattached.
     */
    private static final String STATE_TERMINAL_FAILURE = "terminal_hotspot_failure";
    private static final String TERMINAL_EXISTING = "existing_hotspot";
    private static final String TERMINAL_CREATE_FAILED = "create_failed";

    private InviteHotspotSession session;
    private boolean awaitingManualReturn;
    private boolean manualHotspotRequired;
    /**
     * Stops the manual prompt from being stacked. It is not saved, so a recreated activity can
     * show the prompt again.
     */
    private boolean manualPromptShown;
    private String terminalFailure;
    private TextView hotspot;
    private TextView passphrase;
    private TextView url;
    private View passphrasePane;
    private View progress;
    private ImageView hotspotQr;
    private ImageView urlQr;
    private AlertDialog manualPrompt;
    private AlertDialog failureDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_hotspot);
        bindToolbar();

        hotspot = (TextView) findViewById(R.id.hotspot);
        passphrase = (TextView) findViewById(R.id.pwd);
        url = (TextView) findViewById(R.id.url);
        passphrasePane = findViewById(R.id.pwd_pane);
        progress = findViewById(R.id.progress);
        hotspotQr = (ImageView) findViewById(R.id.hotspot_qr);
        urlQr = (ImageView) findViewById(R.id.qr_code);
        // The views start in the preparing state until a session callback or a restored failure
        // changes them.
        showPreparing();

        if (savedInstanceState != null) {
            awaitingManualReturn =
                    savedInstanceState.getBoolean(STATE_AWAITING_MANUAL_RETURN, false);
            manualHotspotRequired =
                    savedInstanceState.getBoolean(STATE_MANUAL_HOTSPOT_REQUIRED, false);
            terminalFailure = savedInstanceState.getString(STATE_TERMINAL_FAILURE);
        }
        // Returns the session from onRetainCustomNonConfigurationInstance after a rotation, and
        // null on a fresh start.
        Object retainedSession = getLastCustomNonConfigurationInstance();
        if (terminalFailure != null) {
            // A terminal failure takes precedence over a retained session. Any tag other than the
            // existing-hotspot one rebuilds the close-only failure dialog.
            if (TERMINAL_EXISTING.equals(terminalFailure)) showExistingHotspotFailure();
            else showFailure(false);
        } else if (retainedSession instanceof InviteHotspotSession) {
            session = (InviteHotspotSession) retainedSession;
            // Rebinding sends callbacks to this instance instead of the destroyed one.
            session.setCallback(this);
        } else {
            session = new InviteHotspotSession(this, this);
            session.start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After a terminal failure there is no session, so resuming does nothing.
        if (session == null) return;
        // Both the awaiting-return case and the plain case ask the session to adopt a hotspot the
        // user may have switched on. Only the case where manual setup is required and no return is
        // pending reshows the prompt.
        if (awaitingManualReturn) session.requestManualHotspotAdoption();
        else if (manualHotspotRequired) showManualHotspotPrompt();
        else session.requestManualHotspotAdoption();
    }

    @Override
    protected void onDestroy() {
        dismissManualPrompt();
        if (failureDialog != null && failureDialog.isShowing()) failureDialog.dismiss();
        failureDialog = null;
        // During rotation the session stays open so the next instance can pick it up; otherwise it
        // is closed here.
        if (session != null && !isChangingConfigurations()) session.close();
        session = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return session;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(STATE_AWAITING_MANUAL_RETURN, awaitingManualReturn);
        outState.putBoolean(STATE_MANUAL_HOTSPOT_REQUIRED, manualHotspotRequired);
        outState.putString(STATE_TERMINAL_FAILURE, terminalFailure);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onReady(InviteHotspotSession.Details details) {
        // Callbacks can arrive after finish(), so each callback returns early in that case.
        if (isFinishing() || isDestroyed()) return;
        // A ready session clears every manual and failure flag, including manualPromptShown, so a
        // later manual prompt is not blocked.
        dismissManualPrompt();
        awaitingManualReturn = false;
        manualHotspotRequired = false;
        manualPromptShown = false;
        terminalFailure = null;
        String wifiPayload = InviteHotspotSession.wifiQrPayload(details);
        // Both QR payloads are required; a missing one is treated as a non-manual failure.
        if (wifiPayload == null || details.url() == null) {
            showFailure(false);
            return;
        }
        progress.setVisibility(View.GONE);

        // The text is cleared and then appended with a leading space. For example, the SSID "Room"
        // is shown as " Room".
        hotspot.setText("");
        hotspot.append(" ");
        hotspot.append(details.ssid());
        // The passphrase row appears only on API 26 and later with a non-empty value. Otherwise
        // the pane is hidden and its text stays cleared, so no earlier passphrase remains.
        boolean showPassphrase = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && details.passphrase() != null
                && !details.passphrase().isEmpty();
        passphrasePane.setVisibility(showPassphrase ? View.VISIBLE : View.GONE);
        passphrase.setText("");
        if (showPassphrase) {
            passphrase.append(" ");
            passphrase.append(details.passphrase());
        }
        url.setText(details.url());

        // Both bitmaps are encoded before either is set. If either encoding fails, both images are
        // cleared, so one QR never shows without the other.
        try {
            Bitmap wifiCode = InviteHotspotQr.encode(wifiPayload);
            Bitmap urlCode = InviteHotspotQr.encode(details.url());
            hotspotQr.setImageBitmap(wifiCode);
            urlQr.setImageBitmap(urlCode);
        } catch (WriterException exception) {
            hotspotQr.setImageDrawable(null);
            urlQr.setImageDrawable(null);
        }
    }

    @Override
    public void onFailed(int reason) {
        if (isFinishing() || isDestroyed()) return;
        // Reason 3 ends in the existing-hotspot dialog. Reason 2 sets the manual flag and leads to
        // the manual prompt. Any other reason becomes a terminal create failure.
        if (reason == 3) {
            showExistingHotspotFailure();
            return;
        }
        manualHotspotRequired = reason == 2;
        showFailure(manualHotspotRequired);
    }

    @Override
    public void onManualHotspotUnavailable() {
        // Ignored unless the user is in the manual flow, so this callback during normal setup
        // cannot raise the prompt.
        if (isFinishing() || isDestroyed() || !(awaitingManualReturn || manualHotspotRequired)) return;
        dismissManualPrompt();
        awaitingManualReturn = false;
        manualHotspotRequired = true;
        // Clearing the shown flag lets the guard in showManualHotspotPrompt allow a fresh prompt.
        manualPromptShown = false;
        showManualHotspotPrompt();
    }

    @Override
    public void onStopped() {
        // A stopped session is handled as a terminal create failure.
        if (isFinishing() || isDestroyed()) return;
        dismissManualPrompt();
        awaitingManualReturn = false;
        manualHotspotRequired = false;
        showFailure(false);
    }

    private void bindToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_icon_back);
            actionBar.setTitle(R.string.invite_hotspot_title);
        }
        toolbar.setNavigationIcon(R.drawable.ic_icon_back);
        toolbar.setNavigationOnClickListener(view -> finish());
    }

    private void showPreparing() {
        progress.setVisibility(View.VISIBLE);
        hotspot.setText("");
        passphrase.setText("");
        url.setText("");
        passphrasePane.setVisibility(View.GONE);
        hotspotQr.setImageDrawable(null);
        urlQr.setImageDrawable(null);
    }

    private void showFailure(boolean manual) {
        // The manual case keeps the session and only shows the prompt. The other case records the
        // tag, closes and drops the session, and shows a non-cancelable dialog whose only button
        // finishes.
        showPreparing();
        if (manual) {
            terminalFailure = null;
            showManualHotspotPrompt();
            return;
        }
        dismissManualPrompt();
        terminalFailure = TERMINAL_CREATE_FAILED;
        progress.setVisibility(View.GONE);
        if (session != null) session.close();
        session = null;
        failureDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.invite_hotspot_create_failed)
                .setPositiveButton(R.string.invite_hotspot_close, (dialog, which) -> finish())
                .setCancelable(false)
                .show();
    }

    private void showManualHotspotPrompt() {
        // The required flag is set before the dialog appears, so a recreation in between saves it.
        if (manualPromptShown || isFinishing() || isDestroyed()) return;
        manualHotspotRequired = true;
        manualPromptShown = true;
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.invite_hotspot_manual_title)
                .setMessage(R.string.invite_hotspot_manual_message)
                .setPositiveButton(R.string.invite_hotspot_open, (prompt, which) -> {
                    // If a settings screen opened, the state switches to awaiting-return so the
                    // next onResume asks the session to adopt the hotspot. If none opened, the
                    // prompt is shown again.
                    if (openHotspotSettings()) {
                        manualHotspotRequired = false;
                        manualPromptShown = false;
                        awaitingManualReturn = true;
                    } else {
                        manualPromptShown = false;
                        showManualHotspotPrompt();
                    }
                })
                .setNegativeButton(R.string.invite_hotspot_close, (prompt, which) -> finish())
                .setCancelable(false)
                .create();
        manualPrompt = dialog;
        dialog.setOnDismissListener(ignored -> {
            // The field is cleared only if it still refers to this dialog, so a newer prompt is
            // kept.
            if (manualPrompt == dialog) manualPrompt = null;
        });
        dialog.show();
    }

    private void dismissManualPrompt() {
        // The field is cleared before dismissing, so the dismiss listener finds a different value
        // and leaves it alone.
        AlertDialog prompt = manualPrompt;
        manualPrompt = null;
        if (prompt != null && prompt.isShowing()) prompt.dismiss();
    }

    private void showExistingHotspotFailure() {
        // Follows the same terminal path as a create failure, but its open button launches hotspot
        // settings before finishing.
        showPreparing();
        dismissManualPrompt();
        terminalFailure = TERMINAL_EXISTING;
        progress.setVisibility(View.GONE);
        if (session != null) session.close();
        session = null;
        new AlertDialog.Builder(this)
                .setTitle(R.string.invite_hotspot_existing_title)
                .setMessage(R.string.invite_hotspot_existing_message)
                .setPositiveButton(R.string.invite_hotspot_open, (dialog, which) -> {
                    openHotspotSettings();
                    finish();
                })
                .setNegativeButton(R.string.invite_hotspot_cancel, (dialog, which) -> finish())
                .setCancelable(false)
                .show();
    }

    private boolean openHotspotSettings() {
        // Tries the tethering settings component directly, then the general wireless settings.
        // Returns false only if both launches throw.
        Intent hotspot = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .setComponent(new ComponentName(
                        "com.android.settings",
                        "com.android.settings.TetherSettings"));
        try {
            startActivity(hotspot);
            return true;
        } catch (ActivityNotFoundException | SecurityException hiddenSettingsFailure) {
            try {
                startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                return true;
            } catch (ActivityNotFoundException | SecurityException fallbackFailure) {
                return false;
            }
        }
    }
}
