package com.jaldelia.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * This custom view draws dots above and below the profile thumbnail (its first child),
 * reaching from the thumbnail to the top and bottom edges of the view.
 */
public class PostCommentItemView extends RelativeLayout {

    /******************* Static Constants **********************/

    private static final int NUMBER_OF_DOTS = 2;

    /******************* Members **********************/

    private ImageView profileImageView;
    private boolean drawTopDots;
    private boolean drawBottomDots;
    private Paint mPaint;

    /******************* Constructors **********************/

    public PostCommentItemView(Context context) {
        this(context, null);
    }

    public PostCommentItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PostCommentItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);

        mPaint = new Paint();
        mPaint.setColor(Color.parseColor("#7D7D7D"));

        drawTopDots = true;
        drawBottomDots = true;
    }

    /******************* Overridden Methods **********************/

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The first child must be an ImageView, or this cast throws; onDraw relies on it being set
        // by layout first.
        profileImageView = (ImageView) getChildAt(0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int centerX = profileImageView.getLeft() + profileImageView.getWidth() / 2;
        // Spacing is half the thumbnail's top offset. A top of 60 gives spacing 30, radius 10 and
        // top dots at y 15 and 45.
        int spaceBetweenDots = profileImageView.getTop() / 2;
        int circleRadius = spaceBetweenDots / 3;

        if (drawTopDots) {

            int dotCenterY;
            for (int i = 0; i < NUMBER_OF_DOTS; i++) {
                dotCenterY = i * spaceBetweenDots + spaceBetweenDots / 2;
                canvas.drawCircle(centerX, dotCenterY, circleRadius, mPaint);
            }
        }


        if (drawBottomDots) {

            int dotCenterY;
            int i = 0;
            // Bottom dots step up from the bottom edge by the spacing until the next one would
            // fall within half a spacing of the thumbnail's bottom. A spacing of 0 draws none.
            while (spaceBetweenDots > 0) {
                dotCenterY = getHeight() - i * spaceBetweenDots - spaceBetweenDots / 2;
                if (dotCenterY < profileImageView.getBottom() + spaceBetweenDots / 2) {
                    break;
                }

                canvas.drawCircle(centerX, dotCenterY, circleRadius, mPaint);
                i++;
            }
        }
    }

    /******************* Setters **********************/

    public void setDrawTopDots(boolean drawTopDots) {
        // No invalidate here, so the change shows on the next draw.
        this.drawTopDots = drawTopDots;
    }

    public void setDrawBottomDots(boolean drawBottomDots) {
        this.drawBottomDots = drawBottomDots;
    }

}
