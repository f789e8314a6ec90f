/*
 * Reports the outcome of an image load: a Bitmap on success, or onError.
 */
package com.jaldelia.interfaces;

import android.graphics.Bitmap;

public interface ILoadImageCallback {
    void onFinish(Bitmap bitmap);
    void onError();
}
