/*
 * Marks the web-share intro as shown and at once forwards to mode selection, carrying over the
 * entry flag, source, analytics direction and scanner flag.
 */
package com.share.anyshare.it;

import android.content.Intent;
import android.os.Bundle;

import com.share.anyshare.it.webshare.WebSharePreferences;

public final class WebShareIntroActivity extends BaseActivity {
    public static final String EXTRA_ENTRY = "entry";
    public static final String EXTRA_SOURCE = "source";
    private boolean entry;
    private int source;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Marked on every creation, before forwarding.
        new WebSharePreferences(this).markIntroShown();
        entry = getIntent().getBooleanExtra(EXTRA_ENTRY, false);
        source = getIntent().getIntExtra(EXTRA_SOURCE, 0);
        startModeSelect();
    }

    private void startModeSelect() {
        startActivity(new Intent(this, WebShareModeSelectActivity.class)
                .putExtra(EXTRA_ENTRY, entry)
                .putExtra(EXTRA_SOURCE, source)
                .putExtra(WebShareModeSelectActivity.EXTRA_ANALYTICS_DIRECTION,
                        getIntent().getStringExtra(
                                WebShareModeSelectActivity
                                        .EXTRA_ANALYTICS_DIRECTION))
                .putExtra("com.share.anyshare.it.extra.WEB_FROM_SCANNER",
                        getIntent().getBooleanExtra(
                                "com.share.anyshare.it.extra.WEB_FROM_SCANNER", false)));
        // Finishing right after the launch keeps this pass-through screen out of the back stack,
        // so back from mode selection skips it.
        finish();
    }
}
