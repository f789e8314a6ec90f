/*
 * Routes each launch, including text or an image shared from another app, to the home screen when
 * a user id is saved and to the login screen otherwise, then finishes so it stays off the back
 * stack.
 */
package com.jaldelia.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.jaldelia.managers.SharedPrefManager;
import com.jaldelia.utils.BaseFragmentActivity;

public class MainActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // decideActivity runs before super.onCreate, and no layout is ever set, since this screen
        // only forwards.
        decideActivity();
        super.onCreate(savedInstanceState);
    }

    private void decideActivity() {
        Intent mIntent = getIntent();
        String mAction = mIntent.getAction();
        String mType = mIntent.getType();

        boolean sharedSomething = false;

        // Shared plain text, or an image's content URI as a string, is saved in shared preferences
        // before the switch; other types are ignored.
        if (Intent.ACTION_SEND.equals(mAction) && mType != null) {
            if ("text/plain".equals(mType)) {
                String sharedText = mIntent.getStringExtra(Intent.EXTRA_TEXT);
                if (sharedText != null) {
                    sharedSomething = true;
                    SharedPrefManager.getInstance().set("shared_text_share_intent", sharedText);
                }
            } else if (mType.startsWith("image/")) {
                Uri uri = mIntent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (uri != null) {
                    sharedSomething = true;
                    SharedPrefManager.getInstance().set("shared_image_share_intent", uri.toString());
                }

            }
        }

        Intent intent = null;

        // A user_id of 0, the default when none is saved, means nobody is logged in; LoginActivity
        // stores the real id on success.
        int userId = SharedPrefManager.getInstance().get("user_id", 0);
        if (userId != 0) {
            intent = new Intent(MainActivity.this, HomeActivity.class);
        } else {
            if (sharedSomething) {
                // The toast only appears when something was shared and the user must log in first.
                Toast.makeText(this, "First you need to login to share your secrets", Toast.LENGTH_LONG).show();
            }
            intent = new Intent(MainActivity.this, LoginActivity.class);
        }

        startActivity(intent);
        finish();
    }

}
