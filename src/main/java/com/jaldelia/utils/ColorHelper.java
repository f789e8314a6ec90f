package com.jaldelia.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.social.masq.R;

/**
 * This class will return transformed integer for color according to checkin post color id.
 * It returns the respective color defined in colors.xml as a resolved integer value.
 *
 */
public class ColorHelper {

    public static final int postPatternCount  = 5;
    public static final int postColorCount    = 5;

    private static final int COMMENTS[] = {
            R.drawable.comment_0,R.drawable.comment_1,R.drawable.comment_2,R.drawable.comment_3,R.drawable.comment_4,
            R.drawable.comment_5,R.drawable.comment_6,R.drawable.comment_7,R.drawable.comment_8,R.drawable.comment_9,R.drawable.comment_10,
            R.drawable.comment_11,R.drawable.comment_12,R.drawable.comment_13,R.drawable.comment_14,R.drawable.comment_15,R.drawable.comment_16,
            R.drawable.comment_17,R.drawable.comment_18,R.drawable.comment_19,R.drawable.comment_20
    };

    private static final int COLORS[] = {
            R.color.post_1, R.color.post_2, R.color.post_3, R.color.post_4, R.color.post_5
    };
    private static final int THEMES[] = {
            R.drawable.theme_1, R.drawable.theme_2, R.drawable.theme_3, R.drawable.theme_4, R.drawable.theme_5
    };

    /**
     * Returns the resolved color for the 1-based color index provided
     * @param colorIndex as integer number
     * @param context
     * @return the resolved color value
     */
    public static int getPostColor(int colorIndex, Context context){
        // Callers pass a 1-based index. It is shifted to 0-based here, so 1 maps to COLORS[0] and
        // 5 maps to COLORS[4].
        colorIndex--;

        // Any index outside 1..5, including 0 and negatives, falls back to the first color instead
        // of throwing.
        if(colorIndex < 0 || colorIndex > THEMES.length - 1)
            colorIndex = 0;
        return context.getResources().getColor(COLORS[colorIndex]);
    }

    public static Drawable getPostDrawable(int themeIndex, Context context){

        // This uses the same 1-based convention and first-entry fallback as getPostColor.
        themeIndex--;

        if(themeIndex < 0 || themeIndex > THEMES.length - 1)
            themeIndex = 0;
        return context.getResources().getDrawable(THEMES[themeIndex]);
    }

    /**
     * avatarId is used directly as a 0-based index into 21 entries. Only 0 to 20 are valid;
     * anything else throws ArrayIndexOutOfBoundsException.
     */
    public static int getCommentDrawableId(int avatarId, Context context){

        return COMMENTS[avatarId];
    }




}
