/*
 * Draws concentric rings, spaced by ringPadding, that drift outward from the center radius and
 * fade as they grow, then wrap back so the motion loops. start and stop record the request, and
 * every attach, visibility, focus and speed change goes through updateAnimationState, which posts
 * advanceFrame on the animation timeline only while canAnimate holds. Each frame re-checks that
 * condition, grows firstRingRadius by elapsed time and reposts itself.
 */
package com.share.anyshare.it.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.share.anyshare.it.R;

public final class RippleExpandView extends View {
    /**
     * Length of one frame at 60 frames per second, the unit in which speed is measured.
     */
    private static final double REFERENCE_FRAME_NANOS = 1.6666666666666666E07;
    /**
     * Caps a single step at 100 ms so a long stall does not make the rings jump.
     */
    private static final long MAX_FRAME_DELTA_NANOS = 100_000_000L;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private final Runnable animationFrame = this::advanceFrame;
    private final int centerRadius;
    private final int ringPadding;
    private final int ringCount;
    private int speed = 1;
    private boolean startRequested;
    private boolean animationActive;
    private long lastFrameNanos;
    private float firstRingRadius;

    public RippleExpandView(Context context) {
        this(context, null);
    }

    public RippleExpandView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RippleExpandView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray array = context.obtainStyledAttributes(
                attrs, R.styleable.ShareInRipple, defStyle, 0);
        try {
            centerRadius = Math.max(0, array.getDimensionPixelSize(
                    R.styleable.ShareInRipple_center_radius, dp(45)));
            ringPadding = Math.max(0, array.getDimensionPixelSize(
                    R.styleable.ShareInRipple_ring_padding, dp(40)));
            ringCount = Math.max(0, array.getInt(R.styleable.ShareInRipple_ring_count, 3));
            paint.setColor(array.getColor(R.styleable.ShareInRipple_ring_color, Color.BLACK));
            paint.setStyle(array.getBoolean(R.styleable.ShareInRipple_fill_style, false)
                    ? Paint.Style.FILL : Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(0, array.getDimensionPixelSize(
                    R.styleable.ShareInRipple_ring_stroke_width, dp(1))));
        } finally {
            array.recycle();
        }
        firstRingRadius = centerRadius;
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setFocusable(false);
        setClickable(false);
    }

    public void start() {
        startRequested = true;
        updateAnimationState();
    }

    public void stop() {
        startRequested = false;
        suspendAnimation();
    }

    public boolean isRunning() {
        return animationActive;
    }

    public void setSpeed(int speed) {
        if (speed < 0) throw new IllegalArgumentException(
                "Ripple speed must be nonnegative");
        this.speed = speed;
        // Clearing the timestamp makes the next frame advance by exactly one reference frame
        // instead of by the gap since the last one.
        lastFrameNanos = 0L;
        updateAnimationState();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: center 90 px, padding 80 px and three rings give a farthest radius of 330 and a
        // request of 660 px; the smaller resolved side is used for both so the view stays square.
        double farthestRadius = centerRadius + ((double)ringPadding) * ringCount;
        int size = (int)Math.ceil(farthestRadius * 2d);
        size = Math.min(resolveSize(Math.max(getSuggestedMinimumWidth(), size), widthMeasureSpec),
                resolveSize(Math.max(getSuggestedMinimumHeight(), size), heightMeasureSpec));
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        firstRingRadius = centerRadius;
        lastFrameNanos = 0L;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float maxRadius = centerRadius + ((float)ringCount) * ringPadding;
        if (maxRadius <= 0f) return;
        for (int i = 0; i < ringCount; i++) {
            float radius = firstRingRadius + (float)i * ringPadding;
            int alpha = Math.max(0, Math.min(100,
                    (int)((100f - (radius * 100f) / maxRadius))));
            paint.setAlpha(alpha);
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, radius, paint);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateAnimationState();
    }

    @Override
    protected void onDetachedFromWindow() {
        suspendAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        updateAnimationState();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        updateAnimationState();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Losing window focus also pauses the rings, because canAnimate requires focus.
        updateAnimationState();
    }

    private boolean canAnimate() {
        return startRequested && speed > 0 && ringCount > 0 && ringPadding > 0
                && isAttachedToWindow() && isShown() && getWindowVisibility() == VISIBLE
                && hasWindowFocus();
    }

    private void updateAnimationState() {
        // animationFrame is assigned only after the View constructor returns, so this guard covers
        // any override reached during that constructor.
        if (animationFrame == null) return;
        if (!canAnimate()) {
            suspendAnimation();
            return;
        }
        // An already active loop is left alone so repeated calls never post a second frame
        // callback.
        if (!animationActive) {
            animationActive = true;
            lastFrameNanos = 0L;
            postOnAnimation(animationFrame);
        }
    }

    private void suspendAnimation() {
        Runnable frame = animationFrame;
        // Removing the pending callback ends the loop, since advanceFrame is what reposts it.
        if (frame != null) removeCallbacks(frame);
        animationActive = false;
        lastFrameNanos = 0L;
    }

    private void advanceFrame() {
        if (!canAnimate()) {
            suspendAnimation();
            return;
        }
        long now = System.nanoTime();
        // The first frame after a reset counts as one reference frame.
        double deltaNanos = lastFrameNanos == 0L ? REFERENCE_FRAME_NANOS : Math.min(
                now - lastFrameNanos, MAX_FRAME_DELTA_NANOS);
        lastFrameNanos = now;
        // Speed is pixels per reference frame: at speed 2 a 33.3 ms gap moves the rings about 4
        // px.
        firstRingRadius += (float)(speed * deltaNanos / REFERENCE_FRAME_NANOS);
        // Once the first ring passes one spacing beyond the center radius it resets to the center
        // radius, where the pattern lines up with where the next ring had been, so the loop looks
        // continuous.
        if (firstRingRadius > centerRadius + ringPadding) firstRingRadius = centerRadius;
        invalidate();
        postOnAnimation(animationFrame);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
