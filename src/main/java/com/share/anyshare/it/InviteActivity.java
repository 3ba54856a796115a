/*
 * Builds the invite screen. The toolbar's back action goes through the return-interstitial helper,
 * a business banner is bound, and five rows each start one invite channel. The QR row refuses to
 * show its dialog twice or after state is saved. The WhatsApp row is visible only while the
 * package is found. Failures from the share link and WhatsApp both end in the same toast.
 */
package com.share.anyshare.it;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.share.anyshare.it.ads.AdMobBusinessBanner;
import com.share.anyshare.it.ads.AdMobReturnInterstitial;
import com.share.anyshare.it.invite.InviteBluetoothAction;
import com.share.anyshare.it.invite.InviteQrDialogFragment;
import com.share.anyshare.it.invite.InviteWhatsAppShare;
import com.share.anyshare.it.invite.hotspot.InviteHotspotEntry;
import com.share.anyshare.it.settings.share.SettingsShareIntent;

/**
 * Invite screen: share a link, show a QR dialog, invite by hotspot or Bluetooth, or share through
 * WhatsApp when it is installed.
 */
public final class InviteActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sl_invite_activity_invite);

        Toolbar toolbar = findViewById(R.id.sl_invite_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.sl_invite_ic_arrowleft);
            actionBar.setTitle(getString(R.string.sl_invite_title_invite)
                    + " " + getString(R.string.app_name));
        }

        toolbar.setTitleTextColor(getColor(R.color.sl_invite_color_text_input));
        toolbar.setNavigationContentDescription(
                androidx.appcompat.R.string.abc_action_bar_up_description);
        AdMobReturnInterstitial.bindFinish(this, toolbar, "invite_back");
        AdMobBusinessBanner.bind(this, this, (FrameLayout) findViewById(R.id.sl_business_banner), "invite");

        findViewById(R.id.sl_invite_layout_share_link)
                .setOnClickListener(view -> shareLink());
        findViewById(R.id.sl_invite_layout_qr_code).setOnClickListener(view -> {
            // showNow after state is saved would throw IllegalStateException. The tag lookup
            // blocks a second dialog on fast double taps, since showNow commits immediately.
            if (getSupportFragmentManager().isStateSaved()
                    || getSupportFragmentManager().findFragmentByTag("invite-qr") != null) {
                return;
            }
            new InviteQrDialogFragment().showNow(getSupportFragmentManager(), "invite-qr");
        });
        findViewById(R.id.sl_invite_layout_what_app).setOnClickListener(view -> {
            if (!InviteWhatsAppShare.start(this)) showUnavailable();
        });
        // One entry object is created per activity and reused by every hotspot tap.
        InviteHotspotEntry hotspot = new InviteHotspotEntry(this, true);
        findViewById(R.id.sl_invite_layout_hotspot).setOnClickListener(view -> hotspot.start());
        findViewById(R.id.sl_invite_layout_bluetooth)
                .setOnClickListener(view -> InviteBluetoothAction.showRationale(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rechecked on every resume, so the row follows an install or removal made while the user
        // was away.
        boolean whatsAppInstalled;
        try {
            getPackageManager().getPackageInfo("com.whatsapp", 0);
            whatsAppInstalled = true;
        } catch (PackageManager.NameNotFoundException | SecurityException hidden) {
            whatsAppInstalled = false;
        }
        findViewById(R.id.sl_invite_layout_what_app).setVisibility(
                whatsAppInstalled ? View.VISIBLE : View.GONE);
    }

    private void shareLink() {
        // The chooser wraps the intent built by SettingsShareIntent. If no activity can take it,
        // the same unavailable toast as WhatsApp is shown.
        try {
            startActivity(Intent.createChooser(
                    SettingsShareIntent.create(this),
                    getString(R.string.sl_invite_share_link)));
        } catch (ActivityNotFoundException | SecurityException exception) {
            showUnavailable();
        }
    }

    private void showUnavailable() {
        Toast.makeText(this, R.string.navigation_unavailable, Toast.LENGTH_SHORT).show();
    }
}
