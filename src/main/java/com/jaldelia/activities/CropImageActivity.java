/*
 * Lets the user crop the image file named by the "filePath" extra. onCreate reads the file's EXIF
 * orientation and wires the crop button. The first window-focus change loads the file, and
 * loadCallback scales it to the layout's size, rotates it by the EXIF angle, dims it and gives it
 * to CropImageLayout. The crop button then saves the chosen rectangle through BitmapUtils, and
 * saveImageCallback returns the result to the caller.
 */
package com.jaldelia.activities;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.jaldelia.customviews.CropImageLayout;
import com.jaldelia.interfaces.ILoadImageCallback;
import com.jaldelia.interfaces.ISaveImageCallback;
import com.jaldelia.utils.BaseFragmentActivity;
import com.jaldelia.utils.BitmapUtils;
import com.social.masq.R;

import java.io.File;
import java.io.IOException;

public class CropImageActivity extends BaseFragmentActivity {
	
	private CropImageLayout mRootLayout;
	private ContentResolver mContentResolver;
	private String filePath;
	private boolean isImageLoaded = false;
	/**
	 * Stays ORIENTATION_NORMAL when the EXIF data cannot be read, so such an image is shown
	 * unrotated.
	 */
	private int imageOrientation = ExifInterface.ORIENTATION_NORMAL;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crop_activity_layout);
		mContentResolver = getContentResolver();
		// The same path is used to load the image and is passed again to saveImageFile when
		// cropping.
		filePath =  getIntent().getExtras().getString("filePath");
		
		// finish() does not end onCreate early, so the rest of the setup sits in the else branch.
		if(filePath == null){
			setResult(RESULT_CANCELED);
			finish();
		} else{
			File f = new File(filePath);
			
			try{
				ExifInterface exif = new ExifInterface(f.getAbsolutePath());
				imageOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			}catch(IOException e){
				e.printStackTrace();
			}
			
			mRootLayout = (CropImageLayout)findViewById(R.id.root_view);
			
			findViewById(R.id.btn_crop).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bitmap photo = mRootLayout.getPhoto();
					Rect cropRect = mRootLayout.getCropRect();
					
					if(photo == null){
						Toast.makeText(getBaseContext(), R.string.no_image_found, Toast.LENGTH_LONG).show();
						onBackPressed();
						
					} else{
						BitmapUtils.saveImageFile(getBaseContext(), mContentResolver, photo, cropRect, filePath, 
								saveImageCallback, false);
					}
				}
			});
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		// The flag makes the load run only on the first focus change; later changes, such as a
		// dialog closing, do not reload. By then mRootLayout has been laid out, so its width and
		// height can be used for scaling.
		if(!isImageLoaded){
			BitmapUtils.loadImageFile(this, filePath, loadCallback);
			isImageLoaded = true;
		}
	}

	private ILoadImageCallback loadCallback = new ILoadImageCallback() {
		
		@Override
		public void onFinish(Bitmap image) {
			// For example, ORIENTATION_ROTATE_90 gives 90, so degrees % 180 is 90 and
			// calculateScale is told the sides swap; ROTATE_180 gives 180 with remainder 0.
			int degrees = imageOrientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
					: imageOrientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
					: imageOrientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
			// The scale is computed against the layout size, and the flag tells calculateScale
			// that the image will be turned a quarter.
			float afterScale = BitmapUtils.calculateScale(image, mRootLayout.getWidth(), mRootLayout.getHeight(), 
					degrees % 180 != 0);			
			
			Matrix matrix = new Matrix();
			// The scale is applied first and the rotation after it, in one createBitmap pass. Any
			// other EXIF value leaves the image as it is.
			matrix.preScale(afterScale, afterScale);
		    
			if(degrees != 0){
				matrix.postRotate(degrees);
			}
			
		    // The new bitmap has the scaled and rotated size: a 400×300 image with scale 2 and 90
		    // degrees becomes 800×600, then 600×800.
		    Bitmap scaledImage = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
		    scaledImage = BitmapUtils.addDimToBitmap(getBaseContext(), scaledImage);
				    
		    mRootLayout.setPhoto(scaledImage);
		    
		    image.recycle();
		}

		@Override
		public void onError() {
		
		}
	};
	
	private ISaveImageCallback saveImageCallback = new ISaveImageCallback(){
		@Override
		public void onFinish(Uri fileUri, String filePath) {
			Bundle data = new Bundle();
			// The saved file's URI string becomes the intent's action, and its path goes in
			// "image-path"; the empty Bundle adds no extras.
			Intent resultIntent = new Intent(fileUri.toString());
			resultIntent.putExtras(data);
			resultIntent.putExtra("image-path", filePath);
			setResult(RESULT_OK, resultIntent);
			finish();
		}
		
		@Override
		public void onError() {
		}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		//Clean up
		System.gc();
	}
}
