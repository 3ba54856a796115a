/*
 * Lays out its children evenly around a circle and draws a white disc, a sweep gradient rotated by
 * a running angle, and concentric outline rings. start and stop toggle running; while it runs and
 * the view is attached, shown and focused, each onDraw advances the angle by elapsed time and
 * schedules the next draw, so the loop stops by itself when any condition fails. The attach, focus
 * and visibility hooks reset the timestamp and invalidate to restart it.
 */
package com.share.anyshare.it.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.share.anyshare.it.R;

public final class ScanView extends ViewGroup {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private final float stroke;
    private final int circleColor;
    private final int count;
    private final float childPadding;
    private final int startColor;
    private final int endColor;
    private float radius;
    private float angle;
    private SweepGradient sweep;
    private int speed = 1;
    private long lastFrame;
    private boolean running;
    private boolean attached;

    public ScanView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ScanView);
        circleColor = array.getColor(R.styleable.ScanView_circle_color, -0x1000000);
        // At least one ring, which also keeps the ring spacing in onDraw from dividing by zero.
        count = Math.max(1, array.getInt(R.styleable.ScanView_circle_count, 2));
        stroke = array.getDimension(R.styleable.ScanView_circle_stroke_width,
                getResources().getDisplayMetrics().density);
        childPadding = array.getDimension(R.styleable.ScanView_padding_edge, 0);
        startColor = array.getColor(R.styleable.ScanView_start_color, -0xff0100);
        endColor = array.getColor(R.styleable.ScanView_end_color, -0x100);
        array.recycle();
        setWillNotDraw(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    public void start() {
        running = true;
        lastFrame = 0;
        invalidate();
    }

    public void stop() {
        running = false;
        lastFrame = 0;
    }

    public int getSpeedFactor() { return speed; }

    public void setSpeedFactor(int speed) { this.speed = Math.max(0, speed); }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        // Only the sizes of the specs are used, not their modes, and the smaller becomes both
        // sides.
        int size = Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        radius = Math.min(width, height) / 2f;
        sweep = new SweepGradient(width / 2f, height / 2f, new int[]{startColor, endColor}, null);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int childCount = getChildCount();
        float orbitRadius = radius - childPadding;
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            // Angles start at the right and go clockwise because canvas y grows downward; four
            // children land at 0, 90, 180 and 270 degrees.
            double radians = Math.toRadians(i * 360f / childCount);
            int centerX = (int)(getWidth() / 2f + Math.cos(radians) * orbitRadius);
            int centerY = (int)(getHeight() / 2f + Math.sin(radians) * orbitRadius);
            // Half sizes center each child on its orbit point; integer halving drops a pixel from
            // odd measured sizes.
            int childWidth = child.getMeasuredWidth() / 2;
            int childHeight = child.getMeasuredHeight() / 2;
            child.layout(
                    centerX - childWidth,
                    centerY - childHeight,
                    centerX + childWidth,
                    centerY + childHeight);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;

        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, radius, paint);

        paint.setShader(sweep);
        int saveCount = canvas.save();
        // Rotating the canvas around the center turns the fixed sweep gradient, so its seam spins
        // with angle.
        canvas.rotate(angle, cx, cy);
        canvas.drawCircle(cx, cy, radius, paint);
        canvas.restoreToCount(saveCount);

        paint.setShader(null);
        paint.setColor(circleColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        for (int i = 0; i < count; i++) {
            // Rings step inward by radius over count and are inset by half the stroke so the outer
            // one stays inside the bounds; radius 100, count 2 and stroke 2 give 99 and 49.
            float circle = radius - (i * radius / count) - stroke / 2f;
            canvas.drawCircle(cx, cy, Math.max(0, circle), paint);
        }

        if (running && attached && isShown() && hasWindowFocus()) {
            long now = SystemClock.uptimeMillis();
            // The first frame after a reset only records the time, so paused time is never added
            // to the angle.
            if (lastFrame != 0) {
                long delta = Math.min(100, now - lastFrame);
                // 0.06 degrees per ms is a full turn every 6 seconds at speed 1; each step is
                // capped at 100 ms and the result kept below 360.
                angle = (angle + delta * 0.06f * speed) % 360f;
            }
            lastFrame = now;
            // Reposting only from within onDraw means the loop ends as soon as the condition above
            // fails.
            postInvalidateOnAnimation();
        }
    }

    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); attached = true; invalidate(); }

    @Override protected void onDetachedFromWindow() { attached = false; lastFrame = 0; super.onDetachedFromWindow(); }

    /**
     * Focus and visibility changes clear the timestamp and redraw so a resumed loop starts fresh.
     */
    @Override public void onWindowFocusChanged(boolean hasWindowFocus) { super.onWindowFocusChanged(hasWindowFocus); lastFrame = 0; if (hasWindowFocus) invalidate(); }

    @Override protected void onVisibilityChanged(View changedView, int visibility) { super.onVisibilityChanged(changedView, visibility); lastFrame = 0; if (visibility == VISIBLE) invalidate(); }
}
