package com.jaldelia.utils;

import android.content.Context;

public class ScreenUtils {

    /**
     * Width of the screen in pixels.
     */
    public static int getWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
