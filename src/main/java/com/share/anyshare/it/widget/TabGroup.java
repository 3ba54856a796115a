/*
 * Draws a row of text tabs as a segmented control with one selected tab, tracked by index.
 * onFinishInflate sizes each child equally and routes its clicks to setCurrentPosition, which
 * updates index, recolors the labels, redraws and notifies the listener. The gap picks the drawing
 * mode: with no gap, one rounded capsule is drawn with the selected column filled and its border
 * stroked after the children. With a positive gap, each tab gets its own rounded, outlined
 * segment.
 */
package com.share.anyshare.it.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.share.anyshare.it.R;

public final class TabGroup extends LinearLayout {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private final RectF segment = new RectF();
    private final RectF outer = new RectF();
    private final Path clip = new Path();
    private int index;
    private int accent;
    private float border;
    private float radius;
    private float gap;
    private boolean separateSegments;
    private boolean selectionEnabled = true;
    private OnItemSelectListener listener;
    public TabGroup(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setOrientation(HORIZONTAL);
        // A ViewGroup skips onDraw unless will-not-draw is cleared, so neither drawing mode would
        // appear without this.
        setWillNotDraw(false);setBackgroundColor(Color.TRANSPARENT);
        TypedArray array = context.obtainStyledAttributes(attributeSet,new int[]{R.attr.border_width, R.attr.radius});
        // The border width defaults to the display density, which is one dp in pixels.
        border = array.getDimension(0, getResources().getDisplayMetrics().density);
        radius = array.getDimension(1, 0);
        array.recycle();
        accent = ContextCompat.getColor(context, R.color.colorAccent);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // The check fails inflation early, because updateText casts every child to TextView.
            if (!(child instanceof TextView))
                throw new IllegalArgumentException("Text tabs required");
            // A zero width with weight 1 splits the row's width equally among the tabs.
            LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
            child.setLayoutParams(params);
            child.setBackground(null);
            ((TextView) child).setGravity(Gravity.CENTER);
            final int position = i;
            child.setOnClickListener(view -> {
                if (selectionEnabled)
                    setCurrentPosition(position);
            });
        }
        updateText();
    }

    public void setCurrentPosition(int position) {
        // Out-of-range and repeated positions are ignored, so the listener never fires for a
        // reselect; tab 0 starts selected, so the first tap on it is silent.
        if (position < 0 || position >= getChildCount() || index == position)
            return;
        index = position;
        updateText();
        invalidate();
        if (listener != null)
            listener.onSelected(position);
    }

    public int getIndex() {
        return index;
    }

    public void setSelectionEnabled(boolean selectionEnabled) {
        this.selectionEnabled = selectionEnabled;
    }

    public void setOnItemSelectListener( OnItemSelectListener listener) {
        this.listener = listener;
    }

    public int getAccentColor() {
        return accent;
    }

    public float getSegmentGap() {
        return gap;
    }

    public void setSegmentGap(float gap) {
        // Negative gaps clamp to 0, and any positive gap switches onDraw and dispatchDraw to
        // separate segments.
        this.gap = Math.max(0, gap);
        this.separateSegments = this.gap > 0;
        invalidate();
    }

    public void setAccentColor(int value) {
        if (accent == value)
            return;
        accent = value;
        updateText();
        invalidate();
    }

    private void updateText() {
        for (int i = 0; i < getChildCount(); i++) {
            ((TextView) getChildAt(i)).setTextColor(i == index ? Color.WHITE : accent);
            getChildAt(i).setSelected(i == index);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!separateSegments) {
            drawCapsule(canvas);
            return;
        }
        int count = getChildCount();
        if (count == 0) {
            super.onDraw(canvas);
            return;
        }
        // Insetting by half the border keeps the centered stroke inside the padded bounds.
        float left = getPaddingLeft() + border / 2;
        float top = getPaddingTop() + border / 2;
        float right = getWidth() - getPaddingRight() - border / 2;
        float bottom = getHeight() - getPaddingBottom() - border / 2;
        // Width is the space left after the gaps, shared equally. For example, 300 px, gap 10 and
        // 3 tabs give (300-20)/3 ≈ 93.3, with segments starting at left, left+103.3 and
        // left+206.7. If the gaps fill the space, the width clamps to 0.
        float width = Math.max(0, right - left - gap * (count - 1)) / count;
        for (int i = 0; i < count; i++) {
            float startX = left + i * (width + gap);
            segment.set(startX, top, startX + width, bottom);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(i == index ? accent : Color.WHITE);
            canvas.drawRoundRect(segment, radius, radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(border);
            paint.setColor(accent);
            canvas.drawRoundRect(segment, radius, radius, paint);
        }
        super.onDraw(canvas);
    }

    private void drawCapsule(Canvas canvas) {
        // Unlike segmented mode, the capsule ignores padding and uses the full view bounds.
        outer.set(border / 2, border / 2, getWidth() - border / 2, getHeight() - border / 2);
        clip.reset();
        clip.addRoundRect(outer, radius, radius, Path.Direction.CW);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawPath(clip, paint);
        // The guard skips the highlight when index has no child, such as in an empty group.
        if (getChildCount() > index) {
            View selected = getChildAt(index);
            int count = canvas.save();
            // Clipping to the capsule path rounds the highlight's outer corners when the first or
            // last tab is selected.
            canvas.clipPath(clip);
            paint.setColor(accent);
            canvas.drawRect(selected.getLeft(), 0, selected.getRight(), getHeight(), paint);
            canvas.restoreToCount(count);
        }
        super.onDraw(canvas);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The border is stroked after the children are drawn, so it sits on top of them; segmented
        // mode already drew its own borders in onDraw.
        super.dispatchDraw(canvas);
        if (separateSegments)
            return;
        paint.setColor(accent);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(border);
        canvas.drawRoundRect(border / 2, border / 2, getWidth() - border / 2, getHeight() - border / 2, radius, radius, paint);
    }

    public interface OnItemSelectListener {
        void onSelected(int index);
    }
}
