/*
 * Initializes the mobile ads SDK, the ad test scenes and attribution tracking when the app process
 * starts.
 */
package com.share.anyshare.it;

import android.app.Application;

import com.google.android.gms.ads.MobileAds;
import com.share.anyshare.it.ads.AdMobTestDevice;
import com.share.anyshare.it.ads.AdMobTestScenes;
import com.share.anyshare.it.analytics.AdjustAttributionManager;

public final class ShareLiteApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // The test-device setting is restored in the initialization callback, once the SDK reports
        // it is ready.
        MobileAds.initialize(this, status -> AdMobTestDevice.restore(this));
        AdMobTestScenes.install(this);
        AdjustAttributionManager.initialize(this);
    }
}
