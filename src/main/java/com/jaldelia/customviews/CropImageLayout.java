/*
 * Shows a bitmap unscaled from the view's top-left corner, with a square crop frame and a
 * rule-of-thirds grid drawn over it, and lets the user drag the frame along the image's longer
 * side. The first onDraw after setPhoto builds the square, sized to the shorter image side, and
 * the touch listener shifts that same Rect in whole pixels, clamped to the bitmap. getCropRect
 * hands out the live Rect in bitmap pixels, which match view coordinates because nothing is
 * scaled.
 */
package com.jaldelia.customviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class CropImageLayout extends FrameLayout {
	private Bitmap mPhoto = null;
	private Rect mCropRect = null;
	private Paint mPaint = null;
	private float startX, startY;
	/**
	 * Stays 0 until createCropRect runs. HEIGHT_SIDE means the square's side is the image height,
	 * so the square slides horizontally; any other value makes it slide vertically.
	 */
	private int sideType; //width - 1 or height - 2
	private static final int WIDTH_SIDE = 1;
	private static final int HEIGHT_SIDE = 2;
	private static final int NUM_OF_LINES = 2;
	
	public CropImageLayout(Context context) {
		this(context, null);
	}
	
	public CropImageLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CropImageLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// FrameLayout skips onDraw by default, so without this the photo and the frame would not
		// appear.
		setWillNotDraw(false);
		
		mPaint = new Paint();
		mPaint.setColor(Color.WHITE);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(3);
		mPaint.setAntiAlias(true);
		
		// Returning true for every event, including ACTION_DOWN, keeps the later MOVE events
		// coming to this listener.
		setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN){
	            	startX = event.getX();
	            	startY = event.getY();
	         	}
	            if (event.getAction() == MotionEvent.ACTION_MOVE){	    
	            	if (sideType == HEIGHT_SIDE){
		            	if (mCropRect != null){
		            		float displacementX = (int) (event.getX() - startX);
		            		if (displacementX > 0){
		            			float right = mCropRect.right + displacementX;
			            		// Example: a 400x300 photo gives a 300 pixel square. With left at
			            		// 0, a 150 pixel drag to the right asks for right 450, so the
			            		// square is pinned at right 400 and left 100, keeping its width.
			            		if (right > mPhoto.getWidth()){
			            			int width = mCropRect.width();
			            			mCropRect.right = mPhoto.getWidth();
			            			mCropRect.left = mCropRect.right - width;
			            		} else {
			            			// Only whole pixels move the square; the anchor keeps the rest.
			            			mCropRect.right += displacementX;
									mCropRect.left += displacementX;
			            		}
		            		} else {
		            			float left = mCropRect.left + displacementX;
			            		// A drag past the left edge pins the square at left 0 instead of
			            		// letting it go negative.
			            		if (left < 0){
			            			int width = mCropRect.width();
			            			mCropRect.right = width;
			            			mCropRect.left = 0;
			            		} else {
			            			mCropRect.right += displacementX;
									mCropRect.left += displacementX;
			            		}
		            		}
		            	}            		
	            	} else {
		            	if (mCropRect != null){
		            		float displacementY = (int) (event.getY() - startY);
		            		if (displacementY > 0){
		            			float bottom = mCropRect.bottom + displacementY;
			            		// Same clamping as the horizontal case, measured against the
			            		// height, for portrait or square photos.
			            		if (bottom > mPhoto.getHeight()){
			            			int height = mCropRect.height();
			            			mCropRect.bottom = mPhoto.getHeight();
			            			mCropRect.top = mCropRect.bottom - height;
			            		} else {
			            			mCropRect.bottom += displacementY;
									mCropRect.top += displacementY;
			            		}		            			
		            		} else {
		            			float top = mCropRect.top + displacementY;
			            		if (top < 0){
			            			int height = mCropRect.height();
			            			mCropRect.bottom = height;
			            			mCropRect.top = 0;
			            		} else {
			            			mCropRect.bottom += displacementY;
									mCropRect.top += displacementY;
			            		}		            			
		            		}
		            	}		            	
	            	}
	            	// Advance the anchor by the whole pixels applied, so each MOVE applies only the
	            	// delta since the previous event and a fraction carries over to the next.
	            	startX += (int) (event.getX() - startX);
	            	startY += (int) (event.getY() - startY);
	            	invalidate();
	         	}
	            return true;
			}
		});
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mPhoto != null){
			canvas.drawBitmap(mPhoto, 0f, 0f, null);
			if (mCropRect == null){
				// The square is built lazily here because it needs the bitmap's size, so
				// getCropRect returns null until the first draw after setPhoto.
				createCropRect();
			}
			
			mPaint.setColorFilter(null);			
			canvas.drawRect(mCropRect, mPaint);
			
			int rectWidth = mCropRect.width();
			int rectHeight = mCropRect.height();
			
			float pX, pY;
			
			for (int i = 0; i < NUM_OF_LINES; i++){
				pX = (rectWidth / 3.0f) * (i + 1);
				pY = (rectHeight / 3.0f) * (i + 1);
				
				canvas.drawLine(mCropRect.left + pX, mCropRect.top, mCropRect.left + pX, mCropRect.bottom, mPaint);
				canvas.drawLine(mCropRect.left, mCropRect.top + pY, mCropRect.right, mCropRect.top + pY, mPaint);
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (mPhoto != null){
			// The bitmap is recycled on detach, so getPhoto returns null afterwards and the bitmap
			// the caller passed in can no longer be drawn.
			mPhoto.recycle();
			mPhoto = null;
		}
		super.onDetachedFromWindow();
	}

	private void createCropRect(){
		int imgWidth = mPhoto.getWidth();
		int imgHeight = mPhoto.getHeight();
		
		int rectVal;
		
		if (imgWidth > imgHeight){
			sideType = HEIGHT_SIDE;
			rectVal = imgHeight;
		} else {
			sideType = WIDTH_SIDE;
			rectVal = imgWidth;
		}
		
		mCropRect = new Rect(0, 0, rectVal, rectVal);
	}

	public void setPhoto(Bitmap photo){
		this.mPhoto = photo;
		invalidate();
	}
	
	public Bitmap getPhoto(){
		return this.mPhoto;
	}

	public Rect getCropRect() {
		return mCropRect;
	}
}
