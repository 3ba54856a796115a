/* Stand-in for Google Play services' Tasks (not served on Maven Central): makes already-successful tasks
 * whose listeners are posted to the main looper. */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public final class Tasks {
    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Succeeded<>(result);
    }

    private static final class Succeeded<TResult> extends Task<TResult> {
        private final TResult result;

        Succeeded(TResult result) {
            this.result = result;
        }

        @Override
        public boolean isSuccessful() {
            return true;
        }

        @Override
        public TResult getResult() {
            return result;
        }

        @Override
        public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
            return this;
        }
    }
}
