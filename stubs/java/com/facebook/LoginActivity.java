/*
 * Stand-in for the Facebook SDK's login screen (sign-in service, not served). There is no
 * Facebook here, so it finishes at once with RESULT_CANCELED; a test acting as the user's
 * sign-in hands the caller a result carrying Session.EXTRA_ACCESS_TOKEN instead.
 */
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

public class LoginActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
