/*
 * Clips the ImageView's picture to the view's bounds with rounded corners, rebuilding the path on
 * each draw so size changes are picked up. The view's background is drawn before onDraw, so it is
 * not clipped.
 */
package com.jaldelia.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose picture is clipped to a rectangle with rounded corners.
 */
public class RoundedImageView extends ImageView {

    private static final float CORNER_RADIUS_DP = 4;

    private Path mClipPath = new Path();
    private RectF mRect = new RectF();
    private float mRadius;

    public RoundedImageView(Context context) {
        this(context, null);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Converts the 4 dp radius to pixels: at density 3 it becomes 12 px.
        mRadius = CORNER_RADIUS_DP * context.getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mRect.set(0, 0, getWidth(), getHeight());
        mClipPath.reset();
        mClipPath.addRoundRect(mRect, mRadius, mRadius, Path.Direction.CW);
        // The save and restore limit the clip to this view's picture.
        canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
