package com.king.zxing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * Stand-in for ViewfinderView of the ZXingLite 1.x camera scanner (com.king.zxing), which is not
 * served for this build; only the members the app calls. It draws the scan frame: a square of
 * 0.625 of the screen's shorter side, centred across, its top set by the app (the screen's middle
 * until then). The frame is known before layout, as the app reads it in onCreate.
 */
public class ViewfinderView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int frameSize;
    private int frameTop;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        frameSize = (int) (Math.min(metrics.widthPixels, metrics.heightPixels) * 0.625f);
        frameTop = (metrics.heightPixels - frameSize) / 2;
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * metrics.density);
    }

    public void setFrameTop(int frameTop) {
        this.frameTop = frameTop;
        invalidate();
    }

    public int getFrameTop() {
        return frameTop;
    }

    public int getFrameBottom() {
        return frameTop + frameSize;
    }

    public int getFrameHeight() {
        return frameSize;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int left = (getWidth() - frameSize) / 2;
        canvas.drawRect(left, frameTop, left + frameSize, frameTop + frameSize, paint);
    }
}
