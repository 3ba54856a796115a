/*
 * The switch starts from the stored test-device setting. Each tap asks for the new value and then
 * shows whichever value actually took effect. The status line either reports a failed registration
 * or asks the SDK whether it now treats this device as a test device.
 */
package com.share.anyshare.it.ads;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdRequest;
import com.share.anyshare.it.BaseActivity;
import com.share.anyshare.it.R;

/**
 * Toggles registration of this device as an AdMob test device and shows whether
 * the SDK treats it as one.
 */
public final class AdMobDebugActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sl_admob_debug_activity);
        Toolbar toolbar = findViewById(R.id.sl_admob_debug_toolbar);
        toolbar.setNavigationOnClickListener(view -> finish());

        SwitchCompat modeSwitch = findViewById(R.id.sl_admob_debug_switch);
        TextView status = findViewById(R.id.sl_admob_debug_status);
        // Without this, restored view state could override the stored setting that the next line
        // reads after a configuration change.
        modeSwitch.setSaveEnabled(false);
        modeSwitch.setChecked(AdMobTestDevice.isEnabled(this));
        showStatus(status, false);
        modeSwitch.setOnClickListener(view -> {
            boolean requested = modeSwitch.isChecked();
            boolean enabled = AdMobTestDevice.setEnabled(this, requested);
            // Puts the switch back to the real state when the requested change did not take
            // effect.
            modeSwitch.setChecked(enabled);
            // Only a failed attempt to enable is reported as a failure; a disable that does not
            // stick falls through to the SDK check.
            showStatus(status, requested && !enabled);
        });
    }

    private void showStatus(TextView status, boolean registrationFailed) {
        if (registrationFailed) {
            status.setText(R.string.sl_admob_debug_registration_failed);
            return;
        }
        boolean registered = new AdRequest.Builder().build().isTestDevice(this);
        status.setText(registered ? R.string.sl_admob_debug_sdk_test_device
                : R.string.sl_admob_debug_sdk_regular_device);
    }
}
