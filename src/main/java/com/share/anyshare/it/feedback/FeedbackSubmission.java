/*
 * Holds the text rules behind the feedback dialog. Text is submittable only when it is non-null
 * and not blank after trimming, so whitespace alone gives EMPTY. SubmitControl lets a button's
 * setEnabled be passed in as a method reference.
 */
package com.share.anyshare.it.feedback;

public final class FeedbackSubmission {

    private FeedbackSubmission() {
    }

    public static boolean isSubmittable(CharSequence text) {
        return text != null && !text.toString().trim().isEmpty();
    }

    static void updateSubmitState(CharSequence text, SubmitControl submit) {
        submit.setEnabled(isSubmittable(text));
    }

    public static Result submitLocally(CharSequence text) {
        return isSubmittable(text) ? Result.ACCEPTED : Result.EMPTY;
    }

    public static String body(CharSequence text) {
        return text == null ? "" : text.toString();
    }

    interface SubmitControl {
        void setEnabled(boolean enabled);
    }

    public enum Result {
        EMPTY, ACCEPTED
    }
}
