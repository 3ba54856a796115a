/*
 * Shows the address a browser should open while a web-share session is listening, lets the user
 * start a file pick for that connection, and hands off to the connected transfer screen when the
 * session reports a transfer request. The connection id and URL come from the launching Intent or,
 * after recreation, from an Intent rebuilt from saved state, and bindIntent validates both and
 * finishes the screen if either is bad. The session listener is registered only between onResume
 * and onPause. The picker, the handoff and every state change recheck isSuccessStateCurrent, so a
 * phase other than LISTENING or an unknown connection closes the screen. The leaving flag stops a
 * second exit or handoff once one has begun.
 */
package com.share.anyshare.it;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.share.anyshare.it.analytics.TransferAnalytics;
import com.share.anyshare.it.webshare.WebActivityIntents;
import com.share.anyshare.it.webshare.WebShareHotspotPolicy;
import com.share.anyshare.it.webshare.WebSharePreparationSession;

public final class WebConnectHintActivity extends BaseActivity {
    /**
     * The same key names the Intent extra, so saved state and launch extras are read by the same
     * bindIntent code.
     */
    private static final String STATE_URL = "url";
    /**
     * Connection id for which a handoff to the transfer screen already succeeded; openTransfer
     * refuses to start a second one for it.
     */
    private static final String STATE_TRANSFER_HANDOFF = "transfer_handoff";
    private WebSharePreparationSession session;
    private TextView urlView;
    private View sendView;
    private String activeUrl;
    private boolean entry;
    private int type;
    private String connectionId;
    private String transferHandoffConnection;
    /**
     * Set once an exit or handoff starts; openPicker, openTransfer and leaveHint check it so they
     * do not act on a screen that is already going away, and it is cleared only when the handoff
     * launch throws.
     */
    private boolean leaving;
    /**
     * True only between a successful onResume and onPause; it gates the picker and the handoff,
     * and tells finishStaleHint whether the listener is still registered.
     */
    private boolean resumed;
    private final WebSharePreparationSession.Listener sessionListener =
            new WebSharePreparationSession.Listener() {
                @Override
                public void onStateChanged(
                        WebSharePreparationSession.Snapshot snapshot) {
                    // Any session change that leaves this connection out of the LISTENING phase
                    // closes the hint.
                    if (!isSuccessStateCurrent()) {
                        finishStaleHint();
                    }
                }

                @Override
                public void onTransferRequested() {
                    openTransfer();
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sl_web_hint_activity);
        session = WebSharePreparationSession.get(this);
        configureToolbar();
        urlView = findViewById(R.id.sl_web_hint_url);
        sendView = findViewById(R.id.sl_web_hint_send);
        sendView.setOnClickListener(view -> openPicker());
        // On recreation the saved Bundle is rebuilt as an Intent so bindIntent validates it
        // exactly as it validates a fresh launch.
        Intent intent = savedInstanceState == null
                ? getIntent()
                : restoredIntent(savedInstanceState);
        // bindIntent has already called finish when it returns false, so the rest of setup is
        // skipped.
        if (!bindIntent(intent)) return;
        // Restored after bindIntent because bindIntent clears the handoff marker whenever the
        // connection differs from the current one, which at creation is always null.
        if (savedInstanceState != null) {
            transferHandoffConnection = savedInstanceState.getString(
                    STATE_TRANSFER_HANDOFF);
        }
        applyResponsiveSizing();
        getOnBackPressedDispatcher().addCallback(this,
                new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        leaveHint();
                    }
                });
    }

    /**
     * On a bad URL or a null or empty id it finishes the screen and returns false without changing
     * any field. A new connection id drops the handoff marker so a handoff done for an earlier
     * connection does not block the new one.
     */
    private boolean bindIntent(Intent intent) {
        String nextConnection = intent.getStringExtra(
                "com.share.anyshare.it.extra.WEB_CONNECTION");
        String nextActiveUrl = intent.getStringExtra(STATE_URL);
        if (!isValidActiveUrl(nextActiveUrl) || nextConnection == null
                || nextConnection.isEmpty()) {
            finishStaleHint();
            return false;
        }
        if (!nextConnection.equals(connectionId)) {
            transferHandoffConnection = null;
        }
        entry = intent.getBooleanExtra("entry", false);
        type = intent.getIntExtra("type", 0);
        connectionId = nextConnection;
        activeUrl = nextActiveUrl;
        urlView.setText(activeUrl);
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        String previousConnection = connectionId;
        if (!bindIntent(intent)) return;
        // A repeat Intent for the connection that was already handed off is ignored.
        if (previousConnection != null
                && previousConnection.equals(connectionId)
                && connectionId.equals(transferHandoffConnection)) {
            return;
        }
        // While paused nothing happens here and onResume rechecks state later; when resumed with a
        // pending transfer request it hands off, and when resumed with none it only finishes if
        // the session is no longer listening for this connection.
        if (!resumed || session.hasPendingTransferRequest(connectionId)) {
            if (resumed) openTransfer();
        } else if (!isSuccessStateCurrent()) {
            finishStaleHint();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stored under the same keys that restoredIntent reads back.
        outState.putBoolean("entry", entry);
        outState.putInt("type", type);
        outState.putString(STATE_URL, activeUrl);
        outState.putString(
                "com.share.anyshare.it.extra.WEB_CONNECTION", connectionId);
        outState.putString(STATE_TRANSFER_HANDOFF, transferHandoffConnection);
        super.onSaveInstanceState(outState);
    }

    private Intent restoredIntent(Bundle savedInstanceState) {
        return new Intent()
                .putExtra("entry", savedInstanceState.getBoolean("entry", false))
                .putExtra("type", savedInstanceState.getInt("type", 0))
                .putExtra(STATE_URL, savedInstanceState.getString(STATE_URL))
                .putExtra("com.share.anyshare.it.extra.WEB_CONNECTION",
                        savedInstanceState.getString(
                                "com.share.anyshare.it.extra.WEB_CONNECTION"));
    }

    private void configureToolbar() {
        Toolbar toolbar = findViewById(R.id.sl_web_hint_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(R.string.sl_web_hint_hotspot_mode);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.sl_web_hint_ic_arrowleft);
        }
        toolbar.setNavigationContentDescription(R.string.sl_web_hint_back);
        toolbar.setNavigationOnClickListener(view -> leaveHint());
    }

    private void applyResponsiveSizing() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Screens 1080 px wide or more keep the layout sizes; narrower ones get a shorter
        // illustration and smaller text, with the height set to 140 dp in pixels, e.g. density 2.0
        // gives 280 px.
        if (metrics.widthPixels >= 1080) return;
        View hero = findViewById(R.id.sl_web_hint_illustration);
        ViewGroup.LayoutParams params = hero.getLayoutParams();
        params.height = Math.round(140f * metrics.density);
        hero.setLayoutParams(params);
        urlView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        ((TextView) findViewById(R.id.sl_web_hint_connected)).setTextSize(
                TypedValue.COMPLEX_UNIT_SP, 16f);
        ((TextView) findViewById(R.id.sl_web_hint_summary)).setTextSize(
                TypedValue.COMPLEX_UNIT_SP, 14f);
        ((TextView) sendView).setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
    }

    private void openPicker() {
        // A tap while paused, leaving or no longer listening closes the hint instead of opening
        // the picker.
        if (leaving || !resumed || !isSuccessStateCurrent()) {
            finishStaleHint();
            return;
        }
        startActivity(new Intent(this, FilePickerActivity.class)
                .putExtra("action_", "web_share")
                .putExtra("entry", entry)
                .putExtra("com.share.anyshare.it.extra.WEB_CONNECTION",
                        connectionId)
                .putExtra("type", type));
    }

    private void openTransfer() {
        // Every guard must pass: a live, resumed screen, a connection not yet handed off, a
        // pending request in the session for it, and a LISTENING session.
        if (leaving || !resumed || isFinishing() || isDestroyed()) return;
        if (connectionId == null || connectionId.equals(transferHandoffConnection)
                || !session.hasPendingTransferRequest(connectionId)
                || !isSuccessStateCurrent()) return;
        // Set before launching so a back press or listener callback during the launch cannot start
        // another exit.
        leaving = true;
        Intent intent = WebActivityIntents.connected(this, true)
                .putExtra("entry", entry)
                .putExtra("com.share.anyshare.it.extra.WEB_CONNECTION",
                        connectionId)
                .putExtra("type", type);
        try {
            startActivity(intent);
            // The marker is recorded and the request acknowledged only after startActivity
            // returns, so a failed launch leaves the request pending.
            transferHandoffConnection = connectionId;
            session.acknowledgeTransferRequest(connectionId);
            finish();
        } catch (ActivityNotFoundException | SecurityException error) {
            // If no activity can take the Intent, the screen stays open and usable and the request
            // stays pending.
            leaving = false;
            Toast.makeText(this, R.string.navigation_unavailable,
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen can resume after the session has moved on; it then closes without registering
        // the listener.
        if (!isSuccessStateCurrent()) {
            finishStaleHint();
            return;
        }
        resumed = true;
        session.addListener(sessionListener);
    }

    @Override
    protected void onPause() {
        resumed = false;
        if (session != null) session.removeListener(sessionListener);
        super.onPause();
    }

    private void leaveHint() {
        if (leaving) return;
        leaving = true;
        TransferAnalytics.record(this, TransferAnalytics.Event.FLOW_EXIT,
                "web_hint", "user_back", "no_observed_blocker", null, null,
                connectionId, 2L);
        // Backing out also tells the session to pause serving this connection.
        if (session != null) session.pauseServing(connectionId);
        finish();
    }

    private void finishStaleHint() {
        // Calls made after finishing has begun do nothing.
        if (isFinishing() || isDestroyed()) return;
        leaving = true;
        // Removes the listener only when onResume registered it.
        if (resumed && session != null) session.removeListener(sessionListener);
        finish();
    }

    /**
     * True only when a session exists, the connection id and URL are set, the session treats the
     * id as a browser connection and its phase is LISTENING.
     */
    private boolean isSuccessStateCurrent() {
        return session != null
                && connectionId != null
                && !connectionId.isEmpty()
                && activeUrl != null
                && session.isBrowserConnection(connectionId)
                && session.snapshot().phase()
                == WebSharePreparationSession.Phase.LISTENING;
    }

    static boolean isValidActiveUrl(String value) {
        if (value == null || !value.startsWith("http://")) return false;
        String authority = value.substring("http://".length());
        if (authority.isEmpty() || authority.indexOf('/') >= 0
                || authority.indexOf('?') >= 0 || authority.indexOf('#') >= 0)
            return false;
        int colon = authority.lastIndexOf(':');
        // Rejects a missing colon, a missing host (colon first) and an empty port (colon last).
        if (colon <= 0 || colon == authority.length() - 1) return false;
        String host = authority.substring(0, colon);
        String portText = authority.substring(colon + 1);
        // Limiting the port to five digits keeps parseInt within int range; 99999 parses and is
        // then rejected by the range check, as is 0.
        if (!WebShareHotspotPolicy.isValidIpv4(host) || portText.length() > 5)
            return false;
        for (int i = 0; i < portText.length(); i++) {
            if (!Character.isDigit(portText.charAt(i))) return false;
        }
        int port = Integer.parseInt(portText);
        return port >= 1 && port <= 65535;
    }

    @Override
    protected void onDestroy() {
        if (session != null) session.removeListener(sessionListener);
        super.onDestroy();
    }
}
