package com.share.anyshare.it;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.share.anyshare.it.startup.StartupFlow;

/**
 * Start-up router with no screen of its own: opens the next first-run step, or home once they are
 * done, with the launch intent carried over, and leaves the back stack.
 */
public final class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(StartupFlow.forward(this, StartupFlow.destination(this)));
        finish();
        overridePendingTransition(0, 0);
    }
}
