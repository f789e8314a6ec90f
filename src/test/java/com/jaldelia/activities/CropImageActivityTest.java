/*
 * Tests CropImageActivity on JPEGs whose EXIF orientation tag says how to turn them. rotatedJpeg
 * builds the input, open starts the screen and waits for the loaded photo, and drag sends one
 * touch gesture. The shown photo must be upright and fitted to the view. Drags move the square
 * only along the photo's long axis and stop at its edges. The crop button saves the chosen square
 * at the shown scale.
 */
package com.jaldelia.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.jaldelia.AppTestCase;
import com.jaldelia.customviews.CropImageLayout;
import com.social.masq.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropImageActivityTest extends AppTestCase {

    /** A 400x200 JPEG, red left half and blue right half, with EXIF saying how to turn it. */
    static File rotatedJpeg(int orientation) throws Exception {
        // The left half is red and the right half is blue. A quarter turn moves the halves to top
        // and bottom, and which colour ends on top tells the direction. With ROTATE_90 red ends on
        // top; with ROTATE_270 blue does.
        Bitmap b = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        Canvas left = new Canvas(b);
        // Clipping to the left 200 columns keeps drawColor from painting the blue half.
        left.clipRect(0, 0, 200, 200);
        left.drawColor(Color.RED);
        File f = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            // JPEG is lossy, so the colour asserts use loose thresholds instead of exact pixel
            // values.
            b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The tag is written after compressing, so only EXIF says how to turn the pixels; they are
        // stored unturned.
        ExifInterface exif = new ExifInterface(f.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return f;
    }

    /**
     * Sends one down, move and up gesture that starts at 50,50 and ends dx,dy away, 50 ms per
     * step.
     */
    private static void drag(CropImageLayout view, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50 + dx, 50 + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50 + dx, 50 + dy, 0));
    }

    private static CropImageActivity open(File file) {
        // Robolectric gives no window focus by itself: the load waits for it.
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class,
                new Intent().putExtra("filePath", file.getPath())).setup().windowFocusChanged(true).get();
        CropImageLayout view = crop.findViewById(R.id.root_view);
        // The photo loads after focus and off the main thread, so the looper is run until the view
        // holds it.
        waitUntil("photo", () -> view.getPhoto() != null);
        return crop;
    }

    @Test
    public void aTurnedPhotoIsCroppedWhereTheSquareWasDragged() throws Exception {
        CropImageActivity crop = open(rotatedJpeg(ExifInterface.ORIENTATION_ROTATE_90));
        CropImageLayout view = crop.findViewById(R.id.root_view);
        Bitmap shown = view.getPhoto();
        // Turned upright: red on top, blue below, scaled to fit the view.
        int w = shown.getWidth(), h = shown.getHeight();
        // A turned 400x200 image is 200x400, so the height is twice the width, and fitting makes
        // one side equal the view's.
        assertEquals(true, h == 2 * w && (w == view.getWidth() || h == view.getHeight()));

        // Robolectric draws no frames; the screen's first one lays the square on the photo.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        // The square's side is w, the photo's full width. Dragging down by 10w pins it at the
        // bottom, top w and bottom 2w; dragging up w/2 then gives top w - w/2. For example, with w
        // = 300 the top ends at 150. The 40 px sideways part is lost, since the square already
        // spans the width.
        drag(view, 0, 10 * w); // stops at the bottom edge
        drag(view, 40, -w / 2f); // only the vertical part moves it
        assertEquals(new Rect(0, w - w / 2, w, 2 * w - w / 2), view.getCropRect());
        // A slow drag, half a pixel per move, still moves it the whole way.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        for (int i = 1; i <= 20; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, 50, 50 - i / 2f, 0));
        }
        assertEquals(new Rect(0, w - w / 2 - 10, w, 2 * w - w / 2 - 10), view.getCropRect());
        crop.findViewById(R.id.btn_crop).performClick();
        waitUntil("saved", crop::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        Bitmap saved = BitmapFactory.decodeFile(shadowOf(crop).getResultIntent().getStringExtra("image-path"));
        // The saved file is a w by w square, the crop taken at the shown photo's scale.
        assertEquals(w + "x" + w, saved.getWidth() + "x" + saved.getHeight());
        // The crop spans shown rows w/2 - 10 to 3w/2 - 10, and the red-blue border is at row w. So
        // saved row w/4 maps to 3w/4 - 10, which is red, and row 3w/4 maps to 5w/4 - 10, which is
        // blue.
        int top = saved.getPixel(w / 2, w / 4), bottom = saved.getPixel(w / 2, 3 * w / 4);
        assertEquals(true, Color.red(top) > 100 && Color.blue(top) < 50);
        assertEquals(true, Color.blue(bottom) > 100 && Color.red(bottom) < 50);
    }

    @Test
    public void aPhotoTurnedThreeQuartersIsShownUpright() throws Exception {
        Bitmap shown = ((CropImageLayout) open(rotatedJpeg(ExifInterface.ORIENTATION_ROTATE_270))
                .findViewById(R.id.root_view)).getPhoto();
        // The centres of the upper and lower halves are sampled; after a 270 turn the red left
        // half must be at the bottom.
        int w = shown.getWidth(), top = shown.getPixel(w / 2, w / 2), bottom = shown.getPixel(w / 2, 3 * w / 2);
        assertEquals(2 * w, shown.getHeight());
        assertEquals(true, Color.blue(top) > 100 && Color.red(top) < 50);
        assertEquals(true, Color.red(bottom) > 100 && Color.blue(bottom) < 50);
    }
}
