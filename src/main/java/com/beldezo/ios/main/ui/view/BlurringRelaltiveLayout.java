package com.beldezo.ios.main.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Draws behind its children the part of the blurred view that lies under it, blurred by drawing it
 * at a fraction of its size and scaling that back up with filtering. invalidate() redraws it.
 */
public class BlurringRelaltiveLayout extends RelativeLayout {
    private static final int DOWNSAMPLE = 8;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final int[] location = new int[2];
    private final int[] blurredLocation = new int[2];
    private View blurredView;
    private Bitmap small;

    public BlurringRelaltiveLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public void setBlurredView(View blurredView) {
        this.blurredView = blurredView;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (blurredView != null && getWidth() > 0 && getHeight() > 0) {
            int width = Math.max(1, getWidth() / DOWNSAMPLE);
            int height = Math.max(1, getHeight() / DOWNSAMPLE);
            // Kept between draws: scrolling redraws every row each frame.
            if (small == null || small.getWidth() != width || small.getHeight() != height) {
                small = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            small.eraseColor(0);
            Canvas smallCanvas = new Canvas(small);
            getLocationInWindow(location);
            blurredView.getLocationInWindow(blurredLocation);
            smallCanvas.scale(1f / DOWNSAMPLE, 1f / DOWNSAMPLE);
            smallCanvas.translate(blurredLocation[0] - location[0], blurredLocation[1] - location[1]);
            blurredView.draw(smallCanvas);
            canvas.drawBitmap(small, null, new Rect(0, 0, getWidth(), getHeight()), paint);
        }
        super.onDraw(canvas);
    }
}
