package com.share.anyshare.it.webshare;

/** Decides whether a web-share result callback belongs to this Activity currently. */
public final class WebTransferIntentPolicy {
  private WebTransferIntentPolicy() {}

  /** Consumes the intent when its action is "ok" or when the retained flag is set. */
  public static boolean shouldConsumeOnNewIntent(String action, boolean retainedResultIntentAction) {
    // Either condition alone is enough. A null action is never "ok", so the flag alone decides in
    // that case.
    return "ok".equals(action) || retainedResultIntentAction;
  }

  /** Consumes the launch intent only when the Activity state was not restored. */
  public static boolean shouldConsumeOnCreate(boolean activityStateRestored) {
    return !activityStateRestored;
  }
}
