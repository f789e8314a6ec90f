/*
 * Reports an image save: the saved image's Uri and file path, or onError.
 */
package com.jaldelia.interfaces;

import android.net.Uri;

public interface ISaveImageCallback {
    void onFinish(Uri bitmapUri, String path);
    void onError();
}
