package com.jaldelia.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;

import com.jaldelia.interfaces.ILoadImageCallback;
import com.jaldelia.interfaces.ISaveImageCallback;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Loads, scales, dims, crops and saves the photos of new posts. Loading and saving run off the
 * main thread; the callbacks run on it.
 */
public class BitmapUtils {

    public static final int MEDIA_TYPE_IMAGE = 1;

    /**
     * Dim layer drawn over a photo: black at 30% opacity.
     */
    private static final int DIM_COLOR = Color.argb(77, 0, 0, 0);
    private static final int JPEG_QUALITY = 90;

    /**
     * Decodes the file, halving its size while both sides stay at least the screen width.
     */
    public static void loadImageFile(Activity activity, final String path, final ILoadImageCallback callback) {
        final int minSide = ScreenUtils.getWidth(activity);

        new AsyncTask<Void, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(Void... params) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);

                int sampleSize = 1;
                while (options.outWidth / (sampleSize * 2) >= minSide && options.outHeight / (sampleSize * 2) >= minSide) {
                    sampleSize *= 2;
                }

                options = new BitmapFactory.Options();
                options.inSampleSize = sampleSize;
                return BitmapFactory.decodeFile(path, options);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap == null) {
                    callback.onError();
                } else {
                    callback.onFinish(bitmap);
                }
            }
        }.execute();
    }

    /**
     * Loads the image through the image loader without its memory cache, so the caller owns the
     * bitmap and may recycle it.
     */
    public static void loadImageUri(Activity activity, String url, final ILoadImageCallback callback) {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(false).cacheOnDisc(true)
                .build();

        ImageLoader.getInstance().loadImage(url, options, new SimpleImageLoadingListener() {

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                callback.onFinish(loadedImage);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                callback.onError();
            }
        });
    }

    /**
     * Scale that fits the bitmap inside width x height. When rotated, the bitmap's sides are
     * swapped first, because it will be turned 90 degrees.
     */
    public static float calculateScale(Bitmap bitmap, int width, int height, boolean rotated) {
        int bitmapWidth = rotated ? bitmap.getHeight() : bitmap.getWidth();
        int bitmapHeight = rotated ? bitmap.getWidth() : bitmap.getHeight();

        return Math.min((float) width / bitmapWidth, (float) height / bitmapHeight);
    }

    /**
     * Returns a copy of the bitmap with the dim layer drawn over it.
     */
    public static Bitmap addDimToBitmap(Context context, Bitmap bitmap) {
        Bitmap dimmed = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        new Canvas(dimmed).drawColor(DIM_COLOR);
        return dimmed;
    }

    /**
     * Crops the bitmap to cropRect and writes it as a JPEG to path, then calls back with the
     * file's Uri and path. recycleSource recycles the given bitmap once it has been cropped.
     */
    public static void saveImageFile(Context context, final ContentResolver contentResolver, final Bitmap bitmap,
                                     final Rect cropRect, final String path, final ISaveImageCallback callback,
                                     final boolean recycleSource) {
        final Bitmap cropped = Bitmap.createBitmap(bitmap, cropRect.left, cropRect.top, cropRect.width(), cropRect.height());
        if (recycleSource && cropped != bitmap) {
            bitmap.recycle();
        }

        new AsyncTask<Void, Void, Uri>() {

            @Override
            protected Uri doInBackground(Void... params) {
                Uri fileUri = Uri.fromFile(new File(path));
                try {
                    OutputStream out = contentResolver.openOutputStream(fileUri);
                    cropped.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
                return fileUri;
            }

            @Override
            protected void onPostExecute(Uri fileUri) {
                if (fileUri == null) {
                    callback.onError();
                } else {
                    callback.onFinish(fileUri, path);
                }
            }
        }.execute();
    }

    /**
     * Uri of a new, not yet written file in the pictures folder; null for any other type.
     */
    public static Uri getOutputMediaFileUri(int type) {
        if (type != MEDIA_TYPE_IMAGE) {
            return null;
        }
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "AnonymousPosts");
        mediaStorageDir.mkdirs();

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        return Uri.fromFile(new File(mediaStorageDir, "IMG_" + timeStamp + ".jpg"));
    }
}
