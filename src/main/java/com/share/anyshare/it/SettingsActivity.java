/*
 * Settings screen that binds the profile header, statistics, storage location, language, feedback,
 * sharing, rating and legal links on creation. The stored language is applied before the activity
 * is set up. onResume re-reads the profile, language label, storage location and statistics, so
 * values changed on other screens appear on return. Actions that cannot be started show a short
 * toast instead.
 */
package com.share.anyshare.it;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.share.anyshare.it.ads.AdMobReturnInterstitial;
import com.share.anyshare.it.feedback.FeedbackDialog;
import com.share.anyshare.it.settings.SettingsLanguage;
import com.share.anyshare.it.settings.SettingsLanguageDialog;
import com.share.anyshare.it.settings.SettingsStoreAction;
import com.share.anyshare.it.settings.SettingsVersion;
import com.share.anyshare.it.settings.legal.LegalDocument;
import com.share.anyshare.it.settings.share.SettingsShareIntent;
import com.share.anyshare.it.settings.statistics.SettingsStatisticsController;
import com.share.anyshare.it.settings.storage.StorageLocationController;
import com.share.anyshare.it.ui.batterysettings.BatterySettingsLauncher;

public final class SettingsActivity extends BaseActivity {
    private SettingsStatisticsController statisticsController;
    private StorageLocationController storageLocationController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and setContentView, so the stored language applies before the
        // layout is inflated.
        SettingsLanguage.applyStored(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sl_settings_activity);
        bindToolbar();
        bindProfile();
        bindStatistics();
        bindActions();
        bindHiddenCompatibilityControls();
        bindVersion();
        storageLocationController = StorageLocationController.attach(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Profile name and avatar are read on every resume rather than once, so edits from
        // ProfileSettingActivity show on return.
        ProfileStore profileStore = new ProfileStore(this);
        ((ImageView) findViewById(R.id.header)).setImageResource(
                ProfileAvatars.resource(profileStore.profileAvatar()));
        ((TextView) findViewById(R.id.name)).setText(profileStore.name());
        ((TextView) findViewById(R.id.language)).setText(
                SettingsLanguage.currentLabel(this));
        // Controllers are created in onCreate; the null checks keep the refresh safe if either was
        // not attached.
        if (storageLocationController != null) {
            storageLocationController.refresh();
        }
        if (statisticsController != null) {
            statisticsController.refresh();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar home button goes through the back dispatcher, so any registered back
            // callbacks run as they do for system back.
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void bindToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.setting);
        }
        toolbar.setNavigationIcon(R.drawable.ic_icon_back);
        // Bound after the navigation icon is set, with the tag settings_back.
        AdMobReturnInterstitial.bindFinish(this, toolbar, "settings_back");
    }

    private void bindProfile() {
        // One listener is shared by the header pane and the edit button so both open the same
        // profile screen.
        View.OnClickListener openProfile = view -> startActivity(
                new Intent(this, ProfileSettingActivity.class));
        findViewById(R.id.header_pane).setOnClickListener(openProfile);
        findViewById(R.id.edit).setOnClickListener(openProfile);
    }

    private void bindStatistics() {
        statisticsController = SettingsStatisticsController.attach(this);
    }

    private void bindActions() {
        findViewById(R.id.language_pane).setOnClickListener(view -> showLanguageDialog());
        findViewById(R.id.feedback_pane).setOnClickListener(view -> FeedbackDialog.show(this));
        findViewById(R.id.share_pane).setOnClickListener(view -> {
            // start returns false when sharing cannot be launched, which shows the unavailable
            // toast.
            if (!SettingsShareIntent.start(this)) {
                showActionUnavailable();
            }
        });
        findViewById(R.id.policy).setOnClickListener(
                view -> openLegalDocument(LegalDocument.PRIVACY));
        findViewById(R.id.sl_settings_rate).setOnClickListener(view -> {
            if (!SettingsStoreAction.openRating(this)) {
                showActionUnavailable();
            }
        });
        // The more-apps row is always hidden and never given a listener.
        findViewById(R.id.sl_settings_more_apps).setVisibility(View.GONE);
    }

    private void bindHiddenCompatibilityControls() {
        // The battery launcher is given both the battery row and its set_battery control.
        BatterySettingsLauncher.bind(this, findViewById(R.id.battery), findViewById(R.id.set_battery));
        findViewById(R.id.terms).setOnClickListener(
                view -> openLegalDocument(LegalDocument.TERMS));
    }

    /**
     * Both legal links open through here; a launch failure shows a toast instead of crashing.
     */
    private void openLegalDocument(LegalDocument document) {
        try {
            startActivity(LegalDocumentActivity.newIntent(this, document));
        } catch (ActivityNotFoundException | SecurityException exception) {
            Toast.makeText(this, R.string.settings_not_implemented, Toast.LENGTH_SHORT).show();
        }
    }

    private void showLanguageDialog() {
        // The dialog hands the chosen tag to SettingsLanguage.selectTag with this activity.
        SettingsLanguageDialog.show(
                this,
                selectionTag -> SettingsLanguage.selectTag(
                        this,
                        selectionTag));
    }

    private void showActionUnavailable() {
        Toast.makeText(this, R.string.sl_settings_action_unavailable, Toast.LENGTH_SHORT)
                .show();
    }

    private void bindVersion() {
        ((TextView) findViewById(R.id.version)).setText(
                SettingsVersion.installed(this));
    }
}
