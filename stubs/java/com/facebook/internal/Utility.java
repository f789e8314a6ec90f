/*
 * Stand-in for the Facebook SDK's internal Utility (sign-in service, not served): reads the
 * application id from the manifest's <meta-data android:name="com.facebook.sdk.ApplicationId">.
 */
package com.facebook.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class Utility {
    private Utility() {
    }

    /** Returns null when the meta-data is missing or cannot be read. */
    public static String getMetadataApplicationId(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData == null) {
                return null;
            }
            return info.metaData.getString("com.facebook.sdk.ApplicationId");
        } catch (Exception e) {
            return null;
        }
    }
}
