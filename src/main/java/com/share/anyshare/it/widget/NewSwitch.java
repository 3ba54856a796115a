/*
 * Draws a pill-shaped on/off switch whose track color follows the checked flag and whose circular
 * thumb slides between the two ends. A click toggles the state through performClick, which then
 * tells the listener, while setChecked alone changes the state without calling the listener. Each
 * state change either animates thumbCenterX to the target end or snaps it there when motion could
 * not be seen or state is restored. Both paths cancel any running animator first, so only one
 * writer moves the thumb. The checked flag also feeds drawable state, accessibility and saved
 * instance state.
 */
package com.share.anyshare.it.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Checkable;
import android.widget.Switch;

import com.share.anyshare.it.R;

public final class NewSwitch extends View implements Checkable {
    private static final long THUMB_ANIMATION_DURATION_MS = 50L;
    private static final int[] CHECKED_STATE = {android.R.attr.state_checked};
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF trackBounds = new RectF();
    private final int thumbColor;
    private final int thumbSize;
    private final int thumbPadding;
    private final int trackColor;
    private final int checkedTrackColor;
    private boolean checked;
    /**
     * X of the thumb center in pixels; onDraw reads it, and only the animator update listener and
     * the snap paths write it.
     */
    private float thumbCenterX;
    /**
     * The one animator allowed to move the thumb, or null when none is running.
     */
    private ValueAnimator thumbAnimator;
    private OnCheckedChangeListener checkedChangeListener;

    public NewSwitch(Context context) {
        this(context, null);
    }

    public NewSwitch(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NewSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.ShareInSwitch, defStyleAttr, 0);
        try {
            checked = a.getBoolean(R.styleable.ShareInSwitch_new_checked, false);
            thumbColor = a.getColor(R.styleable.ShareInSwitch_new_thumb_color, Color.WHITE);
            // The default 10 is taken as raw pixels, not dp; negative sizes are clamped to zero so
            // measuring and drawing never see them.
            thumbSize = Math.max(0, a.getDimensionPixelSize(R.styleable.ShareInSwitch_new_thumb_size, 10));
            thumbPadding = Math.max(0, a.getDimensionPixelSize(R.styleable.ShareInSwitch_new_thumb_padding, 0));
            trackColor = a.getColor(R.styleable.ShareInSwitch_new_track_color, Color.BLACK);
            checkedTrackColor = a.getColor(R.styleable.ShareInSwitch_new_track_color_checked, Color.BLACK);
        } finally {
            a.recycle();
        }
        setClickable(true);
        setFocusable(true);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    @Override
    public boolean isChecked() { return checked; }

    @Override
    public void setChecked(boolean isChecked) {
        // Setting the same value is a no-op, so no drawable refresh, animation or accessibility
        // event happens.
        if (checked != isChecked) {
            checked = isChecked;
            refreshDrawableState();
            animateThumbToState();
            if (isAttachedToWindow()) sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        }
    }

    @Override
    public void toggle() { setChecked(!checked); }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(NewSwitch view, boolean isChecked);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        checkedChangeListener = listener;
    }

    @Override
    public boolean performClick() {
        // A disabled or non-clickable switch reports the click as unhandled and leaves the state
        // alone.
        if (!isEnabled() || !isClickable()) return false;
        toggle();
        // State is toggled before super.performClick so any click listener and the accessibility
        // click event already see the new value; the checked-change listener runs last, read into
        // a local first.
        super.performClick();
        OnCheckedChangeListener listener = checkedChangeListener;
        if (listener != null) listener.onCheckedChanged(this, checked);
        return true;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each side is at least the thumb plus padding on both sides, with a floor of 44 by 24 dp;
        // at density 2 with a 10 px thumb and no padding this asks for 88 by 48 px before the
        // measure specs are applied.
        int width = Math.max(dp(44), thumbSize + thumbPadding * 2);
        int height = Math.max(dp(24), thumbSize + thumbPadding * 2);
        setMeasuredDimension(
                resolveSizeAndState(Math.max(getSuggestedMinimumWidth(), width), widthMeasureSpec, 0),
                resolveSizeAndState(Math.max(getSuggestedMinimumHeight(), height), heightMeasureSpec, 0));
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        trackBounds.set(0, 0, width, height);
        // The thumb target depends on width, so a resize jumps the thumb to its end instead of
        // leaving it at a position computed for the old width.
        snapThumbToState();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(checked ? checkedTrackColor : trackColor);
        // Half the height as corner radius rounds the short ends into semicircles.
        int cornerRadius = (int)(getHeight() / 2f);
        canvas.drawRoundRect(trackBounds, cornerRadius, cornerRadius, paint);
        paint.setColor(thumbColor);
        // The thumb is vertically centered, and its radius is half of thumbSize regardless of the
        // view height.
        canvas.drawCircle(thumbCenterX, getHeight() / 2f, thumbSize / 2f, paint);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is requested so state_checked can be merged in without overflowing the
        // array.
        int[] states = super.onCreateDrawableState(extraSpace + 1);
        if (checked) mergeDrawableStates(states, CHECKED_STATE);
        return states;
    }

    @Override
    public CharSequence getAccessibilityClassName() { return Switch.class.getName(); }

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        event.setChecked(checked);
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setCheckable(true);
        info.setChecked(checked);
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        snapThumbToState();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Detaching, hiding the window, or hiding this view or an ancestor all finish any slide
        // immediately, so no animator keeps running for a thumb that cannot be seen.
        snapThumbToState();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility != VISIBLE) snapThumbToState();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (!isShown()) snapThumbToState();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState state = new SavedState(super.onSaveInstanceState());
        state.checked = checked;
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // State saved by something other than this class is passed through untouched.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState saved = (SavedState)state;
        super.onRestoreInstanceState(saved.getSuperState());
        checked = saved.checked;
        refreshDrawableState();
        // Restoring writes the field directly, so no animation or accessibility event follows; the
        // thumb jumps to the restored end.
        snapThumbToState();
    }

    static final class SavedState extends BaseSavedState {
        boolean checked;

        SavedState(Parcelable superState) {
            super(superState);
        }

        SavedState(Parcel source) {
            super(source);
            // Reads must follow the superclass data in the same order writeToParcel wrote it; the
            // flag travels as 1 or 0.
            checked = source.readInt() != 0;
        }

        @Override
        public void writeToParcel(Parcel destination, int flags) {
            super.writeToParcel(destination, flags);
            destination.writeInt(checked ? 1 : 0);
        }

        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel source) { return new SavedState(source); }

                    @Override
                    public SavedState[] newArray(int size) { return new SavedState[size]; }
                };
    }

    private float targetThumbCenterX() {
        // Example: thumb 40 px, padding 4 px and width 88 px give base 24, so the unchecked center
        // is 24 and the checked center is 64.
        float base = thumbSize / 2f + thumbPadding;
        return checked ? getWidth() - base : base;
    }

    private void animateThumbToState() {
        cancelThumbAnimation();
        float target = targetThumbCenterX();
        // With no layout, no window, a hidden view, or the thumb already at the target, the
        // position is set directly because an animation could not be seen or would have zero
        // length.
        if (!isLaidOut() || !isAttachedToWindow() || !isShown()
                || getWindowVisibility() != VISIBLE || thumbCenterX == target) {
            thumbCenterX = target;
            invalidate();
            return;
        }

        ValueAnimator animator = ValueAnimator.ofFloat(thumbCenterX, target);
        animator.setDuration(THUMB_ANIMATION_DURATION_MS);
        animator.addUpdateListener(value -> {
            thumbCenterX = (float)value.getAnimatedValue();
            invalidate();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The identity check keeps a newer animator reference from being cleared if this
                // one ends after being replaced.
                if (thumbAnimator == animation) thumbAnimator = null;
                // Listeners are dropped once finished so the spent animator keeps no callbacks
                // that reach back into this view.
                animator.removeAllUpdateListeners();
                animator.removeAllListeners();
            }
        });
        thumbAnimator = animator;
        animator.start();
    }

    private void snapThumbToState() {
        cancelThumbAnimation();
        thumbCenterX = targetThumbCenterX();
        invalidate();
    }

    private void cancelThumbAnimation() {
        ValueAnimator animator = thumbAnimator;
        if (animator == null) return;
        // The field is cleared and listeners removed before cancel, so the cancel's end callback
        // does not run and no late update rewrites thumbCenterX after the caller sets it.
        thumbAnimator = null;
        animator.removeAllUpdateListeners();
        animator.removeAllListeners();
        animator.cancel();
    }
}
