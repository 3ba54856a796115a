/* Stand-in for Google Play services' Task (not served on Maven Central): only the members the app uses.
 * Tasks.forResult makes one that has already succeeded. */
package com.google.android.gms.tasks;

public abstract class Task<TResult> {
    public abstract boolean isSuccessful();

    public abstract TResult getResult();

    /** Runs the listener on the main looper once the task is complete. */
    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);
}
