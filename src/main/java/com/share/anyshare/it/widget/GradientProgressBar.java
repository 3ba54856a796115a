/*
 * Draws a determinate horizontal progress bar as a solid background rectangle, then a
 * left-to-right three-stop gradient clipped to the progress fraction of the width. onSizeChanged
 * rebuilds the gradient to span the full width, and onDraw reads it on each draw.
 */
package com.share.anyshare.it.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public final class GradientProgressBar extends ProgressBar {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LinearGradient fill;

    public GradientProgressBar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet, android.R.attr.progressBarStyleHorizontal);
        setIndeterminate(false);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // A zero width leaves fill null, which onDraw treats as nothing to paint over the
        // background.
        fill = width <= 0 ? null : new LinearGradient(
            0f, 0f, width, 0f, new int[]{0xFF97FA0C, 0xFFC7DA08, 0xFFF7BB05},
            new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        paint.setShader(null);
        paint.setColor(0xFF68E193);
        canvas.drawRect(0f, 0f, getWidth(), getHeight(), paint);
        // For example, progress 50 of max 200 gives 0.25; a max of zero or less yields 0 instead
        // of dividing, and the clamp keeps the result within 0 to 1.
        float progress = getMax() <= 0
            ? 0f
            : Math.max(0f, Math.min(1f, getProgress() / (float) getMax()));
        if (progress <= 0f || fill == null) return;
        int saveCount = canvas.save();
        // Clipping the full-width gradient, instead of shrinking it, keeps each color stop fixed
        // to its place along the bar as progress grows.
        canvas.clipRect(0f, 0f, getWidth() * progress, getHeight());
        paint.setShader(fill);
        canvas.drawRect(0f, 0f, getWidth(), getHeight(), paint);
        canvas.restoreToCount(saveCount);
    }
}
